package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.pelrilin.kabibi.R;

/**
 * Shares the behaviour of an issue cover image, its {@link CoverLayerView} and its preview and main buttons,
 * so that the code changing their appearance and the associated actions isn't duplicated.
 * It also reacts to the download events of its issue.
 */
public class XlCoverDelegate extends ContextWrapper {
    private CoverLayerView coverLayerView;
    private ImageView coverImageView;
    private TextView previewButton;
    private TextView mainButton;
    private Issue issue;
    private SecureDataHandler secureDataHandler;
    private DownloadManager downloadManager;
    private Bundle readerParams;

    /**
     * This is the first step of the initialization method for this class: keeps the cover views
     * and registers the click listener on the cover and the buttons.
     *
     */
    public XlCoverDelegate(ImageView coverImageView, CoverLayerView coverLayerView, TextView previewButton, TextView mainButton) {

        // The wrapped context is the cover image's context, so getString and getBaseContext
        // resolve against the hosting view's context.
        super(coverImageView.getContext());

        this.coverLayerView = coverLayerView;

        this.coverImageView = coverImageView;
        this.coverImageView.setOnClickListener(this.onClickListener);

        this.previewButton = previewButton;
        this.previewButton.setOnClickListener(this.onClickListener);

        this.mainButton = mainButton;
        this.mainButton.setOnClickListener(this.onClickListener);

        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.downloadManager = DownloadManager.getDownloadManager();
        // Starts as an empty bundle so that reading an issue works even when setReaderParams is
        // never called.
        this.readerParams = new Bundle();
    }

    /**
     * Replaces the bundle passed to ReadIssueAction from then on.
     */
    public void setReaderParams(Bundle readerParams) {
        this.readerParams = readerParams;
    }

    /**
     * This is the second step of the initialization method for this class.
     * For a given issue get from the calling class, we configure buttons and the Adapter, setting callback.
     *
     * @param issue Issue containing all data for cover presentation
     */
    public void configureViewWithData(Issue issue) {

        this.issue = issue;

        this.configureButtons();
        this.configureCoverLayer();

        // Asks for the price after the buttons are set, so until it arrives the main button of an
        // unowned issue shows "...".
        WorkerFragment.getWorkerFragment().queryPriceForIssues(issue.productId);
    }

    public void configureButtons() {

        // when the issue isn't owned, the main button shows its price
        String titleIfIssueOwned = this.getMainButtonTitleIfIssueOwned();
        // The owned title is empty only when the issue is not owned, so the price is shown
        // instead.
        String mainButtonTitle = Utils.isEmptyString(titleIfIssueOwned) ? this.getIssuePrice() : titleIfIssueOwned;
        this.mainButton.setText(mainButtonTitle);

        // The preview button is hidden for owned issues and for issues whose preview duration is
        // zero or negative.
        if (this.secureDataHandler.isIssueOwned(this.issue) || this.issue.getPreviewDurationInSeconds() <= 0) {
            this.previewButton.setVisibility(View.GONE);
        } else {
            this.previewButton.setVisibility(View.VISIBLE);
            this.previewButton.setText(getPreviewButtonTitle());
        }
    }

    private String getIssuePrice() {
        String mainButtonTitle = this.secureDataHandler.getPriceForProductId(this.issue.productId);
        // Shows "..." while no price is known yet for the product.
        mainButtonTitle = Utils.isEmptyString(mainButtonTitle) ? "..." : mainButtonTitle;
        return mainButtonTitle;
    }

    /**
     * if no price is available (yet), we consider that the item is unavailable
     */
    public void refreshMainButtonTitle() {
        // Unlike configureButtons, a missing price here shows the unavailable text and sends a
        // billing error monitoring message.
        String mainButtonTitle = this.getMainButtonTitleIfIssueOwned();
        if (Utils.isEmptyString(mainButtonTitle)) {
            mainButtonTitle = this.secureDataHandler.getPriceForProductId(this.issue.productId);
            if (Utils.isEmptyString(mainButtonTitle)) {
                mainButtonTitle = getString(R.string.unavailable);
                MonitoringManager.sendMonitoringMessage(getBaseContext(), MonitoringManager.MonitoringActionType.BILLING_ERROR, issue.productId);
            }
        }

        this.mainButton.setText(mainButtonTitle);
    }

    private void configureCoverLayer() {
        // A fresh adapter is built on every call, so the callback must be set again each time
        // before filling the view.
        CoverLayerView.CoverLayerViewAdapter adapter = new IssueBinderVisitor(this.issue).getAdapterForCoverLayerView();
        adapter.coverLayerViewCallback = this.coverLayerViewCallback;
        this.coverLayerView.fillViewWithData(adapter);
    }

