/*
 * Draws a promotional banner: a background image, a coloured overlay, a title, an action button
 * and an optional icon, all inflated from banner_widget_layout. fillViewWithData sets the texts
 * and colours at once and stores the adapter. The global-layout listener then waits for a layout
 * where that adapter exists and loads the icon and background images with Glide, sized to their
 * measured views. onMeasure derives the banner height from the width through powers of
 * GenericConst.GOLDEN_RATIO, and onLayout centres the title, the button and the icon within that
 * height. Clicks on the button reach a weakly held callback, together with the view's tag.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class BannerWidget extends ViewGroup {

    private ImageView backgroundImageView;
    private View coloredView;
    private TextView titleTextView;
    private TextView actionButtonTextView;
    private ImageView iconImageView;

    /**
     * Null until fillViewWithData runs; the layout listener does nothing while it is null.
     */
    private BannerWidgetAdapter bannerWidgetAdapter;

    /**
     * The reference object itself is never null, because initView sets an empty one; only its
     * target can be missing, so onClick checks get().
     */
    private WeakReference<BannerWidgetCallback> bannerWidgetCallbackWeakReference;

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Waits for the first layout after fillViewWithData.
                    if (bannerWidgetAdapter == null) {
                        return;
                    }
                    //Removing the listener to avoid doing the next steps twice.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The icon is made visible before loading, so the next measure pass includes
                    // it. The request is overridden to the icon's measured size, and
                    // thumbnail(0.6f) first shows a copy at 60% of that size.
                    if (!Utils.isEmptyString(bannerWidgetAdapter.iconURL)) {
                        iconImageView.setVisibility(View.VISIBLE);
                        Glide.with(getContext().getApplicationContext())
                                .load(bannerWidgetAdapter.iconURL)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Logging goes through the shared ImageRequestListener;
                                        // hiding the icon then makes onMeasure skip it and
                                        // onLayout leave no place for it.
                                        new ImageRequestListener(getContext()).onLoadFailed(e, model, target, isFirstResource);
                                        iconImageView.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                                .apply(new RequestOptions()
                                        .override(iconImageView.getMeasuredWidth(),
                                                iconImageView.getMeasuredHeight()))
                                .thumbnail(0.6f)
                                .into(iconImageView);
                    }

                    // The background is loaded at the background view's measured size, which is
                    // known only after layout; this is why the load waits for the global-layout
                    // callback.
                    if (!Utils.isEmptyString(bannerWidgetAdapter.backgroundURL)) {
                        Glide.with(getContext().getApplicationContext())
                                .load(bannerWidgetAdapter.backgroundURL)
                                .listener(new ImageRequestListener(getContext()))
                                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                                .apply(new RequestOptions()
                                        .override(backgroundImageView.getMeasuredWidth(),
                                                backgroundImageView.getMeasuredHeight()))
                                .thumbnail(0.6f)
                                .into(backgroundImageView);
                    }
                }
            };

    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no callback set, or a callback that has already been collected, the click is
            // ignored.
            if (bannerWidgetCallbackWeakReference.get() == null) {
                return;
            }

            // The tag stored under R.string.view_tag_key identifies this banner to the callback;
            // when no tag is set, an empty string is sent.
            String callbackTag = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
            bannerWidgetCallbackWeakReference.get().onButtonClicked(callbackTag);
        }
    };

    public BannerWidget(Context context) {
        super(context);
        initView();
    }

    public BannerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();

        // The constructor used for XML inflation reads the attributes at indexes 1 and 2 of the
        // BannerWidget styleable as the starting title and button text.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.BannerWidget, 0, 0);

        try {
            titleTextView.setText(a.getString(1));
            actionButtonTextView.setText(a.getString(2));
        } finally {
            // Recycling in finally returns the TypedArray even if setting the text throws.
            a.recycle();
        }
    }

    /**
     * This constructor reads no XML attributes, unlike the two-argument one.
     */
    public BannerWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.banner_widget_layout, this, true);

        // The listener is registered before any data is set. Because it removes itself after the
        // first layout with data, later calls to fillViewWithData do not reload the images.
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        this.titleTextView = findViewById(R.id.title_text_view);
        this.actionButtonTextView = findViewById(R.id.action_button);
        this.iconImageView = findViewById(R.id.icon_image_view);
        this.actionButtonTextView.setOnClickListener(onClickListener);
        this.backgroundImageView = findViewById(R.id.background_image_view);
        this.coloredView = findViewById(R.id.colored_view);

        // The empty reference lets onClick run before setBannerWidgetCallback has been called.
        this.bannerWidgetCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBannerWidgetCallback(BannerWidgetCallback bannerWidgetCallback) {
        this.bannerWidgetCallbackWeakReference = new WeakReference<>(bannerWidgetCallback);
    }

    /**
     * Each field that Utils.isEmptyString reports as empty leaves the current content in place;
     * colour strings go through Color.parseColor.
     */
    public void fillViewWithData(BannerWidgetAdapter bannerWidgetAdapter) {
        this.bannerWidgetAdapter = bannerWidgetAdapter;

        if (!Utils.isEmptyString(bannerWidgetAdapter.text)) {
            titleTextView.setText(bannerWidgetAdapter.text);
        }

        if (!Utils.isEmptyString(bannerWidgetAdapter.textColor)) {
            // An invalid textColor keeps the title's own colour.
            try {
                titleTextView.setTextColor(Color.parseColor(bannerWidgetAdapter.textColor));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (!Utils.isEmptyString(bannerWidgetAdapter.buttonTitle)) {
            actionButtonTextView.setText(bannerWidgetAdapter.buttonTitle);
        }

        // Unlike textColor, an invalid backgroundColor is not ignored: the finally block applies
        // colorPrimary in its place.
        if (!Utils.isEmptyString(bannerWidgetAdapter.backgroundColor)) {
            int defaultColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
            int backgroundColor = defaultColor;

            try {
                backgroundColor = Color.parseColor(bannerWidgetAdapter.backgroundColor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                coloredView.setBackgroundColor(backgroundColor);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The banner height is width / GOLDEN_RATIO³; with a ratio of 1.618, a width of 1080 px
        // gives 254 px.
        int childHeightSpec = (int)((double)widthSize / Math.pow(GenericConst.GOLDEN_RATIO, 3));

        // Tablets and landscape each divide the height by the ratio once more, so a landscape
        // tablet at 1080 px wide goes 254 → 157 → 97.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            childHeightSpec = (int)((double)childHeightSpec / GenericConst.GOLDEN_RATIO);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            childHeightSpec = (int)((double)childHeightSpec / GenericConst.GOLDEN_RATIO);
        }

        // The background's width is fixed, but its height is UNSPECIFIED, so it can grow taller
        // than the banner; onLayout then shifts it upward.
        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeightSpec, MeasureSpec.UNSPECIFIED));

        coloredView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeightSpec, MeasureSpec.EXACTLY));

        if (this.iconImageView.getVisibility() == View.VISIBLE) {
            // Measured only while visible, the icon may take up to the full width and up to the
            // banner height divided by the ratio.
            this.iconImageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec((int)((double) childHeightSpec / GenericConst.GOLDEN_RATIO), MeasureSpec.AT_MOST));
        }

        // The title may use the width minus two icon widths, which leaves room for the icon on one
        // side and an equal margin on the other.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(widthSize - 2 * this.iconImageView.getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        actionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The incoming width spec is passed on as the measured width, and the height is the value
        // computed above.
        setMeasuredDimension(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(childHeightSpec, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int width = i2 - i;
        int height = i3 - i1;

        //The background image view must be centered on the text at 1 / golden ratio. The ratio (1 - 1/1.618) = 0.381966011231047
        int l = 0;
        // Example: a 600 px background in a 254 px banner gives t = -229 - 127 = -356 and a bottom
        // of 244, so the top of the image sits above the banner.
        int t = (int)(- backgroundImageView.getMeasuredHeight() * 0.381966011231047) - (height/ 2);
        int r = l + backgroundImageView.getMeasuredWidth();
        int b2 = t + backgroundImageView.getMeasuredHeight();
        backgroundImageView.layout(l, t, r, b2);

        l = 0;
        t = 0;
        r = l + coloredView.getMeasuredWidth();
        b2 = t + coloredView.getMeasuredHeight();
        coloredView.layout(l, t, r, b2);
        
        // The title and the icon are centred as one block that is the title width plus two icon
        // widths.
        int titleTextViewWidth = titleTextView.getMeasuredWidth();
        if (iconImageView.getVisibility() == View.VISIBLE) {
            titleTextViewWidth = titleTextView.getMeasuredWidth() + 2 * iconImageView.getMeasuredWidth();

            int leftAlignmentMargin = (width - titleTextViewWidth) / 2;

            // Example: width 1080, title 600 and icon 80 give a block of 760, a margin of 160 and
            // an icon from 840 to 920. This places the icon just right of the title, which itself
            // spans 240 to 840.
            l = width - leftAlignmentMargin - iconImageView.getMeasuredWidth();
            t = (height - iconImageView.getMeasuredHeight()) / 2;
            r = l + iconImageView.getMeasuredWidth();
            b2 = t + iconImageView.getMeasuredHeight();
            iconImageView.layout(l, t, r, b2);
        }

        // The vertical block counts the title at one and a half of its height plus the button, and
        // is centred in the banner.
        int titleTotalHeight = (3 * titleTextView.getMeasuredHeight()) / 2 + actionButtonTextView.getMeasuredHeight();
        l = (width - titleTextView.getMeasuredWidth()) / 2;
        t =  (height - titleTotalHeight) / 2;
        r = l + titleTextView.getMeasuredWidth();
        b2 = t + titleTextView.getMeasuredHeight();
        titleTextView.layout(l, t, r, b2);

        // The button is centred horizontally under the title, 7 dp below it.
        l = titleTextView.getLeft() + (titleTextView.getMeasuredWidth() - actionButtonTextView.getMeasuredWidth()) / 2;
        t = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 7);
        r = l + actionButtonTextView.getMeasuredWidth();
        b2 = t + actionButtonTextView.getMeasuredHeight();
        actionButtonTextView.layout(l, t, r, b2);
    }

    public interface BannerWidgetCallback {
        void onButtonClicked(String tag);
    }

    /**
     * Plain data holder for fillViewWithData. The two URLs are used by the layout listener, and
     * the colour fields take strings that Color.parseColor accepts.
     */
    public static class BannerWidgetAdapter {
        public String backgroundURL;
        public String iconURL;
        public String text;
        public String textColor;
        public String buttonTitle;
        public String backgroundColor;
    }
}
