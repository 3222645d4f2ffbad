/*
 * Shows a page image filling the view, with a text label pinned to the bottom over a full-width
 * background strip. The child views are looked up in onFinishInflate, so the view must be inflated
 * from a layout that holds those ids. loadCover only stores the URL; Glide requests the image on
 * the first global layout, once the measured size is known, and scales it to that size. The URL
 * stored at that moment is the one loaded.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.pelrilin.kabibi.R;

public class ExtractPageView extends ViewGroup {
    private String pageUrl;
    private ImageView imageView;
    private View textBackground;
    private TextView textView;

    public ExtractPageView(Context context) {
        super(context);
    }

    public ExtractPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtractPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The listener fires after the first layout pass and reads pageUrl then, so loadCover must
        // be called before that pass to take effect.
        imageView = this.findViewById(R.id.image_view);
        this.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        textBackground = this.findViewById(R.id.text_background);
        textView = findViewById(R.id.text_view);
    }

    public void loadCover(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setExtractLabel(String extractLabel) {
        textView.setText(extractLabel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeH = MeasureSpec.getSize(widthMeasureSpec);
        int sizeV = MeasureSpec.getSize(heightMeasureSpec);

        imageView.measure(
                MeasureSpec.makeMeasureSpec(sizeH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sizeV, MeasureSpec.EXACTLY));

        // The label is measured at its natural size, and the background strip takes the full width
        // and exactly the label's height.
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textBackground.measure(
                MeasureSpec.makeMeasureSpec(sizeH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(textView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        this.setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(sizeH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sizeV, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Centers the image; since onMeasure gives it the view's full size, it normally fills the
        // view.
        int left = (width - imageView.getMeasuredWidth()) / 2;
        int top = (height - imageView.getMeasuredHeight()) / 2;

        imageView.layout(left, top, left + imageView.getMeasuredWidth(), top + imageView.getMeasuredHeight());

        // The strip spans the bottom edge and is as tall as the label.
        textBackground.layout(0, height - (textBackground.getMeasuredHeight()), textBackground.getMeasuredWidth(), height);

        // The label is centered horizontally on the image and bottom-aligned. Example: a 300 px
        // image at left 0 and a 100 px label give left = 0 + (300 - 100) / 2 = 100.
        left = imageView.getLeft() + (imageView.getMeasuredWidth() - textView.getMeasuredWidth()) / 2;
        top = height - textView.getMeasuredHeight();

        textView.layout(left, top, left + textView.getMeasuredWidth(), top + textView.getMeasuredHeight());
    }

    /**
     * Listener to load the picture on the first global layout,
     * once the view has its measured size
     * This will remove itself once it is called
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            // Removing itself first keeps later layout passes from starting new loads.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The application context ties the request to the app instead of this view's screen.
            // The override asks Glide for an image at the view's measured size, thumbnail(0.5f)
            // shows a half-size version first, and the placeholder shows until an image arrives.
            Glide.with(getContext().getApplicationContext())
                    .load(pageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(getMeasuredWidth(), getMeasuredHeight()))
                    .thumbnail(0.5f)
                    .into(imageView);
        }
    };
}
