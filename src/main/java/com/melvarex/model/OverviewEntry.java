/*
 * Base for the entries of an overview screen, each with a type, a title and an identifier. Two
 * entries of the same concrete class are equal when their identifiers match.
 */
package com.melvarex.model;

import android.text.TextUtils;

public abstract class OverviewEntry implements NullObject
{
    public EntryType entryType;
    public String title;
    public String identifier;

    @Override
    public boolean equals(Object o)
    {
        if (this.getClass() == o.getClass())
        {
            OverviewEntry parsedObject = (OverviewEntry) o;
            return TextUtils.equals(parsedObject.identifier, this.identifier);
        }
        return false;
    }

    @Override
    public boolean isNil()
    {
        // An entry with no type is the null object, whatever its title or identifier.
        return (this.entryType == null);
    }


    public enum EntryType
    {
        A_LA_UNE,
        RUBRIC_SHORTCUT,
        SUBSCRIPTION_HIGHLIGHT,
        RUBRIC_PREVIEW,
        HIGHLIGHT,
        BANNER,
        ASSOCIATED_APPLICATIONS,
        SAS_BANNER,
        RSS_FEED,
        WEB_LINKS,
        INFO,
        USER_FEEDBACK,
        NONE
    }
}
