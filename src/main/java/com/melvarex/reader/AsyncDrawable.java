/*
 * A bitmap drawable that also keeps a weak reference to the ThumbWorkerTask producing its bitmap,
 * so the task can be found from the drawable without being kept alive by it.
 */
package com.melvarex.reader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

class AsyncDrawable extends BitmapDrawable {
	private final WeakReference<PDFPreviewPagerAdapter.ThumbWorkerTask> thumbWorkerTaskReference;

	AsyncDrawable(Resources res, Bitmap bitmap,
			PDFPreviewPagerAdapter.ThumbWorkerTask thumbWorkerTask) {
		super(res, bitmap);
		thumbWorkerTaskReference = new WeakReference<>(
				thumbWorkerTask);
	}

	/**
	 * Returns null once the task has been garbage-collected.
	 */
	PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {
		return thumbWorkerTaskReference.get();
	}
}
