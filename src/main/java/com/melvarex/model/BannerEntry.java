package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * An image banner, a front image over a background image, performing an action when clicked
 */
public class BannerEntry extends OverviewEntry {
    public String backImageUrl;
    public String frontImageURL;
    /**
     * The action to perform when the banner is clicked
     */
    public UIAction action;
}
