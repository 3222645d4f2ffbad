package com.melvarex.actions;

import android.content.Context;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class DownloadIssueAction {

    /**
     * Performs the following tasks when the user clicks the download button of the issue:
     * - If wifi only mode set, then check if wifi is on otherwise ask user to go to settings
     * - Add issue to the download queue and start download
     * @param context Application context
     * @param issue Issue to download
     */
    public static void execute(final Context context, final Issue issue) {
        // A nil issue is ignored silently, so nothing is queued and no dialog appears.
        if(issue.isNil()){
            return;
        }

        // In wifi-only mode without wifi the issue is not queued at all; the user must tap
        // download again after changing settings.
        if(AppParameters.DOWNLOAD_ON_WIFI_ONLY && !Utils.isWifiConnected(context)){
            new MaterialDialog.MaterialDialogBuilder(context)
                    .withTitle(context.getString(R.string.wifi_only_popup_title))
                    .withMessage(context.getString(R.string.wifi_only_popup_message))
                    .setPositiveButton(R.string.ok, new Runnable() {
                        @Override
                        public void run() {
                            // Runs only on the positive button; the cast to AppCompatActivity in
                            // the settings action requires context to be an activity.
                            UIActionManager.performUIAction(context, new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));
                        }
                    })
                    .setNegativeButton(R.string.cancel).build().showDialog();
        }else{
            DownloadManager.getDownloadManager().downloadIssue(issue);
        }
    }

}
