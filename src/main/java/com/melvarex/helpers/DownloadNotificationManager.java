/*
 * Posts and updates a single download notification, reusing one builder and one id for every
 * state. The constructor configures the shared builder once (channel, color, large icon, tap
 * intent). Each show method then overwrites the title, text, icon, progress and buttons and posts
 * under the same id, so a later call replaces an earlier one on screen. The id is persisted in the
 * default shared preferences, so every instance uses the same one. Each button opens MainActivity
 * with its own action string.
 */
package com.melvarex.helpers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;

import java.util.Locale;

public class DownloadNotificationManager extends ContextWrapper
{
    private static final String NOTIFICATION_ID_PREF_NAME = "notificationId_pref";
    /**
     * Field initializers run after super(base), so the base context is already attached when this
     * line reads it.
     */
    private SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    private int notificationId;
    /**
     * Shared by all show methods, so anything one call sets carries into the next unless it is
     * overwritten. This is why each method resets progress and clears the actions.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;

    public DownloadNotificationManager(Context base)
    {
        super(base);
        // Must run in the constructor because every public method relies on the builder and
        // manager it creates.
        this.setUpNotificationBuilder();
    }

    @SuppressLint("RestrictedApi")
    private void setUpNotificationBuilder()
    {
        this.notificationManager = NotificationManagerCompat.from(getBaseContext());
        // The id has to exist before the content PendingIntent below, which uses it as its request
        // code.
        this.generateNotificationId();

        this.notificationBuilder = new NotificationCompat.Builder(this.getBaseContext(), getString(R.string.download_notification_channel_id));
        this.notificationBuilder.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        this.notificationBuilder.setColorized(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        this.notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        // Tapping the notification body reopens MainActivity. FLAG_ONE_SHOT lets this
        // PendingIntent fire only once, and FLAG_IMMUTABLE keeps its intent from being altered.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getBaseContext(),
                this.notificationId,
                this.getNotificationIntent(),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        this.notificationBuilder.setContentIntent(contentIntent);
        this.notificationBuilder.setAutoCancel(true);
    }

    private void generateNotificationId()
    {
        // 99 is the unset marker. A stored value is reused; otherwise a new id is picked and
        // saved, so later instances read the same id back.
        this.notificationId = this.appPrefs.getInt(NOTIFICATION_ID_PREF_NAME, 99);
        if (this.notificationId == 99)
        {
            // elapsedRealtime() % 1000 lies in 0..999, so the id lies in 26..1025. For example,
            // 123456 ms gives 456 + 26 = 482.
            this.notificationId = (int) (SystemClock.elapsedRealtime() % 1000) + 26; // Arbitrary
            this.appPrefs.edit().putInt(NOTIFICATION_ID_PREF_NAME, this.notificationId).apply();
        }
    }

    /**
     * The same id is used by every notify and cancel call in this class.
     */
    public int getNotificationId()
    {
        return notificationId;
    }

