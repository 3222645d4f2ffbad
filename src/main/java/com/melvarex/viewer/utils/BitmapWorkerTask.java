/*
 * Decodes an image file on a background thread and, in onPostExecute, shows it in the ImageView if
 * that view has not been collected. With a nonzero goal size, it first reads only the image
 * bounds, then decodes a downsampled copy; an OutOfMemoryError yields null, so the view is left
 * unchanged.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	private int goalWidth;
	private int goalHeight;

	public BitmapWorkerTask(ImageView imageView) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(imageView);
		// A zero goal size makes doInBackground decode at full size.
		goalWidth = goalHeight = 0;
	}

	public BitmapWorkerTask(ImageView imageView, int resizedWidth, int resizedHeight) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		goalWidth = resizedWidth;
		goalHeight = resizedHeight;
	}

	@Override
	protected android.graphics.Bitmap doInBackground(String... params) {
		String path = params[0];
		try {
			android.graphics.Bitmap bitmap;
			if (goalHeight == 0 || goalWidth == 0) {
				bitmap = BitmapFactory.decodeFile(path);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass only fills outWidth and outHeight for computeInSampleSize.
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = computeInSampleSize(options, goalWidth, goalHeight);
				// Without this reset the second decode would also return no pixels.
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, options);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	// Once complete, see if ImageView is still around and
	// set bitmap.
	@Override
	protected void onPostExecute(android.graphics.Bitmap bitmap) {
		if (imageViewReference.get() != null && bitmap != null) {
			imageViewReference.get().setImageBitmap(bitmap);
		}
	}

	private int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The ratio of the shorter side is used: for a 2000x1000 image with a 500x500 goal,
		// 1000/500 gives 2, decoding at 1000x500.
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			if (width > height)
				inSampleSize = Math.round((float)height / (float)reqHeight);
			else
				inSampleSize = Math.round((float)width / (float)reqWidth);
		}
		return inSampleSize;
	}
}
