/*
 * Wraps a native document library behind one object: the constructor opens a file into a native
 * handle, and every page operation selects a page through gotoPage, which also stores that page's
 * size in a cache and in the shared pageWidth and pageHeight fields. The native current page and
 * those fields are shared, so every caller of gotoPage holds this object's lock and reads the size
 * right after selecting. With displayPagesCount 2 a screen position spans two document pages:
 * position 0 is page 0 alone, position n holds pages 2n-1 and 2n. Sizes, links and search boxes of
 * the right page are offset by the left page's width.
 */
package com.melvarex.viewer.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

public class PDFCore
{
	static {
		// The main library is loaded first because gprfSupportedInternal is one of its natives; gs
		// is loaded only when that check passes, and a failed load just leaves gs_so_available
		// false.
		System.loadLibrary("pdf_viewer");
		if (gprfSupportedInternal()) {
			try {
				System.loadLibrary("gs");
				gs_so_available = true;
			} catch (UnsatisfiedLinkError e) {
				gs_so_available = false;
			}
		}
	}

	private static boolean gs_so_available;

	/**
	 * True only when the gs library loaded and the native check still passes.
	 */
	public static boolean gprfSupported()
	{
		if (!gs_so_available)
			return false;
		return gprfSupportedInternal();
	}

	private native static boolean gprfSupportedInternal();

	public PDFCore(String filename) throws Exception
	{
		// openFile returns a native handle, 0 on failure, which becomes an Exception naming the
		// file; the shared Cookie and the format string are made only after a successful open.
		globals = openFile(filename);
		if (globals == 0) {
			throw new Exception(String.format(
					"Cannot open file: %s", filename));
		}
		cookie = new Cookie();
		file_format = fileFormatInternal();
		singlePageSizes = new SparseArray<PointF>();
	}

	public native boolean javascriptSupported();

	public void setReadingInverted(boolean readingInverted) {
		this.readingInverted = readingInverted;
	}

	public int getPageCount() {
		// numPages starts at -1 and is counted once here; gotoPage clamps against it, so this must
		// run before any page is selected.
		if (numPages < 0)
			numPages = countPagesSynchronized();
		// In two-page mode both ternary branches give numPages / 2, so the count is numPages / 2 +
		// 1: 5 pages give 3 positions (0 | 1-2 | 3-4), 6 pages give 4 (0 | 1-2 | 3-4 | 5).
		if (displayPagesCount == 1) {
			return numPages;
		} else {
			// the first page is shown alone, the others in pairs
			return ((numPages % 2 == 0) ?
					(numPages / 2) : (numPages / 2)) + 1;
		}
	}

	public String fileFormat() {
		return file_format;
	}

	public synchronized int countPagesSynchronized() {
		return countPagesInternal();
	}

	private Bitmap.Config getBitmapConfig() {
		return Bitmap.Config.ARGB_8888;
	}

	/**
	 * Clamps page into 0..numPages-1, makes it the native current page, then copies its size into
	 * pageWidth/pageHeight and into singlePageSizes under the clamped index.
	 */
	private void gotoPage(int page) {
		if (page > numPages - 1)
			page = numPages - 1;
		else if (page < 0)
			page = 0;
		gotoPageInternal(page);
		pageWidth = getPageWidth();
		pageHeight = getPageHeight();
		PointF pageSize = new PointF();
		pageSize.x = pageWidth;
		pageSize.y = pageHeight;
		singlePageSizes.put(page, pageSize);
	}

	public synchronized PointF getSinglePageSize(int page) {
		// Sizes exist only for pages some gotoPage has selected; otherwise a 1x1 size is returned,
		// so callers never get null. The cached PointF itself is returned, not a copy.
		PointF pageSize = singlePageSizes.get(page);
		if (pageSize == null) {
			return new PointF(1, 1);
		} else {
			return pageSize;
		}
	}

