/*
 * Hosts the app's main screen, where a bottom navigation bar swaps one content fragment at a time
 * into the main container and each real tab change either shows an interstitial ad or advances its
 * counter. On creation it reads the push and Wi-Fi preferences into AppParameters, attaches two
 * headless fragments (download and worker) that are found again by tag after recreation, creates
 * the notification channels and shows the overview. An intent carrying an action, such as stop,
 * cancel, resume or read, is handled at once when it reaches a running activity. On a fresh launch
 * that intent is held until a DataLoadedEvent arrives over EventBus. A back press goes first to a
 * registered delegate, and otherwise a second press within two seconds is needed to exit.
 */
package com.pelrilin.kabibi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements DialogFragmentDelegate {

    /**
     * Bundle key under which the interstitial counter is saved in onSaveInstanceState and read
     * back in onCreate, so recreating the activity does not reset it.
     */
    private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";

    static {
        // Runs once when the class loads, before any layout is inflated, so AppCompat can use
        // vector drawables that are referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private BottomNavigationView bottomNavigationView;
    /**
     * Item id of the tab currently shown; the listener uses it to ignore a reselected tab, and
     * showOverview and showRssFragment update it when they change tabs from code.
     */
    private int previousMenuId;

    private DownloadManager downloadManager;
    private WorkerFragment workerFragment;
    private SASInterstitialHelper sasInterstitialHelper;

    /**
     * Held weakly so a registered back handler can still be collected; it starts as an empty
     * reference, so get() returns null until setBackButtonDelegate is called.
     */
    private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;

    /**
     * Set by onShowDialog, cleared by onDismissDialog and exposed through isFragmentDialogShown.
     */
    private boolean isFragmentDialogShown;

    /**
     * Set only when onCreate registers for DataLoadedEvent, and replayed by onDataLoaded.
     */
    private Intent launchIntent;

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    int itemId = item.getItemId();
                    // The item is checked before the same-item test, so the tab stays highlighted
                    // even when nothing else happens.
                    item.setChecked(true);

                    if (itemId == previousMenuId) {
                        // Same item. No action
                        return true;
                    }

                    // Update previousMenuId
                    previousMenuId = itemId;

                    // Only real tab changes reach this point, so reselecting the current tab never
                    // counts toward the interstitial.
                    incrementSASInterstitialCount();

                    // Fragments are chosen by comparing the item's visible title with string
                    // resources, not by item id; a title that matches none of them still updates
                    // previousMenuId and the ad count but loads nothing.
                    String title = item.getTitle().toString();
                    if (TextUtils.equals(title, getString(R.string.home))) {
                        OverviewFragment overviewFragment = new OverviewFragment();
                        loadFragment(overviewFragment);

                    } else if (TextUtils.equals(title, getString(R.string.rss_feed))) {
                        RssFeedParentFragment rssFeedParentFragment = new RssFeedParentFragment();
                        loadFragment(rssFeedParentFragment);

                    } else if ((TextUtils.equals(title, getString(R.string.rvf_search))) ||
                            (TextUtils.equals(title, getString(R.string.mci_search)))) {
                        // Both search titles open the same fragment, and the title passed to
                        // newInstance is the only thing that differs between the two cases.
                        MCSearchFragment mcSearchFragment = MCSearchFragment.newInstance(title);
                        loadFragment(mcSearchFragment);

                    } else if (TextUtils.equals(title, getString(R.string.my_editions))) {
                        LibraryFragment libraryFragment = new LibraryFragment();
                        loadFragment(libraryFragment);

                    } else if (TextUtils.equals(title, getString(R.string.bookmarks))) {
                        BookmarksParentFragment bookmarkParentFragment = new BookmarksParentFragment();
                        loadFragment(bookmarkParentFragment);

                    } else if (TextUtils.equals(title, getString(R.string.more))) {
                        PlusSectionFragment plusSectionFragment = new PlusSectionFragment();
                        loadFragment(plusSectionFragment);
                    }

                    return true;
                }
            };
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read first so AppParameters holds the user's push and Wi-Fi choices before anything else
        // runs.
        parseUserPreferences();

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

        sasInterstitialHelper = new SASInterstitialHelper(this);

        // Must come after bottomNavigationView is assigned, because startWorkFragment can call
        // showOverview, which selects a tab.
        startDownloadFragment();
        startWorkFragment();

        backButtonDelegateWeakReference = new WeakReference<BackButtonDelegate>(null);

        // Only a fresh start shows the overview and inspects the launch action; after recreation
        // the fragment manager restores the shown fragment, so only the ad counter needs restoring
        // here.
        if (savedInstanceState == null) {
            showOverview();
            // A notification's action that starts the activity waits for the data it names.
            if (getIntent().getAction() != null) {
                launchIntent = getIntent();
                // From here, onDataLoaded runs on the main thread for the next DataLoadedEvent; it
                // unregisters itself, and onDestroy unregisters if the event never arrives.
                EventBus.getDefault().register(this);
            }
        } else {
            // getInt returns 0 when the key is absent, which restarts the counter.
            sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
        }

        // Runs on every creation; the platform keeps existing channels, along with the settings
        // the user has chosen for them.
        configureNotificationChannel();
    }

    private void parseUserPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Push defaults to on when activate_push was never stored; the stored value is inverted,
        // so PUSH_DISABLED is true only when the user turned push off.
        AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean("activate_push", true);
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "désactivé" : "activé");
        // Defaults to false, so downloads may use any network until the user enables this setting.
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean("wifi_only", false);
    }

    private void configureNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the channel id given to
        // a notification is ignored, so nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = new ArrayList<>();
            String firebaseId = getString(R.string.firebase_notification_channel_id);
            String firebaseName = getString(R.string.firebase_notification_channel_name);
            NotificationChannel firebaseChannel = new NotificationChannel(firebaseId, firebaseName, NotificationManager.IMPORTANCE_DEFAULT);
            channels.add(firebaseChannel);

            String downloadId = getString(R.string.download_notification_channel_id);
            String downloadName = getString(R.string.download_notification_channel_name);
            // Low importance lets download progress notifications appear without sound, unlike the
            // push channel's default importance.
            NotificationChannel downloadChannel = new NotificationChannel(downloadId, downloadName, NotificationManager.IMPORTANCE_LOW);
            channels.add(downloadChannel);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(channels);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handled immediately, without waiting for a DataLoadedEvent, because this instance
        // already ran onCreate.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent event) {
        // Unregisters first, so only the first DataLoadedEvent replays the launch intent.
        EventBus.getDefault().unregister(this);
        processIntentAction(launchIntent);
    }

    private void processIntentAction(Intent intent) {
        // The issue is looked up before the action is checked but is used only by cancel and read;
        // stop acts on the current download, resume uses the issue the download manager reports as
        // current, and any other action does nothing.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(intent.getStringExtra("contentId"));
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.pelrilin.kabibi.action.STOP_DOWNLOAD":
                    downloadManager.stopDownload();
                    break;

                case "com.pelrilin.kabibi.action.CANCEL_DOWNLOAD":
                    downloadManager.cancelDownload(issue);
                    break;

                case "com.pelrilin.kabibi.action.RESUME_DOWNLOAD":
                    DownloadIssueAction.execute(getBaseContext(), downloadManager.getCurrentlyDownloadingIssue());
                    break;

                case "com.pelrilin.kabibi.action.READ":
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    // Opening an issue from a notification clears every notification the app is
                    // showing.
                    notificationManager.cancelAll();

                    new ReadIssueAction(this).execute(issue);
                    break;
            }
        }
    }

    private void startDownloadFragment() {
        downloadManager = (DownloadManager) getSupportFragmentManager().findFragmentByTag("download_fragment");

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (downloadManager == null) {
            downloadManager = new DownloadManager();

            // Added without a container view as a headless fragment, and found again later by its
            // tag.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(downloadManager, "download_fragment")
                    .commit();
        }
    }

    private void startWorkFragment() {
        workerFragment = (WorkerFragment) getSupportFragmentManager().findFragmentByTag("work_fragment");

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (workerFragment == null) {
            workerFragment = new WorkerFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(workerFragment, "work_fragment")
                    .commit();

            // Runs only when a new worker fragment had to be added.
            showOverview();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the activity returns after being stopped, not on the first
        // start, so the data calls are relaunched only on a return.
        workerFragment.launchDataWebServicesCalls(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setBackButtonDelegate(BackButtonDelegate backButtonDelegate) {
        // Replaces any earlier delegate, and only one is kept at a time.
        backButtonDelegateWeakReference = new WeakReference<>(backButtonDelegate);
    }

    public boolean isFragmentDialogShown() {
        return isFragmentDialogShown;
    }

    public void showOverview() {
        loadFragment(new OverviewFragment());
        bottomNavigationView.setSelectedItemId(R.id.action_home);

        // Recorded so that a later tap on home counts as the same item and is ignored.
        previousMenuId = R.id.action_home;
    }

    public void showRssFragment() {
        // Get the Rss Feed menu item identifier
        Menu bottomNavigationMenu = bottomNavigationView.getMenu();
        // The RSS item's id is found by matching its title; if no item matches, nothing is loaded
        // and the selected tab stays as it was.
        for (int i = 0, size = bottomNavigationMenu.size(); i < size; i++) {
            MenuItem menuItem = bottomNavigationMenu.getItem(i);

            if (TextUtils.equals(menuItem.getTitle(), getString(R.string.rss_feed))) {
                RssFeedParentFragment rssFeedParentFragment = new RssFeedParentFragment();
                loadFragment(rssFeedParentFragment);
                bottomNavigationView.setSelectedItemId(menuItem.getItemId());

                previousMenuId = menuItem.getItemId();
                return;
            }
        }
    }

    private void incrementSASInterstitialCount() {
        // Each call either shows the interstitial or increments the counter, never both.
        if (sasInterstitialHelper.isInterstitialAllowedToDisplay()) {
            sasInterstitialHelper.displaySASInterstitial(AppParameters.SAS_SITE_ID, AppParameters.SAS_INTERSTITIAL_PAGE_ID, AppParameters.SAS_INTERSTITIAL_FORMAT_ID);
        } else {
            sasInterstitialHelper.incrementCount();
        }
    }

    private void loadFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, fragment);
        // Each switch is pushed on the back stack without a name.
        transaction.addToBackStack(null);
        // Allows the switch even after the state has been saved, but such a change is lost if the
        // activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onShowDialog() {
        isFragmentDialogShown = true;
    }

    @Override
    public void onDismissDialog() {
        isFragmentDialogShown = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Manage the 'Back' button behavior on Android
    private Toast toast;
    /**
     * True for two seconds after a back press that no delegate handled; the delayed runnable
     * clears it.
     */
    private boolean isToastShown;

    @Override
    public void onBackPressed() {
        // The delegate is asked first, and the exit logic runs only when no delegate is set, the
        // delegate was collected or it returns false; super.onBackPressed is never called, so the
        // back stack built by loadFragment is not popped here.
        if (backButtonDelegateWeakReference.get() == null || !backButtonDelegateWeakReference.get().onBackButtonPressedEventHandled()) {
            if (toast != null && isToastShown) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop onward the task is finished and removed from recents; older
                    // versions finish every activity in the affinity and then end the process.
                    finishAndRemoveTask();
                } else {
                    finishAffinity();
                    System.exit(0);
                }
            } else {
                toast = Toast.makeText(this, getResources().getString(R.string.back_toast_message), Toast.LENGTH_SHORT);
                toast.show();
                isToastShown = true;

                if (handler == null) {
                    // Created lazily on first use and bound to the main thread's looper, because
                    // onBackPressed runs on that thread.
                    handler = new Handler();
                }
                // Example: a back press at 0 ms shows the toast, a second press at 1500 ms exits,
                // and a press at 2500 ms shows the toast again and starts a new window.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isToastShown = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        sasInterstitialHelper.destroySASInterstitial();
        // The registration from onCreate remains when no DataLoadedEvent arrived, so it is removed
        // here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
