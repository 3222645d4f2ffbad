/*
 * Draws a set of entries as icons on a horizontal circle seen in perspective, and lets touch
 * gestures turn that circle. Each entry carries an angle in 0..359. rotate and
 * initPositionForEntries change these angles, and computePositions turns them into a depth, a
 * scale and a screen rectangle, then sorts the list from far to near. A drag rotates the circle
 * directly and a fling runs a decaying FCIntAnimation. On release, touchUp animates the entry
 * closest to 270 back to 270. While the FCLoader is animating, the drag, fling, press and release
 * handlers return early, and onDraw draws only the loader.
 */
package com.melvarex.carroussel;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.uikit.FCLoader;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCIntAnimation;
import com.melvarex.utils.FCIntAnimationListener;
import com.melvarex.utils.FCTrigo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Receives FCIntAnimation ticks through updateAnimation, the end of a fling through
 * onAnimationEnd, and bitmap load notices through bitmapLoaded.
 */
public class FCCarroussel extends View implements FCIntAnimationListener, Animation.AnimationListener, FCBitmapLoadListener{
	/** Entrées du carroussel**/	
	
	private ArrayList<FCCarrousselEntry> m_oEntries = new ArrayList<FCCarrousselEntry>();
	
	/** Projection**/
	public float m_fNearPlane = 1;//Ce plan porte un viewport de la taille de l'affichage
	public float m_fCircleRay = 1;//Distance par rapport à l'origine
	public float m_fXForCircle = 0;//On repositionne le cercle sur X
	public float m_fYForCircle = -1;//On repositionne le cercle sur Y
	public float m_fZForCircle = 2;//On repositionne le cercle sur Z
	public float m_fFOV = 30.0f;//FOV de 30°
	public float m_fIconSize = 1.0f;//La composante Z nous éloigne mais ne doit pas modifier la taille de l'icone
	public boolean m_bScrolling = false;//Un défilement est en cours
	/**
	 * Screen-space bounds of the whole ring plus icon margins, rebuilt by computePositions; it is
	 * used to hit-test gestures and as the shadow's target rectangle, and it stays null until the
	 * first computePositions.
	 */
	private RectF m_oCarrousselRect = null;
	public boolean m_bReflect = true;
	/**
	 * The value -1 means no shadow bitmap is drawn.
	 */
	public int m_nShadowResId = -1;
	
	public FCCarroussel(Context context) {
		super(context);
	}
	
	/**
	 * Only stores the entry and its back-reference; the entry's angle is left as it is and no
	 * positions are recomputed, so call initPositionForEntries after adding entries.
	 */
	public synchronized void addEntry(FCCarrousselEntry oEntry)
	{
		m_oEntries.add(oEntry);
		oEntry.m_oCarroussel = this;
	}
	
	/**
	 * Adds the same offset to every angle and wraps each result into 0..359 so it can index the
	 * FCTrigo tables, then recomputes positions and the depth order.
	 */
	private synchronized void rotate(int aDegree)
	{
		Iterator<FCCarrousselEntry> oIt;
		FCCarrousselEntry oEntry;
		oIt = m_oEntries.iterator();
		while (oIt.hasNext())
		{
			oEntry = oIt.next();
			oEntry.m_nDegree += aDegree;
			while (oEntry.m_nDegree >= 360)
				oEntry.m_nDegree -= 360;
			while (oEntry.m_nDegree < 0)
				oEntry.m_nDegree += 360;
		}
		computePositions();
	}
	