    @SuppressLint("RestrictedApi")
    public void showDownloadProgressNotification(String contentId, String currentlyDownloadIssueName, int progress, int itemCount)
    {
        // Build notification
        String title = this.getResources().getQuantityString(R.plurals.download_active, itemCount, itemCount);
        // itemCount both selects the plural form and fills the format argument, so a count of 3
        // gives the plural title filled with 3.
        this.notificationBuilder.setContentTitle(title);
        this.notificationBuilder.setTicker(title);
        // With the name "Issue 12" and progress 45, the text reads "Issue 12 : 45%". The %% prints
        // a literal percent sign.
        String text = String.format(Locale.getDefault(), "%s : %d%%", currentlyDownloadIssueName, progress);
        this.notificationBuilder.setContentText(text);
        this.notificationBuilder.setWhen(System.currentTimeMillis());
        // The bar is determinate with a fixed maximum of 100, so progress is read as a percentage
        // in 0..100.
        this.notificationBuilder.setProgress(100, progress, false);
        this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

        // Intent pour l'action STOP_DOWNLOAD
        Intent stopDownloadIntent = this.getNotificationIntent();
        // The action string and the contentId extra are what set the two button intents apart from
        // the plain tap intent.
        stopDownloadIntent.putExtra("contentId", contentId);
        stopDownloadIntent.setAction("com.pelrilin.kabibi.action.STOP_DOWNLOAD");

        // Intent pour l'action CANCEL_DOWNLOAD
        Intent cancelDownloadIntent = this.getNotificationIntent();
        cancelDownloadIntent.putExtra("contentId", contentId);
        cancelDownloadIntent.setAction("com.pelrilin.kabibi.action.CANCEL_DOWNLOAD");

        // Ajout des actions à la notification
        this.notificationBuilder.mActions.clear();
        // mActions is cleared first (a restricted field, hence the lint suppression) because the
        // builder is reused and addAction appends, so buttons would otherwise pile up across
        // updates. Every PendingIntent here uses notificationId as its request code. Only their
        // differing actions keep them distinct, since extras are not compared when matching.
        // FLAG_UPDATE_CURRENT refreshes the contentId extra on each call.
        this.notificationBuilder.addAction(new NotificationCompat.Action(
                R.drawable.ic_cancel_notification,
                getString(R.string.cancel),
                PendingIntent.getActivity(
                        getBaseContext(),
                        this.notificationId,
                        cancelDownloadIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)))
                .addAction(new NotificationCompat.Action(
                        R.drawable.ic_stop_notification,
                        getString(R.string.pause),
                        PendingIntent.getActivity(
                                getBaseContext(),
                                this.notificationId,
                                stopDownloadIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));

        // Show notification
        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
    }

    @SuppressLint("RestrictedApi")
    public void showDownloadCompleteNotification(String contentId, String text)
    {
        // A maximum and progress of zero remove the bar left by an earlier progress notification.
        this.notificationBuilder.setProgress(0, 0, false);
        this.notificationBuilder.setSmallIcon(R.drawable.ic_check_notification);
        this.notificationBuilder.setContentTitle(this.getString(com.melvarex.fcad.R.string.app_name));
        this.notificationBuilder.setTicker(this.getString(com.melvarex.fcad.R.string.app_name));
        this.notificationBuilder.setWhen(System.currentTimeMillis());
        this.notificationBuilder.setContentText(text);
        this.notificationBuilder.setAutoCancel(true);

        // Drops the cancel and pause buttons so that only the read button remains.
        this.notificationBuilder.mActions.clear();

        // Intent pour l'action READ
        Intent startReadingIntent = this.getNotificationIntent();
        startReadingIntent.putExtra("contentId", contentId);
        startReadingIntent.setAction("com.pelrilin.kabibi.action.READ");

        this.notificationBuilder.addAction(new NotificationCompat.Action(
                R.drawable.ic_play_notification,
                getString(R.string.read),
                PendingIntent.getActivity(
                        getBaseContext(),
                        this.notificationId,
                        startReadingIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));

        // The light blinks in a darkened primary color, 500 ms on and 2000 ms off.
        this.notificationBuilder.setLights(Utils.darkenColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary)), 500, 2000);

        // Show notification
        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
    }

    @SuppressLint("RestrictedApi")
    public void showDownloadPendingNotification(int itemCount)
    {
        // Build notification
        this.notificationBuilder.setContentTitle(this.getString(com.melvarex.fcad.R.string.app_name));
        this.notificationBuilder.setTicker(this.getString(com.melvarex.fcad.R.string.app_name));
        this.notificationBuilder.setWhen(System.currentTimeMillis());
        // Clears any bar left from an earlier progress update.
        this.notificationBuilder.setProgress(0, 0, false);
        this.notificationBuilder.setSmallIcon(R.drawable.ic_stop_notification); // Pause icon

        // Clear all action then add ResumeDownload
        this.notificationBuilder.mActions.clear();

        // Intent pour l'action RESUME_DOWNLOAD
        Intent resumeDownloadIntent = this.getNotificationIntent();
        // Unlike the other button intents, this one carries no contentId extra.
        resumeDownloadIntent.setAction("com.pelrilin.kabibi.action.RESUME_DOWNLOAD");
        this.notificationBuilder.addAction(new NotificationCompat.Action(
                R.drawable.ic_download_notification,
                getString(R.string.download),
                PendingIntent.getActivity(
                        getBaseContext(),
                        this.notificationId,
                        resumeDownloadIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));

        // itemCount only picks the plural form here; no format argument is passed.
        this.notificationBuilder.setContentText(this.getResources().getQuantityString(R.plurals.download_pending, itemCount));

        // Show notification
        this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
    }

    /**
     * Builds the notification but does not post it: the caller receives an ongoing notification
     * with an indeterminate bar. setOngoing(true) stays on the shared builder, because no other
     * method here resets it.
     */
    public Notification getNotification()
    {
        String title = this.getString(R.string.downloading);
        this.notificationBuilder.setContentTitle(title);
        this.notificationBuilder.setTicker(title);
        this.notificationBuilder.setWhen(System.currentTimeMillis());
        this.notificationBuilder.setOngoing(true);
        this.notificationBuilder.setProgress(100, 0, true);
        this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        return this.notificationBuilder.build();
    }

    private Intent getNotificationIntent()
    {
        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the top of the
        // task instead of stacking a new one, and that activity receives the intent through
        // onNewIntent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return notificationIntent;
    }

    public void cancelNotification()
    {
        // Removes whatever state is currently shown, since every state is posted under this one
        // id.
        this.notificationManager.cancel(this.notificationId);
    }

}
