package com.melvarex.utils;

/**
 * Receives each step of an FCFloatAnimation: its mode and the interpolated value.
 */
public interface FCFloatAnimationListener {

    /**
     * Called for every step; nothing here keeps the value in any range, so a listener that needs
     * bounds clamps it itself.
     */
    void updateAnimation(int nMode, float fValue);
}
