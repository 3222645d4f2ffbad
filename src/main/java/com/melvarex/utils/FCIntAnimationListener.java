package com.melvarex.utils;

/**
 * Receives each step of an FCIntAnimation: its mode and the interpolated value.
 */
public interface FCIntAnimationListener {

    /**
     * Integer counterpart of FCFloatAnimationListener, with the same mode argument.
     */
    void updateAnimation(int nMode, int nValue);
}
