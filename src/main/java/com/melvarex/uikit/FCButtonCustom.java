/*
 * A button base class that sizes itself from its text when the width is not exact, and draws white
 * centred text for subclasses. The text size is half the available height. The width is the
 * measured text width scaled by m_nTextRatio and capped at m_nMaxWidth. The background drawable
 * only triggers a repaint on state changes, so subclasses render the pressed look themselves by
 * reading isPressed in onDraw.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;

public class FCButtonCustom extends Button
{
	protected int m_nWidth;
	protected int m_nHeight;
	public int m_nMaxWidth;
	/**
	 * Percentage of the width the text may fill; 100 by default. It must not be zero, because
	 * onMeasure divides by it.
	 */
	public int m_nTextRatio;

	public FCButtonCustom(Context p_oContext, String p_oText)
	{
		super(p_oContext);
		setText(p_oText); 
		@SuppressWarnings("deprecation")
		StateListDrawable oSLD = new StateListDrawable() 
		{
			@Override
			protected synchronized boolean onStateChange(int[] stateSet) 
			{
				postInvalidate();
				// Reports that the drawable itself did not change; the override only requests a
				// repaint.
				return false;
			}
		};
		setBackgroundDrawable(oSLD);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		m_nMaxWidth = Integer.MAX_VALUE;
		m_nTextRatio = 100;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int nMode = MeasureSpec.getMode(widthMeasureSpec);
		if (nMode == MeasureSpec.EXACTLY)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// Example: height 80 gives text size 40. Text measuring 120 with ratio 80 yields width
			// 150, capped by m_nMaxWidth. The height is rebuilt as 80; an odd height such as 81
			// loses one pixel.
			int nHeight = MeasureSpec.getSize(heightMeasureSpec);
			nHeight =  nHeight >> 1;
			Paint oPaint = new Paint();
			oPaint.setAntiAlias(true);
			oPaint.setTextSize(nHeight);
			int nWidth = (int)oPaint.measureText(getText().toString());
			nWidth = (nWidth * 100) / m_nTextRatio;
			nWidth = (nWidth > m_nMaxWidth) ? m_nMaxWidth : nWidth;
			super.onMeasure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nHeight << 1, MeasureSpec.EXACTLY));
		}
		m_nWidth = getMeasuredWidth();
		m_nHeight = getMeasuredHeight();
	}
	
	protected void drawText(Canvas p_oCanvas)
	{
		Paint oPaint = new Paint();
		oPaint.setColor(0xFFFFFFFF);
		oPaint.setAntiAlias(true);
		oPaint.setTextSize(m_nHeight >> 1);	
		float nTextWidth = oPaint.measureText(getText().toString());
		// Text wider than its allowed share is squeezed horizontally. With width 200 and ratio 90
		// the limit is 180, so text of width 240 gets scale 0.75.
		if (nTextWidth > (m_nWidth * m_nTextRatio )/ 100)
		{
			oPaint.setTextScaleX((m_nWidth * m_nTextRatio) / 100 / nTextWidth);

		}
		Rect oBCB = new Rect();
		oPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), oBCB);						
		// Centred on its bounds; the baseline sits at (height + bounds height) / 2.
		p_oCanvas.drawText(getText().toString(), (m_nWidth - oBCB.width()) >> 1, (m_nHeight + oBCB.height()) >> 1, oPaint);					
	}
}
