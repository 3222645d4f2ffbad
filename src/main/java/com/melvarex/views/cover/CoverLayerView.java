/*
 * Draws a download and selection overlay on a cover: a full-size layer plus a centered progress
 * ring, percentage label, pause/play button, pending icon and check icon. fillViewWithData copies
 * a CoverLayerViewAdapter into these children and keeps that same adapter object, and later calls
 * such as setProgress, setPaused, showLayer or hideLayer update both the children and the adapter,
 * so the caller's adapter keeps tracking what is shown. These methods read the adapter field, so
 * fillViewWithData must run before any of them. A tap on the pause button reaches the adapter's
 * callback through a weak reference.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.model.GenericConst;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CoverLayerView extends ViewGroup {
    /**
     * Plain state holder that the view both reads and writes; the instance passed to
     * fillViewWithData is kept, so the caller sees changes the view's setters make to fields such
     * as progress or coverLayerVisible.
     */
    public static class CoverLayerViewAdapter {
        public boolean coverLayerVisible;
        public boolean checkVisible;
        public boolean isProgressVisible;
        public boolean isWaitingForDownload;
        public boolean isPaused;
        public boolean isChecked;
        public int progress;
        /**
         * Its presence decides in setProgress whether the pause button or the percentage label is
         * shown, and it becomes the target of pause-button taps.
         */
        public CoverLayerViewCallback coverLayerViewCallback;
    }
    public interface CoverLayerViewCallback {
        void onStopDownloadButtonClicked();
        void onRestartDownloadButtonClicked();
    }
    /**
     * Picks the size ratios used in onMeasure; it is NORMAL until setCoverSize changes it, and
     * setCoverSize only stores the value without requesting a new layout.
     */
    private CoverSize coverSize;

    private View layerOverCoverView;
    private ProgressBar circularProgressBar;
    private ImageView checkImageView;
    private ImageView pauseImageView;
    private ImageView pendingImageView;
    private TextView percentageTextView;
    private CoverLayerViewAdapter coverLayerViewAdapter;
    /**
     * Read by the pause-button listener on each tap; it starts as an empty reference, so taps
     * before fillViewWithData do nothing.
     */
    private WeakReference<CoverLayerViewCallback> coverLayerViewCallbackWeakReference;

    public CoverLayerView(Context context) {
        super(context);
        this.initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }

    private void initView() {
        // Attaching to this view makes the inflated views its direct children, which onMeasure and
        // onLayout size and place by hand. The listener field is already set here because field
        // initializers run before the constructor body calls initView.
        LayoutInflater.from(getContext()).inflate(R.layout.cover_layer_layout, this, true);

        layerOverCoverView = findViewById(R.id.layer_over_cover_view);
        circularProgressBar = findViewById(R.id.circular_progress_bar);
        pauseImageView = findViewById(R.id.pause_image_view);
        pauseImageView.setOnClickListener(onClickListener);
        pendingImageView = findViewById(R.id.pending_image_view);
        percentageTextView = findViewById(R.id.percentage_text_view);
        checkImageView = findViewById(R.id.check_image_view);
        {
            // STATE LIST DRAWABLE ON CHECKIMAGEVIEW
            StateListDrawable stateListDrawable = new StateListDrawable();
            // A StateListDrawable uses the first entry whose states match, so the empty state set,
            // which matches anything, must stay last; setChecked drives the selected state.
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, AppCompatResources.getDrawable(this.getContext(), R.drawable.ico_check_on));
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, AppCompatResources.getDrawable(this.getContext(), R.drawable.ico_check_on));
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, AppCompatResources.getDrawable(this.getContext(), R.drawable.ico_check_on));
            stateListDrawable.addState(new int[]{}, AppCompatResources.getDrawable(this.getContext(), R.drawable.ico_check_off));
            checkImageView.setImageDrawable(stateListDrawable);
        }

        coverSize = CoverSize.NORMAL;
        coverLayerViewCallbackWeakReference = new WeakReference<CoverLayerViewCallback>(null);

    }

    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter)
    {
        // Order matters: setCheckVisible runs after the progress, pause and pending views are
        // shown so it can dim the visible ones, and its hidden branch takes the layer visibility
        // from coverLayerVisible, which setWaitingForDownload may have just set to true.
        resetLayerView();
        this.coverLayerViewAdapter = coverLayerViewAdapter;
        checkImageView.setVisibility(View.GONE);
        this.setVisibility(coverLayerViewAdapter.coverLayerVisible ? View.VISIBLE : View.GONE);
        this.setWaitingForDownload(coverLayerViewAdapter.isWaitingForDownload);
        // Waiting wins over progress: with isWaitingForDownload true only the pending icon is
        // shown, and the adapter's progress and paused values are not applied.
        if (coverLayerViewAdapter.isProgressVisible && !coverLayerViewAdapter.isWaitingForDownload) {
            this.setProgress(coverLayerViewAdapter.progress);
            this.setPaused(coverLayerViewAdapter.isPaused);
        }
        this.setCheckVisible(coverLayerViewAdapter.checkVisible);
        this.setChecked(coverLayerViewAdapter.isChecked);
        // The callback reference is replaced last; the click listener reads it again on each tap.
        coverLayerViewCallbackWeakReference = new WeakReference<CoverLayerViewCallback>(coverLayerViewAdapter.coverLayerViewCallback);
    }

    private void resetLayerView() {
        circularProgressBar.setVisibility(View.GONE);
        percentageTextView.setVisibility(View.GONE);
        pauseImageView.setVisibility(View.GONE);
        pendingImageView.setVisibility(View.GONE);
    }

    public void setCoverSize(CoverSize coverSize)
    {
        this.coverSize = coverSize;
    }
    /**
     * Showing the layer marks the adapter visible, even when the check icon already kept it shown.
     */
    public void showLayer() {
        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
        coverLayerViewAdapter.coverLayerVisible = true;
    }

    public void hideLayer() {
        resetLayerView();
        // The layer stays on screen while the check icon is shown, so hiding the download state
        // does not remove a visible selection mark.
        if (!coverLayerViewAdapter.checkVisible) {
            this.setVisibility(View.GONE);
        }
        coverLayerViewAdapter.isProgressVisible = false;
        coverLayerViewAdapter.coverLayerVisible = false;
    }
    public void setChecked(boolean isChecked) {
        coverLayerViewAdapter.isChecked = isChecked;
        // The selected state picks ico_check_on from the state list built in initView; the
        // unselected state falls through to ico_check_off.
        checkImageView.setSelected(isChecked);
    }

    public boolean isChecked() {
        return coverLayerViewAdapter.isChecked;
    }

    /**
     * Sets the visibility of the check icon
     * Also deal with other views if they are visible
     */
    protected void setCheckVisible(boolean visible) {
        if (visible) {
            if (this.getVisibility() != View.VISIBLE) {
                this.setVisibility(View.VISIBLE);
            }
            checkImageView.setVisibility(View.VISIBLE);
            if (circularProgressBar.getVisibility() == View.VISIBLE) {
                // An alpha of 0.38 dims the download indicators under the check icon; the pause
                // button is also disabled, so taps on it no longer reach the callback.
                circularProgressBar.setAlpha(0.38f);
            }
            if (pauseImageView.getVisibility() == View.VISIBLE) {
                pauseImageView.setAlpha(0.38f);
                pauseImageView.setEnabled(false);
            }
            if (pendingImageView.getVisibility() == View.VISIBLE) {
                pendingImageView.setAlpha(0.38f);
            }
        } else {
            checkImageView.setVisibility(View.GONE);
            // Hidden indicators are restored too, since a later download shows them again.
            circularProgressBar.setAlpha(1);
            pauseImageView.setAlpha(1f);
            pauseImageView.setEnabled(true);
            pendingImageView.setAlpha(1f);
            this.setVisibility(coverLayerViewAdapter.coverLayerVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setWaitingForDownload(boolean isWaitingForDownload) {
        // Every call first hides all four indicators, so leaving the waiting state keeps the
        // progress ring hidden until setProgress is called again.
        this.resetLayerView();
        this.coverLayerViewAdapter.isWaitingForDownload = isWaitingForDownload;
        // This marks the adapter as showing the layer and not progress, but this view's own
        // visibility is left to the caller, such as fillViewWithData or showLayer.
        if (isWaitingForDownload) {
            this.coverLayerViewAdapter.isProgressVisible = false;
            this.coverLayerViewAdapter.coverLayerVisible = true;
            pendingImageView.setVisibility(View.VISIBLE);
        } else {
            if (pendingImageView.getVisibility() == View.VISIBLE) {
                pendingImageView.setVisibility(View.GONE);
            }
        }
    }

    public void setProgress(int progress) {
        coverLayerViewAdapter.progress = progress;
        coverLayerViewAdapter.isProgressVisible = true;

        if (circularProgressBar.getVisibility() != View.VISIBLE) {
            circularProgressBar.setVisibility(View.VISIBLE);
        }

        // Without a callback in the adapter, the percentage label is shown and the pause button
        // hidden; with one, the pause button is shown and the label keeps its visibility, which
        // after fillViewWithData means hidden.
        if (coverLayerViewAdapter.coverLayerViewCallback == null) {
            if (percentageTextView.getVisibility() != View.VISIBLE) {
                percentageTextView.setVisibility(View.VISIBLE);
            }
            if (pauseImageView.getVisibility() == View.VISIBLE) {
                pauseImageView.setVisibility(View.GONE);
            }
        } else {
            if (pauseImageView.getVisibility() != View.VISIBLE) {
                pauseImageView.setVisibility(View.VISIBLE);
            }
        }

        circularProgressBar.setProgress(progress);
        // Formats with the default locale, so 42 becomes "42%"; the doubled percent sign writes a
        // literal percent character.
        percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    /**
     * Sets the pause state of the download process
     * Paused: shows the play icon, otherwise the pause icon
     * Shows the pause button if the percentage is not displayed
     */
    public void setPaused(boolean isPaused) {
        coverLayerViewAdapter.isPaused = isPaused;
        if (coverLayerViewAdapter.isPaused) {
            pauseImageView.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_play));
        } else {
            pauseImageView.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_pause));
        }
        // The button is shown only when the label is gone: with no callback, setProgress has made
        // the label visible, so only the icon changes and the button stays hidden.
        if (percentageTextView.getVisibility() == View.GONE && pauseImageView.getVisibility() != View.VISIBLE) {
            pauseImageView.setVisibility(View.VISIBLE);
        }
    }

    /* VIEW AND LAYOUT STUFF*/
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeH = MeasureSpec.getSize(widthMeasureSpec);
        int sizeV = MeasureSpec.getSize(heightMeasureSpec);

        layerOverCoverView.measure(MeasureSpec.makeMeasureSpec(sizeH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeV, MeasureSpec.EXACTLY));

        // Example for a 400 px wide view: the base is (int)(400 * 0.381966011231047) = 152; NORMAL
        // gives a 380 px ring, LARGE a 228 px ring and divides the base by GOLDEN_RATIO for the
        // icons, and SMALL keeps a 152 px ring with 152 px icons.
        int thirdOfHorizontalSize = (int) (((double) sizeH) * 0.381966011231047);

        int sizeChild = thirdOfHorizontalSize;
        if (coverSize == CoverSize.NORMAL) {
            sizeChild = thirdOfHorizontalSize * 5 / 2;
        } else if (coverSize == CoverSize.LARGE) {
            sizeChild = thirdOfHorizontalSize * 3 / 2;
            thirdOfHorizontalSize = (int) ((double) thirdOfHorizontalSize / GenericConst.GOLDEN_RATIO);
        }
        circularProgressBar.measure(MeasureSpec.makeMeasureSpec(sizeChild, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeChild, MeasureSpec.EXACTLY));
        checkImageView.measure(MeasureSpec.makeMeasureSpec(thirdOfHorizontalSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thirdOfHorizontalSize, MeasureSpec.EXACTLY));
        // The pause button is one GOLDEN_RATIO step smaller than the check and pending icons, so
        // for LARGE the base is divided twice.
        int pauseSize = (int) ((double) thirdOfHorizontalSize / GenericConst.GOLDEN_RATIO);
        pauseImageView.measure(MeasureSpec.makeMeasureSpec(pauseSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pauseSize, MeasureSpec.EXACTLY));
        pendingImageView.measure(MeasureSpec.makeMeasureSpec(thirdOfHorizontalSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thirdOfHorizontalSize, MeasureSpec.EXACTLY));
        // UNSPECIFIED lets the label take its natural text size, which onLayout then centers.
        percentageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(sizeH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeV, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // The full-size layer covers the whole view and every indicator is centered on top of it;
        // they overlap, and their visibility decides which ones appear.
        layerOverCoverView.layout(0, 0, width, height);
        centerViewInParent(circularProgressBar, width, height);
        centerViewInParent(pauseImageView, width, height);
        centerViewInParent(pendingImageView, width, height);
        centerViewInParent(percentageTextView, width, height);
        centerViewInParent(checkImageView, width, height);
    }

    private void centerViewInParent(View view, int parentWidth, int parentHeight) {
        // Example: a 152 px icon in a 400 px view gets left = (400 - 152) / 2 = 124 and right =
        // 276; a child larger than the parent gets a negative offset and overflows equally on both
        // sides.
        int left = (parentWidth - view.getMeasuredWidth()) / 2;
        int top = (parentHeight - view.getMeasuredHeight()) / 2;
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();

        view.layout(left, top, right, bottom);
    }
    /* DEALING WITH THE CLICKS AND OTHER USER INTERACTION TO THE LAYER VIEW */

    /**
     * Listener to click the pause image view in case of download process
     * This will call onRestartDownloadButtonClicked when paused, onStopDownloadButtonClicked otherwise
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before fillViewWithData, or after the referenced callback has been collected,
            // are ignored.
            if (coverLayerViewCallbackWeakReference.get() == null) {
                return;
            }
            if (coverLayerViewAdapter.isPaused) {
                coverLayerViewCallbackWeakReference.get().onRestartDownloadButtonClicked();
            } else {
                coverLayerViewCallbackWeakReference.get().onStopDownloadButtonClicked();
            }
        }
    };
}
