package com.melvarex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener for remote images: logs a failed load and, when an image view and a spare URL
 * are given, loads the spare URL into that view instead.
 */
public class ImageRequestListener implements RequestListener<Drawable> {
    private Context context;
    private ImageView imageView;
    private String imageSpareUrl;
    private long imageTimestamp;

    public ImageRequestListener(Context context) {
        // Stored as given; only its application context is used for the spare load.
        this.context = context;
    }

    public ImageRequestListener withImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public ImageRequestListener withImageSpareUrl(String imageSpareUrl) {
        this.imageSpareUrl = imageSpareUrl;
        return this;
    }

    /**
     * The timestamp signs the spare load, as it signs the main one, so a new image version is
     * not served from the cache.
     */
    public ImageRequestListener withImageTimestamp(long imageTimestamp) {
        this.imageTimestamp = imageTimestamp;
        // Left unset, the spare load is signed with 0.
        return this;
    }

    /**
     * Returns true when the spare load has been started, so Glide does not show its error
     * drawable meanwhile.
     */
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Logs every failure, including those with no spare URL.
        Log.e("ImageRequestListener", "image load failed: " + model);
        if (imageView == null || Utils.isEmptyString(imageSpareUrl)) {
            // false lets Glide show its own error drawable.
            return false;
        }
        // Glide refuses loads started from its own callbacks, so the spare load is posted to the view.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // The spare load has no listener, so a failing spare URL is not retried again.
                Glide.with(context.getApplicationContext())
                        .load(imageSpareUrl)
                        .apply(new RequestOptions().signature(new TimestampGlideSignature(imageTimestamp)))
                        .into(imageView);
            }
        });
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // false lets Glide put the image into its target as usual.
        return false;
    }
}
