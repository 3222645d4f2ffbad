/*
 * Draws a button from three resource bitmaps, a left cap, a right cap and a middle piece, then
 * draws the text over them. Each cap is scaled to m_nHeight while keeping its aspect ratio, and
 * the middle piece is stretched into the span left between the caps. Pressed buttons are darkened
 * by subtracting 50 from each colour channel. A missing bitmap is skipped and the text is still
 * drawn, but an FCException abandons the rest of the frame silently.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

public class FCButtonThreePatch extends FCButtonCustom {
	private int m_nLeftResId;
	private int m_nRightResId;
	private int m_nMiddleResId;
	
	public FCButtonThreePatch(Context CONTEXT, String TEXT, int LEFT_RESID, int RIGHT_RESID, int MIDDLE_RESID) {
		super(CONTEXT, TEXT);
		
		m_nLeftResId = LEFT_RESID;
		m_nRightResId = RIGHT_RESID;
		m_nMiddleResId = MIDDLE_RESID;
	}

	@Override
	public void onDraw(Canvas canvas) {
		boolean hwAcc = FCHardwareAcc.isHardwareAccelerated(this);
		
		try {
			FCBitmap leftBmp = FCBitmapManager.g_oInstance.getFromResources(m_nLeftResId);
			FCBitmap rightBmp = null;
			
			ColorMatrixColorFilter filter = null;
			if(isPressed() == true) {
				ColorMatrix cm = new ColorMatrix();
				cm.set(new float[] {1, 0, 0, 0, -50,
									0, 1, 0, 0, -50,
									0, 0, 1, 0, -50,
									0, 0, 0, 1, 0 });
				filter = new ColorMatrixColorFilter(cm);
			}
			
			// These hold the inner edges of the caps and stay 0 when the matching cap bitmap is
			// absent.
			int nRight, nLeft;
			nRight = nLeft = 0;
			if(leftBmp != null) {
				// Cap width keeps the bitmap's aspect ratio: height 40 with a 20x50 bitmap gives
				// nLeft = 40*20/50 = 16.
				nLeft = m_nHeight * leftBmp.m_nWidth / leftBmp.m_nHeight;

				FCBitmapDrawing.drawBitmapFillRect(canvas, leftBmp,
						new RectF(0, 0, leftBmp.m_nWidth, leftBmp.m_nHeight),
						new RectF(0, 0, nLeft, m_nHeight),
						hwAcc, filter);
			}
			
			rightBmp = FCBitmapManager.g_oInstance.getFromResources(m_nRightResId);
			if(rightBmp != null) {
				// The right cap gets the same aspect-preserving width and is anchored to the right
				// edge, so nRight is where it starts.
				nRight = m_nWidth - m_nHeight * rightBmp.m_nWidth / rightBmp.m_nHeight;
	
				FCBitmapDrawing.drawBitmapFillRect(canvas, rightBmp,
						new RectF(0, 0, rightBmp.m_nWidth, rightBmp.m_nHeight),
						new RectF(nRight, 0, m_nWidth, m_nHeight),
						hwAcc, filter);
			}
			
			// The middle piece is fetched last because it needs both cap edges computed above.
			FCBitmap middleBmp = FCBitmapManager.g_oInstance.getFromResources(m_nMiddleResId);
			if(middleBmp != null) {
				FCBitmapDrawing.drawBitmapFillRect(canvas, middleBmp,
						new RectF(0, 0, middleBmp.m_nWidth, middleBmp.m_nHeight),
						new RectF(nLeft, 0, nRight, m_nHeight),
						hwAcc, filter);
			}
			
			drawText(canvas);
		} catch (FCException oException) {
		}
	}

}
