package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.DownloadService;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager extends Fragment {

    /**
     * Name pattern for partial files while a part downloads. Example: part name "x.pdf" gives
     * "x.pdf_tmp".
     */
    public static final String TMP_FILE_FORMAT = "%s_tmp";

    /**
     * Request id used to handle download actions on the IntentService
     *
     * */
    private static final int PDF_REQUEST_ID = 268;
    private static final int ENRICHMENT_REQUEST_ID = 269;
    private static final int REFLOW_REQUEST_ID = 270;

    //region Singleton instance
    private static DownloadManager downloadManager = null;

    /**
     * Creates a bare instance if none exists yet. onCreate and onAttach later replace the static
     * reference with the instance the fragment manager actually attached.
     */
    public static DownloadManager getDownloadManager() {
        if(downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the queue, the latch and the
        // registered receiver survive rotation.
        setRetainInstance(true);
        downloadManager = this;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
        issueSetUpHandler = new IssueSetUpHandler(genericMagDataHolder);
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        // The receiver is registered on the application-level holder context rather than the
        // activity, and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(
                downloadEventReceiver,
                new IntentFilter("download_service_event")
        );
        // The saved queue is restored before any download can start, so downloads queued earlier
        // are kept across restarts.
        loadDumpedQueueFromLocalStorage();
        downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        downloadManager = this;
    }
    //endregion

    //region Member attributes
    /**
     * Value of the previous progress update so that we don't send the same value twice
     * */
    private int previousProgress;

    /**
     * Number of bytes of the pdf file stored on the device
     * */
    private long downloadedDataOfPdf;

    /**
     * Number of bytes of the enrichment file stored on the device
     * */
    private long downloadedDataOfEnrichment;

    /**
     * Number of bytes of the reflow file stored on the device
     * */
    private long downloadedDataOfReflow;

    private boolean isDownloadRunning;

    /**
     * Counts the parts of the issue that remain to be installed
     * */
    private CountDownLatch countDownLatch;

    /**
     * Used to manage the system notification panel
     * */
    private DownloadNotificationManager downloadNotificationManager;

    private long startTime;

    private  GenericMagDataHolder genericMagDataHolder;

    /**
     * List of issues to download, sorted by order added.
     * Using a {@link ConcurrentLinkedQueue} because concurrent access for read/write will occur.
     * From readers we only need {@link ConcurrentLinkedQueue#peek()}
     *
     * */
    private Queue<Issue> issuesToDownloadQueue;

    private IssueSetUpHandler issueSetUpHandler;

    private LocalStorageManager localStorageManager;

    /**
     * Used to dump the state of the downloads queue in "downloads_data_dump"
     * */
    private static String DOWNLOADS_DUMP_FILE_NAME = "downloads_data_dump";

    //endregion

    //region Listeners
    /**
     * Used to receive events from the {@link DownloadService}, and react based on the type of event
     * */
    private BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("result", 0);
            int requestId = intent.getIntExtra("request_id",0);
            switch (resultCode) {
                case DownloadService.STATUS_FINISHED: // file downloaded
                    // Completion events that arrive after the queue emptied are dropped. Parts are
                    // dispatched by request id to the matching handler.
                    if(getCurrentlyDownloadingIssue().isNil()) {
                        return;
                    }
                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            onPdfDownloadComplete();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            onEnrichmentDownloadComplete();
                            break;
                        case REFLOW_REQUEST_ID:
                            // Reflow has no follow-up part, so it is installed directly.
                            issueSetUpHandler.installReflowOnDevice(getCurrentlyDownloadingIssue());
                            break;
                    }
                    break;
                case DownloadService.STATUS_IN_PROGRESS: // download progress
                    // Any progress report marks the download as running, which also restores the
                    // flag after a restart of the service.
                    isDownloadRunning = true;
                    long downloadedSize = intent.getLongExtra("downloaded_size",0);
                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            downloadedDataOfPdf = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            downloadedDataOfEnrichment = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case REFLOW_REQUEST_ID:
                            downloadedDataOfReflow = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                    }
                    break;
                case DownloadService.STATUS_ERROR: // download failed
                    isDownloadRunning = false;
                    Issue currentlyDownloadingIssue = getCurrentlyDownloadingIssue();
                    if(currentlyDownloadingIssue.isNil()) {
                        return;
                    }
                    String currentlyDownloadingIssueContentId = currentlyDownloadingIssue.contentId;
                    // On failure the head issue is dropped from the queue and the next issue is
                    // not started.
                    issuesToDownloadQueue.poll();
                    saveDownloadQueueToLocalStorage();
                    EventBus.getDefault().post(new IssueDownloadEvent(
                            currentlyDownloadingIssueContentId,
                            IssueDownloadEvent.DownloadState.FAILED
                    ));
                    downloadNotificationManager.cancelNotification();
                    showNoInternetToast();
                    break;
                // A stop keeps the issue at the head so a later downloadIssue or
                // continueDownloadForIssue can resume it from its tmp files.
                case DownloadService.STATUS_STOPPED: // download stopped
                    isDownloadRunning = false;
                    //An issue is in download --> Send a pause event
                    if(!getCurrentlyDownloadingIssue().isNil()) {
                        saveDownloadQueueToLocalStorage();
                        EventBus.getDefault().post(new IssueDownloadEvent(
                                getCurrentlyDownloadingIssue().contentId,
                                IssueDownloadEvent.DownloadState.PAUSED
                        ));
                        downloadNotificationManager.showDownloadPendingNotification(
                                issuesToDownloadQueue.size()
                        );
                    }
                    break;
                case DownloadService.STATUS_CANCELLED: // download cancelled
                    isDownloadRunning = false;
                    // File cleanup runs off the main thread. The queue is changed only on
                    // completion, so cleanIssueFilesAfterCancellation still sees the cancelled
                    // issue as the head.
                    Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
                        @Override
                        public String executeAsynchronously() {
                            cleanIssueFilesAfterCancellation();
                            return null;
                        }

                        @Override
                        public void executeOnCompletion(String result) {
                            if(getCurrentlyDownloadingIssue().isNil()) {
                                return;
                            }
                            String contentId = getCurrentlyDownloadingIssue().contentId;
                            //An issue is in download --> Remove it from the queue and send a cancel event
                            issuesToDownloadQueue.poll();
                            EventBus.getDefault().post(new IssueDownloadEvent(
                                    contentId,
                                    IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED
                            ));
                            saveDownloadQueueToLocalStorage();
                            downloadNotificationManager.cancelNotification();
                            // Unlike the failure path, cancellation moves straight on to the next
                            // queued issue.
                            continueDownloadsIfAnyLeft();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Used for listening to the state of installation of all parts of the issue, and match the
     * number of installed parts with {@link DownloadManager#countDownLatch}
     *
     * */
    private IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback() {
        @Override
        public void reportPdfInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportEnrichmentInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportReflowInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        // Each installed part counts down once. Success is reported only when every part counted
        // in configureCountDownLatch is installed; a null latch means no download was configured.
        private void reportSuccessAfterAllPartsDownloaded(){
            if(countDownLatch == null) {
                return;
            }
            countDownLatch.countDown();
            if(countDownLatch.getCount() == 0) {
                reportIssueDownloadSuccess();
            }
        }
    };

    //endregion

    //region Member methods
    //region Public methods
    /**
     * Enqueues a new {@link Issue} to the download list.<br>
     * This issue will be downloaded only after the ones inserted before it.<br>
     * If other issues are already queued, an event indicating that this issue is <i>pending</i>
     * is posted
     * */
    public void downloadIssue(Issue issueToDownload) {
        // A paused head issue is restarted here. Execution continues into the contains check,
        // which returns, so the queue is not saved again on this path.
        if(!isDownloadRunning && getCurrentlyDownloadingIssue() == issueToDownload) {
            startDownloadForIssue(issueToDownload);
        }
        // Duplicates are ignored. The lookup uses Issue.equals, so issues restored from the dump
        // match only if equals compares content rather than identity.
        if(issuesToDownloadQueue.contains(issueToDownload)) {
            return;
        }
        // An empty queue means nothing is running, so the issue becomes the head and starts now.
        // Without network it is not queued at all.
        if(issuesToDownloadQueue.isEmpty()) {
            if(Utils.isNetworkReachable(genericMagDataHolder)) {
                issuesToDownloadQueue.add(issueToDownload);
                startDownloadForIssue(issueToDownload);
            } else {
                showNoInternetToast();
            }
        } else {
            issuesToDownloadQueue.add(issueToDownload);
            IssueDownloadEvent downloadEvent = new IssueDownloadEvent(
                    issueToDownload.contentId,
                    IssueDownloadEvent.DownloadState.PENDING
            );
            EventBus.getDefault().post(downloadEvent);
        }
        saveDownloadQueueToLocalStorage();
    }

    private void showNoInternetToast() {
        if(isAdded()) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.error_no_network),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    public void continueDownloadForIssue(Issue issue) {
        if(issuesToDownloadQueue.contains(issue)) {
            startDownloadForIssue(issue);
        }
    }

    /**
     * Returns an instance of the issue currently in download (issue at the head of the queue)
     * or a null object instance if there are no issues to download
     * */
    public Issue getCurrentlyDownloadingIssue() {
        // Callers test isNil() on the result instead of null. A new empty Issue is built on each
        // call, so the result can't be compared by identity.
        Issue issue = issuesToDownloadQueue.peek();
        return issue == null ? new Issue() : issue;
    }

    /**
     * Returns the current progress of the active download
     * */
    public int getCurrentlyDownloadingIssueProgress() {
        // Only the parts selected for download count toward the total. The sizes are added as int,
        // so their sum must fit in an int.
        int totalIssueSize = 0;
        if(getCurrentlyDownloadingIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            totalIssueSize += getCurrentlyDownloadingIssue().pdfSize;
        }
        if(getCurrentlyDownloadingIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            totalIssueSize += getCurrentlyDownloadingIssue().enrichmentSize;
        }
        if(getCurrentlyDownloadingIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            totalIssueSize += getCurrentlyDownloadingIssue().reflowSize;
        }
        if(totalIssueSize == 0) {
            return 0;
        }
        long downloadedSize = downloadedDataOfPdf +
                downloadedDataOfEnrichment +
                downloadedDataOfReflow;
        // With no progress reported, the value comes from the tmp files. That path sums every
        // part's size, selected or not, so the two percentages can differ.
        if(downloadedSize == 0){
            //No progress has been reported yet for this download, so the progress
            //needs to be loaded from the tmp files
            return getStoppedDownloadPercentage();
        }
        // Example: 30 000 of 120 000 bytes gives 30 000 * 100 / 120 000 = 25. The multiplication
        // is done in long, so large byte counts don't overflow.
        return (int) (downloadedSize * 100 / totalIssueSize);
    }

    /**
     * Returns the progress of the current download based on the tmp files stored on the device
     * */
    public int getStoppedDownloadPercentage() {
        Issue issueInProgress = getCurrentlyDownloadingIssue();

        File pdfFile = new File(
                issueInProgress.getLocalStoragePath(),
                String.format(Locale.US,TMP_FILE_FORMAT, issueInProgress.pdfName)
        );
        File enrichmentFile = new File(
                issueInProgress.getLocalStoragePath(),
                String.format(Locale.US,TMP_FILE_FORMAT, issueInProgress.enrichmentFileName)
        );
        File reflowFile = new File(
                issueInProgress.getLocalStoragePath(),
                String.format(Locale.US,TMP_FILE_FORMAT, issueInProgress.reflowFileName)
        );
        long downloadedSize = pdfFile.length() + enrichmentFile.length() + reflowFile.length();
        long totalIssueSize = issueInProgress.pdfSize +
                issueInProgress.enrichmentSize +
                issueInProgress.reflowSize;

        // If all three sizes are zero this division throws ArithmeticException. Callers reach it
        // only after a non-zero selected total.
        return (int) (downloadedSize * 100 / totalIssueSize);
    }

    /**
     * Returns whether the issue is in the download queue
     * */
    public boolean isIssueInDownloadQueue(Issue issueToDownload) {
        return issuesToDownloadQueue != null && issuesToDownloadQueue.contains(issueToDownload);
    }

    public List<Issue> getDownloadsList() {
        return new ArrayList<>(issuesToDownloadQueue);
    }

    public boolean isDownloadRunning() {
        return this.isDownloadRunning;
    }
    //endregion

    //region Private methods
    private void startDownloadForIssue(Issue issue) {
        // A zero PDF size means the metadata is unusable, so the issue is cancelled instead of
        // started.
        if(issue.pdfSize == 0) {
            //File size was not properly retrieved, cancelling the download
            cancelDownload(issue);
            return;
        }
        // Progress counters are reset per issue; stale values from the previous head would
        // otherwise inflate the percentage.
        downloadedDataOfPdf = 0;
        downloadedDataOfEnrichment = 0;
        downloadedDataOfReflow = 0;
        previousProgress = 0;
        isDownloadRunning = true;

        sendDownloadStartedEvent(issue);

        File downloadFolder = new File(issue.getLocalStoragePath());
        if(!downloadFolder.exists()) {
            downloadFolder.mkdirs();
        }
        // The latch must be built before any part is requested, because an install callback can
        // arrive as soon as a part finishes and counts down whatever latch is current.
        configureCountDownLatch(issue);
        if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            String pdfFileTmpName = String.format(
                    Locale.US,
                    TMP_FILE_FORMAT,
                    URLUtil.guessFileName(issue.pdfURL, null, null)
            );
            File defaultPdfFilePath = new File(issue.getLocalStoragePath(), pdfFileTmpName);

            // A tmp file shorter than the expected size is handed back to the service; a
            // full-length one is installed and its length is taken as progress.
            if (!defaultPdfFilePath.exists()
                    || (defaultPdfFilePath.exists() && defaultPdfFilePath.length() < issue.pdfSize)) {
                downloadIssueFile(
                        PDF_REQUEST_ID,
                        issue.pdfURL,
                        issue.pdfSpareURL,
                        issue.getLocalStoragePath()
                );
                // Returning here keeps one part in flight at a time: enrichment and reflow are
                // only chained from onPdfDownloadComplete once the PDF finishes.
                return;
            } else {
                downloadedDataOfPdf = defaultPdfFilePath.length();
                issueSetUpHandler.installPdfOnDevice(issue);
            }
        }

        if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            // When the enrichment tmp file is already complete the call returns false and the
            // method falls through to reflow.
            if(launchEnrichmentDownload()) {
                return;
            }
        }

        if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Send a signal to notify that the download has started for the issue
     * */
    private void sendDownloadStartedEvent(Issue issue) {
        IssueDownloadEvent downloadEvent = new IssueDownloadEvent(
                issue.contentId,
                IssueDownloadEvent.DownloadState.STARTED
        );
        downloadEvent.setProgress(getCurrentlyDownloadingIssueProgress());
        EventBus.getDefault().post(downloadEvent);
    }

    /**
     * Call this method to start downloading part of an Issue
     * using {@link DownloadService} and give the intent a {@code requestId}
     *
     * @param requestId An ID that identifies the file type to download
     * @param fileUrl Url of the file to download
     * @param spareUrl Spare url of the file to download
     * @param downloadPath Folder where the file is downloaded
     *
     * */
    private void downloadIssueFile(
            int requestId,
            String fileUrl,
            String spareUrl,
            String downloadPath
    ){
        Intent intent = new Intent(genericMagDataHolder, DownloadService.class);
        intent.setAction("com.pelrilin.kabibi.action.START_DOWNLOAD");
        intent.putExtra("download_path",downloadPath);
        intent.putExtra("file_url",fileUrl);
        intent.putExtra("spare_url", spareUrl);
        intent.putExtra("request_id",requestId);
        ContextCompat.startForegroundService(genericMagDataHolder,intent);
    }

    /**
     * Inits a countdown latch that allows us to know when all parts of selected issues are correctly
     * installed on device.
     *
     * @param issue Issue to download
     * */
    private void configureCountDownLatch(Issue issue) {
        int partToAwaitCount = 0;
        if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            partToAwaitCount++;
        }
        if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            partToAwaitCount++;
        }
        if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            partToAwaitCount++;
        }
        countDownLatch = new CountDownLatch(partToAwaitCount);
    }

    /**
     * Callback used when the PDF file is downloaded. Calls {@link IssueSetUpHandler#installPdfOnDevice(Issue)}
     * and continues the download of the remaining file parts
     * */
    private void onPdfDownloadComplete() {
        Issue downloadingIssue = getCurrentlyDownloadingIssue();
        if(downloadingIssue.isNil()) {
            return;
        }
        issueSetUpHandler.installPdfOnDevice(downloadingIssue);

        //Launch the next step in the download (enrichment first if it's available. Else, reflow)
        if(
                downloadingIssue.hasEnrichment &&
                        downloadingIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)
                ) {
            // If the enrichment tmp file is already complete, this returns false, installs it and
            // no download starts. Reflow is then chained from here.
            if(!launchEnrichmentDownload()
                    && downloadingIssue.hasReflow
                    && downloadingIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
                launchReflowDownload();
            }
        } else if(downloadingIssue.hasReflow && downloadingIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Launches the download of the enrichment file unless it is already complete on the device
     * @return True if the file needs to be downloaded, false otherwise (Download not necessary)
     * */
    private boolean launchEnrichmentDownload() {
        Issue issueToDownload = getCurrentlyDownloadingIssue();
        if (issueToDownload.isNil()) {
            return false;
        }
        File enrichmentFile = new File(
                issueToDownload.getLocalStoragePath(),
                String.format(Locale.US,TMP_FILE_FORMAT, issueToDownload.enrichmentFileName)
        );
        // A file at least as long as the expected size counts as already downloaded, so no request
        // is sent.
        if(enrichmentFile.exists() && enrichmentFile.length() >= issueToDownload.enrichmentSize){
            downloadedDataOfEnrichment = enrichmentFile.length();
            issueSetUpHandler.installEnrichmentOnDevice(issueToDownload);
            return false;
        }

        downloadIssueFile(
                ENRICHMENT_REQUEST_ID,
                issueToDownload.enrichmentURL,
                issueToDownload.enrichmentSpareURL,
                issueToDownload.getLocalStoragePath()
        );
        return true;
    }

    /**
     * Callback used when the enrichment file is downloaded. Calls {@link IssueSetUpHandler#installEnrichmentOnDevice(Issue)}
     * and continues the download of the remaining file parts
     * */
    private void onEnrichmentDownloadComplete() {
        Issue downloadingIssue = getCurrentlyDownloadingIssue();
        if(downloadingIssue.isNil()) {
            return;
        }
        issueSetUpHandler.installEnrichmentOnDevice(downloadingIssue);

        //If has enrichment and enrichment is downloaded --> launch reflow if available
        if(downloadingIssue.hasReflow && downloadingIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    private void launchReflowDownload() {
        Issue issue = getCurrentlyDownloadingIssue();
        if (issue.isNil()) {
            return;
        }
        File reflowFile = new File(
                issue.getLocalStoragePath(),
                String.format(Locale.US,TMP_FILE_FORMAT, issue.reflowFileName)
        );
        // A complete reflow tmp file sends no request and no completion event, so
        // installReflowOnDevice is called directly on this path.
        if (reflowFile.exists() && reflowFile.length() >= issue.reflowSize){
            downloadedDataOfReflow = reflowFile.length();
            issueSetUpHandler.installReflowOnDevice(issue);
            return;
        }
        downloadIssueFile(
                REFLOW_REQUEST_ID,
                issue.reflowURL,
                issue.reflowSpareURL,
                issue.getLocalStoragePath()
        );
    }

    private void reportIssueDownloadProgress() {
        Issue downloadedIssue = getCurrentlyDownloadingIssue();
        if(downloadedIssue.isNil()) {
            return;
        }
        int progressInPercent = getCurrentlyDownloadingIssueProgress();

        // Only increasing percentages are published, so repeated or lower values from parallel
        // reports are ignored.
        if(progressInPercent > previousProgress) {
            //Throttle the updates so that events and notifications are not sent on every
            //progress report, except near the end of the download
            if(SystemClock.elapsedRealtime() - startTime > 400 || progressInPercent > 95) {
                IssueDownloadEvent event = new IssueDownloadEvent(
                        downloadedIssue.contentId,
                        IssueDownloadEvent.DownloadState.RUNNING
                );
                event.setProgress(progressInPercent);

                EventBus.getDefault().post(event);
                downloadNotificationManager.showDownloadProgressNotification(
                        downloadedIssue.contentId,
                        downloadedIssue.issueName,
                        progressInPercent,
                        issuesToDownloadQueue.size()
                );
                previousProgress = progressInPercent;
                startTime = SystemClock.elapsedRealtime();
            }
        }
    }

    private void continueDownloadsIfAnyLeft() {
        if(issuesToDownloadQueue.peek() != null) {
            startDownloadForIssue(issuesToDownloadQueue.peek());
        }
    }

    /**
     * Saves the description of the downloaded {@link Issue} in its storage folder, and removes
     * the issue from the list of downloads
     */
    private void reportIssueDownloadSuccess() {
        Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // The issue is still the head here, because it is polled only in
                // executeOnCompletion. The description must be written before the queue changes.
                Issue downloadedIssue = getCurrentlyDownloadingIssue();
                if(downloadedIssue.isNil()) {
                    return null;
                }
                //Saving the issue description next to its files
                GenericFileUtils.saveEncryptedDataInExternalStorage(
                        downloadedIssue.getLocalStoragePath(),
                        downloadedIssue.contentId + ".json",
                        downloadedIssue.parseToJSON().toString()
                );
                // The stored-issues map is refreshed after the description is written, so the new
                // issue is listed as stored.
                localStorageManager.refreshStoredIssuesMap();
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                isDownloadRunning = false;
                Issue downloadedIssue = getCurrentlyDownloadingIssue();
                if(downloadedIssue.isNil()) {
                    return;
                }
                String contentId = downloadedIssue.contentId;
                String name = downloadedIssue.issueName;
                // The head is removed before the next download starts, so
                // continueDownloadsIfAnyLeft picks the following issue.
                issuesToDownloadQueue.poll();
                EventBus.getDefault().post(new IssueDownloadEvent(
                        contentId,
                        IssueDownloadEvent.DownloadState.SUCCESSFUL
                ));
                downloadNotificationManager.showDownloadCompleteNotification(contentId, name);
                continueDownloadsIfAnyLeft();
                saveDownloadQueueToLocalStorage();
            }
        });
    }

    /**
     * Removes the issue from the queue and from the file system in case the user canceled the
     * download.
     *
     * @param issue Issue to remove from the download list
     *
     * */
    public void cancelDownload(Issue issue) {
        List<Issue> issuesList = new ArrayList<>(issuesToDownloadQueue);
        // indexOf returns -1 when the issue is not queued, and get(-1) then throws. peek() below
        // also assumes the queue is not empty.
        Issue issueToCancel = issuesList.get(issuesList.indexOf(issue));
        if(issuesToDownloadQueue.peek().equals(issueToCancel)) {
            // A running download is cancelled through the service. The queue update then happens
            // when the service sends its cancelled broadcast (result 5).
            if(isDownloadRunning()) {
                stopRunningDownloadWithAction("com.pelrilin.kabibi.action.CANCEL_DOWNLOAD");
                return;
            }
            Utils.executeTask(genericMagDataHolder, new TaskDelegate() {
                @Override
                public String executeAsynchronously() {
                    cleanIssueFilesAfterCancellation();
                    return null;
                }

                @Override
                public void executeOnCompletion(String result) {
                    Issue issue = getCurrentlyDownloadingIssue();
                    if(issue.isNil()) {
                        return;
                    }
                    String contentId = issue.contentId;
                    // The next issue is started here, like the broadcast path, which calls
                    // continueDownloadsIfAnyLeft.
                    issuesToDownloadQueue.remove(issue);
                    saveDownloadQueueToLocalStorage();
                    EventBus.getDefault().post(new IssueDownloadEvent(
                            contentId,
                            IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED
                    ));
                    downloadNotificationManager.cancelNotification();
                    if(!issuesToDownloadQueue.isEmpty()) {
                        continueDownloadsIfAnyLeft();
                    }
                }
            });
        } else {
            // A pending issue has no files in progress, so it is just removed and the UI is told
            // it left the queue.
            String contentId = issueToCancel.contentId;
            issuesToDownloadQueue.remove(issueToCancel);
            saveDownloadQueueToLocalStorage();
            EventBus.getDefault().post(new IssueDownloadEvent(
                    contentId,
                    IssueDownloadEvent.DownloadState.PENDING_CANCELLED
            ));
        }
    }

    public void cancelAllDownloads() {
        Issue downloadingIssue = issuesToDownloadQueue.peek();
        if(downloadingIssue == null) {
            return;
        }
        //Cancel active download first
        cancelDownload(downloadingIssue);

        // Removing while iterating is allowed because ConcurrentLinkedQueue iterators are weakly
        // consistent and never throw ConcurrentModificationException.
        for(Issue issue : issuesToDownloadQueue) {
            if(!issue.equals(downloadingIssue)) {
                //If pending download, we can remove it directly
                issuesToDownloadQueue.remove(issue);
            }
        }
        saveDownloadQueueToLocalStorage();
    }

    private void cleanIssueFilesAfterCancellation() {
        // A folder that already holds an installed issue keeps its files; only tmp files are
        // removed. Otherwise the whole issue folder is deleted.
        if(localStorageManager.isIssueOnStorage(getCurrentlyDownloadingIssue())) {
            //If the issue is already stored, we don't want to delete the entire folder, only
            // the files with the tmp extension
            localStorageManager.deleteTmpFilesFromFolder(
                    new File(getCurrentlyDownloadingIssue().getLocalStoragePath())
            );
        } else {
            localStorageManager.deleteIssue(getCurrentlyDownloadingIssue());
        }
    }

    /**
     * Stops the download of the currently running issue, without removing it from the queue.
     * */
    public void stopDownload() {
        stopRunningDownloadWithAction("com.pelrilin.kabibi.action.STOP_DOWNLOAD");
    }

    /**
     * The service is sent the action through startForegroundService as well, because the service
     * itself runs as a foreground service.
     */
    private void stopRunningDownloadWithAction(String action) {
        Intent intent = new Intent(genericMagDataHolder, DownloadService.class);
        intent.setAction(action);
        ContextCompat.startForegroundService(genericMagDataHolder,intent);
    }

    private void saveDownloadQueueToLocalStorage() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(
                genericMagDataHolder,
                DOWNLOADS_DUMP_FILE_NAME,
                convertDownloadQueueToJSON().toString(),
                null
        );
    }

    private JSONArray convertDownloadQueueToJSON() {
        JSONArray issueQueueArray = new JSONArray();
        for (Issue queuedIssue : issuesToDownloadQueue) {
            issueQueueArray.put(queuedIssue.parseToJSON());
        }
        return issueQueueArray;
    }

    /**
     * The read is asynchronous, so restored issues are appended after anything queued in the
     * meantime. Restored issues are not restarted automatically.
     */
    private void loadDumpedQueueFromLocalStorage() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(
                genericMagDataHolder,
                DOWNLOADS_DUMP_FILE_NAME,
                new ReadFileCallback() {
                    @Override
                    public void onReturnData(String dataInfo) {
                        if(Utils.isEmptyString(dataInfo)) {
                            return;
                        }
                        try {
                            JSONArray issuesQueueArray = new JSONArray(dataInfo);
                            Queue<Issue> dumpedIssueQueue = fillDownloadQueueFromJSON(issuesQueueArray);
                            issuesToDownloadQueue.addAll(dumpedIssueQueue);
                            dumpedIssueQueue.clear();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * A malformed entry stops parsing, and only the entries read before it are kept.
     */
    private Queue<Issue> fillDownloadQueueFromJSON(JSONArray issuesQueueArray) {
        Queue<Issue> issueQueue = new ConcurrentLinkedQueue<>();
        try {
            for(int i = 0 ; i < issuesQueueArray.length() ; i++) {
                JSONObject issueJSONObject = issuesQueueArray.getJSONObject(i);
                Issue newQueueIssue = new Issue();
                newQueueIssue.fillObjectFromJSON(issueJSONObject);
                issueQueue.add(newQueueIssue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return issueQueue;
    }
    //endregion

    @Override
    public void onDestroy() {
        // Stop the download service to ensure the resources are properly freed
        if(isDownloadRunning) {
            stopDownload();
        }
        downloadNotificationManager.cancelNotification();
        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(downloadEventReceiver);
        super.onDestroy();
    }
    //endregion
}
