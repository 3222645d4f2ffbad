/*
 * Draws a button background from one resource bitmap stretched to m_nWidth by m_nHeight, then
 * draws the button text over it. With a positive border width the bitmap is cut into a left strip,
 * a right strip and a middle part, and each goes into a proportional slice of the button;
 * otherwise the whole bitmap is scaled to fill. While pressed, every piece is drawn through a
 * colour filter that darkens it. An FCException from the bitmap lookup is swallowed, so that frame
 * draws nothing.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

public class FCButtonStretchable extends FCButtonCustom {

	/**
	 * Border width in source-bitmap pixels; zero or less selects the plain full stretch.
	 */
	private int m_nBorder = 0;
	private int m_nResId;
	
	public FCButtonStretchable(Context CONTEXT, String TEXT, int RESID, int BORDER_WIDTH) {
		super(CONTEXT, TEXT);
		
		m_nBorder = BORDER_WIDTH;
		m_nResId = RESID;
	}

	@Override
	public void onDraw(Canvas canvas) {
		boolean hwAcc = FCHardwareAcc.isHardwareAccelerated(this);
		
		try {
			FCBitmap bmpFile = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
			
			ColorMatrixColorFilter filter = null;
			// The matrix subtracts 50 from red, green and blue and leaves alpha unchanged;
			// unpressed draws pass a null filter.
			if(isPressed() == true) {
				ColorMatrix cm = new ColorMatrix();
				cm.set(new float[] {1, 0, 0, 0, -50,
									0, 1, 0, 0, -50,
									0, 0, 1, 0, -50,
									0, 0, 0, 1, 0 });
				filter = new ColorMatrixColorFilter(cm);
			}
			
			if(bmpFile != null) {
				if(m_nBorder > 0) {
					// Multiplication comes before the integer division, so border 10, m_nWidth 200
					// and bitmap width 50 give nLeft 40 and nRight 160; the edges stretch by the
					// same ratio as the whole image.
					int nLeft = m_nBorder * m_nWidth / bmpFile.m_nWidth;
					int nRight = (m_nWidth - m_nBorder * m_nWidth / bmpFile.m_nWidth);
									
					FCBitmapDrawing.drawBitmapSubRect(canvas, bmpFile,
															new Rect(0, 0, m_nBorder, bmpFile.m_nHeight),
															new Rect(0, 0, nLeft, m_nHeight),
															hwAcc, filter);
					
					FCBitmapDrawing.drawBitmapSubRect(canvas, bmpFile,
															new Rect(bmpFile.m_nWidth - m_nBorder, 0, bmpFile.m_nWidth, bmpFile.m_nHeight),
															new Rect(nRight, 0, m_nWidth, m_nHeight),
															hwAcc, filter);
	
					FCBitmapDrawing.drawBitmapSubRect(canvas, bmpFile,
															new Rect(m_nBorder, 0, bmpFile.m_nWidth - m_nBorder, bmpFile.m_nHeight),
															new Rect(nLeft, 0, nRight, m_nHeight),
															hwAcc, filter);
				} else {
					FCBitmapDrawing.drawBitmapFillRect(canvas, bmpFile,
							new RectF(0, 0, bmpFile.m_nWidth, bmpFile.m_nHeight),
							new RectF(0, 0, m_nWidth, m_nHeight),
							hwAcc, filter);
				}
				
				// Text is drawn only when the bitmap was found, and after it so it sits on top.
				drawText(canvas);
			}
		} catch (FCException oException) {
		}
	}

}
