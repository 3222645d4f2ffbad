package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.events.WorkerEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares an issue stored on the device with the catalogue version and offers to download the
 * parts that changed.
 */
public class CheckContentUpdateManager extends ContextWrapper {

    public interface IssueUpdateManagerCallback {
        void issueIsUpToDate();
    }

    private GenericMagDataHolder genericMagDataHolder;
    private LocalStorageManager localStorageManager;

    private ProgressSnackBarHelper progressSnackBarHelper;

    /**
     * A Timer cannot be rescheduled after cancel() and a TimerTask can only be scheduled once, so
     * checkUpdateForOnDeviceIssue is good for one online check per instance.
     */
    private Timer timer;

    private WebserviceProxy webserviceProxy;
    private Issue onDeviceIssue;
    private Issue upToDateIssue;

    private WeakReference<IssueUpdateManagerCallback> issueUpdateManagerCallbackWeakReference;

    public CheckContentUpdateManager(Context base) {
        super(base);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

        progressSnackBarHelper = new ProgressSnackBarHelper(base);

        timer = new Timer();

        issueUpdateManagerCallbackWeakReference = new WeakReference<IssueUpdateManagerCallback>(null);
    }

    public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback issueUpdateManagerCallback) {
        this.issueUpdateManagerCallbackWeakReference = new WeakReference<IssueUpdateManagerCallback>(issueUpdateManagerCallback);
    }

    /**
     * Returns true only when the catalogue issue has a newer issueTimestamp; the device copy then
     * takes its metadata but keeps its own part timestamps, PDF URL and supplement links, and is
     * saved again.
     */
    public boolean refreshLocalIssueData(Issue onDeviceIssue) {
        this.onDeviceIssue = onDeviceIssue;
        this.upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);

        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {
            /*It is needed to preserve the values of these properties in case the user does not
            * update the issue, his on-device issue should still preserve it's local values*/
            long cachedIssueTimestamp = onDeviceIssue.issueTimestamp;
            long cachedCoverTimestamp = onDeviceIssue.coverTimestamp;

            String cachedPdfURL = onDeviceIssue.pdfURL;
            long cachedPdfTimestamp = onDeviceIssue.pdfTimestamp;

            long cachedEnrichmentTimestamp = onDeviceIssue.enrichmentTimestamp;
            long cachedReflowTimestamp = onDeviceIssue.reflowTimestamp;

            boolean cachedIsSupplement = onDeviceIssue.isSupplement;
            String cachedParentContentId = onDeviceIssue.parentContentId;

            try {
                // The catalogue values overwrite every field, which is why the local part values
                // were saved first and are put back right after.
                onDeviceIssue.fillObjectFromJSON(upToDateIssue.parseToJSON());

                onDeviceIssue.pdfTimestamp = cachedPdfTimestamp;
                onDeviceIssue.pdfURL = cachedPdfURL;
                onDeviceIssue.coverTimestamp = cachedCoverTimestamp;
                onDeviceIssue.enrichmentTimestamp = cachedEnrichmentTimestamp;
                onDeviceIssue.reflowTimestamp = cachedReflowTimestamp;
                onDeviceIssue.isSupplement = cachedIsSupplement;
                onDeviceIssue.parentContentId = cachedParentContentId;

                // Restoring the old issueTimestamp when a part is newer keeps the issue looking
                // outdated, so determineIssuePartsToBeUpdated still finds those parts.
                if (shouldUpdatePdf()
                        || upToDateIssue.enrichmentTimestamp > cachedEnrichmentTimestamp
                        || upToDateIssue.reflowTimestamp > cachedReflowTimestamp) {
                    /*If the PDF has been changed on the el-manager, or the MozzoCode enrichment
                     * has been added or has a more recent timestamp, or the MozzoReflow has been
                      * added or has a more recent timestamp, then forcefully set the issueTimestamp
                      * variable to it's cached value so that the user can be notified that he has
                      * some parts to be updated for the issue*/
                    onDeviceIssue.issueTimestamp = cachedIssueTimestamp;
                }

                GenericFileUtils.saveEncryptedDataInExternalStorage(onDeviceIssue.getLocalStoragePath(),
                        onDeviceIssue.contentId + ".json", onDeviceIssue.parseToJSON().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            /*The local issue data has been refreshed*/
            return true;
        }
        /*No issues to update*/
        return false;
    }

    /**
     * The PDF counts as changed when its timestamp is newer or its guessed file name differs, so a
     * renamed file is caught even with an equal timestamp.
     */
    private boolean shouldUpdatePdf() {
        String upToDatePdfName = URLUtil.guessFileName(upToDateIssue.pdfURL, null, null);
        String onDevicePdfName = URLUtil.guessFileName(onDeviceIssue.pdfURL, null, null);

        boolean doPdfNamesMatch = TextUtils.equals(upToDatePdfName, onDevicePdfName);

        /*If the timestamp of upToDatePdf is newer than onDeviceIssue or the names of the pdfs differ
         * the PDF should be updated, as it has been changed on the el-manager side*/
        return upToDateIssue.pdfTimestamp > onDeviceIssue.pdfTimestamp
                || (!doPdfNamesMatch);
    }

    /**
     * On reader devices the timestamps are first refreshed from the checkContentUpdate webservice;
     * otherwise the catalogue data already held in memory is used.
     */
    public void checkUpdateForOnDeviceIssue(Issue onDeviceIssue) {
        this.onDeviceIssue = onDeviceIssue;
        this.upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);

        /*Determine if the parts of the issue should be updated to their newer counterparts by
        * calling the checkContentUpdate webservice*/
        if (AppParameters.IS_MOZZO_READER_DEVICE) {
            progressSnackBarHelper.showProgressSnackWithMessage(getString(R.string.opening_issue));

            Map<String, String> map = new HashMap<String, String>();
            List<String> contentIds = new ArrayList<String>();
            contentIds.add(onDeviceIssue.contentId);
            // The list values go in as their toString() form, for example "[42]" for one content
            // id.
            map.put("contentIds", contentIds.toString());

            List<Long> contentTimestamps = new ArrayList<Long>();
            contentTimestamps.add(onDeviceIssue.issueTimestamp);
            map.put("contentTs", contentTimestamps.toString());

            webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(),
                    AppParameters.CHECK_CONTENT_UPDATE_URL)
                    .withParameters(map)
                    .responseCallback(webserviceProxyCallback)
                    .build();
            // Schedule the timeout before the call so a slow response is cancelled after 3 seconds
            // and handled like a network error.
            timer.schedule(timerTask, 3000); // Cancel a potential long slow request
            webserviceProxy.callWebservice();
        } else {
            determineIssuePartsToBeUpdated();

            if (upToDateIssue.hasPartsToBeDownloaded()) {
                // Both timestamps at zero means the issue never finished downloading, so every
                // part is fetched without an option to decline.
                if (onDeviceIssue.issueTimestamp == 0 &&  onDeviceIssue.pdfTimestamp == 0) {
                    /*Issue doesn't have a timestamp which means it is still downloading. No need to
                    * handle any updates, instead forcefully download all parts of the upToDateIssue*/
                    showForcefulUpdateDialog();
                    return;
                }

                showUpdateDialog();
            } else {
                if (issueUpdateManagerCallbackWeakReference.get() != null) {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
            }
        }
    }

    /**
     * Rebuilds the part list from scratch on each call, so repeated checks do not add a part
     * twice.
     */
    private void determineIssuePartsToBeUpdated() {
        upToDateIssue.clearToBeDownloadedParts();

        /*Check to see if issue has any of the enrichments enabled for download but not downloaded yet*/
        if (upToDateIssue.hasEnrichment
                && !localStorageManager.areEnrichmentDownloadedForIssue(onDeviceIssue)) {
            /*The enrichment is not on the device, so reset its timestamps to force it to be
            * seen as a part to be updated*/
            onDeviceIssue.enrichmentTimestamp = 0;
            // Zeroing issueTimestamp too lets the check below run even when the catalogue issue is
            // no newer.
            onDeviceIssue.issueTimestamp = 0;
        }

        if (upToDateIssue.hasReflow
                && !localStorageManager.isReflowDownloadedForIssue(onDeviceIssue)) {
            /*The reflow is not on the device, so reset its timestamps to force it to be
            * seen as a part to be updated*/
            onDeviceIssue.reflowTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        // Parts are compared only when the issue itself is outdated; issueTimestamp acts as the
        // gate for all of them.
        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {
            if (shouldUpdatePdf())
                /*Add PDF to its list of parts to be updated*/
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);

            if (upToDateIssue.enrichmentTimestamp > onDeviceIssue.enrichmentTimestamp)
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHMENT);

            if (upToDateIssue.reflowTimestamp > onDeviceIssue.reflowTimestamp)
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
        }
    }

    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int requestCode, boolean fromNetwork, JSONObject jsonObject) {
            /*Response arrived before the timeout. Cancel the timer*/
            timer.cancel();

            if (progressSnackBarHelper.isSnackBarShown())
                progressSnackBarHelper.dismissProgressSnackBar();

            /*Handle webservice data*/
            try {
                /*Parsing the webservice response. When parsing succeeds, the upToDateIssue
                * object is fetched again with its refreshed timestamps*/
                if (FetchContentJSONParser.parseIssuesList(jsonObject)) {
                    // Parsing replaces the catalogue data, so the issue is fetched again to get
                    // the new timestamps instead of the old object.
                    upToDateIssue = genericMagDataHolder.getIssueByContentId(upToDateIssue.contentId);
                }

                if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {
                    /*Update on-device issue values*/
                    Utils.executeTask(getBaseContext(), new TaskDelegate() {
                        @Override
                        public String executeAsynchronously() {
                            // The refresh writes to storage, so it runs off the main thread; the
                            // dialogs are shown in the completion step.
                            if (refreshLocalIssueData(onDeviceIssue)) {
                                localStorageManager.refreshStoredIssuesMap();
                            }
                            return null;
                        }

                        @Override
                        public void executeOnCompletion(String result) {
                            /*Post the refresh library task so that the library shows the
                            * newly stored values*/
                            EventBus.getDefault().post(new WorkerEvent("refresh_library_task"));
                            determineIssuePartsToBeUpdated();

                            if (upToDateIssue.hasPartsToBeDownloaded()) {
                                if (onDeviceIssue.issueTimestamp == 0 && onDeviceIssue.pdfTimestamp == 0) {
                                    /*Issue is still downloading, forcefully update all its parts*/
                                    showForcefulUpdateDialog();
                                } else {
                                    showUpdateDialog();
                                }
                            } else {
                                if (issueUpdateManagerCallbackWeakReference.get() != null)
                                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                            }
                        }
                    });
                } else {
                    determineIssuePartsToBeUpdated();

                    if (upToDateIssue.hasPartsToBeDownloaded()) {
                        if (onDeviceIssue.issueTimestamp == 0 && onDeviceIssue.pdfTimestamp == 0) {
                            showForcefulUpdateDialog();
                        } else {
                            showUpdateDialog();
                        }
                    } else if (issueUpdateManagerCallbackWeakReference.get() != null) {
                        issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceError(int serviceErrorCode, JSONObject jsonObject) {
            handleError();
        }

        @Override
        public void onNetworkError(int networkCode, int errorCode) {
            handleError();
        }

        // Both the webservice errors and the timeout go here, so a failed check never blocks
        // opening the issue and reports it as up to date.
        private void handleError() {
            timer.cancel();
            progressSnackBarHelper.dismissProgressSnackBar();

            /*On error, the issue is treated as up to date*/
            if (issueUpdateManagerCallbackWeakReference.get() != null) {
                issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
            }
        }
    };

    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            webserviceProxy.cancelWebserviceCall();
            // Runs on the Timer thread, not the main thread, so handleError and its snackbar
            // dismissal run there too.
            webserviceProxyCallback.onNetworkError(0, 0);
        }
    };

    /**
     * Has no negative button or cancel callback, so the up-to-date callback is never called from
     * this dialog.
     */
    private void showForcefulUpdateDialog() {
        MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.forceful_update_issue_message));

        materialDialogBuilder.setPositiveButton(R.string.ok, new Runnable() {
            @Override
            public void run() {
                DownloadIssueAction.execute(getBaseContext(), upToDateIssue);
            }
        });
        materialDialogBuilder.build().showDialog();
    }

    private void showUpdateDialog() {
        MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.update_issue_message));
        materialDialogBuilder.setPositiveButton(R.string.yes, new Runnable() {
            @Override
            public void run() {
                DownloadIssueAction.execute(getBaseContext(), upToDateIssue);
            }
        });
        materialDialogBuilder.setNegativeButton(R.string.no_thanks, new Runnable() {
            @Override
            public void run() {
                cancelUpdate();
            }
        });
        MaterialDialog updatedDialog = materialDialogBuilder.build();
        updatedDialog.setMaterialDialogCallback(materialDialogCallback);
        updatedDialog.showDialog();
    }

    private MaterialDialog.MaterialDialogCallback materialDialogCallback = new MaterialDialog.MaterialDialogCallback() {
        @Override
        public void onDialogCancelledCallback() {
            cancelUpdate();
        }
    };

    /**
     * Declining, or dismissing the dialog, is reported as up to date so that the caller goes on
     * opening the local copy.
     */
    private void cancelUpdate() {
        if (issueUpdateManagerCallbackWeakReference.get() != null)
            issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
    }
}
