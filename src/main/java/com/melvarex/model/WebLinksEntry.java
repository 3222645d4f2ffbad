package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry containing one or more web link entries, all having a same category and
 * description.
 */
public class WebLinksEntry extends OverviewEntry {

    public String description;

    /**
     * Returned live by getWebLinkList, so callers' edits change this entry's links.
     */
    private List<WebLink> webLinkList = new ArrayList<>();

    /**
     * Add a new WebLink element to this WebLink entry
     * @param webLink an valid filled WebLink
     */
    public void addWebLink(WebLink webLink){
        webLinkList.add(webLink);
    }

    /**
     * Get the full list of WebLink contained in this WebLink Entry
     * @return the list of WebLink, which can be empty
     */
    public List<WebLink> getWebLinkList(){
        return webLinkList;
    }
}
