package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Rubric entry displayed under a compact form in the main layout
 */
public class RubricPreviewEntry extends OverviewEntry {
    /**
     * The rubric ID
     */
    public String rubricId;
    /**
     * The total number of issues available in this content
     */
    public int issueCount;
    /**
     * No code here reads or writes this value; it is only held for callers.
     */
    public int overviewIssueDisplayRange;
    /**
     * The description associated with the rubric
     */
    public String description;

    /**
     * Both lists are returned live by their getters, so callers' edits change this entry directly.
     */
    private List<String> offeredIssuesContentIds = new ArrayList<>();
    private List<String> displayedIssuesContentIds = new ArrayList<>();


    /**
     * Add a content ID to the list of available contents for this rubric
     *
     * @param contentId id given by the publisher to a downloadable content
     */
    public void addOfferedContentId(String contentId){
        offeredIssuesContentIds.add(contentId);
    }

    /**
     * Return the list of possible ContentIDs of this rubric
     *
     * @return the list of contentIds available for this rubric
     */
    public List<String> getOfferedContentIds(){
        return offeredIssuesContentIds;
    }

    /**
     * Add a contentId to the list of displayed contentIds
     *
     * @param contentId id of the issue that will be displayed under a preview form in the rubric
     */
    public void addDisplayedContentId(String contentId){
        displayedIssuesContentIds.add(contentId);
    }

    /**
     * Return the list of contentIds displayed in the rubric
     *
     * @return the list of contentIds displayed in the rubric
     */
    public List<String> getDisplayedContentIds(){
        return displayedIssuesContentIds;
    }

}
