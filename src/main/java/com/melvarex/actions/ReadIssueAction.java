/*
 * Opens an issue in the reader, either for full reading or as a timed preview. execute swaps the
 * passed issue for the locally stored copy and skips issues still in the download queue. For a
 * preview it starts the reader, after a popup the first time. For an owned issue it asks the
 * update manager to check the on-device copy, and that manager's up-to-date callback starts the
 * reader. startReaderForIssue packs the issue's data and any caller parameters into the intent
 * extras, then sends an analytics tag.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.CheckContentUpdateManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
import com.pelrilin.kabibi.R;

import java.util.Map;

public class ReadIssueAction extends ContextWrapper {

    private CheckContentUpdateManager issueUpdateManager;
    private SecureDataHandler secureDataHandler;
    private PreviewManager previewManager;
    private IssuePlayMode issuePlayMode;
    /**
     * Extra reader parameters; they are kept between calls, so a plain execute after
     * execute(issue, params) reuses the earlier bundle.
     */
    private Bundle params;

    private Issue issue;

    public ReadIssueAction(Context context) {
        super(context);
        issueUpdateManager = new CheckContentUpdateManager(context);
        issueUpdateManager.setIssueUpdateManagerCallback(issueUpdateManagerCallback);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        previewManager = PreviewManager.getPreviewManager();
        params = new Bundle();
    }

    public void execute(Issue issue) {
        // From here on the stored copy is used, except for the ownership check below, which reads
        // the argument.
        this.issue = LocalStorageManager.getLocalStorageManagerSharedInstance().getStoredIssueByContentId(issue.contentId);

        //Check if the issue download is in progress (from the download queue), then do nothing
        if (DownloadManager.getDownloadManager().isIssueInDownloadQueue(this.issue)) {
            return;
        }

        if (secureDataHandler.isIssueOwned(issue)) {
            issuePlayMode = IssuePlayMode.STANDARD;
        } else {
            issuePlayMode = IssuePlayMode.PREVIEW;
        }

        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            // The popup appears only when no preview session has started for this content id;
            // otherwise the reader opens directly.
            if (previewManager.previewSessionNotStartedYetForContentId(this.issue.contentId)) {
                showPreviewIsActivatedPopup();
            } else {
                startReaderForIssue(this.issue);
            }
        } else if (issuePlayMode == IssuePlayMode.STANDARD) {
            previewManager.removePreviewForContentId(this.issue.contentId);
            // The reader is not started here; it opens only if the update manager calls
            // issueIsUpToDate. The read count is incremented right away, whatever that check
            // finds.
            issueUpdateManager.checkUpdateForOnDeviceIssue(this.issue); //Check update and launch reader
            UserFeedbackManager feedbackManager = new UserFeedbackManager(getBaseContext());
            feedbackManager.incrementReadCount();
        }
    }

    public void execute(Issue issue, Bundle params) {
        this.params = params;
        execute(issue);
    }

    private void showPreviewIsActivatedPopup() {
        // Index 0 holds minutes and index 1 seconds. With 2 and 30 the message is the two plural
        // strings joined by a space, with 0 and 45 it is only the seconds string, and with 0 and 0
        // an empty string goes into the popup text.
        int[] timeSinceStart = previewManager.getDurationInMinutesAndSeconds(issue.getPreviewDurationInSeconds());
        String preview_minutes = getResources().getQuantityString(R.plurals.minutes, timeSinceStart[0], timeSinceStart[0]);
        String preview_seconds = getResources().getQuantityString(R.plurals.seconds, timeSinceStart[1], timeSinceStart[1]);

        String popupMessage;
        if (timeSinceStart[0] > 0 && timeSinceStart[1] > 0) {
            popupMessage = String.format("%s %s", preview_minutes, preview_seconds);
        } else if (timeSinceStart[0] > 0) {
            popupMessage = preview_minutes;
        } else if (timeSinceStart[1] > 0) {
            popupMessage = preview_seconds;
        } else {
            popupMessage = "";
        }

        // The popup has a single validate button, which opens the reader in preview mode.
        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.free_preview))
                .withMessage(getString(R.string.preview_popup_message, popupMessage))
                .setPositiveButton(R.string.validate, new Runnable() {
                    @Override
                    public void run() {
                        startReaderForIssue(issue);
                    }
                })
                .build().showDialog();
    }

    private void startReaderForIssue(Issue issueToRead) {
        Intent intent = new Intent(getBaseContext(), ReaderActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("contentId", issueToRead.contentId);
        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            bundle.putInt("PREVIEW_PERIOD", issueToRead.getPreviewDurationInSeconds());
            bundle.putString("ISSUE_PRICE", secureDataHandler.getPriceForProductId(issueToRead.productId));
        } else {
            bundle.putInt("PREVIEW_PERIOD", 0);
        }

        //Add extra parameters passed by the caller
        if (!params.isEmpty()) {
            // Caller parameters are added after contentId and the preview keys, so they can
            // replace those, while every key written below replaces a caller value of the same
            // name. Issue reader properties can in turn replace the fixed keys before them, and
            // the decryption key, directory and document name are written last, so they override
            // everything.
            bundle.putAll(params);
        }

        bundle.putBoolean("SEARCH_ENABLED", issueToRead.isInReaderSearchEnabled());
        bundle.putString("PLAY_MODE", issuePlayMode.toString());
        bundle.putString("ID_FOR_PUBLISHER", issueToRead.idForPublisher);
        bundle.putString("CONTENT_DATE", issueToRead.publicationDate);
        bundle.putBoolean("HAS_REFLOW", issueToRead.hasReflow);

        //Add issue properties
        Map<String, String> issueProperties = issueToRead.getReaderProperties();
        for (Map.Entry<String, String> entry : issueProperties.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        bundle.putString("PDF_DECRYPTION_KEY", issueToRead.pdfDecryptionKey);
        bundle.putString("ISSUE_DIR", issueToRead.getLocalStoragePath());
        bundle.putString("DOCUMENT_NAME", issueToRead.pdfName);


        intent.putExtras(bundle);
        startActivity(intent);

        //Publish analytics event
        AnalyticTag analyticTag = AnalyticTag.newInstance("\u00e9dition_lue");
        // A preview read replaces the default read tag with the preview tag; both carry the
        // publisher id and the content id.
        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            analyticTag = AnalyticTag.newInstance("preview_lue");
        }
        analyticTag.addParameter("code", issueToRead.idForPublisher);
        analyticTag.addParameter("contentId", issueToRead.contentId);

        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    /**
     * Field initializers run before the constructor body, so this callback already exists when the
     * constructor registers it.
     */
    private CheckContentUpdateManager.IssueUpdateManagerCallback issueUpdateManagerCallback = new CheckContentUpdateManager.IssueUpdateManagerCallback() {

        @Override
        public void issueIsUpToDate() {
            startReaderForIssue(issue);
        }
    };

    public enum IssuePlayMode {
        STANDARD,
        PREVIEW
    }
}
