/*
 * A button that draws a resource bitmap fitted into its measured size while keeping the bitmap's
 * aspect ratio, darkened while pressed. Its text is empty and is not drawn.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

public class FCButtonBitmap extends FCButtonCustom
{	
	/**
	 * Resource id looked up through the bitmap manager on every draw.
	 */
	public int m_nResId;

	public FCButtonBitmap(Context p_oContext, int p_nResId)
	{
		super(p_oContext, "");
		m_nResId = p_nResId;
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		try 
		{
			FCBitmap oBmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
			ColorMatrixColorFilter oFilter = null;
			if (isPressed())
			{
				ColorMatrix oMatrix = new ColorMatrix();				
				// Subtracts 50 from red, green and blue and keeps alpha unchanged, so a pixel
				// (200,120,30) becomes (150,70,0) after clamping.
				oMatrix.set(new float[] 
                        		   	{	
										1, 0, 0, 0, -50,
                        		    	0, 1, 0, 0, -50,
                        		    	0, 0, 1, 0, -50,
                        		    	0, 0, 0, 1, 0
                        		   }
                        		);
				oFilter = new ColorMatrixColorFilter(oMatrix);
			}
			if (oBmp != null)
			{
				FCBitmapDrawing.drawRectKeepRatio(canvas, oBmp, new Rect(0, 0, m_nWidth, m_nHeight), true, bHardwareAcc, oFilter);
			}
		}
		catch (FCException p_oEx)
		{
			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Size used by onDraw as the destination box.
		m_nWidth = getMeasuredWidth();
		m_nHeight = getMeasuredHeight();
	}
}
