/*
 * Shows a banner whose background image fills the whole area, with a front image centred over it;
 * both are loaded from URLs with Glide. Each constructor inflates banner_layout, registers a
 * one-shot global layout listener on the banner and sets a click listener. fillViewWithData only
 * stores the adapter, and the layout listener reads its two URLs on the first layout, so the
 * adapter must be set before then. The height is derived from the width, and clicks go to a weakly
 * held callback along with the banner's tag string.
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

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class BannerView extends ViewGroup {
    private ImageView backgroundImageView, frontImageView;

    private WeakReference<BannerViewCallback> bannerViewCallbackWeakReference;
    /**
     * Read only by the first global layout callback. A later fillViewWithData does not reload the
     * images, because that listener has already removed itself.
     */
    private BannerViewAdapter bannerViewAdapter;

    public BannerView(Context context) {
        super(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.banner_layout, this, true);

        // Registered on the banner's own observer, so the images load once the banner has a
        // measured size.
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        backgroundImageView = findViewById(R.id.background_image_view);
        frontImageView = findViewById(R.id.front_image_view);

        setOnClickListener(onClickListener);

        bannerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBannerViewCallback(BannerViewCallback bannerViewCallback) {
        this.bannerViewCallbackWeakReference = new WeakReference<>(bannerViewCallback);
    }

    public void fillViewWithData(BannerViewAdapter bannerViewAdapter) {
        // No view is updated here; the images load when the layout listener fires.
        this.bannerViewAdapter = bannerViewAdapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;

        // banner height follows the golden ratio
        height = (int) (width / (Math.pow(GenericConst.GOLDEN_RATIO, 3)));

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            height = (int) (height / GenericConst.GOLDEN_RATIO);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (height / GenericConst.GOLDEN_RATIO);
        }

        // Both images get the full banner size exactly, so when the banner is laid out at its
        // measured size the centring offsets in onLayout are zero.
        frontImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int l = 0;
        int t = 0;
        int r = l + backgroundImageView.getMeasuredWidth();
        int b1 = t + backgroundImageView.getMeasuredHeight();

        backgroundImageView.layout(l, t, r, b1);

        // The front image is centred within the bounds actually given, which only differs from the
        // background's position if they differ from the measured size.
        l = (i2 - i - frontImageView.getMeasuredWidth()) / 2;
        t = (i3 - i1 - frontImageView.getMeasuredHeight()) / 2;
        r = l + frontImageView.getMeasuredWidth();
        b1 = t + frontImageView.getMeasuredHeight();

        frontImageView.layout(l, t, r, b1);
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener is removed first, so each image is requested only once despite later
            // layout passes.
            BannerView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            loadImageAtUrl(frontImageView, bannerViewAdapter.frontUrl);
            loadImageAtUrl(backgroundImageView, bannerViewAdapter.backgroundURL);
        }

        private void loadImageAtUrl(ImageView imageView, String s) {
            // The request is sized to the image view's measured size and fades in; the listener is
            // given the target image view.
            Glide.with(getContext().getApplicationContext()).load(s)
                    .listener(new ImageRequestListener(getContext()).withImageView(imageView))
                    .apply(new RequestOptions().override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                    .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                    .into(imageView);
        }
    };

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bannerViewCallbackWeakReference.get() == null) {
                return;
            }

            // An untagged banner passes an empty string rather than null.
            String stringTag = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
            bannerViewCallbackWeakReference.get().onBannerClicked(stringTag);
        }
    };

    public interface BannerViewCallback {
        void onBannerClicked(String stringTag);
    }

    /**
     * A plain data holder whose two URLs are read when the layout listener fires.
     */
    public static class BannerViewAdapter {
        public String frontUrl;
        public String backgroundURL;
    }
}
