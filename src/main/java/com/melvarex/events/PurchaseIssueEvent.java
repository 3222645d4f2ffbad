/*
 * Bus event carrying only an issue content id, set once at construction.
 */
package com.melvarex.events;

public class PurchaseIssueEvent {
    private String contentId;

    public PurchaseIssueEvent(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return this.contentId;
    }
}
