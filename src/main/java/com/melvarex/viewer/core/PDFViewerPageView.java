package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

/**
 * Page view rendered by the PDF core, with the reader's display options: night mode, shown links,
 * search boxes. A tap on a link goes to the page view callback.
 */
public class PDFViewerPageView extends PageView implements PDFView {

	/**
	 * Inverts the page colours, so white paper becomes black.
	 */
	private static final ColorMatrixColorFilter NIGHT_MODE_FILTER = new ColorMatrixColorFilter(new float[] {
			-1, 0, 0, 0, 255,
			0, -1, 0, 0, 255,
			0, 0, -1, 0, 255,
			0, 0, 0, 1, 0 });

	private final PDFCore mCore;
	private WeakReference<PageViewCallback> pageViewCallbackWeakReference;

	public PDFViewerPageView(Context c, PDFCore core, Point parentSize, Bitmap sharedHqBm) {
		super(c, parentSize, sharedHqBm);
		mCore = core;
	}

	public void setPageViewCallbackWeakReference(WeakReference<PageViewCallback> pageViewCallbackWeakReference) {
		this.pageViewCallbackWeakReference = pageViewCallbackWeakReference;
	}

	public void setNightModeActivated(boolean activated) {
		setPageColorFilter(activated ? NIGHT_MODE_FILTER : null);
	}

	public void setLinksShown(boolean linksShown) {
		mLinksShown = linksShown;
		invalidateOverlay();
	}

	public void setLinksColor(int linksColor) {
		mLinksColor = linksColor;
		invalidateOverlay();
	}

	public void setSearchBoxes(RectF[] searchBoxes) {
		mSearchBoxes = searchBoxes;
		invalidateOverlay();
	}

	public void showHighlightView() {
		mHighlightShown = true;
		invalidateOverlay();
	}

	public void hideHighlightView() {
		mHighlightShown = false;
		invalidateOverlay();
	}

	/**
	 * Hands a tap at (x, y), in this view's pixels, to the callback when it falls on a link.
	 * Returns whether it did.
	 */
	public boolean passClickEvent(float x, float y) {
		PageViewCallback callback = pageViewCallbackWeakReference != null ? pageViewCallbackWeakReference.get() : null;
		if (callback == null || mLinks == null) {
			return false;
		}
		float scale = getDocumentScale();
		for (LinkInfo link : mLinks) {
			if (link.rect.contains(x / scale, y / scale)) {
				callback.onLinkClicked(link);
				return true;
			}
		}
		return false;
	}

	@Override
	protected Bitmap drawPage(int page, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {
		return mCore.drawPage(page, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
	}

	@Override
	protected LinkInfo[] getLinkInfo(int page) {
		return mCore.getPageLinks(page);
	}
}