    /**
     * Allows to know which issue is in relation with this cover
     *
     * @return Issue relative issue.
     */

    public Issue getXlCoverRelatedIssue() {
        return this.issue;
    }

    private String getPreviewButtonTitle() {
        String previewTitle = "";
        // Identity comparison: the issue object must be the same instance the download manager
        // holds, not an equal copy.
        if ((this.downloadManager.getCurrentlyDownloadingIssue() == this.issue) || this.downloadManager.isIssueInDownloadQueue(this.issue)) {
            previewTitle = getString(R.string.cancel);
        } else if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(this.issue)) {
            previewTitle = getString(R.string.read_preview);
        } else {
            previewTitle = getString(R.string.preview);
        }
        return previewTitle;
    }

    /**
     * Get the main button title (Read or download or cancel) when the issue is owned.
     * Returns an empty string if the issue is not owned.
     */
    private String getMainButtonTitleIfIssueOwned() {
        String title = "";

        if (this.secureDataHandler.isIssueOwned(this.issue)) {
           // Cancel takes precedence over read, so a partially stored issue still offers
           // cancelling while it downloads.
           if ((this.downloadManager.getCurrentlyDownloadingIssue() == this.issue) || this.downloadManager.isIssueInDownloadQueue(this.issue)) {
                title = getString(R.string.cancel);
           } else if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(this.issue)) {
               title = getString(R.string.read);
           } else {
               title = getString(R.string.download);
           }
        }

        return title;
    }

    private CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {


        @Override
        public void onStopDownloadButtonClicked() {
            if (XlCoverDelegate.this.downloadManager.isDownloadRunning()) {
                XlCoverDelegate.this.downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            // Resumes the download manager's current issue, which is not necessarily this
            // delegate's issue.
            if (!XlCoverDelegate.this.downloadManager.isDownloadRunning()) {
                XlCoverDelegate.this.downloadManager.continueDownloadForIssue(XlCoverDelegate.this.downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Dispatch relies on the view ids; a view registered here with another id is ignored.
            switch (v.getId()) {
                case R.id.preview_button:
                    performedOnExtractButtonPressed();
                    break;
                case R.id.main_action_button:
                    performedOnMainActionPerformed(true);
                    break;
                case R.id.cover_image_view:
                    performedOnMainActionPerformed(false);
                    break;
            }
        }
    };

    private void performedOnExtractButtonPressed() {
        if ((this.downloadManager.getCurrentlyDownloadingIssue() == this.issue) || this.downloadManager.isIssueInDownloadQueue(this.issue)) {
            this.downloadManager.cancelDownload(this.issue);
        } else if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(this.issue)) {
            new ReadIssueAction(getBaseContext()).execute(this.issue, this.readerParams);
        } else {
            // The preview only downloads the document part, while the main action requests all
            // parts.
            this.issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
            DownloadIssueAction.execute(getBaseContext(), this.issue);
            // Rebuilds the cover layer so it reflects the newly queued download.
            this.configureCoverLayer();
        }
    }

    /**
     * True for the main button, false for the cover image; only the main button can cancel a
     * running download.
     */
    private void performedOnMainActionPerformed(boolean mEraseViewTag) {

        if (this.secureDataHandler.isIssueOwned(this.issue)) {

            // cancel the download if already downloading or in queue
            // don't if tapping the cover image, to allow opening too while downloading
            if (mEraseViewTag && ((this.downloadManager.getCurrentlyDownloadingIssue() == this.issue) || this.downloadManager.isIssueInDownloadQueue(this.issue))) {
                this.downloadManager.cancelDownload(this.issue);
            } else if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(this.issue)) {
                new ReadIssueAction(getBaseContext()).execute(this.issue, this.readerParams);
            } else {
                this.issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                DownloadIssueAction.execute(getBaseContext(), this.issue);
                this.configureCoverLayer();
            }
        } else {
            // Unowned issues go to purchase whatever the download state.
            WorkerFragment.getWorkerFragment().purchaseItem(this.issue.contentId, this.issue.productId, this.issue.purchaseItemType);
        }
    }

    /**
     * Allows to get some events linked to this issue's download, and react according to its value
     * by refreshing the buttons and letting the event update the cover layer.
     *
     * @param downloadEvent Event to visit
     */
    public void handleDownloadEvent(final IssueDownloadEvent downloadEvent) {

        // Events for other issues are ignored, since every cover receives all download events.
        if (!TextUtils.equals(downloadEvent.getIssueContentId(), this.issue.contentId)) {
            return;
        }

        // Buttons are not refreshed on RUNNING progress events, only on state changes, so titles
        // update without redoing it for every progress tick.
        if (downloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
            this.configureButtons();
        }
        new DownloadEventVisitor(downloadEvent).visit(this.coverLayerView);
    }
}
