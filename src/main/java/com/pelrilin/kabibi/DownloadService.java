package com.pelrilin.kabibi;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.DownloadNotificationManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadService
        extends Service
{
    public static final String DOWNLOAD_SERVICE_EVENT = "download_service_event";
    public final static int STATUS_FINISHED = 1;
    public final static int STATUS_IN_PROGRESS = 2;
    public final static int STATUS_ERROR = 3;
    public final static int STATUS_STOPPED = 4;
    public final static int STATUS_CANCELLED = 5;
    public static final String FILE_URL = "file_url";
    public static final String SPARE_URL = "spare_url";
    public static final String DOWNLOAD_PATH = "download_path";
    public static final String REQUEST_ID = "request_id";
    public static final String RESULT = "result";
    public static final String DOWNLOADED_SIZE = "downloaded_size";
    private DownloadNotificationManager downloadNotificationManager;
    private DownloadFileTask downloadFileTask;
    private File outputFile;
    private boolean isDownloadCancelled;
    private String fileUrl;
    private String spareUrl;
    private String downloadPath;
    private HttpURLConnection urlConnection;
    private BufferedInputStream bufferedInputStream;
    private int requestId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        downloadNotificationManager = new DownloadNotificationManager(getApplicationContext());
        // A service started as foreground must call startForeground quickly after creation, so the
        // placeholder notification is posted here before any command arrives.
        startForeground(downloadNotificationManager.getNotificationId(), downloadNotificationManager.getNotification());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called again on every command so each start request keeps the service in the foreground,
        // even when onCreate ran for an earlier request.
        startForeground(downloadNotificationManager.getNotificationId(), downloadNotificationManager.getNotification());

        // A null action would throw here, so every start intent must carry one of the three
        // actions below.
        switch (intent.getAction()) {
            case "com.pelrilin.kabibi.action.START_DOWNLOAD":
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    startDownload(bundle);
                }
                break;

            case "com.pelrilin.kabibi.action.STOP_DOWNLOAD":
                // The event is published before stopping so listeners still get this service's
                // current requestId with the STOPPED or CANCELLED result.
                publishDownloadEvent(STATUS_STOPPED, null);
                stopService();
                break;

            case "com.pelrilin.kabibi.action.CANCEL_DOWNLOAD":
                publishDownloadEvent(STATUS_CANCELLED, null);
                stopService();
                break;

            default:
                break;
        }

        // Not sticky: if the process is killed, the system does not restart the service, and the
        // caller must issue a new START_DOWNLOAD.
        return START_NOT_STICKY;
    }

    /**
     * Method to call the task that downloads the content
     * @param downloadData : data used for download
     */
    private void startDownload(final Bundle downloadData) {
        // The task fields are shared, so a start arriving while a download runs is ignored
        if (downloadFileTask != null && downloadFileTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        // Reinitialize parameters
        isDownloadCancelled = false;

        // Each start overwrites these fields, which is why a START_DOWNLOAD arriving while one
        // runs is ignored above.
        fileUrl = downloadData.getString(FILE_URL);
        spareUrl = downloadData.getString(SPARE_URL);
        downloadPath = downloadData.getString(DOWNLOAD_PATH);
        // Missing request id defaults to 0, which is what listeners then receive in every event
        // for this download.
        requestId = downloadData.getInt(REQUEST_ID, 0);

        downloadFileTask = new DownloadFileTask(new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // An empty file url skips the network entirely and reports failure, which becomes
                // STATUS_ERROR unless the download was cancelled.
                boolean result = !Utils.isEmptyString(fileUrl) && downloadData(fileUrl);

                return Boolean.toString(result);
            }

            @Override
            public void executeOnCompletion(String result) {
                // A cancelled download returns false, so the isDownloadCancelled check keeps a
                // user stop from being reported as an error on top of STOPPED or CANCELLED.
                if (Boolean.parseBoolean(result)) {
                    publishDownloadEvent(STATUS_FINISHED, null);
                } else if (!isDownloadCancelled) {
                    publishDownloadEvent(STATUS_ERROR, null);
                }

                stopForegroundService();
            }
        });
        // The thread pool executor lets this task run without waiting behind other AsyncTasks on
        // the default serial executor.
        downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lower level function that stops DownloadService when an explicit stop action is received
     */
    private void stopService() {
        // If the service can't be stopped immediately, stop it after current download piece has been downloaded
        isDownloadCancelled = true;

        // Cancelling with interruption can unblock a pending read; the loop also checks
        // isDownloadCancelled after each chunk.
        if (downloadFileTask != null) {
            downloadFileTask.cancel(true);
        }

        stopForegroundService();
    }

    /**
     * Higher level function that stops DownloadService when download has been finished or cancelled
     */
    private void stopForegroundService() {
        // true removes the foreground notification as well as leaving foreground state.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Static inner class associated to the long piece of work performed by the service
     * in background.
     */
    private static class DownloadFileTask
            extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Holds the work and completion callbacks; being a static class, the task keeps no
         * implicit reference to the service beyond what the delegate captures.
         */
        private TaskDelegate taskDelegate;

        private DownloadFileTask(TaskDelegate taskDelegate) {
            this.taskDelegate = taskDelegate;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (taskDelegate != null) {
                // The delegate returns a String, so the boolean result travels as "true"/"false"
                // and is parsed back here; anything else parses as false.
                return Boolean.parseBoolean(taskDelegate.executeAsynchronously());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so completion events and stopSelf happen
            // there.
            if (taskDelegate != null) {
                taskDelegate.executeOnCompletion(Boolean.toString(result));
            }
        }
    }

    /**
     * Function that notifies the download service appropriate event (download finished, error, ...) by
     * sending a broadcast to all subscribers of download service events
     * @param result : downloadService event to broadcast
     * @param bundle : data potentially passed together with downloadService event
     */
    private void publishDownloadEvent(int result, Bundle bundle) {
        Intent intent = new Intent(DOWNLOAD_SERVICE_EVENT);
        // Every event carries the request id so subscribers can tell which download it belongs to.
        intent.putExtra(REQUEST_ID, requestId);
        intent.putExtra(RESULT, result);

        if(bundle != null) {
            // Only progress events pass a bundle; other statuses omit DOWNLOADED_SIZE.
            intent.putExtra(DOWNLOADED_SIZE, bundle.getLong(DOWNLOADED_SIZE));
        }

        // Local broadcast keeps these events inside the app process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Downloads data from passed url:
     * - configure Url connection: if no spare url is provided in "download data" bundle of passed intent,
     * error codes are simply returned
     * - download content by reading content stream and writing it to a local file
     * @param fileUrl : Url from which data must be downloaded
     * @return true in case of successful download, false otherwise
     */
    private boolean downloadData(String fileUrl) {
        boolean result = false;
        long total = 0;
        RandomAccessFile randomAccessFile = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // Opens a connection to the main url, possibly replaced by the spare url if connecting
            // throws.
            configureURLConnection(fileUrl);

            // Continue to check responseCode if appliance switching has to be performed
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Only one redirect hop is followed manually; the new connection's response code
                // is not checked for another redirect.
                if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                        || (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                        || (responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String newUrl = urlConnection.getHeaderField("Location");
                    configureURLConnection(newUrl);
                } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Send notification for File Unreachable Error
                    MonitoringManager.sendMonitoringMessage(getApplicationContext(), MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR, fileUrl);

                    // Error codes listed in SPARE_APPLIANCE_CODES switch to the spare url; other
                    // error codes fall through and fail the non-2xx check below. Each code must
                    // parse as an integer or the whole download fails.
                    for (String errorCode: AppParameters.SPARE_APPLIANCE_CODES) {
                        if (responseCode == Integer.parseInt(errorCode)) {
                            // Send notification for service switching to spare appliance
                            notifyDownloadSwitchedToSpare(fileUrl, errorCode);

                            // Configure url connection for spare appliance
                            configureURLConnection(spareUrl);
                            break;
                        }
                    }
                }
            }

            responseCode = urlConnection.getResponseCode();
            // Tests that the first digit of the status is 2, accepting any 2xx. For example 206
            // gives "2".
            if (Integer.parseInt(Integer.toString(responseCode).substring(0, 1)) == 2) {
                String contentRangeHeader = urlConnection.getHeaderField("content-range");

                if (contentRangeHeader != null) {
                    // For a header like "bytes 1000-4999/5000", substring(6) yields
                    // "1000-4999/5000" and the first part gives 1000, the offset the server
                    // resumes from.
                    total = Long.valueOf(contentRangeHeader.substring(6).split("-")[0].replaceAll("[^0-9]", ""));
                }

                // Delete unfinished download if it has not been resumed (no content range returned)
                if (contentRangeHeader == null && outputFile.exists()) {
                    outputFile.delete();
                }

                // Resume the download when the server returned a partial content
                if (total > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    randomAccessFile = new RandomAccessFile(outputFile, "rw");
                    // Seeking to the server's start offset makes appended bytes line up with the
                    // range actually returned, not just the local file length.
                    randomAccessFile.seek(total);
                } else {
                    fileOutputStream = new FileOutputStream(outputFile);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                }

                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                // 8 KB read buffer; each chunk triggers one progress broadcast.
                byte[] data = new byte[8192];
                int count;
                while ((count = bufferedInputStream.read(data, 0, data.length)) != -1 && !isDownloadCancelled) {
                    // total starts at the resume offset, so progress reports the full size written
                    // so far, not just this session's bytes.
                    total += count;

                    // Writing data to file
                    if (randomAccessFile != null) {
                        randomAccessFile.write(data, 0, count);
                    } else {
                        bufferedOutputStream.write(data, 0, count);
                    }

                    // Publish information about progression of current download
                    Bundle bundle = new Bundle();
                    bundle.putLong(DOWNLOADED_SIZE, total);
                    publishDownloadEvent(STATUS_IN_PROGRESS, bundle);
                }

                // Set result according to isDownloadCancelled flag state
                result = !isDownloadCancelled;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path so streams and the connection are released even after an
            // exception.
            performCleanup(fileOutputStream, bufferedOutputStream, randomAccessFile);
        }

        return result;
    }

    /**
     * Configures the url connection with download url.
     * Checks if there was an I/O exception while trying to open connection: if it is the case
     * and if AppParameters includes 999 code in spare appliance codes list, it will configure
     * url connection with spare appliance url provided
     * @param downloadUrl : url of connection to configure with DownloadService parameters
     * @throws IOException : re-throws I/O exception in case of error
     */
    private void configureURLConnection(String downloadUrl)
            throws IOException {
        // The temp file name is derived from the url, so the main and spare urls must resolve to
        // the same file name to share a resumable temp file.
        String fileName = URLUtil.guessFileName(downloadUrl, null, null);

        URL url = null;
        try {
            url = new URL(downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            // Timeouts in milliseconds: 50 s to connect, 60 s between reads.
            urlConnection.setConnectTimeout(50000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("connection", "close");

            // Downloads land in "<name>_tmp"; renaming to the final name is left to the caller.
            outputFile = new File(downloadPath, String.format("%s_tmp", fileName));
            if (outputFile.exists()) {
                urlConnection.setAllowUserInteraction(true);
                // An existing temp file asks the server to resume from its current length, e.g. a
                // 1000-byte file sends "bytes=1000-".
                urlConnection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");
            }

            // Connect to issue file url
            urlConnection.connect();
        } catch (IOException e) {
            e.printStackTrace();

            // Revert to spare url ONLY IF SPECIFIC VALUE IS FOUND IN APP PARAMETERS
            // AND THE URL THAT HAS BEEN USED IS NOT THE SPARE URL ITSELF (avoid repetition)
            boolean spareUrlMustBeUsed = !Utils.isEmptyString(spareUrl) && (url != null) && (!downloadUrl.equals(spareUrl));
            // "999" is the code reserved in the spare codes list to mean an I/O failure while
            // connecting.
            boolean spareApplianceConfig999Found = AppParameters.SPARE_APPLIANCE_CODES.contains("999");

            if (spareApplianceConfig999Found && spareUrlMustBeUsed) {
                notifyDownloadSwitchedToSpare(fileUrl, "999");

                // Retries recursively with the spare url; if that also fails, the same check runs
                // on the spare url itself.
                configureURLConnection(spareUrl);
            } else {
                throw e;
            }
        }
    }

    /**
     * Closes FileOutputStream, BufferedOutputStream, RandomAccessFile, BufferedInputStream and disconnect
     * HttpUrlConnection in a "finally" block of calling method.
     * Warning: As soon as an object is created in calling method, it must be closed to avoid memory leaks.
     * @param fileOutputStream : fileOutputStream to close
     * @param bufferedOutputStream : file associated to bufferedOutputStream to flush and close
     * @param randomAccessFile : RandomAccessFile to close
     */
    private void performCleanup(FileOutputStream fileOutputStream,
                                BufferedOutputStream bufferedOutputStream,
                                RandomAccessFile randomAccessFile) {
        try {
            // A resumed download writes through RandomAccessFile, so only one of the two output
            // paths is ever open.
            if (randomAccessFile != null) {
                randomAccessFile.close();
            } else {
                if (fileOutputStream != null) {
                    // Syncs before the buffered stream is flushed, so the last buffered bytes
                    // reach the file but not necessarily the disk.
                    fileOutputStream.getFD().sync();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // The input stream and connection are fields, so the most recent ones are closed here,
            // not any opened earlier in a redirect or spare switch.
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    /**
     * Sends spare appliance activation notification for filename passed as a web service request
     * @param fileUrl : file Url that has to be cached on spare appliance
     * @param errorCode : string including httpError code or I/O exception (999) that caused switch to spare appliance
     */
    private void notifyDownloadSwitchedToSpare(String fileUrl, String errorCode) {
        Map<String, String> params = new HashMap<>();
        params.put("fileUrl", fileUrl);
        params.put("errorCode", errorCode);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.NOTIFY_SPARE_ACTIVATION_URL)
                .withParameters(params)
                .build();
        // Reports the switch to the notification web service with the original file url and the
        // triggering code.
        webserviceProxy.callWebservice();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
