package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.viewer.utils.ThumbnailManager;

/**
 * One page of the reader: the whole page rendered at the size that fits the reader, a sharp patch
 * of the visible part once the page is shown larger than that, and an overlay for search boxes and
 * links. Subclasses supply the rendering and the links.
 */
public abstract class PageView extends ViewGroup {

	public interface PageViewCallback {
		void onLinkClicked(LinkInfo linkInfo);
	}

	private static final int HIGHLIGHT_COLOR = 0x802572AC;

	private final Point mParentSize;
	/**
	 * Reader-sized bitmap shared by all pages for the sharp patch; only the settled page draws
	 * into it.
	 */
	private Bitmap mSharedHqBm;
	protected int mPageNumber;
	/**
	 * Page size in pixels once fitted into the reader; the reader's size while the page is blank.
	 */
	protected Point mSize;
	/**
	 * Pixels per page point at the fitted size.
	 */
	protected float mSourceScale;
	private final ImageView mEntire;
	private final BitmapHolder mEntireBmh = new BitmapHolder();
	private final ImageView mPatch;
	private Rect mPatchArea;
	private Point mPatchViewSize;
	private AsyncTask<Void, Void, Bitmap> mDrawEntire;
	private AsyncTask<Void, Void, Bitmap> mDrawPatch;
	private final View mOverlay;
	protected RectF[] mSearchBoxes;
	protected LinkInfo[] mLinks;
	protected boolean mHighlightShown = true;
	protected boolean mLinksShown;
	protected int mLinksColor;

