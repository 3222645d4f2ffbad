/*
 * Stand-in for the phone and its launcher: what the device does for the app when Robolectric is its
 * host. It starts the backend stand-in on a loopback port and points the app's backend setting at it,
 * reports a Wi-Fi network as a phone would, launches the launcher activity as the home screen does,
 * follows the activity it starts, and runs the loopers until a condition holds.
 */
package com.pelrilin.kabibi.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.SplashScreenActivity;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

/** The device side of a run: backend, network, launcher and loopers. */
public final class Phone {

    /** The system property that the app reads for its backend's base URL. */
    public static final String BACKEND_PROPERTY = "kabibi.backend.url";

    private Phone() {
    }

    /** Starts the backend stand-in on a free loopback port and points the app at it. */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = new BackendServer(new File("stubs/backend/data"));
        server.start();
        System.setProperty(BACKEND_PROPERTY, server.baseUrl());
        return server;
    }

    /** Reports the phone's network as Wi-Fi, the transport the app counts as reachable. */
    public static void useWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /** Taps the app's icon: starts the launcher activity, then the activity it opens. */
    public static ActivityController<MainActivity> launch() {
        forgetEarlierRuns();
        useWifi();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName());
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class, launcherIntent).setup();
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity(), 10_000);
        if (splash.get().isFinishing()) {
            splash.pause().stop().destroy();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * A phone runs the app in a fresh process; here the JVM stays, so the event bus of an earlier
     * run (with the screens still subscribed to it) is dropped, as a new process would.
     */
    private static void forgetEarlierRuns() {
        try {
            Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app and runs the loopers until the home screen shows the fetched modules. */
    public static MainActivity launchToHomeScreen() {
        MainActivity activity = launch().get();
        waitFor(() -> homeScreenShown(activity), 30_000);
        return activity;
    }

    /** True once the overview is on screen with the modules built from the fetched data. */
    public static boolean homeScreenShown(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (!(fragment instanceof OverviewFragment) || fragment.getView() == null
                || GenericMagDataHolder.getSharedInstance().getOverviewEntries().isEmpty()) {
            return false;
        }
        ViewGroup content = fragment.getView().findViewById(R.id.content_view);
        return content != null && content.getChildCount() > 0;
    }

    /** Runs the main looper, with the clock moving, until the supplier gives a value (not null, not false). */
    public static <T> T waitFor(Supplier<T> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts that a view tree shows, in screen order. */
    public static void collectShownTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShownTexts(group.getChildAt(i), texts);
            }
        }
    }
}
