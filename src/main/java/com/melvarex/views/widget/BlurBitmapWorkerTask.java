package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes an image file off the main thread, then blurs it with RenderScript and sets it on the
 * image view. The image view and context are held weakly so the task does not keep them alive.
 */
public class BlurBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private int goalWidth;
    private int goalHeight;
    private WeakReference<Context> contextWeakReference;

    public BlurBitmapWorkerTask(Context context, ImageView imageView ){
        imageViewReference = new WeakReference<>(imageView);
        this.goalWidth = 0;
        this.goalHeight = 0;
        this.contextWeakReference = new WeakReference<>(context);
    }

    public BlurBitmapWorkerTask(Context context, ImageView imageView, int width, int height){
        imageViewReference = new WeakReference<>(imageView);
        this.goalWidth = width;
        this.goalHeight = height;
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        final String path = params[0];
        Bitmap bitmap = null;

        try {
            // Subsampling is used only when both target sizes are non-zero. Otherwise the file is
            // decoded at full size.
            if (this.goalHeight != 0 && this.goalWidth != 0) {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                // inSampleSize comes from the first pass, which reads only the bounds. If the file
                // cannot be read, both out sizes are -1 and the factor stays 1.
                options.inSampleSize = calculateInSampleSize(options, goalWidth, goalHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            bitmap = createBlurredImageWithRenderScript(bitmap, 25.0f);
        }

        return bitmap;
    }

    private Bitmap createBlurredImageWithRenderScript(Bitmap bitmap, float radius) {

        // The blur radius is capped at 25
        if (radius > 25.0f) {
            // ScriptIntrinsicBlur accepts radii only in the range (0, 25]. Larger values are
            // clamped to 25.
            radius = 25.0f;
        }

        // Let's create an empty bitmap with the same size of the bitmap we want to
        // blur
        Bitmap blurredBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);


        // Instantiate a new Renderscript
        if (contextWeakReference.get() == null) {
            // Without a context the returned bitmap is blank, with the same size but empty pixels,
            // and the source bitmap is not recycled.
            return blurredBitmap;
        }

        RenderScript renderScript =
                RenderScript.create(contextWeakReference.get());

        // Create an Intrinsic Blur Script using the Renderscript
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));


        // Create the Allocations (in/out) with the Renderscript and the in/out
        // bitmaps
        Allocation allIn = Allocation.createFromBitmap(renderScript, bitmap);
        // RenderScript's U8_4 element needs ARGB_8888 bitmaps. This is why the output bitmap uses
        // that config.
        Allocation allOut = Allocation.createFromBitmap(renderScript, blurredBitmap);


        // Set the radius of the blur: 0 < radius <= 25
        blurScript.setRadius(radius);


        // Perform the Renderscript
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);

        // Copy the final bitmap created by the out Allocation to the outBitmap
        allOut.copyTo(blurredBitmap);

        // recycle the original bitmap
        bitmap.recycle();

        // After finishing everything, we destroy the Renderscript.
        renderScript.destroy();

        return blurredBitmap;

    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if ( imageViewReference.get() != null && bitmap != null ){
            ImageView imageView = imageViewReference.get();
            if ( imageView != null ){
                // The blur has already run in the background, after the decode.
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // The factor is based on the shorter side: height for landscape images, width
            // otherwise. Rounding can drop it to 1. For example, 3000 x 2000 with a goal of 800 x
            // 600 gives round(2000 / 600) = 3.
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        return inSampleSize;
    }
}
