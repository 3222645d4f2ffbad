package com.melvarex.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of shortcuts, text links with an associated url, to be displayed in the main layout
 */
public class RubricShortcutEntry extends OverviewEntry {

    /**
     * A LinkedHashMap keeps shortcuts in insertion order; a repeated link name replaces the
     * earlier URL but keeps its original position.
     */
    private Map<String, String> shortcutsMap = new LinkedHashMap<String, String>();

    /**
     * Add a new shortcut to the list
     *
     * @param linkName the displayed name
     * @param linkUrl  the associated url
     */
    public void addShortcut(String linkName, String linkUrl) {
        shortcutsMap.put(linkName, linkUrl);
    }

    /**
     * Return the Map of shortcuts with format [LinkName, LinkURL]
     *
     * @return a map of shortcuts
     */
    public Map<String, String> getAllShortcuts() {
        return shortcutsMap;
    }

}
