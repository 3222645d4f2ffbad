/*
 * Guards one Bitmap with synchronized accessors, recycling a replaced bitmap when a new one is
 * set.
 */
package com.melvarex.viewer.core;

import android.graphics.Bitmap;

public class BitmapHolder {
	private Bitmap bm;

	public BitmapHolder() {
		bm = null;
	}

	public synchronized void drop() {
		bm = null;
	}

	public synchronized Bitmap getBm() {
		return bm;
	}

	public synchronized void setBm(Bitmap abm) {
		// Skipped when the same bitmap is set again.
		if (bm != null && bm != abm && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		bm = abm;
	}
}
