/*
 * Pairs an issue content id with a download state, both fixed at construction; progress is the
 * only field that can change afterwards.
 */
package com.melvarex.events;

/**
 * Generic bus event notifying subscribers of download state for an issue
 */
public class IssueDownloadEvent {

    /**
     * XlCoverDelegate refreshes its buttons for every state except RUNNING.
     */
    public enum DownloadState {
        PENDING, STARTED, RUNNING, SUCCESSFUL, PAUSED, DOWNLOAD_CANCELLED, PENDING_CANCELLED, FAILED
    }

    private DownloadState downloadState;

    private String contentId;

    /**
     * Progress stays 0 until setProgress is called; no range is checked here.
     */
    private int progress;

    public IssueDownloadEvent(String issueContenId, DownloadState downloadState) {

        this.contentId = issueContenId;
        this.downloadState = downloadState;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getIssueContentId() {
        return contentId;
    }

}
