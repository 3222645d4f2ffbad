/*
 * Applies no view transform; each frame it reports an integer interpolated from start to end to a
 * listener, tagged with a mode.
 */
package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FCIntAnimation extends Animation {
	private int m_nMode;
	private int m_nStart;
	private int m_nEnd;
	private FCIntAnimationListener m_oListener;
	
	public FCIntAnimation(FCIntAnimationListener listener, int mode, int start, int end) {
		m_oListener = listener;
		m_nMode = mode;
		m_nStart = start;
		m_nEnd = end;
	}
	
	public int getMode() {
		return m_nMode;
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The product is truncated toward zero before start is added: start 0, end 10, time 0.55
		// gives 5.
		int nUpdatedValue = (int)((m_nEnd - m_nStart) * interpolatedTime) + m_nStart;
		m_oListener.updateAnimation(m_nMode, nUpdatedValue);
    }
}
