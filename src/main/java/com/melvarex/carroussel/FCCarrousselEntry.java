/*
 * Base type for one carousel item: FCCarroussel writes its angle, projected position and screen
 * rectangle, and a subclass supplies the bitmap, the tap action, and extra drawing before and
 * after the icon.
 */
package com.melvarex.carroussel;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapLoadListener;

/** 
 * L'une des entrée du carroussel
 * **/
public abstract class FCCarrousselEntry {
	
	//Degree
	public int m_nDegree;
	/**
	 * Written by computePositions: the point on the circle before projection, and the icon size at
	 * ratio 1.
	 */
	public float m_fOrgX, m_fOrgY, m_fOrgZ, m_fOriginalSize;
	public float m_fScreenX, m_fScreenY;
	public RectF m_oDstRect;
	
	//Ratio
	public float m_fSizeRatio;
	
	public FCCarroussel m_oCarroussel = null;
	
	
	/**
	 * Expects view coordinates and needs m_oDstRect, which exists only after a position pass.
	 */
	public boolean contains(int nX, int nY) { return m_oDstRect.contains(nX, nY); }
	/**
	 * May return null while loading; the listener passed in is FCCarroussel, which redraws once
	 * told the bitmap has loaded.
	 */
	public abstract FCBitmap provideBitmap(FCBitmapLoadListener oListener);
	public abstract void onTap();
	public abstract void preAdditionnalDraw(Canvas canvas, boolean bHardwareAccelerationActive);
	public abstract void postAdditionnalDraw(Canvas canvas, boolean bHardwareAccelerationActive);
}
