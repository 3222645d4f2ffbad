/*
 * A horizontally swipeable view that shows a series of bitmaps fetched asynchronously from a list
 * of URLs. m_nSlide is the pixel offset of the current image m_nCurrent; scrolls and swipe
 * animations change it, and clipSlide turns an offset of more than half a width into a move to the
 * neighbouring index. Unshift animations ease the offset back to zero. onDraw paints the current
 * image and the neighbour being revealed, shows a loader where a bitmap is not ready, and draws
 * edge arrows at rest. setSourceURLs and onMeasure must run first, since they provide the list and
 * the width the offset math relies on.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCIntAnimation;
import com.melvarex.utils.FCIntAnimationListener;

import java.util.ArrayList;

public class FCBitmapSlideShow extends View implements FCBitmapLoadListener, FCIntAnimationListener, Animation.AnimationListener
{
	/**
	 * Source mode; onDraw paints only when this is URL_SOURCE and the list is non-empty.
	 */
	private static final int NO_SOURCE = 0;
	private static final int URL_SOURCE = 1;
	/**
	 * Mode ids carried by FCIntAnimation and handed back to updateAnimation, which uses them to
	 * decide whether a value is an absolute offset or an increment.
	 */
	private static final int UNSHIFT_ANIMATION = 1;
	private static final int SWIPE_ANIMATION = 2;
	/**
	 * Width taken from onMeasure; the half-width clip threshold, the image boxes and the arrow
	 * sizes all derive from it.
	 */
	private int m_nWidth;
	private int m_nCurrent = 0;
	private int m_nSrc = NO_SOURCE;
	private int m_nBmpCount = 0;
	private ArrayList<String> m_oURLs = null;
	/**
	 * Horizontal offset of the current image in pixels; a positive value reveals the previous
	 * image and a negative one reveals the next.
	 */
	private int m_nSlide = 0;
	/**
	 * A value of -1 means no arrow; onDraw draws arrows only when the right one is set.
	 */
	private int m_nArrowResLeft = -1;
	private int m_nArrowResRight = -1;
	private int m_nLoaderResId;
	private int m_nLoaderFrames;
	private boolean m_bHasLoader = false;
	private FCLoader m_oLoader = new FCLoader();
	
	public FCBitmapSlideShow(Context p_oContext) 
	{
		super(p_oContext);
	}
	
	/**
	 * Caches the list size at call time and resets the view to the first image at rest.
	 */
	public void setSourceURLs(ArrayList<String> p_oURLs)
	{
		m_nSrc = URL_SOURCE;
		m_oURLs = p_oURLs;
		m_nBmpCount = m_oURLs.size();
		m_nCurrent = 0;
		m_nSlide = 0;
	}
	
	public void setArrow(int p_nArrowResLeft, int p_nArrowResRight)
	{
		m_nArrowResLeft = p_nArrowResLeft;
		m_nArrowResRight = p_nArrowResRight;
	}
	
	/**
	 * Cancels any running swipe or unshift animation so the drag takes direct control of the
	 * offset.
	 */
	public void onScroll(float dx, float dy, float p_nXVel, float p_nYVel) 
	{
		if (getAnimation() != null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}
		m_nSlide -= dx;
		clipSlide();
		postInvalidate();
	}
	
	/**
	 * Returns true only when the offset was clamped at the first or last image. For example, with
	 * width 1000 and current index 3, an offset of 520 becomes -480 and the index becomes 2. At
	 * index 0 the same offset is clamped to 500.
	 */
	private boolean clipSlide()
	{
		if (m_nSlide > m_nWidth >> 1)
		{
			if (m_nCurrent <= 0)
			{
				m_nSlide = m_nWidth >> 1;
				return true;
			}	
			m_nSlide -= m_nWidth;
			m_nCurrent--;
		}
		else if (m_nSlide < - (m_nWidth >> 1))
		{
			if (m_nCurrent >= m_nBmpCount - 1)
			{
				m_nSlide = - (m_nWidth >> 1);
				return true;
			}
			m_nSlide += m_nWidth;
			m_nCurrent++;
		}
		return false;
	}
	
	@Override
	public void onDraw(Canvas p_oCanvas) 
	{
		// Cleared whenever a loader is drawn or started. If it stays true, the loader's animate
		// flag is reset so that the next missing bitmap starts the loader again.
		boolean oDraw = true;
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		if (m_nSrc == URL_SOURCE && m_oURLs != null && m_oURLs.size() > 0)
		{
			// Returns null while the bitmap is still loading; this view is the listener, and
			// bitmapLoaded repaints it later.
			FCBitmap oBmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent), this);
			if (oBmp != null)
			{
				// The image box spans 5% to 95% of the width, shifted by the offset. With width
				// 1000 and offset 0 that is x 50 to 950.
				int oXDst = m_nSlide + ((m_nWidth * 5) / 100);
				int oXDstR = m_nSlide + ((m_nWidth * 95) / 100);
				int oDstH = getHeight();
				FCBitmapDrawing.drawRectKeepRatio(p_oCanvas, oBmp, new Rect(oXDst, 0, oXDstR, oDstH), true, bHardwareAcc, null);
			}
			else if (m_bHasLoader)
			{
				// When the loader is not animating, it is started in this frame instead of being
				// drawn.
				if (m_oLoader.m_bAnimate == false)
				{
					m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
				}
				else
				{
					m_oLoader.drawCenteredAt(p_oCanvas, m_nSlide + (m_nWidth >> 1), getHeight() >> 1, bHardwareAcc);
				}
				oDraw = false;
			}
			// At most one neighbour is drawn: the previous image for a positive offset, the next
			// for a negative one.
			if (m_nSlide > 0 && m_nCurrent > 0)
			{
				oBmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent - 1), this);
				if (oBmp != null)
				{
					// Same box moved one width to the left. With width 1000 and offset 200 it
					// spans -750 to 150.
					int oXDst = m_nSlide + ((m_nWidth * 5) / 100) - m_nWidth;
					int oXDstR = m_nSlide + ((m_nWidth * 95) / 100) - m_nWidth;
					int oDstH = getHeight();
					FCBitmapDrawing.drawRectKeepRatio(p_oCanvas, oBmp, new Rect(oXDst, 0, oXDstR, oDstH), true, bHardwareAcc, null);
				}
				else if (m_bHasLoader)
				{
					if (m_oLoader.m_bAnimate == false)
					{
						m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
					}
					else
					{
						// Centre of the previous image's slot, one width left of the current
						// centre.
						m_oLoader.drawCenteredAt(p_oCanvas, m_nSlide - (m_nWidth >> 1), getHeight() >> 1, bHardwareAcc);
					}
					oDraw = false;
				}
			}
			else if (m_nSlide < 0 && m_nCurrent < m_nBmpCount - 1)
			{
				oBmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent + 1), this);
				if (oBmp != null)
				{
					int oXDst = m_nSlide + ((m_nWidth * 5) / 100) + m_nWidth;
					int oXDstR = m_nSlide + ((m_nWidth * 95) / 100) + m_nWidth;
					int oDstH = getHeight();
					FCBitmapDrawing.drawRectKeepRatio(p_oCanvas, oBmp, new Rect(oXDst, 0, oXDstR, oDstH), true, bHardwareAcc, null);
				}
				else if (m_bHasLoader)
				{
					if (m_oLoader.m_bAnimate == false)
					{
						m_oLoader.startAnimation(this, m_nLoaderResId, m_nLoaderFrames);
					}
					else
					{
						m_oLoader.drawCenteredAt(p_oCanvas, m_nSlide + m_nWidth + (m_nWidth >> 1), getHeight() >> 1, bHardwareAcc);
					}
					oDraw = false;
				}
			}
			if (oDraw == true)
			{
				m_oLoader.m_bAnimate = false;
			}
			// Arrows appear only at rest, when the offset is exactly zero.
			if (m_nArrowResRight != -1 && m_nSlide == 0)
			{
				if (m_nCurrent < m_oURLs.size() -1)
				{
					try 
					{
						FCBitmap oBmpA = FCBitmapManager.g_oInstance.getFromResources(m_nArrowResRight);
						if (oBmpA != null)
						{
							// Padding is 0.5% of the width and the arrow is 2% wide, with its
							// height following the bitmap's aspect. With width 1000 and a 40x80
							// arrow, that gives pad 5, width 20 and height 40.
							int oPad = (m_nWidth * 5) / 1000;
							int oAW = (m_nWidth * 2) / 100;
							int oAH = (oAW * oBmpA.m_nHeight) / oBmpA.m_nWidth;
							RectF oSrc = new RectF(0, 0, oBmpA.m_nWidth, oBmpA.m_nHeight);
							// Shift binds more loosely than minus, so the top is (height - oAH) >>
							// 1. The arrow is vertically centred: height 400 and oAH 40 give 180
							// to 220.
							RectF oDst = new RectF(getWidth() - oAW - oPad, getHeight() - oAH >> 1, getWidth() - oPad, getHeight() + oAH >> 1);
							FCBitmapDrawing.drawBitmapFillRect(p_oCanvas, oBmpA, oSrc, oDst, false, null);
						}
					} 
					catch (FCException e) 
					{
						Log.e("Melvarex", e.toString());
						e.printStackTrace();
					}
				}
				if (m_nCurrent > 0)	
				{
					try 
					{
						FCBitmap oBmpA = FCBitmapManager.g_oInstance.getFromResources(m_nArrowResLeft);
						if (oBmpA != null)
						{
							int oPad = (m_nWidth * 5) / 1000;
							int oAW = (m_nWidth * 2) / 100;
							int oAH = (oAW * oBmpA.m_nHeight) / oBmpA.m_nWidth;
							RectF oSrc = new RectF(0, 0, oBmpA.m_nWidth, oBmpA.m_nHeight);
							RectF oDst = new RectF(oPad, getHeight() - oAH >> 1, oPad + oAW, getHeight() + oAH >> 1);
							FCBitmapDrawing.drawBitmapFillRect(p_oCanvas, oBmpA, oSrc, oDst, false, null);
						}
					} 
					catch (FCException e) 
					{
						Log.e("Melvarex", e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void setLoader(boolean p_bHasLoader, int p_nLoaderResId, int p_nLoaderFrames)
	{
		m_nLoaderResId = p_nLoaderResId;
		m_nLoaderFrames = p_nLoaderFrames;
		m_bHasLoader = p_bHasLoader;
	}
	
	/**
	 * Animates the offset from its current value to 0 over 500 ms through updateAnimation; does
	 * nothing when already at rest.
	 */
	private void unshiftAnimation()
	{
		if (m_nSlide != 0)
		{
			FCIntAnimation oAnimation = new FCIntAnimation(this, UNSHIFT_ANIMATION, m_nSlide, 0);
			oAnimation.setDuration(500);
			startAnimation(oAnimation);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int nParentW = MeasureSpec.getSize(widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Stores the size from the width spec rather than the measured width.
		m_nWidth = nParentW;
	}

	@Override
	public void bitmapLoaded(FCBitmap p_oBmp) 
	{
		postInvalidate();
	}
	
	@Override
	public void updateAnimation(int p_nMode, int p_nValue) 
	{
		// In unshift mode the value replaces the offset; in swipe mode each value is added as a
		// step, so the steps shrink toward zero as the animation runs.
		if (p_nMode == UNSHIFT_ANIMATION)
		{
			m_nSlide = p_nValue;
			postInvalidate();
		}
		else if (p_nMode == SWIPE_ANIMATION)
		{
			m_nSlide += p_nValue;
			// Hitting an end during a swipe switches to easing back instead of pushing further.
			if (clipSlide() == true)
			{
				unshiftAnimation();
			}
			else
			{
				postInvalidate();
			}
		}
	}
	
	public void onTouchUp()
	{
		unshiftAnimation();
	}
	
	/**
	 * Hit test for a point in screen coordinates; the edges count as inside.
	 */
	public boolean isOver(int p_nX, int p_nY)
	{
		int oLocation[] = new int[2];
		getLocationOnScreen(oLocation);
		// The screen point is converted to view-local coordinates before being compared with
		// the view's size.
		p_nX -= oLocation[0];
		p_nY -= oLocation[1];
		return (p_nX >= 0 && p_nX <= getWidth() && p_nY >= 0 && p_nY <= getHeight());
	}
	
	public void onSwipe(int p_nDirection, float p_nSX, float p_nSY, float p_nVX, float p_nVY) 
	{
		// Only left and right swipes start a slide. Other values are ignored.
		if (p_nDirection == FCGestureFilter.SWIPE_LEFT || p_nDirection == FCGestureFilter.SWIPE_RIGHT)
		{
			if (getAnimation() != null)
			{
				getAnimation().cancel();
				setAnimation(null);
			}
			FCIntAnimation oAnim = null;
			// The first step is 3% of the fling velocity and decays to 0. A velocity of 2000
			// starts at 60 px per update, negated for a left swipe.
			if (p_nDirection == FCGestureFilter.SWIPE_LEFT)
				oAnim = new FCIntAnimation(this, SWIPE_ANIMATION, (int) ((-p_nVX) * 0.03f), 0);
			else 
				oAnim = new FCIntAnimation(this, SWIPE_ANIMATION, (int) ((p_nVX) * 0.03f), 0);
			// Only swipe animations register this listener; unshift animations do not.
			oAnim.setAnimationListener(this);
			oAnim.setDuration(1500);
			startAnimation(oAnim);
		}
	}

	@Override
	public void onAnimationEnd(Animation p_oAnim) 
	{
		// Exact class comparison, so subclasses of FCIntAnimation are ignored. When a swipe ends,
		// the offset eases back to the nearest image.
		if (p_oAnim.getClass() == FCIntAnimation.class)
		{
			if (((FCIntAnimation)p_oAnim).getMode() == SWIPE_ANIMATION)
			{
				unshiftAnimation();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) 
	{
	}

	@Override
	public void onAnimationStart(Animation arg0) 
	{
	}
}
