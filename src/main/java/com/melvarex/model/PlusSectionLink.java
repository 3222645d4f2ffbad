/*
 * Plain data holder pairing a link's title, description and icon URL with an action.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class PlusSectionLink
{
    public String title;
    public String description;
    public String iconUrl;
    public UIAction action;
}