	public synchronized PointF getPageSize(int position) {
		if (displayPagesCount == 1) {
			gotoPage(position);
			pageSize = new PointF(pageWidth, pageHeight);
		} else {
			// Position p covers pages 2p-1 and 2p, so position 0 gives -1, which gotoPage clamps
			// to page 0.
			int leftPage = position * 2 - 1;
			int rightPage = leftPage + 1;

			gotoPage(leftPage);
			float leftPageWidth = pageWidth;
			float leftPageHeight = pageHeight;
			// A lone page (position 0, or the last page when the count is even, e.g. page 5 of 6)
			// is reported at twice its width; this return leaves the pageSize field unchanged.
			if (rightPage == 0 || (numPages % 2 == 0 && leftPage == numPages - 1)) {
				return new PointF(leftPageWidth * 2, leftPageHeight);
			} else {
				gotoPage(rightPage);
				// Widths add and the taller height wins: pages at 600x800 and 500x900 give
				// 1100x900.
				pageSize = new PointF(leftPageWidth + pageWidth,
						Math.max(leftPageHeight, pageHeight));
			}
		}
		return pageSize;
	}

	public Bitmap extractZonePage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		// Renders one patch of a page into a bitmap of the patch size, through the locked drawPage
		// overload with a fresh Cookie instead of the shared one.
		Bitmap bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		drawPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, new Cookie());
		return bm;
	}

	/**
	 * The thumbnail shows the document page at index page, with that page's aspect, in either
	 * mode, as thumbCache names it. A 600x800 page with thumbWidth 300 gives a 300x400 bitmap.
	 */
	public Bitmap thumbOfPageAtPosition(int page, int thumbWidth) {
		PointF size;
		// Selecting the page and reading its size share one lock so another thread's gotoPage
		// cannot change pageWidth/pageHeight in between; drawPage below takes the lock again on
		// its own.
		synchronized (this) {
			gotoPage(page);
			size = new PointF(pageWidth, pageHeight);
		}
		int thumbHeight = (int) (thumbWidth / (size.x / size.y));
		Bitmap bm = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
		drawPage(bm, page, thumbWidth, thumbHeight, 0, 0, thumbWidth, thumbHeight, new Cookie());
		return bm;
	}

	public synchronized void onDestroy()
	{
		destroying();
		globals = 0;
	}

	/**
	 * The native draw takes no page index and renders whatever gotoPage selected, using the core's
	 * shared Cookie.
	 */
	public synchronized void drawPageSynchronized(int page, Bitmap bm,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH)
	{
		gotoPage(page);
		drawPage(bm, pageW, pageH, patchX, patchY, patchW,
				patchH, cookie.cookiePtr);
	}

	public synchronized void drawSinglePage(int page, Bitmap bm,
			int pageW, int pageH)
	{
		// The patch starts at 0,0 and covers the whole pageW by pageH page.
		drawPageSynchronized(page, bm, pageW, pageH, 0, 0, pageW, pageH);
	}

	public synchronized Bitmap drawPage(int page,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH)
	{
		// Zero patch sizes are raised to 1 because Bitmap.createBitmap rejects a width or height
		// of 0.
		if (patchW == 0) {
			patchW = 1;
		}
		if (patchH == 0) {
			patchH = 1;
		}
		Bitmap bm = null;
		Canvas canvas = null;

		try {
			bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bm);
			canvas.drawColor(Color.TRANSPARENT);

			// Single mode renders straight into the result; two-page mode renders each half into
			// its own bitmap and copies it onto the canvas.
			if (displayPagesCount == 1) {
				gotoPage(page);
				drawPage(bm, pageW, pageH, patchX, patchY, patchW,
						patchH, cookie.cookiePtr);
				return bm;
			} else {
				int leftPage;
				if (page == 0) {
					leftPage = 0;
				} else {
					leftPage = page * 2 - 1;
				}
				// pageW is split between the halves with any odd pixel going right: 1001 gives 500
				// and 501.
				int leftPageScaledWidth = pageW / 2;
				int rightPageScaledWidth = pageW - leftPageScaledWidth;

				// leftPageDrawWidth counts the patch columns inside the left half, floored at 0,
				// and the rest go right: pageW 1000, patchX 300, patchW 400 gives 200 and 200;
				// patchX 600 gives 0 and 400.
				int leftPageDrawWidth = Math.min(Math.min(leftPageScaledWidth,
						leftPageScaledWidth - patchX), patchW);
				if (leftPageDrawWidth < 0) {
					leftPageDrawWidth = 0;
				}
				int rightPageDrawWidth = patchW - (leftPageDrawWidth);

				// Page 0 in normal reading, or the last page when inverted, sits alone in the
				// right half; the left half stays white.
				if ((!readingInverted && leftPage == 0) ||
						(readingInverted && leftPage == numPages - 1)) {
					canvas.drawColor(Color.WHITE);
					if (rightPageDrawWidth > 0) {
						Bitmap rightBm = Bitmap.createBitmap(rightPageDrawWidth, patchH,
								getBitmapConfig());
						gotoPage(leftPage);
						// The height keeps the page's aspect at half width, and is read after
						// gotoPage so it is this page's size: 600x800 at a half width of 500 gives
						// 666.
						int scaledPageHeight = (int) (pageHeight
								/ pageWidth * rightPageScaledWidth);
						// When the patch starts inside the right half the page offset is patchX
						// minus the half width (600 - 500 = 100); otherwise the right piece starts
						// at the page's left edge.
						int extraLeftPart = leftPageDrawWidth == 0 ?
								(patchX - leftPageScaledWidth) : 0;
						drawPage(rightBm, rightPageScaledWidth, scaledPageHeight,
								extraLeftPart, patchY, rightPageDrawWidth, patchH,
								cookie.cookiePtr);
						canvas.drawBitmap(rightBm, leftPageDrawWidth, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
						recycleBitmap(rightBm);
					}
					return bm;
				} else if ((!readingInverted && leftPage == numPages - 1) ||
						(readingInverted && leftPage == 0)) {
					// The last page in normal reading, or page 0 when inverted, sits alone in the
					// left half over white, drawn from offset patchX.
					canvas.drawColor(Color.WHITE);
					if (leftPageDrawWidth > 0) {
						Bitmap leftBm = Bitmap.createBitmap(leftPageDrawWidth, patchH,
								getBitmapConfig());
						gotoPage(leftPage);
						int scaledPageHeight = (int) (pageHeight /
								pageWidth * leftPageScaledWidth);
						int extraLeftPart = leftPageDrawWidth == 0 ?
								(patchX - leftPageScaledWidth) : patchX;
						drawPage(leftBm, leftPageScaledWidth, scaledPageHeight,
								extraLeftPart, patchY, leftPageDrawWidth,
								patchH, cookie.cookiePtr);
						canvas.drawBitmap(leftBm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
						recycleBitmap(leftBm);
					}
					return bm;
				} else {
					Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
					if (leftPageDrawWidth > 0) {
						Bitmap leftBm = Bitmap.createBitmap(leftPageDrawWidth, patchH,
								getBitmapConfig());
						// Inverted reading swaps the pair: the left half shows leftPage + 1 and
						// the right half shows leftPage.
						if (readingInverted) {
							gotoPage(leftPage + 1);
						} else {
							gotoPage(leftPage);
						}
						int scaledPageHeight = (int) (pageHeight /
								pageWidth * leftPageScaledWidth);
						drawPage(leftBm, leftPageScaledWidth, scaledPageHeight,
								patchX, patchY, leftPageDrawWidth, patchH,
								cookie.cookiePtr);
						canvas.drawBitmap(leftBm, 0, 0, bitmapPaint);
						recycleBitmap(leftBm);
					}
					if (rightPageDrawWidth > 0) {
						Bitmap rightBm = Bitmap.createBitmap(rightPageDrawWidth, patchH,
								getBitmapConfig());
						if (readingInverted) {
							gotoPage(leftPage);
						} else {
							gotoPage(leftPage + 1);
						}
						int scaledPageHeight = (int) (pageHeight /
								pageWidth * rightPageScaledWidth);
						int extraLeftPart = leftPageDrawWidth == 0 ?
								(patchX - leftPageScaledWidth) : 0;
						drawPage(rightBm, rightPageScaledWidth, scaledPageHeight,
								extraLeftPart, patchY, rightPageDrawWidth, patchH,
								cookie.cookiePtr);
						canvas.drawBitmap(rightBm, leftPageDrawWidth, 0, bitmapPaint);
						recycleBitmap(rightBm);
					}
					return bm;
				}
			}
		} catch (OutOfMemoryError e) {
			if (canvas != null) {
				canvas.drawColor(Color.TRANSPARENT);
			}
		}
		// Reached only after an OutOfMemoryError: bm is null if its own allocation failed, else
		// the bitmap as far as it was drawn.
		return bm;
	}

	public synchronized Bitmap updatePage(BitmapHolder h,
			int page,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH)
	{
		Bitmap bm;
		Bitmap hqBm = h.getBm();

		// Work happens on a mutable ARGB_8888 copy, so the holder's bitmap is left as it was; a
		// missing or recycled one yields null.
		if (hqBm != null && !hqBm.isRecycled()) {
			bm = hqBm.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			return null;
		}

		Canvas canvas = null;
		try {
			canvas = new Canvas(bm);
			canvas.drawColor(Color.TRANSPARENT);

			if (displayPagesCount == 1) {
				// Unlike drawPage, the page index goes straight to native code without gotoPage.
				updatePageInternal(bm, page, pageW, pageH,
						patchX, patchY, patchW, patchH,
						cookie.cookiePtr);
				return bm;
			} else {
				int leftPage;
				if (page == 0) {
					leftPage = 0;
				} else {
					leftPage = page * 2 - 1;
				}
				int leftPageScaledWidth = pageW / 2;
				int rightPageScaledWidth = pageW - leftPageScaledWidth;

				int leftPageDrawWidth = Math.min(Math.min(leftPageScaledWidth,
						leftPageScaledWidth - patchX), patchW);
				if (leftPageDrawWidth < 0) {
					leftPageDrawWidth = 0;
				}
				int rightPageDrawWidth = patchW - (leftPageDrawWidth);

				// In normal reading the last page alone updates the left half and page 0 alone the
				// right half; inverted reading swaps them.
				if ((!readingInverted && leftPage == numPages - 1) ||
						(readingInverted && leftPage == 0)) {
					if (leftPageDrawWidth > 0) {
						// Each half is cut from the copy at its own x offset, so the native update
						// starts from the pixels already there, and is drawn back at that same
						// place.
						Bitmap leftBm = Bitmap.createBitmap(bm, 0, 0,
								leftPageDrawWidth, patchH);
						int extraLeftPart = leftPageDrawWidth == 0 ?
								(patchX - leftPageScaledWidth) : patchX;
						updatePageInternal(leftBm, leftPage, leftPageScaledWidth,
								pageH, extraLeftPart, patchY, leftPageDrawWidth,
								patchH, cookie.cookiePtr);
						canvas.drawBitmap(leftBm, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
						recycleBitmap(leftBm);
					}
				} else if ((!readingInverted && leftPage == 0) ||
						(readingInverted && leftPage == numPages - 1)) {
					if (rightPageDrawWidth > 0) {
						Bitmap rightBm = Bitmap.createBitmap(bm, leftPageDrawWidth, 0,
								rightPageDrawWidth, patchH);
						gotoPage(leftPage);
						int extraLeftPart = leftPageDrawWidth == 0 ?
								(patchX - leftPageScaledWidth) : 0;
						updatePageInternal(rightBm, leftPage, rightPageScaledWidth,
								pageH, extraLeftPart, patchY, rightPageDrawWidth,
								patchH, cookie.cookiePtr);
						canvas.drawBitmap(rightBm, leftPageDrawWidth, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
						recycleBitmap(rightBm);
					}
				} else {
					Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
					if (leftPageDrawWidth > 0) {
						// The cut is capped at the copy's width, since createBitmap throws when
						// the region runs past its source.
						Bitmap leftBm = Bitmap.createBitmap(bm, 0, 0,
								leftPageDrawWidth < bm.getWidth() ? leftPageDrawWidth : bm.getWidth(), patchH);
						// Inverted reading swaps the two pages between halves, as in drawPage.
						updatePageInternal(leftBm, readingInverted ? leftPage + 1 : leftPage,
								leftPageScaledWidth, pageH, patchX, patchY, leftPageDrawWidth,
								patchH, cookie.cookiePtr);
						canvas.drawBitmap(leftBm, 0, 0, bitmapPaint);
						recycleBitmap(leftBm);
					}
					if (rightPageDrawWidth > 0) {
						Bitmap rightBm = Bitmap.createBitmap(bm, leftPageDrawWidth, 0,
								rightPageDrawWidth, patchH);
						int extraLeftPart = leftPageDrawWidth == 0 ?
								(patchX - leftPageScaledWidth) : 0;
						updatePageInternal(rightBm, readingInverted ? leftPage : leftPage + 1,
								rightPageScaledWidth, pageH,
								extraLeftPart, patchY, rightPageDrawWidth, patchH,
								cookie.cookiePtr);
						canvas.drawBitmap(rightBm, leftPageDrawWidth, 0, bitmapPaint);
						recycleBitmap(rightBm);
					}
				}
				return bm;
			}
		} catch (OutOfMemoryError e) {
			if (canvas != null) {
				canvas.drawColor(Color.TRANSPARENT);
			}
		}
		return bm;
	}

	private void recycleBitmap(Bitmap bm) {
		if (!bm.isRecycled()) {
			bm.recycle();
		}
	}

	/**
	 * Unlike the overloads above, this one draws with the caller's Cookie; the parameter shadows
	 * the shared field.
	 */
	public synchronized void drawPage(Bitmap bm, int page,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH,
			Cookie cookie)
	{
		gotoPage(page);
		drawPage(bm, pageW, pageH, patchX, patchY,
				patchW, patchH, cookie.cookiePtr);
	}

	/**
	 * No gotoPage here, so neither the size cache nor pageWidth/pageHeight change.
	 */
	public synchronized void updatePage(Bitmap bm, int page,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH,
			Cookie cookie)
	{
		updatePageInternal(bm, page, pageW, pageH, patchX, patchY,
				patchW, patchH, cookie.cookiePtr);
	}

	public synchronized LinkInfo[] getPageLinks(int position) {
		if (displayPagesCount == 1) {
			return getPageLinksInternal(position);
		} else {
			int leftPage = position * 2 - 1;
			int rightPage = leftPage + 1;

			LinkInfo[] leftLinks = new LinkInfo[0];
			LinkInfo[] rightLinks = new LinkInfo[0];

			// At position 0 no left links are fetched, and page 0 supplies both the right links
			// and the offset width.
			if (leftPage > -1) {
				leftLinks = getPageLinksInternal(leftPage);
			} else {
				leftPage = 0;
			}
			if (rightPage < numPages) {
				rightLinks = getPageLinksInternal(rightPage);
			}

			// The offset is the left page's cached width, present only if gotoPage ran on that
			// page earlier and 1 otherwise; a 600-wide left page moves a link at 50..80 to
			// 650..680.
			PointF currentPageSize = getSinglePageSize(leftPage);
			for (LinkInfo rightLink : rightLinks) {
				rightLink.rect.left += currentPageSize.x;
				rightLink.rect.right += currentPageSize.x;
			}
			LinkInfo[] links = new LinkInfo[leftLinks.length +
					rightLinks.length];
			System.arraycopy(leftLinks, 0, links, 0,
					leftLinks.length);
			System.arraycopy(rightLinks, 0, links,
					leftLinks.length, rightLinks.length);
			return links;
		}
	}

	public synchronized RectF[] searchTextInPage(int position, String text) {
		if (displayPagesCount == 1) {
			gotoPage(position);
			return searchPage(text);
		}
		int leftPage = position * 2 - 1;
		int rightPage = leftPage + 1;

		RectF[] leftBoxes = new RectF[0];
		RectF[] rightBoxes = new RectF[0];

		if (leftPage > -1) {
			gotoPage(leftPage);
			leftBoxes = searchPage(text);
		} else {
			leftPage = 0;
		}
		if (rightPage < numPages) {
			gotoPage(rightPage);
			rightBoxes = searchPage(text);
		}

		// The left page's size is cached by now, since gotoPage ran on it above or, at position 0,
		// on page 0 as the right page.
		PointF currentPageSize = getSinglePageSize(leftPage);
		for (RectF rightBox : rightBoxes) {
			rightBox.left += currentPageSize.x;
			rightBox.right += currentPageSize.x;
		}
		RectF[] boxes = new RectF[leftBoxes.length +
				rightBoxes.length];
		System.arraycopy(leftBoxes, 0, boxes, 0,
				leftBoxes.length);
		System.arraycopy(rightBoxes, 0, boxes,
				leftBoxes.length,
				rightBoxes.length);

		return boxes;
	}

	public synchronized boolean needsPassword() {
		return needsPasswordInternal();
	}

	public synchronized boolean authenticatePassword(String password) {
		return authenticatePasswordInternal(password);
	}

	private native long openFile(String filename);

	private native long openBuffer(String magic);

	private native int countPagesInternal();

	private native void gotoPageInternal(int localActionPageNum);

	private native float getPageWidth();

	private native float getPageHeight();

	/**
	 * Takes no page index: it renders the page last selected through gotoPageInternal, pageW/pageH
	 * giving the full scaled page size and the patch the part of it drawn into bm.
	 */
	private native void drawPage(Bitmap bm,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH,
			long cookiePtr);

	private native void updatePageInternal(Bitmap bm,
			int page,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH,
			long cookiePtr);

	private native RectF[] searchPage(String text);

	private native String fileFormatInternal();

	private native boolean isUnencryptedPDFInternal();

	private native boolean needsPasswordInternal();

	private native boolean authenticatePasswordInternal(String password);

	private native void startAlertsInternal();

	private native void stopAlertsInternal();

	private native void destroying();

	private native LinkInfo[] getPageLinksInternal(int page);

	private native void abortCookie(long cookie);

	private native void destroyCookie(long cookie);

	private native long createCookie();

	private native void saveInternal();

	private native boolean hasChangesInternal();

	private native String startProofInternal(int resolution);

	private native void endProofInternal(String filename);

	private native int getNumSepsOnPageInternal(int page);

	private native int controlSepOnPageInternal(int page, int sep, boolean hide);

	/**
	 * Holds one native cookie pointer made by createCookie, a 0 pointer being reported as
	 * OutOfMemoryError; it is an inner class because abort and destroy call this core's natives.
	 */
	public class Cookie
	{
		private final long cookiePtr;

		public Cookie()
		{
			cookiePtr = createCookie();
			if (cookiePtr == 0) {
				throw new OutOfMemoryError();
			}
		}

		public void abort()
		{
			abortCookie(cookiePtr);
		}

		public void destroy()
		{
			destroyCookie(cookiePtr);
		}
	}

	private Cookie cookie;
	/**
	 * Native handle from openFile; onDestroy sets it to 0.
	 */
	private long globals;
	private String file_format;
	private final SparseArray<PointF> singlePageSizes;
	/**
	 * Last combined size from getPageSize; setDisplayPagesCount clears it.
	 */
	private PointF pageSize;
	/**
	 * Size of the page last selected by gotoPage; read only under the lock that selected it.
	 */
	private float pageWidth, pageHeight;
	private int numPages = -1;
	private boolean readingInverted;
	/**
	 * 1 shows one page per position, 2 pairs pages as getPageSize describes.
	 */
	private int displayPagesCount = 1;

	public int getDisplayedPagesCount() {
		return displayPagesCount;
	}

	public void setDisplayPagesCount(int displayPagesCount) throws IllegalStateException {
		// singlePageSizes is kept, since it is keyed by document page, which the mode does not
		// change.
		if (displayPagesCount <= 0 || displayPagesCount > 2) {
			throw new IllegalStateException("PDFCore can only handle 1 or 2 pages per screen!");
		}
		this.displayPagesCount = displayPagesCount; // use 1 (default) or 2

		// Reset page sizes
		pageSize = null;
	}
}
