package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * A presentation text over a background image, with an optional button performing an action
 */
public class InfoEntry extends OverviewEntry {
    public String description;
    /**
     * The action to perform when the button is clicked
     */
    public UIAction action;
    public String buttonTitle;
    public String backgroundURL;
}
