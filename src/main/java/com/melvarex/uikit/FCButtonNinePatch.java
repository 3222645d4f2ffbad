/*
 * A button that stretches a resource bitmap over its area as nine pieces, then draws its text on
 * top. The four m_nBorder-sized corners are copied unscaled, the four edges stretch along one axis
 * and the centre stretches along both. onMeasure builds the destination rectangles from the
 * measured size, and onDraw builds the source rectangles from the bitmap's size. The destination
 * rectangles exist only after a measure pass, so onDraw depends on onMeasure having run. While
 * pressed, every piece is darkened with the same colour filter.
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

public class FCButtonNinePatch extends FCButtonCustom
{
	private int m_nResId;
	/**
	 * Border thickness in pixels, used both in the bitmap and on the view, so the corners are not
	 * scaled.
	 */
	private int m_nBorder;
	private Rect m_oUpSrc;
	private Rect m_oLeftSrc;
	private Rect m_oRightSrc;
	private Rect m_oBottomSrc;
	private Rect m_oUpSrcRight = null;
	private Rect m_oBottomSrcLeft = null;
	private Rect m_oBottomSrcRight = null;
	private Rect m_oCenterSrc;
	private Rect m_oUpLeft;
	private Rect m_oUpDstRight; 
	private Rect m_oBottomDstLeft; 
	private Rect m_oBottomDstRight;
	private Rect m_oUpDst;
	private Rect m_oLeftDst;
	private Rect m_oRightDst; 
	private Rect m_oBottomDst;
	private Rect m_oCenterDst;
	/**
	 * While true, the source rectangles are rebuilt from the bitmap on each draw.
	 */
	private boolean m_bComputeRects = true;

	public FCButtonNinePatch(Context p_oContext, String p_oText, int p_nResId, int p_nBorder)
	{
		super(p_oContext, p_oText);
		m_nResId = p_nResId;
		m_nBorder = p_nBorder;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		try 
		{
			FCBitmap oBmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
			if (oBmp != null)
			{
				if (m_bComputeRects == true)
				{
					// Example: a 60x40 bitmap with border 10 gives a top-right corner of
					// (50,0,60,10) and a centre of (10,10,50,30).
					m_oUpSrcRight = new Rect(oBmp.m_nWidth - m_nBorder, 0, oBmp.m_nWidth, m_nBorder);
					m_oBottomSrcLeft = new Rect(0, oBmp.m_nHeight - m_nBorder, m_nBorder, oBmp.m_nHeight);
					m_oBottomSrcRight = new Rect(oBmp.m_nWidth - m_nBorder, oBmp.m_nHeight - m_nBorder, oBmp.m_nWidth, oBmp.m_nHeight);
					m_oUpSrc = new Rect(m_nBorder, 0, oBmp.m_nWidth - m_nBorder, m_nBorder);
					m_oLeftSrc = new Rect(0, m_nBorder, m_nBorder, oBmp.m_nHeight - m_nBorder);
					m_oRightSrc = new Rect(oBmp.m_nWidth - m_nBorder, m_nBorder, oBmp.m_nWidth, oBmp.m_nHeight - m_nBorder);
					m_oBottomSrc = new Rect(m_nBorder, oBmp.m_nHeight - m_nBorder, oBmp.m_nWidth - m_nBorder, oBmp.m_nHeight);
					m_oCenterSrc = new Rect(m_nBorder, m_nBorder, oBmp.m_nWidth - m_nBorder, oBmp.m_nHeight - m_nBorder);
				}
				ColorMatrixColorFilter oFilter = null;
				if (isPressed())
				{
					ColorMatrix oMatrix = new ColorMatrix();				
					// Same darkening as the bitmap button: 50 is removed from each colour channel
					// and alpha is kept.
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
				// The top-left corner sits at the origin in both the bitmap and the view, so one
				// rectangle serves as both source and destination.
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oUpLeft, m_oUpLeft, bHardwareAcc, oFilter);		
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oUpSrcRight, m_oUpDstRight, bHardwareAcc, oFilter);
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oBottomSrcLeft, m_oBottomDstLeft, bHardwareAcc, oFilter);
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oBottomSrcRight, m_oBottomDstRight, bHardwareAcc, oFilter);
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oUpSrc, m_oUpDst, bHardwareAcc, oFilter);
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oLeftSrc, m_oLeftDst, bHardwareAcc, oFilter);
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oRightSrc, m_oRightDst, bHardwareAcc, oFilter);
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oBottomSrc, m_oBottomDst, bHardwareAcc, oFilter);
				FCBitmapDrawing.drawBitmapSubRect(canvas, oBmp, m_oCenterSrc, m_oCenterDst, bHardwareAcc, oFilter);
				// Drawn last so the text lies over the stretched background.
				drawText(canvas);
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
		int nParentW = getMeasuredWidth();
		int nParentH = getMeasuredHeight();
		// Destinations use the measured sizes, so they match the view whatever the spec mode.
		m_oUpLeft = new Rect(0, 0, m_nBorder, m_nBorder);
		m_oUpDstRight = new Rect(nParentW - m_nBorder, 0, nParentW, m_nBorder); 
		m_oBottomDstLeft = new Rect(0, nParentH - m_nBorder, m_nBorder, nParentH); 
		m_oBottomDstRight = new Rect(nParentW - m_nBorder, nParentH - m_nBorder, nParentW, nParentH);
		m_oUpDst = new Rect(m_nBorder, 0, nParentW - m_nBorder, m_nBorder);
		m_oLeftDst = new Rect(0, m_nBorder, m_nBorder, nParentH - m_nBorder);
		m_oRightDst = new Rect(nParentW - m_nBorder, m_nBorder, nParentW, nParentH - m_nBorder); 
		m_oBottomDst = new Rect(m_nBorder, nParentH - m_nBorder, nParentW - m_nBorder, nParentH);
		m_oCenterDst = new Rect(m_nBorder, m_nBorder, nParentW - m_nBorder, nParentH - m_nBorder);
	}
}
