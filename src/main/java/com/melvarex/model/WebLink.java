/*
 * Holds one link's icon URL, label and the UIAction it triggers.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class WebLink {
    public String iconURL;
    public String label;
    public UIAction action;
}
