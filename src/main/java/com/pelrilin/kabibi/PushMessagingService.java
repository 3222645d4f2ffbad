/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is posted on EventBus as a
 * PushTokenRefreshedEvent, and a message whose notification payload has a non-empty title is shown
 * as a system notification that opens MainActivity. Nothing is shown when push is turned off in
 * the settings that MainActivity reads, or when a message carries only data.
 */
package com.pelrilin.kabibi;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class PushMessagingService extends FirebaseMessagingService {

    public PushMessagingService() {
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Only posts the token; what happens to it is left to subscribers of the event.
        EventBus.getDefault().post(new PushTokenRefreshedEvent(token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The user can disable the push notifications within the app settings
        if (AppParameters.PUSH_DISABLED) {
            // PUSH_DISABLED is set from preferences in MainActivity.parseUserPreferences, so it
            // holds its initial value until that method has run in this process.
            return;
        }

        // Data-only messages have no notification part and stop here.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        String title = remoteMessage.getNotification().getTitle();
        // A message without a title shows nothing but is still logged below.
        if (!Utils.isEmptyString(title)) {
            showNotification(title, remoteMessage.getNotification().getBody());
        }

        Log.e("notification", remoteMessage.getNotification().getBody());
        Log.e("data", remoteMessage.getData().toString());
    }

    private void showNotification(String title, String message) {
        // Derive a request id from the elapsed time
        int requestID = (int) ((SystemClock.elapsedRealtime() % 1000) + 1);

        Intent previewIntent = new Intent(this, MainActivity.class);
        // Example: at 123456 ms elapsed, 123456 % 1000 = 456, plus one gives 457; ids fall between
        // 1 and 1000, and the same value serves as both request code and notification id.
        PendingIntent previewPendingIntent = PendingIntent.getActivity(this, requestID, previewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationChannelId = getString(R.string.firebase_notification_channel_id);
        // Uses the push channel that MainActivity creates; on API 26 and later, a notification
        // posted to a channel that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(previewPendingIntent);

        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext().getApplicationContext());
        // Posting with an id that is already showing replaces that notification instead of adding
        // a new one.
        notificationManager.notify(requestID, notification);
    }
}
