/*
 * Builds an info panel of a description, an action button and an optional background image loaded
 * from a URL, all sized and placed by hand. initView inflates the children and attaches a one-shot
 * global layout listener and a click listener. fillViewWithData stores the adapter and sets the
 * texts; the first global layout then reads that same adapter to load the image at the image
 * view's measured size. Button clicks pass the view's tag string to a weakly held callback, so
 * whoever owns the callback must keep its own strong reference to it.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class InfoView extends ViewGroup {
    private TextView descriptionTextView;
    private ImageView backgroundImageView;
    private TextView actionButtonTextView;

    private InfoViewAdapter infoViewAdapter;
    /**
     * Starts as a reference to null so get() can be called before any callback is set; being weak,
     * it does not keep the callback's owner alive.
     */
    private WeakReference<InfoViewCallback> infoViewCallbackWeakReference;

    /**
     * Every constructor inflates the children.
     */
    public InfoView(Context context) {
        super(context);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.overview_info_layout, this, true);
        descriptionTextView = findViewById(R.id.description_text_view);
        backgroundImageView = findViewById(R.id.background_image_view);
        // The listener reads infoViewAdapter, so fillViewWithData has to run before the first
        // layout pass completes.
        backgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        actionButtonTextView = findViewById(R.id.action_button);
        actionButtonTextView.setOnClickListener(onClickListener);

        infoViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setInfoViewCallback(InfoViewCallback infoViewCallback) {
        infoViewCallbackWeakReference = new WeakReference<>(infoViewCallback);
    }

    /**
     * The adapter is kept for the deferred image load; buttonTitle is applied only when non-empty,
     * otherwise the button keeps its current text.
     */
    public void fillViewWithData(InfoViewAdapter infoViewAdapter) {
        this.infoViewAdapter = infoViewAdapter;

        descriptionTextView.setText(infoViewAdapter.description);
        if (!Utils.isEmptyString(infoViewAdapter.buttonTitle)) {
            actionButtonTextView.setText(infoViewAdapter.buttonTitle);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Text may take up to 80% of the reference side, which is the width in portrait and the
        // height in landscape; e.g. a 1000 px wide portrait spec allows 800 px, and tablets divide
        // that by GOLDEN_RATIO.
        int textWidth = 8 * w / 10;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textWidth = 8 * h / 10;
        }
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            textWidth /= GenericConst.GOLDEN_RATIO;
        }
        // AT_MOST lets a short description stay narrower than the limit, and the unspecified
        // height lets the text wrap onto as many lines as it needs.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The image is measured only while visible, as a square of half the reference side; e.g.
        // 500 px for a 1000 px wide portrait spec.
        if (backgroundImageView.getVisibility() == VISIBLE) {
            int backgroundImageSize = w / 2;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                backgroundImageSize = h / 2;
            }
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                backgroundImageSize /= GenericConst.GOLDEN_RATIO;
            }
            backgroundImageView.measure(MeasureSpec.makeMeasureSpec(backgroundImageSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundImageSize, MeasureSpec.EXACTLY));
        }

        int finalW = w;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finalW = h;
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalW, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l;
        int viewHeight = b - t;

        // The 40 dp belongs to the gap between text and button, so the pair is centred as one
        // block; e.g. height 1000, text 300, button 100 and 40 dp = 100 px put the text top at
        // 250.
        int totalHeight = descriptionTextView.getMeasuredHeight() + actionButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        int descriptionLeft = (viewWidth - descriptionTextView.getMeasuredWidth()) / 2;
        int descriptionTop = (viewHeight - totalHeight) / 2;
        int descriptionRight = descriptionLeft + descriptionTextView.getMeasuredWidth();
        int descriptionBottom = descriptionTop + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom);

        int actionButtonLeft = (viewWidth - actionButtonTextView.getMeasuredWidth()) / 2;
        // getBottom only holds the new value once the description is laid out, so the button has
        // to be placed second, 20 dp below the text.
        int actionButtonTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int actionButtonRight = actionButtonLeft + actionButtonTextView.getMeasuredWidth();
        int actionButtonBottom = actionButtonTop + actionButtonTextView.getMeasuredHeight();
        actionButtonTextView.layout(actionButtonLeft, actionButtonTop, actionButtonRight, actionButtonBottom);

        if (backgroundImageView.getVisibility() == VISIBLE) {
            int backImageViewLeft = (viewWidth - backgroundImageView.getMeasuredWidth()) / 2;
            int backImageViewRight = backImageViewLeft + backgroundImageView.getMeasuredWidth();
            // The image's bottom edge lines up with the button's vertical centre; e.g. a 100 px
            // button at top 600 and a 500 px image give an image top of 150.
            int backImageViewBottom = actionButtonTextView.getTop() + (actionButtonTextView.getMeasuredHeight() / 2);
            int bakImageViewTop = backImageViewBottom - backgroundImageView.getMeasuredHeight();
            backgroundImageView.layout(backImageViewLeft, bakImageViewTop, backImageViewRight, backImageViewBottom);
        }
    }

    /**
     * Listener that loads the background image at the measured size once the view is laid out
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removing the listener first makes the load happen only on the first global layout.
            backgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (!Utils.isEmptyString(infoViewAdapter.backgroundURL)) {
                backgroundImageView.setVisibility(VISIBLE);
                // The application context ties the request to the app's lifecycle, and override
                // asks for the image at the view's current measured size.
                Glide.with(getContext().getApplicationContext()).load(infoViewAdapter.backgroundURL).listener(new ImageRequestListener(getContext())).apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight())).into(backgroundImageView);
            }
        }
    };

    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (infoViewCallbackWeakReference.get() != null) {
                // The tag under view_tag_key must be set before any click, since toString is
                // called on it directly; it is passed as the deep-link string.
                infoViewCallbackWeakReference.get().onButtonClicked(getTag(R.string.view_tag_key).toString());
            }
        }
    };


    public interface InfoViewCallback {
        void onButtonClicked(String deepLinkRedirect);
    }

    public static class InfoViewAdapter {
        public String description;
        public String backgroundURL;
        public String buttonTitle;
    }
}
