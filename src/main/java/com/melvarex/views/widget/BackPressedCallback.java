package com.melvarex.views.widget;

/**
 * Told when the back (navigation) button of a toolbar or full-screen layout is pressed.
 */
public interface BackPressedCallback {
    /**
     * Takes no arguments, so one receiver shared by several toolbars can't tell which was pressed.
     */
    void onBackButtonPressed();
}
