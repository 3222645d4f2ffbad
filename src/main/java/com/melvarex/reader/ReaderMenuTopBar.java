/*
 * Lays out the reader's top menu bar by hand. An exit block is pinned at the left with a
 * previous-page button just to its right. The options, chemin de fer, bookmarks and optional
 * search buttons are packed from the right edge leftwards. Child views are found in
 * onFinishInflate, which must run before measuring or layout. onMeasure sizes every button as a
 * square of 80 percent of the bar height, onLayout centres them vertically, and
 * setPreviousPageImageViewShown fades the previous-page button while keeping previousPageShown in
 * step.
 */
package com.melvarex.reader;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class ReaderMenuTopBar extends ViewGroup {

    private LinearLayoutCompat exitReaderLinearLayout;
    /**
     * Tracks the requested state rather than the current visibility, because the visibility
     * changes only when a fade ends.
     */
    private boolean previousPageShown;
    ImageView exitReaderImageView, previousPageImageView, searchImageView, bookmarksImageView,
            showCheminDeFerImageView, toggleOptionsImageView;
    TextView homeTextView;

    public ReaderMenuTopBar(Context context) {
        super(context);
    }

    public ReaderMenuTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderMenuTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    private void initViews() {

        exitReaderLinearLayout = (LinearLayoutCompat) findViewById(R.id.exit_reader_layout);
        homeTextView = (TextView) findViewById(R.id.home_text_view);
        exitReaderImageView = (ImageView) findViewById(R.id.exit_reader_image_view);
        previousPageImageView = (ImageView) findViewById(R.id.previous_page_image_view);
        // Seeds the flag from the visibility declared in the layout, so the first call to
        // setPreviousPageImageViewShown compares against that state.
        previousPageShown = previousPageImageView.getVisibility() == VISIBLE;
        searchImageView = (ImageView) findViewById(R.id.search_image_view);
        bookmarksImageView = (ImageView) findViewById(R.id.bookmarks_image_view);
        showCheminDeFerImageView = (ImageView) findViewById(R.id.show_chemin_de_fer_image_view);
        toggleOptionsImageView = (ImageView) findViewById(R.id.toggle_options_image_view);
    }

    public void setSearchButtonVisible(boolean shouldSearchButtonBeVisible) {
        // GONE also takes the search button out of onMeasure and onLayout, which both check its
        // visibility.
        searchImageView.setVisibility(shouldSearchButtonBeVisible ? VISIBLE : GONE);
    }

    /**
     * Toggling only when the requested state differs keeps a repeated call from restarting the fade.
     */
    public void setPreviousPageImageViewShown(boolean shouldShowButtonImageView) {

        if (shouldShowButtonImageView) {
            if (!previousPageShown) {
                previousPageShown = true;
                showPreviousPageImageView();
            }
        } else {
            if (previousPageShown) {
                previousPageShown = false;
                hidePreviousPageImageView();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a bar 50 px tall gives 40 px buttons.
        int buttonSize = (viewHeight * 8) / 10;

        // The exit block picks its own width and fills the bar height exactly.
        exitReaderLinearLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        // The width is fixed at buttonSize, while the height spec is UNSPECIFIED with buttonSize
        // only as a hint.
        exitReaderImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        previousPageImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        if (searchImageView.getVisibility() == VISIBLE) {
            searchImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        }
        bookmarksImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        showCheminDeFerImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));
        toggleOptionsImageView.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int exitLayoutRight = exitReaderLinearLayout.getMeasuredWidth();
        int exitLayoutBottom = exitReaderLinearLayout.getMeasuredHeight();

        exitReaderLinearLayout.layout(0, 0, exitLayoutRight, exitLayoutBottom);

        // In the middle, on the y axis
        int buttonsTopY = ((b - t) - showCheminDeFerImageView.getMeasuredHeight()) / 2;
        int buttonsBottomY = buttonsTopY + showCheminDeFerImageView.getMeasuredHeight();

        // Put the previous page button right after the exit layout
        int previousPageRightX = exitReaderLinearLayout.getRight() + Utils.convertDpToPx(getContext(), 10);
        int previousPageLeftX = previousPageRightX + exitReaderImageView.getMeasuredWidth();

        previousPageImageView.layout(previousPageRightX, buttonsTopY, previousPageLeftX, buttonsBottomY);

        // From here on, buttons are placed leftwards: the first right edge sits 10 dp in from the
        // bar's right edge, and each later button's right edge is 10 dp left of the previous
        // button's left edge.
        int optionsRightX = (r - l) - Utils.convertDpToPx(getContext(), 10);
        int optionsLeftX = optionsRightX - toggleOptionsImageView.getMeasuredWidth();

        toggleOptionsImageView.layout(optionsLeftX, buttonsTopY, optionsRightX, buttonsBottomY);

        int showCheminRightX = optionsLeftX - Utils.convertDpToPx(getContext(), 10);
        int showCheminLeftX = showCheminRightX - showCheminDeFerImageView.getMeasuredWidth();

        showCheminDeFerImageView.layout(showCheminLeftX, buttonsTopY, showCheminRightX, buttonsBottomY);

        int bookmarkRightX = showCheminLeftX - Utils.convertDpToPx(getContext(), 10);
        int bookmarkLeftX = bookmarkRightX - bookmarksImageView.getMeasuredWidth();

        bookmarksImageView.layout(bookmarkLeftX, buttonsTopY, bookmarkRightX, buttonsBottomY);

        if (searchImageView.getVisibility() == VISIBLE) {

            int searchRightX = bookmarkLeftX - Utils.convertDpToPx(getContext(), 10);
            // The search button takes the bookmarks button's width; both were measured with an
            // exact width of buttonSize.
            int searchLeftX = searchRightX - bookmarksImageView.getMeasuredWidth();

            searchImageView.layout(searchLeftX, buttonsTopY, searchRightX, buttonsBottomY);
        }
    }

    private void showPreviousPageImageView() {

        // Alpha is reset to 0 before fading to 1; the button is made visible and re-enabled only
        // when the fade ends.
        previousPageImageView.setAlpha(0.0f);
        previousPageImageView.animate().setDuration(150)
                .alpha(1.0f).setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousPageImageView.setVisibility(VISIBLE);
                        previousPageImageView.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
    }

    private void hidePreviousPageImageView() {

        // Disabling the button first keeps it from responding to taps while it fades out.
        previousPageImageView.setEnabled(false);
        previousPageImageView.animate().setDuration(150)
                .alpha(0.0f).setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The button becomes GONE at the end of the fade, but onLayout still
                        // positions it because it does not check this button's visibility.
                        previousPageImageView.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
    }
}
