/*
 * Checks push behaviour by calling PushMessagingService's callbacks on a service built with
 * Robolectric. Shown notifications are read back from the shadow NotificationManager, and
 * registrations are read from the pushRegister calls the server rule recorded. Each test first
 * launches to the home screen, then hands messages or tokens to the service.
 */
package com.pelrilin.kabibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrilin.kabibi.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Push messages shown while push is on, and the push tokens registered with the backend. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void messageShowsItsNotificationOnFirebaseChannel() {
        Phone.launchToHomeScreen();
        // The message carries only a notification payload with an empty data map.
        receive(new RemoteMessage(new RemoteMessage.Notification("No. 204 is out", "Summer issue, read it now."), Collections.emptyMap()));

        List<Notification> shown = shownNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // The expected channel id is read from the app's resources, so the test follows that
        // string's value.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.firebase_notification_channel_id), notification.getChannelId());
        assertEquals("No. 204 is out", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Summer issue, read it now.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // As Android 12 and later require
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void pushTurnedOffShowsNothingUntilTurnedOnFromHomeBanner() {
        // commit writes the setting synchronously, so push is already off when the activity
        // launches and the first message arrives.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("activate_push", false).commit();
        MainActivity activity = Phone.launchToHomeScreen();
        RemoteMessage message = new RemoteMessage(new RemoteMessage.Notification("No. 204 is out", "Summer issue."), Collections.emptyMap());
        receive(message);
        assertTrue(shownNotifications().isEmpty());

        // The banner opens the settings; turning push on there removes the banner
        View home = activity.getWindow().getDecorView();
        // The home banner is found by its tag, which is the activate_push_description string.
        String bannerTag = activity.getString(R.string.activate_push_description);
        Phone.waitForSnackbarsToGo(activity);
        Phone.tap(Phone.findText(home.findViewWithTag(bannerTag), activity.getString(R.string.activate_push)));
        // The settings dialog is found by its fragment tag. The activate_push text is then
        // searched in the dialog's own window, not in the home view.
        DialogFragment settings = Phone.waitFor(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_fragment"), 5_000);
        Phone.tap(Phone.waitFor(() -> Phone.findText(settings.requireDialog().getWindow().getDecorView(), activity.getString(R.string.activate_push)), 5_000));
        // The banner must be gone before the same message is received again. One notification is
        // expected because nothing was shown the first time.
        Phone.waitFor(() -> home.findViewWithTag(bannerTag) == null, 5_000);
        receive(message);
        assertEquals(1, shownNotifications().size());
    }

    @Test
    public void instanceIdTokenAndNewTokenReachPushRegister() {
        Phone.launchToHomeScreen();
        // A one-element array lets the listener lambda store the token, which is read after the
        // wait for the first call.
        String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> token[0] = result.getToken());
        // nonEmpty turns an empty list into null, as the size check below does for fewer than two
        // calls.
        List<Map<String, String>> calls = Phone.waitFor(() -> nonEmpty(server.calls("pushRegister")), 10_000);
        assertEquals(token[0], calls.get(0).get("regId"));

        // A fresh service gets the new token, which must arrive as the second pushRegister call's
        // regId.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("refreshed-token");
        calls = Phone.waitFor(() -> server.calls("pushRegister").size() == 2 ? server.calls("pushRegister") : null, 10_000);
        assertEquals("refreshed-token", calls.get(1).get("regId"));
    }

    /** Hands the message to the messaging service as the host does. */
    private static void receive(RemoteMessage message) {
        // Each message goes to a newly created service instance.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message);
    }

    private static List<Notification> shownNotifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static <T> List<T> nonEmpty(List<T> list) {
        // Empty becomes null, so an empty list never counts as a result.
        return list.isEmpty() ? null : list;
    }
}
