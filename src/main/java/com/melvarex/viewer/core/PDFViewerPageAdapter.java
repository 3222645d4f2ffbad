/*
 * Supplies ReaderPageLayout views to an adapter view, one per PDFCore position, reversing
 * positions when reading right to left. Each position's combined size is cached in mPageSizes; on
 * a miss the view is blanked and a background task fetches the size from the core, applying it
 * only if the view still shows that position. One shared bitmap sized to the parent goes to every
 * new layout; releaseBitmaps recycles it and invalidateAdapter forgets the cached sizes.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.util.List;

public class PDFViewerPageAdapter extends BaseAdapter
{
	private final Context mContext;
	private final PDFCore mCore;
	private Bitmap mSharedHqBm;
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	private ReaderDataHolder readerDataHolder;

	public PDFViewerPageAdapter(Context c, PDFCore core) {
		mContext = c;
		mCore = core;
		readerDataHolder = ReaderDataHolder.getReaderDataHolder();
	}

	public int getCount() {
		// The count follows the core's one- or two-page mode.
		return mCore == null ? 0 : mCore.getPageCount();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public void releaseBitmaps() {
		// recycle bitmap to help gc
		if (mSharedHqBm != null && !mSharedHqBm.isRecycled())
			mSharedHqBm.recycle();
		mSharedHqBm = null;
	}

	public void invalidateAdapter() {
		mPageSizes.clear();
	}

	public View getView(final int pos, View view, ViewGroup parent) {
		final int position;
		// handle reading direction
		if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
			// Right-to-left reading reverses positions: with 5 positions, pos 0 shows position 4;
			// sizes are cached under the mapped position.
			position = mCore.getPageCount() - pos - 1;
		} else {
			position = pos;
		}
		final ReaderPageLayout layout;
		if (view == null) {
			// The shared bitmap is rebuilt only when the parent's size changed and is positive; a
			// parent not yet laid out leaves the old value, possibly null, in place.
			if (mSharedHqBm == null || mSharedHqBm.getWidth() != parent.getWidth() || mSharedHqBm.getHeight() != parent.getHeight()) {
				int w = parent.getWidth() >= 0 ? parent.getWidth() : 0;
				int h = parent.getHeight() >= 0 ? parent.getHeight() : 0;
				if (w > 0 && h > 0)
					mSharedHqBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			layout = new ReaderPageLayout(mContext, mCore,
					new Point(parent.getWidth(), parent.getHeight()),
					mSharedHqBm);
		} else {
			// A recycled view is reused and just gets the new page below.
			layout = (ReaderPageLayout) view;
		}

		PointF pageSize = mPageSizes.get(position);
		if (pageSize != null) {
			// We already know the page size. Set it up now!
			layout.getPageView().setPage(position, pageSize);
			layout.getPageView().showThumbnailAtIndex(position);
			setReaderPagesSizesForIndex(position, layout);
		} else {
			// The page sizes aren't known, so have the layout
			// blank itself and fire off an async process to
			// fetch them.
			layout.getPageView().blank(position);
			new AsyncTask<Void, Void, PointF>() {
				protected PointF doInBackground(Void... params) {
					if (mCore == null)
						return new PointF(1, 1);
					return mCore.getPageSize(position);
				}

				protected void onPostExecute(PointF result) {
					super.onPostExecute(result);
					mPageSizes.put(position, result);
					// The view may have been recycled for another page before the size arrives, so
					// the size is always cached but only applied when the view still shows this
					// position.
					if (layout.getPageView().getPage() == position) {
						// Make sure the layout still shows this page
						// before setting it.
						layout.getPageView().setPage(position, result);
						layout.getPageView().showThumbnailAtIndex(position);
						setReaderPagesSizesForIndex(position, layout);
					}
				}
			}.execute((Void) null);
		}
		return layout;
	}

	/**
	 * Only for two-page positions: each half gets its page's height/width ratio, e.g. 800/600 ≈
	 * 1.33; getSinglePageSize falls back to 1x1, so an unvisited page gives 1.
	 */
	private void setReaderPagesSizesForIndex(int index, ReaderPageLayout layout) {
		List<Integer> pagesIndexes = readerDataHolder
				.convertViewIndexToPageIndex(index);
		if (pagesIndexes.size() == 2) {
			int pageIndexLeft = pagesIndexes.get(0);
			int pageIndexRight = pagesIndexes.get(1);
			if (getPageSizeAtIndex(pageIndexLeft) != null) {
				layout.setLeftEnrichmentLayoutSideRatio(getPageSizeAtIndex(pageIndexLeft).y
						/ getPageSizeAtIndex(pageIndexLeft).x);
			}

			if (getPageSizeAtIndex(pageIndexRight) != null) {
				layout.setRightEnrichmentLayoutSideRatio(getPageSizeAtIndex(pageIndexRight).y
						/ getPageSizeAtIndex(pageIndexRight).x);
			}

		}
	}

	private PointF getPageSizeAtIndex(int index) {
		return mCore.getSinglePageSize(index);
	}
}
