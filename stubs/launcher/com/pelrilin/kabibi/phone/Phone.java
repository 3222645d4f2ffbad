/*
 * Stand-in for the phone and its launcher: what the device does for the app when Robolectric is its
 * host. It starts the backend stand-in on a loopback port and points the app's backend setting at it,
 * reports a Wi-Fi network as a phone would, launches the launcher activity as the home screen does,
 * follows the activity it starts, and runs the loopers and the services the app starts until a
 * condition holds.
 */
package com.pelrilin.kabibi.phone;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.SplashScreenActivity;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;
import com.pelrilin.kabibi.backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** The device side of a run: backend, network, launcher and loopers. */
public final class Phone {

    /** The system property that the app reads for its backend's base URL. */
    public static final String BACKEND_PROPERTY = "kabibi.backend.url";

    /** The services running, by class name: Android keeps one instance of each while it runs. */
    private static final Map<String, Service> runningServices = new HashMap<>();
    /**
     * Start ids run on across all services and runs, where Android counts them per service from 1.
     */
    private static int lastStartId;

    private Phone() {
    }

    /**
     * The backend stand-in on its data folder, with the app pointed at it whenever it starts. As a
     * test rule it starts before each test and stops after it.
     */
    public static class Backend extends BackendServer implements TestRule {

        public Backend() {
            super(new File("stubs/backend/data"));
        }

        @Override
        public Backend start() throws IOException {
            super.start();
            System.setProperty(BACKEND_PROPERTY, baseUrl());
            return this;
        }

        /**
         * Serves a copy of the data folder, made in dir, where one data file has texts replaced,
         * each given with its replacement: a backend whose data differs from the stand-in's own in
         * those points.
         */
        public void changeData(File dir, String dataFile, String... textsAndReplacements) throws IOException {
            Path data = Paths.get("stubs/backend/data");
            try (Stream<Path> paths = Files.walk(data)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Files.copy(path, dir.toPath().resolve(data.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Path file = dir.toPath().resolve(dataFile);
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            for (int i = 0; i < textsAndReplacements.length; i += 2) {
                if (!content.contains(textsAndReplacements[i])) {
                    throw new AssertionError(dataFile + " does not hold " + textsAndReplacements[i]);
                }
                content = content.replace(textsAndReplacements[i], textsAndReplacements[i + 1]);
            }
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
            setDataDir(dir);
        }

        @Override
        public Statement apply(Statement test, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    start();
                    try {
                        test.evaluate();
                    } finally {
                        stop();
                    }
                }
            };
        }
    }

    /** Reports the phone's network as Wi-Fi, the transport the app counts as reachable. */
    public static void useWifi() {
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI, 1);
    }

    /** Reports the phone's network as mobile data, with Wi-Fi not connected to any network. */
    public static void useMobileData() {
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, -1);
    }

    /** Sets the active network's transport, and the network id of the Wi-Fi connection (-1: none). */
    private static void useNetwork(int transport, int wifiNetworkId) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setNetworkId(wifiNetworkId);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** Taps the app's icon: starts the launcher activity, then the activity it opens. */
    public static ActivityController<MainActivity> launch() {
        forgetEarlierRuns();
        useWifi();
        // A test phone runs with animations off (developer options): on the paused clock a long
        // animation (the home screen's 2-minute zoom) would run its frames back to back and move
        // the clock on by its whole length, ending timed things such as the ad early.
        ValueAnimator.setDurationScale(0f);
        // A phone has an Android id from its first boot; the web services send it as uuId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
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
     * A phone runs the app in a fresh process; here the JVM stays, so the event bus and the local
     * broadcasts of an earlier run (with its screens and download manager still subscribed to
     * them) are dropped, as a new process would.
     */
    private static void forgetEarlierRuns() {
        try {
            Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        runningServices.clear();
    }

    /**
     * Hands each start the app asked for (startService, startForegroundService) to its service, as
     * Android does: to the running instance, or to a new one when none runs or it stopped itself.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = runningServices.get(name);
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                runningServices.put(name, service);
            }
            service.onStartCommand(intent, 0, ++lastStartId);
        }
    }

    /**
     * Launches the app and runs the loopers until the home screen shows the fetched modules and
     * the first start's messages have gone, so that a finger reaches what the screen shows.
     */
    public static MainActivity launchToHomeScreen() {
        MainActivity activity = launch().get();
        waitFor(() -> homeScreenShown(activity), 30_000);
        waitForSnackbarsToGo(activity);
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

    /**
     * Runs the main looper, with the clock moving, and the services the app starts, until the
     * supplier gives a value (not null, not false).
     */
    public static <T> T waitFor(Supplier<T> condition, long timeoutMillis) {
        // The limit is wall time, while app time moves 100 ms on each pass, so the two drift
        // apart.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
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

    /**
     * Taps a view with a finger: scrolls it onto the screen, then sends a touch down and up at its
     * centre through its window's root view, so touch listeners (a list's item taps) see it as
     * well as click listeners.
     */
    public static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        View root = view.getRootView();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a link in a web view's page: as the phone's WebView does, it asks the page's client
     * whether the app handles the link's URL.
     */
    public static void tapLink(WebView webView, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Unlike a WebView, a false answer loads nothing here, because the result is dropped.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, as a user does, until no snack bar (a passing message over the bottom of the screen,
     * such as the result of the purchase restore at the first start) shows in the activity.
     */
    public static void waitForSnackbarsToGo(Activity activity) {
        waitFor(() -> !showsSnackbar(activity.getWindow().getDecorView()), 10_000);
    }

    private static boolean showsSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSnackbar(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The first shown text view of a view tree with exactly that text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts that a view tree shows, in screen order, joined with '|'. */
    public static String shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectShownTexts(view, texts);
        return String.join("|", texts);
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
