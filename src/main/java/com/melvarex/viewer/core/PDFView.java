/*
 * Declares what a page view offers: setting or blanking a page, search boxes, updateHq and
 * removeHq, releasing resources, and its page.
 */
package com.melvarex.viewer.core;

import android.graphics.PointF;
import android.graphics.RectF;

public interface PDFView
{
	void setPage(int page, PointF size);

	void setSearchBoxes(RectF searchBoxes[]);

	void blank(int page);

	void updateHq(boolean update);

	void removeHq();

	void releaseResources();

	void releaseBitmaps();

	void update();

	int getPage();
}