	public PageView(Context c, Point parentSize, Bitmap sharedHqBm) {
		super(c);
		mParentSize = parentSize;
		mSharedHqBm = sharedHqBm;
		mSize = parentSize;
		setBackgroundColor(Color.WHITE);
		mEntire = new ImageView(c);
		mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mEntire);
		// The patch bitmap is drawn unscaled from its top left corner and clipped to the patch area.
		mPatch = new ImageView(c);
		mPatch.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mPatch);
		mOverlay = new View(c) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawOverlay(canvas);
			}
		};
		addView(mOverlay);
	}

	protected abstract Bitmap drawPage(int page, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract LinkInfo[] getLinkInfo(int page);

	public void setPage(int page, PointF size) {
		clearPage();
		mPageNumber = page;
		mSourceScale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
		drawEntire();
		requestLayout();
	}

	public void blank(int page) {
		clearPage();
		mPageNumber = page;
		mSize = mParentSize;
		requestLayout();
	}

	public int getPage() {
		return mPageNumber;
	}

	/**
	 * Shows the page's cached thumbnail until the page itself is rendered.
	 */
	public void showThumbnailAtIndex(int index) {
		if (mEntireBmh.getBm() == null) {
			mEntire.setImageBitmap(ThumbnailManager.getInstance().getConstructedThumbForPage(index));
		}
	}

	public void update() {
		drawEntire();
		updateHq(true);
	}

	/**
	 * Renders the visible part of the page at the displayed size, when the page is shown larger
	 * than its fitted size. Without update, a patch already made for the same area is kept.
	 */
	public void updateHq(boolean update) {
		if (mSharedHqBm == null || mSharedHqBm.isRecycled() || (getWidth() <= mSize.x && getHeight() <= mSize.y)) {
			removeHq();
			return;
		}
		// The page layout holding this view is a child of the reader, whose area is the screen.
		View pageLayout = (View) getParent();
		Rect viewArea = new Rect(0, 0, getWidth(), getHeight());
		viewArea.offset(pageLayout.getLeft() + getLeft(), pageLayout.getTop() + getTop());
		final Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);
		if (!patchArea.intersect(viewArea)) {
			return;
		}
		patchArea.offset(-viewArea.left, -viewArea.top);
		final Point patchViewSize = new Point(getWidth(), getHeight());
		if (!update && patchArea.equals(mPatchArea) && patchViewSize.equals(mPatchViewSize)) {
			return;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
		}
		final int page = mPageNumber;
		mDrawPatch = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return drawPage(page, patchViewSize.x, patchViewSize.y, patchArea.left, patchArea.top,
						patchArea.width(), patchArea.height());
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				if (bm == null || mSharedHqBm == null || mSharedHqBm.isRecycled()) {
					return;
				}
				mSharedHqBm.eraseColor(Color.TRANSPARENT);
				new Canvas(mSharedHqBm).drawBitmap(bm, 0, 0, null);
				bm.recycle();
				mPatchArea = patchArea;
				mPatchViewSize = patchViewSize;
				mPatch.setImageBitmap(mSharedHqBm);
				mPatch.invalidate();
				requestLayout();
			}
		};
		mDrawPatch.execute();
	}

	public void removeHq() {
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		mPatchArea = null;
		mPatchViewSize = null;
		mPatch.setImageBitmap(null);
	}

	/**
	 * Stops rendering and drops the page's bitmaps, links and search boxes.
	 */
	public void releaseResources() {
		clearPage();
		mSearchBoxes = null;
	}

	/**
	 * Like releaseResources, and forgets the shared bitmap, which the adapter recycles next.
	 */
	public void releaseBitmaps() {
		releaseResources();
		mSharedHqBm = null;
	}

	protected void setPageColorFilter(ColorFilter filter) {
		mEntire.setColorFilter(filter);
		mPatch.setColorFilter(filter);
	}

	protected void invalidateOverlay() {
		mOverlay.invalidate();
	}

	/**
	 * Pixels per page point at the displayed size.
	 */
	protected float getDocumentScale() {
		return mSourceScale * getWidth() / mSize.x;
	}

	private void drawEntire() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
		}
		final int page = mPageNumber;
		final Point size = mSize;
		mDrawEntire = new AsyncTask<Void, Void, Bitmap>() {
			private LinkInfo[] links;

			@Override
			protected Bitmap doInBackground(Void... params) {
				links = getLinkInfo(page);
				return drawPage(page, size.x, size.y, 0, 0, size.x, size.y);
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				mLinks = links;
				// Shown before the holder recycles the bitmap it replaces.
				mEntire.setImageBitmap(bm);
				mEntireBmh.setBm(bm);
				mOverlay.invalidate();
			}
		};
		mDrawEntire.execute();
	}

	private void clearPage() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		mEntire.setImageBitmap(null);
		mEntireBmh.setBm(null);
		removeHq();
		mLinks = null;
	}

	private void drawOverlay(Canvas canvas) {
		float scale = getDocumentScale();
		Paint paint = new Paint();
		if (mHighlightShown && mSearchBoxes != null) {
			paint.setColor(HIGHLIGHT_COLOR);
			for (RectF box : mSearchBoxes) {
				canvas.drawRect(box.left * scale, box.top * scale, box.right * scale, box.bottom * scale, paint);
			}
		}
		if (mLinksShown && mLinks != null) {
			paint.setColor(mLinksColor);
			for (LinkInfo link : mLinks) {
				canvas.drawRect(link.rect.left * scale, link.rect.top * scale, link.rect.right * scale,
						link.rect.bottom * scale, paint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unconstrained, the page asks for its fitted size.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.x : MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.y : MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mEntire.measure(exactWidth, exactHeight);
		mOverlay.measure(exactWidth, exactHeight);
		if (mPatchArea != null) {
			mPatch.measure(MeasureSpec.makeMeasureSpec(mPatchArea.width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mPatchArea.height(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		mEntire.layout(0, 0, width, height);
		mOverlay.layout(0, 0, width, height);
		// A patch rendered for another displayed size no longer matches the page.
		if (mPatchViewSize != null && (mPatchViewSize.x != width || mPatchViewSize.y != height)) {
			removeHq();
		}
		if (mPatchArea != null) {
			mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
		}
	}
}
