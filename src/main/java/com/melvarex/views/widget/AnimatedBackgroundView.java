/*
 * Shows a background image that slowly zooms in and then back out, with an overlay view drawn over
 * it, both inflated from animated_background_layout. animateImageWithUrl loads the image with
 * Glide and starts the zoom once the resource is ready; if the first load fails, it can retry once
 * with a spare URL. In portrait, onMeasure makes the image 20% larger than this view, and onLayout
 * centres it horizontally and pins it to the top, so the zoom has extra content to show past the
 * edges. onMeasure must run before onLayout, because layout reads the children's measured sizes.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class AnimatedBackgroundView extends ViewGroup {

    /**
     * The child that gets the Glide image and the scale animation; in portrait it is measured
     * larger than this view.
     */
    private ImageView animatedImageView;
    /**
     * Overlay child that is always measured and laid out to this view's own size.
     */
    private View whiteAlphaView;

    public AnimatedBackgroundView(Context context) {
        super(context);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.animated_background_layout, this, true);

        animatedImageView = findViewById(R.id.animated_image_view);
        whiteAlphaView = findViewById(R.id.white_alpha_view);
    }

    /**
     * The timestamp goes into the Glide signature, so a new timestamp for the same URL misses the
     * cache and loads again. The application context ties the request to the app rather than to
     * this view's activity.
     */
    public void animateImageWithUrl(final String url, final String spareUrl, final long timestamp) {
        Glide.with(getContext().getApplicationContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The fallback applies only to a failure of the main (first) resource,
                        // only if a spare URL is set and only while the network is reachable;
                        // otherwise the failure is left to Glide.
                        if (isFirstResource && !Utils.isEmptyString(spareUrl)) {
                            if (Utils.isNetworkReachable(getContext().getApplicationContext())) {
                                // The retry is posted to the main looper, so the new request
                                // starts after this listener callback has returned rather than
                                // inside it.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // spareUrl is passed as both the main and the spare URL,
                                        // so any later retry uses the same spare URL again.
                                        animateImageWithUrl(spareUrl, spareUrl, timestamp);
                                    }
                                });
                            }
                        }

                        // Returning false lets Glide carry on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Starts a linear zoom to 2x over 60000 ms (one minute); the end action
                        // then zooms back to 1x over another minute, so a full cycle takes two
                        // minutes and does not repeat.
                        animatedImageView.animate()
                                .scaleX(2.f)
                                .scaleY(2.f)
                                .setDuration(60000)
                                .setInterpolator(new LinearInterpolator())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ViewPropertyAnimator starts on its own at the next
                                        // frame, so this second animation runs without an explicit
                                        // start call.
                                        animatedImageView.animate()
                                                .scaleX(1.f)
                                                .scaleY(1.f)
                                                .setInterpolator(new LinearInterpolator())
                                                .setDuration(60000);
                                    }
                                });

                        // Returning false lets Glide set the drawable on the image view itself,
                        // using the fade_in transition.
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .signature(new TimestampGlideSignature(timestamp)))
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .into(animatedImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Outside portrait, the image child gets exactly this view's size.
        int childWidthSpec = widthSize;
        int childHeightSpec = heightSize;

        // Example: a 1000x1500 view in portrait gives the image a width spec of 1200 and a height
        // of 1800.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, the ImageView is 20% larger than the ViewGroup.
            childWidthSpec  = (widthSize * 12) / 10;
            childHeightSpec  = (heightSize * 12) / 10;
        }

        // The height is UNSPECIFIED, so the image view can pick its own height, while its width is
        // fixed.
        animatedImageView.measure(MeasureSpec.makeMeasureSpec(childWidthSpec, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeightSpec, MeasureSpec.UNSPECIFIED));

        whiteAlphaView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

        // Takes the full size of the incoming specs, whatever their modes.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // In portrait, the ImageView is oversized and we must center it.
        int l = ((i2 - i) - animatedImageView.getMeasuredWidth()) / 2;
        // Example: parent width 1000 and image width 1200 give l = -100 and r = 1100, so 100 px
        // spill over on each side. In landscape, both widths are equal and l is 0.
        int r = l + animatedImageView.getMeasuredWidth();
        // The top is pinned at 0, so any extra height hangs below the bottom edge.
        int t = 0;
        int b2 = t + animatedImageView.getMeasuredHeight();
        animatedImageView.layout(l, t, r, b2);

        // The overlay uses the right coordinate passed by the parent as its width.
        whiteAlphaView.layout(0, 0, i2, whiteAlphaView.getMeasuredHeight());
    }
}
