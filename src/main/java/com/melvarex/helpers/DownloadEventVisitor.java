/*
 * Turns one download event into updates on an issue cover. The event passed to the constructor is
 * kept, and each visit reads its state to show, hide or update the cover's download layer.
 * Visiting an IssueCoverView forwards to that cover's layer and, on success, also marks the issue
 * readable.
 */
package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

public class DownloadEventVisitor
{
    private IssueDownloadEvent event;

    public DownloadEventVisitor(IssueDownloadEvent event)
    {
        this.event = event;
    }

    public void visit(CoverLayerView coverLayerView)
    {
        // PAUSED only sets the paused flag and does not show the layer. Any state not listed here
        // leaves the view unchanged.
        switch(this.event.getDownloadState())
        {
            case PENDING :
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(true);
                break;
            case STARTED :
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(false);
                coverLayerView.setPaused(false);
                coverLayerView.setProgress(event.getProgress());
                break;
            case RUNNING :
                coverLayerView.showLayer();
                coverLayerView.setProgress(event.getProgress());
                break;
            case PAUSED :
                coverLayerView.setPaused(true);
                break;
            case SUCCESSFUL :
            case FAILED :
            case PENDING_CANCELLED :
            case DOWNLOAD_CANCELLED :
                coverLayerView.hideLayer();
                break;
        }
    }

    public void visit(IssueCoverView issueCoverView)
    {
        // A null cover is ignored before its layer is read.
        if (issueCoverView == null)
            return;

        this.visit(issueCoverView.getCoverLayerView());
        if (this.event.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL)
            issueCoverView.setIssueReadableIcon(true);
    }
}
