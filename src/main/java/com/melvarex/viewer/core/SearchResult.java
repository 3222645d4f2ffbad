package com.melvarex.viewer.core;

import android.graphics.RectF;

/**
 * Hits of a search in one view position of the document: the position and the boxes of the found
 * text, in page points.
 */
public class SearchResult {
	private final int pageNumber;
	/**
	 * The array is stored and returned as given, so callers share it.
	 */
	private final RectF[] searchBoxes;

	public SearchResult(int pageNumber, RectF[] searchBoxes) {
		this.pageNumber = pageNumber;
		this.searchBoxes = searchBoxes;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public RectF[] getSearchBoxes() {
		return searchBoxes;
	}
}
