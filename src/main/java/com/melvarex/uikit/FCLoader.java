/*
 * Drives a loading indicator whose frames are consecutive resource ids, frame k being
 * m_nStartResId + k. startAnimation starts a worker thread that, about every 15 ms, asks the view
 * to redraw and steps the frame back and forth between the first and the last. The two draw
 * methods, called while drawing, fetch the current frame's bitmap and draw it centred. The worker
 * changes frame state under the loader's monitor and stops when m_bAnimate is cleared or a later
 * startAnimation replaces it.
 */
package com.melvarex.uikit;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;

public class FCLoader {
	public int m_nStartResId = -1;
	public int m_nCurrentFrame; 
	public int m_nFrameNumber;
	
	/**
	 * Step direction, +1 or -1, reversed at each end of the frame range.
	 */
	public int m_nSens = 1;
	/**
	 * Volatile so a clear from another thread is seen by the worker loop.
	 */
	public volatile boolean m_bAnimate = false;

	public View m_oView = null;
	
	// Thread currently driving the frames; guarded by this.
	private Thread m_oThread = null;
	
	public synchronized void startAnimation(View oView, int startResId, int frameNumber) {
		if(oView == null)
			return;
		
		m_oView = oView;
		m_nFrameNumber = frameNumber;
		m_nStartResId = startResId;
		m_nCurrentFrame = 0;
		// Starting at -1 means the first tick at frame 0 flips it to +1; with 3 frames the
		// sequence runs 0,1,2,1,0,1.
		m_nSens = -1;
		
		// Cycles the frames back and forth while m_bAnimate is set
		Thread thread = new Thread() {
			public void run() {
				while (m_bAnimate) {
					try {
						Thread.sleep(15);
					} catch (Exception e) {
						// An interrupted sleep ends the loop after this pass.
						m_bAnimate = false;
					}
					
					// startAnimation holds the same monitor, so a replaced thread sees the new
					// m_oThread and exits before touching the shared frame state.
					synchronized (FCLoader.this) {
						// A later startAnimation call has replaced this thread.
						if (m_oThread != this)
							return;
						
						// postInvalidate is used because this runs off the UI thread.
						m_oView.postInvalidate();
						
						if (m_nCurrentFrame == m_nFrameNumber - 1 || m_nCurrentFrame == 0) {
							m_nSens *= -1;
						}					
						m_nCurrentFrame += m_nSens;
					}
				}
			}
		};
		
		// Both are set inside this synchronized method, so the new thread's first check waits
		// until they are in place.
		m_bAnimate = true;
		m_oThread = thread;
		thread.start();
	}
	
	/**
	 * x and y act as the size of the area; the bitmap is centred on (x/2, y/2), e.g. x 200 and
	 * width 40 give 80 to 120. bTransform is passed in the slot the buttons use for the
	 * hardware-acceleration flag, and no filter is applied.
	 */
	public void drawCenteredNoTransformation(Canvas canvas, int x, int y, boolean bTransform) {
		try {
			FCBitmap loader = FCBitmapManager.g_oInstance.getFromResources(m_nCurrentFrame + m_nStartResId);
			if(loader != null) {
				FCBitmapDrawing.drawBitmapFillRect(canvas, loader,
						new RectF(0, 0, loader.m_nWidth, loader.m_nHeight), 
						new RectF((x - loader.m_nWidth) >> 1,
								(y - loader.m_nHeight) >> 1,
								(x + loader.m_nWidth) >> 1,
								(y + loader.m_nHeight) >> 1),
						bTransform, null);
			}
		} catch (FCException oException) {
		}
	}
	
	/**
	 * Centres on the point (x, y) itself: x 100 and width 40 give 80 to 120; an odd width such as
	 * 41 halves to 20, so it is drawn one pixel narrower.
	 */
	public void drawCenteredAt(Canvas canvas, int x, int y, boolean bTransform) {
		try {
			FCBitmap loader = FCBitmapManager.g_oInstance.getFromResources(m_nCurrentFrame + m_nStartResId);		
			if(loader != null) {
				FCBitmapDrawing.drawBitmapFillRect(canvas, loader,
						new RectF(0, 0, loader.m_nWidth, loader.m_nHeight), 
						new RectF(x - (loader.m_nWidth >> 1),
								y - (loader.m_nHeight >> 1),
								x + (loader.m_nWidth >> 1),
								y + (loader.m_nHeight >> 1)),
						bTransform, null);
			}
		} catch (FCException oException) {
		}
	}
}
