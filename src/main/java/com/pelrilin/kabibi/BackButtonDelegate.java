package com.pelrilin.kabibi;

/**
 * Fragments implement this so the hosting activity can offer them the back press first and run its
 * own handling only when they return false.
 */
public interface BackButtonDelegate {

    /**
     * Function to be used to notify a BackButtonDelegate that the hardware back button of the current
     * fragment's activity was pressed. It allows to handle the event through the fragment-specific logic.
     * If this function returns "true" it means the event has been processed by the current fragment, so
     * it won't be processed by the activity-wide logic.
     * If the function is called during a sliding pager fragment opening/closing animation, it MUST return
     * true in order to avoid multiple/stacking animation calls that would be send to the fragment.
     * @return true if the event has been processed by the fragment-specific logic, false otherwise
     */
    boolean onBackButtonPressedEventHandled();
}
