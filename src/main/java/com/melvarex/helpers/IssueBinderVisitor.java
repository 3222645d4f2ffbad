/*
 * Builds the view adapters for an issue's cover thumbnail from the issue and the current download
 * and storage state. The constructor fetches the shared storage, download and secure-data
 * singletons. The base adapter copies the cover data, ownership and readability, then attaches a
 * cover-layer adapter. The full adapter adds a triangle adapter on top of the base one.
 */
package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

public class IssueBinderVisitor
{
    private Issue issue;
    private LocalStorageManager localStorageManager;
    private DownloadManager downloadManager;
    private SecureDataHandler secureDataHandler;

    public IssueBinderVisitor(Issue issue)
    {
        this.issue = issue;
        this.localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        this.downloadManager = DownloadManager.getDownloadManager();
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    public IssueCoverView.IssueCoverViewAdapter getBaseAdapterForCoverThumb()
    {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueCoverView.IssueCoverViewAdapter();
        issueCoverViewAdapter.coverURL = this.issue.coverURL;
        issueCoverViewAdapter.coverSpareURL = this.issue.coverSpareURL;
        issueCoverViewAdapter.coverTimestamp = this.issue.coverTimestamp;
        issueCoverViewAdapter.title = this.issue.issueName;

        // read status
        issueCoverViewAdapter.onStorageIconVisible = secureDataHandler.isIssueOwned(issue);
        
        // The issue is readable only when it is owned and its files are on storage. For example,
        // an owned issue that is not downloaded shows the storage icon but stays unreadable.
        issueCoverViewAdapter.isIssueReadable = issueCoverViewAdapter.onStorageIconVisible && this.localStorageManager.isIssueOnStorage(this.issue);
        // cover layer
        issueCoverViewAdapter.coverLayerViewAdapter = this.getAdapterForCoverLayerView();
        return issueCoverViewAdapter;
    }

    public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb()
    {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = this.getBaseAdapterForCoverThumb();
        issueCoverViewAdapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(this.issue);
        return issueCoverViewAdapter;
    }

    /**
     * Returns a fresh adapter with its default values when the manager is null or the issue is not
     * queued.
     */
    public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView()
    {
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new CoverLayerView.CoverLayerViewAdapter();

        if (this.downloadManager != null && this.downloadManager.isIssueInDownloadQueue(this.issue))
        {
            // issue is in the download queue
            coverLayerViewAdapter.coverLayerVisible = true;
            // check if issue is currently downloading
            if (this.issue.equals(this.downloadManager.getCurrentlyDownloadingIssue()))
            {
                coverLayerViewAdapter.isProgressVisible = true;
                coverLayerViewAdapter.isWaitingForDownload = false;

                // check if download is running
                if (this.downloadManager.isDownloadRunning())
                {
                    // A running download reports live progress. Otherwise the adapter takes
                    // getStoppedDownloadPercentage and is marked paused.
                    coverLayerViewAdapter.progress = this.downloadManager.getCurrentlyDownloadingIssueProgress();
                    coverLayerViewAdapter.isPaused = false;
                }
                else
                {
                    coverLayerViewAdapter.progress = this.downloadManager.getStoppedDownloadPercentage();
                    coverLayerViewAdapter.isPaused = true;
                }
            }
            else
            {
                coverLayerViewAdapter.isProgressVisible = false;
                coverLayerViewAdapter.isWaitingForDownload = true;

            }
        }

        return coverLayerViewAdapter;
    }
}
