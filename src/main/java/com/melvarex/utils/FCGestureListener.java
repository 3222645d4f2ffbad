package com.melvarex.utils;

/**
 * Receives the gestures recognised by FCGestureFilter, in view coordinates.
 */
public interface FCGestureListener {

    void onTouchDown(float x, float y);

    void onTouchUp();

    /**
     * Velocities come first here and position after, the reverse of onSwipe, which takes position
     * before velocity.
     */
    void onScroll(float vx, float vy, float x, float y);

    /**
     * @param direction One of FCGestureFilter.SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT or SWIPE_RIGHT
     */
    void onSwipe(int direction, float x, float y, float vx, float vy);

    void onSingleTap(float x, float y);

    void onDoubleTap(float x, float y);

    /**
     * focusX and focusY give the centre of the pinch, so zoom can stay anchored under the fingers.
     */
    void onScale(float focusX, float focusY, float scaleFactor);
}
