/*
 * Applies no view transform; each frame it reports a float interpolated linearly from start to end
 * to a listener, tagged with a mode so one listener can drive several values.
 */
package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FCFloatAnimation extends Animation {
	private int m_nMode;
	private float m_fStart;
	private float m_fEnd;
	private FCFloatAnimationListener m_oListener;
	
	public FCFloatAnimation(FCFloatAnimationListener listener, int mode, float start, float end) {
		m_oListener = listener;
		m_nMode = mode;
		m_fStart = start;
		m_fEnd = end;
	}
	
	public int getMode() {
		return m_nMode;
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Start 10, end 20, interpolatedTime 0.25 gives 12.5.
		float fUpdatedValue = (m_fEnd - m_fStart) * interpolatedTime + m_fStart;
		m_oListener.updateAnimation(m_nMode, fUpdatedValue);
    }
}
