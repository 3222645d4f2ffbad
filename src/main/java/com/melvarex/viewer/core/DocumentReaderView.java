package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melvarex.viewer.view.ReaderPageLayout;

import java.lang.ref.WeakReference;

public class DocumentReaderView extends ReaderView {

	private boolean tapDisabled = false;
	private int tapPageMargin;
	private WeakReference<DocumentReaderViewCallback> documentReaderViewCallbackWeakReference;
	private SearchResult searchResult;
	private WeakReference<PageView.PageViewCallback> pageViewCallbackWeakReference;
	private int previousChildIndex;
	private boolean isNightModeActivated;
	private boolean linksShown;
	private int linksColor;
	private final Context mContext;

	public DocumentReaderView(@NonNull Context context) {
		super(context);
		mContext = context;
		setup();
	}

	public DocumentReaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setup();
	}

	private void setup() {
		// Initial margin is one inch of screen width, clamped to at least 100 px and at most a
		// fifth of the width; onSizeChanged later replaces it with 10% of the view width.
		tapPageMargin = (int) getResources().getDisplayMetrics().xdpi;
		if (tapPageMargin < 100) {
			// Restrict to a sensible margin
			tapPageMargin = 100;
		}
		if (tapPageMargin > getResources().getDisplayMetrics().widthPixels / 5) {
			// Restrict to a sensible margin
			tapPageMargin = getResources().getDisplayMetrics().widthPixels / 5;
		}

		// Starts with an empty reference so callers can test get() without a null check on the
		// reference itself.
		documentReaderViewCallbackWeakReference = new WeakReference<>(null);
		// A value of -1 means no page has been moved off yet, so onSettle skips the scale reset.
		previousChildIndex = -1;
	}

	public void setDocumentReaderViewCallback(DocumentReaderViewCallback documentReaderViewCallback) {
		this.documentReaderViewCallbackWeakReference = new WeakReference<>(documentReaderViewCallback);
	}

	public void setPageViewCallback(PageView.PageViewCallback pageViewCallback) {
		this.pageViewCallbackWeakReference = new WeakReference<>(pageViewCallback);
	}

	public boolean isNightModeActivated() {
		return isNightModeActivated;
	}

	public void setNightModeState(boolean activated) {
		isNightModeActivated = activated;

		if (isNightModeActivated) {
			setBackgroundColor(Color.BLACK);
		} else {
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.default_background_color));
		}
        // Children are set up again so every page view picks up the new night mode flag.
        resetupChildren();
	}

	public void setLinksShown(boolean linksShown) {
		this.linksShown = linksShown;
	}

	public void setLinksColor(int linksColor) {
		this.linksColor = linksColor;
	}

	/**
	 * A null result clears highlights, because onChildSetup then gives each page null search
	 * boxes.
	 */
	public void displaySearchResults(SearchResult result) {
		searchResult = result;
		if (searchResult != null) {
			showHighlightView();
		}
		resetupChildren();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example a 1080 px wide view gets a 108 px margin, overriding the value from setup().
		tapPageMargin = (int) (0.1 * getWidth());
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean handled = super.onSingleTapConfirmed(e);

		if (!handled) {
			// The callback is weakly held and may have been collected, so it is checked before
			// each call.
			if (documentReaderViewCallbackWeakReference != null && documentReaderViewCallbackWeakReference.get() != null) {
				documentReaderViewCallbackWeakReference.get().onTapMainDocArea();
			}
		}

		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Motion callbacks stay suppressed from the start of a pinch until the next touch down.
		if (!tapDisabled) {
			if (documentReaderViewCallbackWeakReference != null && documentReaderViewCallbackWeakReference.get() != null) {
				documentReaderViewCallbackWeakReference.get().onDocMotion();
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d) {
		// Suppress motion callbacks until the next touch down.
		tapDisabled = true;
		return super.onScaleBegin(d);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Re-enables motion callbacks when a new gesture begins.
		if ((ev.getAction()& ev.getActionMasked())== MotionEvent.ACTION_DOWN)
			tapDisabled = false;
		return super.dispatchTouchEvent(ev);
	}


	// Once ReaderView is initialized on the first page,
	// activate the displayed page.
	@Override
	protected void onInitialized(int initialViewedPageAtIndex) {
		// Only page 0 is activated here; other pages are activated through onMoveToChild.
		if (initialViewedPageAtIndex == 0) {
			ReaderPageLayout pageLayout = getDisplayedPage();
			if (pageLayout != null) {
				pageLayout.becomeActive();
			}
		}
	}

	@Override
	protected void onSettle(View v) {
		// When the layout has settled ask the page to render
		// in HQ
		((ReaderPageLayout) v).getPageView().updateHq(false);

		// Nothing to reset before the first page change.
		if (previousChildIndex < 0) {
			return;
		}

		ReaderPageLayout pageLayout = getPageAtIndex(previousChildIndex);
		if (pageLayout != null) {
			float previousCLayoutScale = pageLayout.getPageScale();
			// The page just left is returned to unit scale so it is not still zoomed when
			// revisited.
			if (previousCLayoutScale > 1f) {
				pageLayout.setPageScale(1f);
			}
		}
	}

	@Override
	protected void onUnsettle(View v) {
		// When something changes making the previous
		// rendering unsuitable, remove the HQ rendering.
		((ReaderPageLayout) v).getPageView().removeHq();
	}

	@Override
	protected void onNotInUse(View v) {
		// When the view is not visible discard the rendering
		// to save space.
		((ReaderPageLayout) v).getPageView().releaseResources();
	}

	// When ReaderView requires a view to be scaled
	// pass the scale on to the page layout.
	@Override
	protected void onScaleChild(View v, Float scale) {
		((ReaderPageLayout) v).setScale(scale);
	}

	// When ReaderView requires a child view to be setup
	// with the given page number then this method will be
	// called. Setup the child view suitably to present this
	// page.
	@Override
	protected void onChildSetup(int i, View v) {
		PDFViewerPageView pageView = ((ReaderPageLayout) v).getPageView();
		pageView.setPageViewCallbackWeakReference(pageViewCallbackWeakReference);
		pageView.setNightModeActivated(isNightModeActivated);
		pageView.setLinksShown(linksShown);
		pageView.setLinksColor(linksColor);
		// Search boxes are given only to the page that holds the result; every other page is
		// cleared so old highlights do not linger.
		if (searchResult != null && searchResult.getPageNumber() == i) {
			pageView.setSearchBoxes(searchResult.getSearchBoxes());
		} else {
			pageView.setSearchBoxes(null);
		}
	}

	// Remember the page being moved off and notify the callback.
	@Override
	protected void onMoveOffChild(int i) {
		// Stored for onSettle, which resets this page's zoom.
		previousChildIndex = i;
		if (documentReaderViewCallbackWeakReference != null && documentReaderViewCallbackWeakReference.get() != null) {
			documentReaderViewCallbackWeakReference.get().onMovedOffPageAtIndex(i);
		}
	}

	// Forward changes of the visible zoomed area to the callback.
	@Override
	protected void onZoomedViewBoundsChanged(RectF r, float scale, float totalZoom) {
		if (documentReaderViewCallbackWeakReference != null && documentReaderViewCallbackWeakReference.get() != null) {
			documentReaderViewCallbackWeakReference.get().onVisibleRectangleMotion(r, scale, totalZoom);
		}
	}

	public void resetReaderPages() {
		super.resetChildren();
	}

	// When ReaderView moves to a new page, activate the
	// displayed page and notify the callback.
	@Override
	protected void onMoveToChild(int i) {

		// Activation is posted so it runs after the current layout pass, when getDisplayedPage
		// reflects the new page.
		post(new Runnable() {
			@Override
			public void run() {
				ReaderPageLayout pageLayout = getDisplayedPage();
				if (pageLayout != null) {
					pageLayout.becomeActive();
				}
			}
		});

		if (documentReaderViewCallbackWeakReference != null && documentReaderViewCallbackWeakReference.get() != null) {
			documentReaderViewCallbackWeakReference.get().onMoveToPageAtIndex(i);
		}
	}

	public void showHighlightView() {
		ReaderPageLayout pageLayout = getDisplayedPage();
		if (pageLayout != null) {
			pageLayout.getPageView().showHighlightView();
		}
	}

	public void hideHighlightView() {
		ReaderPageLayout pageLayout = getDisplayedPage();
		if (pageLayout != null) {
			pageLayout.getPageView().hideHighlightView();
		}
	}

	public interface DocumentReaderViewCallback {
		void onTapMainDocArea();

		void onDocMotion();

		void onVisibleRectangleMotion(RectF rectF, float scale, float totalZoom);

		void onMoveToPageAtIndex(int i);

		void onMovedOffPageAtIndex(int i);
	}
}
