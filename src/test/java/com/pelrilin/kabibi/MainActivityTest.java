package com.pelrilin.kabibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melvarex.helpers.DownloadManagerTest;
import com.melvarex.reader.ReaderActivity;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The download notification's actions, routed by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void readActionOfDownloadedIssueOpensReader() throws Exception {
        MainActivity activity = Phone.launchToHomeScreen();
        DownloadManagerTest.download(activity, "Kabibi Magazine No. 201");
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download's notification, on the download channel, offers to read the issue
        Notification complete = Phone.waitFor(() -> shadowOf(notificationManager).getAllNotifications().stream()
                .filter(n -> n.actions != null && activity.getString(R.string.read).contentEquals(n.actions[0].title))
                .findFirst().orElse(null), 5_000);
        assertEquals(activity.getString(R.string.download_notification_channel_id), complete.getChannelId());
        assertTrue(shadowOf(complete.actions[0].actionIntent).isImmutable());

        // The phone hands the action's intent to the running (single top) activity
        Intent read = shadowOf(complete.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.pelrilin.kabibi.action.READ", read.getAction());
        // Called directly, in place of the system delivering the intent to the running activity.
        activity.onNewIntent(read);

        Intent reader = Phone.waitFor(() -> shadowOf(activity).getNextStartedActivity(), 10_000);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Reading clears the download notification.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // Tapped while no activity runs, the action starts one, which reads the issue once its
        // data is loaded
        MainActivity started = Robolectric.buildActivity(MainActivity.class, read).setup().get();
        reader = Phone.waitFor(() -> shadowOf(started).getNextStartedActivity(), 10_000);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
    }
}
