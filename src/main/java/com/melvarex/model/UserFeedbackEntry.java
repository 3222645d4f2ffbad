package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * An overview entry displaying a feedback form
 */
public class UserFeedbackEntry extends OverviewEntry {
    /**
     * The action to perform if the user clicks on the positive button
     */
    public UIAction positiveAction;
    /**
     * The action to perform if the user clicks on the negative button
     */
    public UIAction negativeAction;
}