	/** Fixer les positions de départ des entrées**/
	public synchronized void initPositionForEntries()
	{
		if (m_oEntries.size() == 0)
			return;
		Iterator<FCCarrousselEntry> oIt;
		FCCarrousselEntry oEntry;
		oIt = m_oEntries.iterator();
		int nCurDegree = 270;
		// Spacing uses integer division: with 4 entries they sit at 270, 0, 90 and 180, while with
		// 7 the step is 51, which leaves a gap of 54 between the last entry (216) and the first.
		int nInterval = 360/m_oEntries.size();
		while (oIt.hasNext())
		{
			oEntry = oIt.next();
			oEntry.m_nDegree = nCurDegree;//On commence à 270°
			nCurDegree += nInterval;
			while (oEntry.m_nDegree >= 360)
				oEntry.m_nDegree -= 360;
			while (oEntry.m_nDegree < 0)
				oEntry.m_nDegree += 360;
		}
		computePositions();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		int nHeight = MeasureSpec.getSize(heightMeasureSpec);
	
		// Distance to the projection plane at which half the view height spans the FOV angle; for
		// a height of 800 and 30°, this is 400 / tan(30°) ≈ 693.
		m_fNearPlane = (float) ((nHeight>>1) / Math.tan(m_fFOV*Math.PI/180));
		m_fCircleRay = nWidth >> 1; //The Circle will occupy the entire screen
		m_fXForCircle = 0;
		m_fYForCircle = -nHeight;
		// Places the circle centre one radius behind the near plane, so an entry whose g_oSIN
		// value is -1 sits exactly at Z = near plane with size ratio 1, and every other entry is
		// farther away and smaller.
		m_fZForCircle = m_fNearPlane + m_fCircleRay;
		// At a size ratio of 1, an icon is a quarter of the view height.
		m_fIconSize = nHeight>>2;
		synchronized (this)
		{
			computePositions();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized (this)
		{
			computePositions();
		}
	}

	/**
	 * Must run while holding the lock on this, as every caller does, because it rewrites every
	 * entry and reorders m_oEntries.
	 */
	private void computePositions() {
		Iterator<FCCarrousselEntry> oIt = m_oEntries.iterator();
		FCCarrousselEntry oEntry;
		// All four fields are overwritten after the loop, so these starting values are never read.
		m_oCarrousselRect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
		while (oIt.hasNext())
		{
			oEntry = oIt.next();
			oEntry.m_fOrgX = FCTrigo.g_oCOS[oEntry.m_nDegree] * m_fCircleRay + m_fXForCircle;
			oEntry.m_fOrgY = m_fYForCircle;
			oEntry.m_fOrgZ = FCTrigo.g_oSIN[oEntry.m_nDegree] * m_fCircleRay + m_fZForCircle;
			// Perspective scale: a nearer entry (smaller Z) gets a larger ratio, and X and Y are
			// projected by this same factor.
			oEntry.m_fSizeRatio = m_fNearPlane / oEntry.m_fOrgZ;
			oEntry.m_fScreenX = oEntry.m_fOrgX * oEntry.m_fSizeRatio;
			// Since Y is minus the view height, this equals height × ratio minus a twelfth of the
			// height (icon size / 3), so nearer entries sit lower on screen.
			oEntry.m_fScreenY = - oEntry.m_fOrgY * oEntry.m_fSizeRatio - (m_fIconSize / 3);//-m_fIconSize/3 pour virer cette hauteur de la label
			
			oEntry.m_fOriginalSize = m_fIconSize;
			
			float fDiff = (m_fIconSize * oEntry.m_fSizeRatio)*0.5f;
			// A square with side iconSize × ratio, centred horizontally on the view's middle plus
			// screenX, with its bottom edge at screenY; both hit-testing and drawing use this
			// rectangle.
			oEntry.m_oDstRect = new RectF((getWidth()>>1) + oEntry.m_fScreenX - fDiff, oEntry.m_fScreenY - 2 * fDiff, (getWidth()>>1) + oEntry.m_fScreenX + fDiff, oEntry.m_fScreenY);
		}
		// Ring bounds: left and right use the table values at 179 and 0 projected at the depth of
		// the circle centre; top uses index 89 and leaves a full icon height above; bottom uses
		// index 269 and adds half an icon.
		float fDiff = (m_fIconSize * (m_fNearPlane/m_fZForCircle))*0.5f;
		float fSizeRatio = (m_fNearPlane/m_fZForCircle);
		
		m_oCarrousselRect.left = (getWidth()>>1) + (m_fXForCircle + FCTrigo.g_oCOS[179] * m_fCircleRay) * fSizeRatio - fDiff;
		m_oCarrousselRect.right = (getWidth()>>1) + (m_fXForCircle + FCTrigo.g_oCOS[0] * m_fCircleRay) * fSizeRatio + fDiff;
		fSizeRatio = m_fNearPlane/ (m_fZForCircle + FCTrigo.g_oSIN[89] * m_fCircleRay);
		m_oCarrousselRect.top = -m_fYForCircle * fSizeRatio - (m_fIconSize / 3) - (m_fIconSize * fSizeRatio)*0.5f*2;
		fSizeRatio = m_fNearPlane / (m_fZForCircle + FCTrigo.g_oSIN[269] * m_fCircleRay);
		m_oCarrousselRect.bottom = -m_fYForCircle * fSizeRatio - (m_fIconSize / 3) + (m_fIconSize * fSizeRatio)*0.5f;
		
		Comparator<FCCarrousselEntry> oComparator = new Comparator<FCCarrousselEntry>() {
			@Override
			public int compare(FCCarrousselEntry oFirst, FCCarrousselEntry oSecond) {
				if (oFirst.m_fOrgZ>oSecond.m_fOrgZ)
					return -1;
				else if (oFirst.m_fOrgZ<oSecond.m_fOrgZ)
					return 1;
				return 0;
			}
		};
		// Sorted from far to near so onDraw paints back to front and nearer icons cover farther
		// ones; singleTap walks this order in reverse.
		Collections.sort(m_oEntries, oComparator);
	}

	/**
	 * Shifts screen coordinates into view coordinates with getLocationOnScreen, then tests them
	 * against the ring bounds; returns false before the first layout pass has built those bounds.
	 */
	private boolean contains(float fX, float fY) {
		if (m_oCarrousselRect == null)
			return false;
		int[] anXY = new int[2];
		this.getLocationOnScreen(anXY);
		int nXInView = (int)fX - anXY[0];
		int nYInView = (int)fY - anXY[1];
		if (nXInView<m_oCarrousselRect.left || nXInView>m_oCarrousselRect.right)
			return false;
		if (nYInView<m_oCarrousselRect.top || nYInView>m_oCarrousselRect.bottom)
			return false;
		return true;
	}

	public void scroll(float fDistanceX, float fDistanceY, float fToucheX, float fToucheY)
	{
		if (m_oLoader.m_bAnimate)
			return;
		// A drag must start inside the ring, but once m_bScrolling is set it keeps rotating the
		// ring even after the finger leaves it.
		if (!m_bScrolling && !contains(fToucheX, fToucheY))
			return;
		// Stops a running fling or snap so that it does not fight the finger.
		if (getAnimation() != null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}
		m_bScrolling = true;
		// Rotates by a quarter of the drag distance, negated, in degrees; the shift floors, so a
		// drag of -20 turns by +5 and a drag of 10 turns by -3.
		rotate(((int)-fDistanceX)>>2);
		postInvalidate();
	}

	public void touchUp() {
		if (m_oLoader!=null && m_oLoader.m_bAnimate)
			return;
		if (m_oEntries == null || m_oEntries.size() == 0)
			return;

		FCCarrousselEntry oTarget = null;
		Iterator<FCCarrousselEntry> oIt = m_oEntries.iterator();
		FCCarrousselEntry oEntry;
		int nDistance;
		int nMinDistance = 360<<1;
		while (oIt.hasNext())
		{
			oEntry = oIt.next();
			// Distance is the plain difference within 0..359, so an entry at 10 counts as 260
			// away; on a tie, the earlier (farther) entry in the list wins.
			nDistance = Math.abs(oEntry.m_nDegree - 270);
			if (oTarget == null || nDistance < nMinDistance)
			{
				oTarget = oEntry;
				nMinDistance = nDistance;
			}
		}
		// Sentinel for updateAnimation: the first value it then receives only seeds m_nLastDegree
		// and does not rotate.
		m_nLastDegree = 360;
		m_bScrolling = false;
		if (oTarget != null)
		{
			FCIntAnimation oAnim = new FCIntAnimation(this, DEGREE_ANIMATION_MODE, oTarget.m_nDegree, 270);
			// The snap takes 30 ms per degree of travel, so an entry 20° off snaps in 600 ms; an
			// entry already at 270 gets a zero-length animation.
			int nAnimDuration = 30*nMinDistance;
			oAnim.setDuration(nAnimDuration);
			this.startAnimation(oAnim);
		}
	}
	
	public int m_nLastDegree;
	
	@Override
	public void onDraw(Canvas canvas) { 
		boolean bHardwareAccelerationActive = FCHardwareAcc.isHardwareAccelerated(this);
		Paint oClickPaint = new Paint();
		oClickPaint.setAntiAlias( true );
		oClickPaint.setFilterBitmap(true);
		if (m_oLoader.m_bAnimate)
			m_oLoader.drawCenteredNoTransformation(canvas, getWidth(), getHeight(), bHardwareAccelerationActive);
		else if (m_oEntries.size() > 0)
		{
			try
			{
				// The shadow bitmap is stretched over the whole ring bounds before any entry is
				// drawn, so every icon is drawn on top of it.
				if (m_nShadowResId != -1)
				{
					FCBitmap oShadow = FCBitmapManager.g_oInstance.getFromResources(m_nShadowResId);
					if (oShadow != null)
					{
						FCBitmapDrawing.drawBitmapFillRect(canvas, oShadow, new RectF(0, 0, oShadow.m_nWidth, oShadow.m_nHeight), m_oCarrousselRect, bHardwareAccelerationActive, null);
					}
				}
			}
			catch (FCException e)
			{
				Log.e("Melvarex", e.toString());
				e.printStackTrace();
			}			
			// Walks the list in its far-to-near order, wrapping each icon between that entry's own
			// pre-draw and post-draw steps.
			Iterator<FCCarrousselEntry> oIt = m_oEntries.iterator();
			FCCarrousselEntry oEntry;
			while (oIt.hasNext())
			{
				oEntry = oIt.next();
				oEntry.preAdditionnalDraw(canvas, bHardwareAccelerationActive);
				// Passing this as the listener lets a bitmap that is still loading trigger
				// bitmapLoaded, which redraws the view; until then, a gray rounded placeholder is
				// drawn instead.
				FCBitmap oBmp = oEntry.provideBitmap(this);
				if (oBmp != null)
				{
					if (m_bReflect)
					{
						//Reflect
						Matrix oMatrix = new Matrix();
						// Mirror mapping: bitmap row 0 goes to dst bottom + dst height and the
						// last row goes to dst bottom, so the image appears upside down just below
						// the icon, at the icon's scale.
						oMatrix.preTranslate(0, -oBmp.m_nHeight);
						oMatrix.postScale(oEntry.m_oDstRect.width()/(oBmp.m_nWidth), -oEntry.m_oDstRect.height()/(oBmp.m_nHeight));
						oMatrix.postTranslate(oEntry.m_oDstRect.left, oEntry.m_oDstRect.bottom);

						LinearGradient oShader;
						int nDivAmount = 3;
						// Alpha ramp from half opaque at the icon's bottom edge to fully
						// transparent one third of the icon height lower; DST_IN keeps the
						// mirrored bitmap's colours, scaled by this alpha.
						oShader = new LinearGradient(0, oEntry.m_oDstRect.bottom, 0, oEntry.m_oDstRect.bottom + oEntry.m_oDstRect.height()/nDivAmount, 0x80FFFFFF, 0x00000000, Shader.TileMode.CLAMP);
						BitmapShader oBitmapReflect = new BitmapShader(oBmp.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						Paint oPaint = new Paint();
						oBitmapReflect.setLocalMatrix(oMatrix);
						oPaint.setShader(new ComposeShader(oBitmapReflect, oShader, PorterDuff.Mode.DST_IN));
						oPaint.setFilterBitmap(true);
						oPaint.setAntiAlias( true );
						// Only this one-third strip is filled, so the rest of the mirrored image
						// is never drawn.
						canvas.drawRect(oEntry.m_oDstRect.left, oEntry.m_oDstRect.bottom, oEntry.m_oDstRect.right, oEntry.m_oDstRect.bottom + oEntry.m_oDstRect.height()/nDivAmount, oPaint);				
					}

					//Draw Bitmap
					Matrix oMatrix = new Matrix();
					// Stretches the whole bitmap into the entry's rectangle without keeping its
					// aspect ratio.
					oMatrix.setRectToRect(new RectF(0, 0, oBmp.m_nWidth, oBmp.m_nHeight), oEntry.m_oDstRect, Matrix.ScaleToFit.FILL);
					canvas.drawBitmap(oBmp.m_oBmp, oMatrix, oClickPaint);
					oBmp.m_bLocked = false;
				}
				else
				{
					Paint oPaint = new Paint();
					oPaint.setColor(Color.GRAY);
					oPaint.setStyle(Paint.Style.FILL);
					oPaint.setAntiAlias( true );
					canvas.drawRoundRect(oEntry.m_oDstRect, 16, 16, oPaint);
				}
				oEntry.postAdditionnalDraw(canvas, bHardwareAccelerationActive);
			}
		}
	}
	
	/** Pour les animations**/
	private static final int DEGREE_ANIMATION_MODE = 1;
	private static final int VELOCITY_ANIMATION_MODE = 2;
	
	/**
	 * Called with the animation's current value. In degree mode the value is an absolute angle,
	 * and only its change since the last call is applied, moving every entry by the same amount
	 * until the target reaches 270. In velocity mode the value itself is the step for this tick.
	 */
	@Override
	public void updateAnimation(int nMode, int nValue) {
		switch (nMode)
		{
			case DEGREE_ANIMATION_MODE:
				if (m_nLastDegree == 360)
					m_nLastDegree = nValue;
				else if (nValue!=m_nLastDegree)
				{
					rotate(nValue - m_nLastDegree);
					m_nLastDegree = nValue;
				}
				break;
			case VELOCITY_ANIMATION_MODE:
				rotate(nValue);
				break;
		}
		postInvalidate();
	}

	/**
	 * Starts a 1500 ms fling whose per-tick rotation runs from velocity × 0.003 down to 0, so a
	 * velocity of 2000 starts at 6° per tick; an nAction of 3 reverses the direction, and the
	 * listener lets onAnimationEnd snap the ring afterwards.
	 */
	public void swipe(int nAction, float fVelX, float fToucheX, float fToucheY) {
		if (m_oLoader.m_bAnimate)
			return;
		if (!contains(fToucheX, fToucheY))
			return;
		m_bScrolling = false;
		if (nAction == 3)
			fVelX = -fVelX;
		FCIntAnimation oAnim = new FCIntAnimation(this, VELOCITY_ANIMATION_MODE, (int)(fVelX*0.003f), 0);
		oAnim.setAnimationListener(this);		
		oAnim.setDuration(1500);
		this.startAnimation(oAnim);
	}

	/**
	 * Searches from the end of the list, where the nearest entry is, so an icon in front takes the
	 * tap over one it covers; it then always calls touchUp, so a tap also snaps the ring.
	 */
	public void singleTap(float fToucheX, float fToucheY) {
		if (contains(fToucheX, fToucheY))
		{
			int[] anXY = new int[2];
			this.getLocationOnScreen(anXY);
			int nXInView = (int)fToucheX - anXY[0];
			int nYInView = (int)fToucheY - anXY[1];
			synchronized (this)
			{
				FCCarrousselEntry oEntry;
				for (int i = m_oEntries.size() - 1; i >= 0; i--)
				{
					oEntry = m_oEntries.get(i);
					if (oEntry.contains(nXInView, nYInView))
					{
						oEntry.onTap();
						break;
					}
				}
			}
		}
		touchUp();
	}

	@Override
	public void bitmapLoaded(FCBitmap oBmp) {
		postInvalidate();
	}
	
	public synchronized void deleteAllEntries() {
		m_oEntries.clear();
	}
	
	//Gestion du loader
	private FCLoader m_oLoader = new FCLoader();
	/**
	 * Does nothing when the requested state equals the current one; stopping clears the view
	 * animation and the flag, while starting hands the view and both box sizes to the loader.
	 */
	public void setLoadingAnimation(boolean bAnimate, int nCurBoxSize, int nTargetBoxSize)
	{
		if ((m_oLoader.m_bAnimate && bAnimate) || (!m_oLoader.m_bAnimate && !bAnimate))
			return;
		if (!bAnimate)
		{
			setAnimation(null);
			m_oLoader.m_bAnimate = false;
		}
		else if (!m_oLoader.m_bAnimate)
			m_oLoader.startAnimation(this, nTargetBoxSize, nCurBoxSize);
	}

	@Override
	public void onAnimationStart(Animation oAnim) {
	}

	@Override
	public void onAnimationEnd(Animation oAnim) {
		// Only the end of a fling leads to a snap; the snap animation started in touchUp has no
		// listener set, so its end never arrives here.
		if (oAnim.getClass() == FCIntAnimation.class)
			if (((FCIntAnimation)oAnim).getMode() == VELOCITY_ANIMATION_MODE)
			{
				m_bScrolling = true;
				touchUp();
			}
	}

	@Override
	public void onAnimationRepeat(Animation oAnim) {
	}

	/**
	 * A press inside the ring halts any fling or snap, so the ring stays still under the finger.
	 */
	public void touchDown(float fX, float fY) {
		if (m_oLoader.m_bAnimate)
			return;
		if (!contains(fX, fY))
			return;
		if (getAnimation() != null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}
	}	
}
