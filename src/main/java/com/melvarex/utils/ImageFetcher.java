package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Downloads one image (a cover or a splash screen image) and keeps it as a file under
 * AppParameters.IMG_FILES_PATH, named after its URL and timestamp, so a new version of the image
 * gets a new file.
 */
public class ImageFetcher {
    private Context context;
    private String imageURL;
    private long imageTimestamp;
    private Bitmap.CompressFormat compressFormat;

    public ImageFetcher(Context context, String imageURL, long imageTimestamp, Bitmap.CompressFormat compressFormat) {
        // Keeps the application context so Glide ties the load to the application, not to an
        // activity that may be closed first.
        this.context = context.getApplicationContext();
        this.imageURL = imageURL;
        this.imageTimestamp = imageTimestamp;
        this.compressFormat = compressFormat;
    }

    /**
     * Path of the file for a URL whose first query parameter holds the image timestamp, as the
     * splash screen URLs do; an empty string for an empty URL.
     */
    public static String getImageFilePathFromURL(String url, Bitmap.CompressFormat compressFormat) {
        if (Utils.isEmptyString(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        // The first query parameter must be a number; for "…/cover.jpg?t=42" with JPEG this is
        // IMG_FILES_PATH/md5("…/cover.jpg")_42.jpeg.
        long timestamp = Long.parseLong(uri.getQueryParameter(uri.getQueryParameterNames().iterator().next()));
        // The query is cut off so the name matches a fetcher built with the bare URL and the same
        // timestamp.
        return getImageFilePath(url.substring(0, url.lastIndexOf('?')), timestamp, compressFormat);
    }

    private static String getImageFilePath(String url, long timestamp, Bitmap.CompressFormat compressFormat) {
        // Locale.US keeps the number and the lowercase extension the same on every device locale.
        return String.format(Locale.US, "%s/%s_%d.%s", AppParameters.IMG_FILES_PATH, Utils.md5(url), timestamp,
                compressFormat.name().toLowerCase(Locale.US));
    }

    public String getImageFilePath() {
        return getImageFilePath(imageURL, imageTimestamp, compressFormat);
    }

    public boolean isImageDownloaded() {
        return new File(getImageFilePath()).exists();
    }

    /**
     * Loads the image in the background and writes it in the fetcher's format; a failed load
     * leaves no file, so the next check loads it again.
     */
    public void loadImage() {
        // The timestamp signature makes Glide's cache treat each image version as a different
        // image.
        Glide.with(context).asBitmap().load(imageURL).signature(new TimestampGlideSignature(imageTimestamp))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        File imageFile = new File(getImageFilePath());
                        imageFile.getParentFile().mkdirs();
                        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                            // PNG ignores the quality; 100 only matters for lossy formats.
                            bitmap.compress(compressFormat, 100, outputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Removes a partly written file so isImageDownloaded does not take it
                            // as done.
                            imageFile.delete();
                        }
                    }

                    // Nothing to release, since the bitmap is only written out, not kept.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }
}
