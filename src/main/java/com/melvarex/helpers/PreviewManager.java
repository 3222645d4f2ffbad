/*
 * Tracks timed preview sessions per content id and persists them as JSON in an encrypted private
 * file. The singleton starts loading the saved list when it is created and rebuilds previewsList
 * once the read returns. startPreviewForContentId reuses or adds a session and runs a
 * CountDownTimer over the time not yet spent. pausePreview stops that timer and saves, and
 * removePreviewForContentId drops a session and saves. When a session's time runs out, the weakly
 * held PreviewManagerCallback is notified.
 */
package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.model.Issue;
import com.melvarex.model.Preview;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.pelrilin.kabibi.GenericMagDataHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager
{
    /**
     * Name of the private storage file that is read at load and written by every save.
     */
    public static String PREVIEWS_FILE_NAME = "previews";
    /**
     * Key of the previews array inside the root JSON object.
     */
    public static String PREVIEWS_LIST = "previewsList";

    private static PreviewManager previewManager;

    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Timer tick interval in milliseconds; each tick adds exactly this much to the spent time.
     */
    private static long UPDATE_PERIOD = 1000; // ms
    private CountDownTimer countDownTimer;
    /**
     * The session that the running timer updates; replaced by each startPreviewForContentId call.
     */
    private Preview currentPreview;

    /**
     * Starts as an empty reference so the finish handler can call get without a null check. Being
     * weak, it needs the owner to keep its own reference to the callback.
     */
    private WeakReference<PreviewManagerCallback> previewManagerCallbackWeakReference;

    /**
     * List of the stored preview sessions.
     */
    public List<Preview> previewsList;

    /**
     * Root object of the stored file. Each save puts the previews array back into it, so any other
     * keys read from the file are written back unchanged.
     */
    private JSONObject rootJSONObject;

    private PreviewManager()
    {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        previewsList = new ArrayList<>();
        rootJSONObject = new JSONObject();
        previewManagerCallbackWeakReference = new WeakReference<>(null);
        // The read completes through a callback, so previewsList may still be empty just after
        // construction.
        loadPreviewsFromStorage();
    }

    public static PreviewManager getPreviewManager()
    {
        // Created on the first call; because the constructor starts the load, the file is read
        // once for the singleton.
        if (previewManager == null)
        {
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    public void setPreviewManagerCallback(PreviewManagerCallback previewManagerCallback)
    {
        this.previewManagerCallbackWeakReference = new WeakReference<>(previewManagerCallback);
    }

    private void loadPreviewsFromStorage()
    {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(
                genericMagDataHolder, PREVIEWS_FILE_NAME,
                new ReadFileCallback()
                {
                    @Override
                    public void onReturnData(String fileContent)
                    {
                        try
                        {
                            // Replaces the empty root object with the stored one; if parsing
                            // fails, the root object and the list stay as they were.
                            rootJSONObject = new JSONObject(fileContent);
                            fillPreviewsMapFromJSON(rootJSONObject);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void fillPreviewsMapFromJSON(JSONObject rootJSONObject)
    {
        // Clearing first means the stored sessions replace, rather than merge with, any sessions
        // added in memory before the read completed.
        if (!previewsList.isEmpty())
        {
            previewsList.clear();
        }

        try
        {
            // getJSONArray throws when the key is missing; in that case the list stays empty after
            // the clear.
            JSONArray previewsJsonArray = rootJSONObject.getJSONArray(PREVIEWS_LIST);

            for (int i = 0; i < previewsJsonArray.length(); i++)
            {
                JSONObject json = previewsJsonArray.getJSONObject(i);
                Preview preview = new Preview();
                preview.fillObjectFromJSON(json);
                // Take the preview duration from the current issue data
                Issue currentIssue = genericMagDataHolder.getIssueByContentId(preview.contentId);
                int newPreviewDuration = currentIssue.getPreviewDurationInSeconds();
                // startPreviewForContentId sets this field again, in milliseconds, for the session
                // it starts.
                preview.initialPreviewDuration = newPreviewDuration;
                previewsList.add(preview);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean previewSessionNotStartedYetForContentId(String contentId)
    {
        Issue currentIssue = genericMagDataHolder.getIssueByContentId(contentId);
        int initialPreviewDuration = currentIssue.getPreviewDurationInSeconds();
        // An issue with no preview duration never counts as having a session not yet started, so
        // this returns false for it.
        if (initialPreviewDuration == 0)
            return false;

        for (Preview preview : previewsList)
        {
            if (TextUtils.equals(preview.contentId, contentId))
            {
                // We have found the corresponding preview session for this contentId
                // If already spent preview duration > 0 then the session has started
                if (preview.spentPreviewDuration > 0)
                {
                    return false;
                }
            }
        }
        // True both when no session exists for this content id and when one exists with nothing
        // spent.
        return true;
    }

    /**
     * Returns an int array of size 2
     * items[0] = minutes
     * items[1] = seconds
     */
    public int[] getDurationInMinutesAndSeconds(int durationInSeconds)
    {
        // Uses integer division and remainder: 125 gives 2 minutes and 5 seconds, and 59 gives 0
        // and 59.
        int minutes = durationInSeconds / 60;
        int seconds = durationInSeconds % 60;
        int[] items = new int[2];
        items[0] = minutes;
        items[1] = seconds;
        return items;
    }

    public void startPreviewForContentId(String contentId, int initialPreviewDurationInSeconds)
    {
        int seconds = initialPreviewDurationInSeconds;
        // Multiplying by 1000L makes the math long, so large second counts do not overflow int;
        // for example, 90 seconds becomes 90000 ms.
        long initialPreviewDuration = seconds * 1000L;
        currentPreview = new Preview(contentId, initialPreviewDuration);
        // A session already in the list that equals the new one is reused, so it keeps its spent
        // time and only its total duration is refreshed.
        if (previewsList.contains(currentPreview))
        {
            // This preview session already exist, get it from the list
            currentPreview = previewsList.get(previewsList.indexOf(currentPreview));
            currentPreview.initialPreviewDuration = initialPreviewDuration;
        }
        else
        {
            previewsList.add(currentPreview);
        }

        // For example, a 90000 ms preview with 30000 ms already spent runs the timer for 60000 ms.
        long timeRemaining = currentPreview.initialPreviewDuration - currentPreview.spentPreviewDuration;

        countDownTimer = new CountDownTimer(timeRemaining, UPDATE_PERIOD)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Adds the tick period instead of reading millisUntilFinished, so the spent time
                // grows in whole periods.
                currentPreview.spentPreviewDuration += UPDATE_PERIOD;
            }

            @Override
            public void onFinish()
            {
                // Set to the full duration on finish so the session has no time left, whatever
                // total the ticks reached.
                currentPreview.spentPreviewDuration = currentPreview.initialPreviewDuration;
                if (previewManagerCallbackWeakReference.get() != null)
                {
                    previewManagerCallbackWeakReference.get().onPreviewPeriodHasFinished();
                }
            }
        };
        countDownTimer.start();
    }

    public void pausePreview()
    {
        if (countDownTimer != null)
        {
            // Cancelling keeps the spent time reached so far, so the next start resumes from that
            // point.
            countDownTimer.cancel();
        }

        // Saves even when no timer was running.
        savePreviewsData();
    }

    public void removePreviewForContentId(String contentId)
    {
        boolean matchFound = false;
        // Removes only the first session with this content id and saves only when a session was
        // removed.
        for (Iterator<Preview> iterator = previewsList.iterator(); iterator.hasNext();)
        {
            Preview preview = iterator.next();
            if (TextUtils.equals(preview.contentId, contentId))
            {
                matchFound = true;
                iterator.remove();
                break;
            }
        }

        if (matchFound)
        {
            savePreviewsData();
        }
    }

    private JSONObject storePreviewsListToJSONObject()
    {
        try
        {
            JSONArray jsonArray = new JSONArray();
            for (Preview preview : previewsList)
            {
                // Each session is serialized in list order by its own parseToJSON.
                jsonArray.put(preview.parseToJSON());
            }

            // put replaces the earlier previews array in the shared root object.
            rootJSONObject.put(PREVIEWS_LIST, jsonArray);
            return rootJSONObject;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private void savePreviewsData()
    {
        JSONObject jsonObject = storePreviewsListToJSONObject();

        // No callback is passed, so the caller is not told when the write completes.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(
                genericMagDataHolder, PREVIEWS_FILE_NAME,
                jsonObject.toString(), null);
    }

    /**
     * Implemented by an owner that must react when a preview's time is used up.
     */
    public interface PreviewManagerCallback
    {
        void onPreviewPeriodHasFinished();
    }
}
