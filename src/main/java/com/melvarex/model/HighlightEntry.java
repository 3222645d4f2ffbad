package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * A highlighted message with an icon and a button performing an action
 */
public class HighlightEntry extends OverviewEntry {
    public String buttonTitle;
    /**
     * The action to perform when the button is clicked
     */
    public UIAction action;
    /**
     * Colors are kept as the server sends them, e.g. "#FFFFFF"
     */
    public String titleColor;
    public String iconUrl;
    public String backgroundURL;
    /**
     * This is also kept as the server sends it, like titleColor.
     */
    public String backgroundColor;
}
