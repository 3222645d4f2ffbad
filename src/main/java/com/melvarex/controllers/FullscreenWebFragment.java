/*
 * Shows web content full screen in a dialog with a toolbar, driving a WebWidgetController that
 * loads either a URL or HTML data. Content comes from the arguments on first creation or from the
 * saved state after recreation, and onActivityCreated loads the page. The fragment stays on the
 * default EventBus from onCreate to onDestroy: an unlock event reloads the page, and billing
 * events are handled only while it is resumed. An optional share action appears when a shared URL
 * is set, and a weakly held delegate is told when the dialog shows and when it is dismissed.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullscreenWebFragment extends AppCompatDialogFragment {
    /**
     * These keys are used both for the creation arguments and for the saved state, so title and
     * identifier are read back under the same names either way.
     */
    private static String ARG_TITLE = "title";
    private static String ARG_IDENTIFIER = "identifier";
    private static String ARG_URL = "url";
    private static String ARG_HTML_DATA = "htmlData";
    private static String SHARED_URL = "sharedURL";
    private String title, identifier, sharedURL;
    private WebWidgetController webWidgetController;
    /**
     * Held weakly so the fragment does not keep its delegate alive; callbacks are skipped once it
     * has been collected.
     */
    private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference;
    /**
     * True only between onResume and onPause, and used to gate the event handlers.
     */
    private boolean isVisibleToUser;
    private OnBillingEventAction onBillingEventAction;
    private Toolbar toolbar;


    //  Creates a new instance holding the given title, identifier, URL and HTML data
    //  as arguments.
    public static FullscreenWebFragment newInstance(String title, String identifier, String url, String htmlData) {
        FullscreenWebFragment fragment = new FullscreenWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_IDENTIFIER, identifier);
        args.putString(ARG_URL, url);
        args.putString(ARG_HTML_DATA, htmlData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events also arrive while paused; the
        // handlers check isVisibleToUser for that.
        EventBus.getDefault().register(this);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.full_screen_web_fragment_layout, container, false);
        WebWidgetLayout webWidgetLayout = rootLayout.findViewById(R.id.web_widget_layout);
        toolbar = rootLayout.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(navigationOnClickListener);
        // The controller exists only from here on, so setURL, setHTMLData and loadWebView throw if
        // called before the view is created.
        webWidgetController = new WebWidgetController(getActivity(), webWidgetLayout);
        onBillingEventAction = new OnBillingEventAction(getContext());
        return rootLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes precedence over arguments. sharedURL is never read from the arguments,
        // only from saved state or setSharedURL.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString(ARG_TITLE);
            this.identifier = savedInstanceState.getString(ARG_IDENTIFIER);
            this.sharedURL = savedInstanceState.getString(SHARED_URL);
            // The controller restores its own URL and HTML from the keys it wrote in
            // saveStateToBundle.
            webWidgetController.initFromBundle(savedInstanceState);
        } else {
            // Overwrites any value given earlier through setTitle or setIdentifier, and also the
            // URL and HTML passed to the controller.
            this.title = getArguments().getString(ARG_TITLE);
            this.identifier = getArguments().getString(ARG_IDENTIFIER);
            webWidgetController.setUrl(getArguments().getString(ARG_URL));
            webWidgetController.setHtmlData(getArguments().getString(ARG_HTML_DATA));
        }
        toolbar.setTitle(title);
        // The share menu is added only when a non-empty shared URL was set before this point.
        if (!Utils.isEmptyString(sharedURL)) {
            toolbar.inflateMenu(R.menu.toolbar_share_colored_menu);
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }
        // Runs on every creation, including after recreation, so the page is reloaded each time.
        buildAndCallUrl();
    }

    private View.OnClickListener navigationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            shareTextUrl();
            return false;
        }
    };

    private void shareTextUrl() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // Asks the system to open the share target as a separate document task.
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_action));
        // The shared text is formatted from the current title and shared URL.
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_article_title, title, sharedURL));

        // Wrapping in a chooser makes the user pick an app each time instead of using a default.
        startActivity(Intent.createChooser(share, getString(R.string.select_app_to_share)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TITLE, title);
        outState.putString(ARG_IDENTIFIER, identifier);
        outState.putString(SHARED_URL, sharedURL);
        // Writes the controller's state into the same bundle, which initFromBundle reads back.
        webWidgetController.saveStateToBundle(outState);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The back key is first offered to the web controller; only when it does not intercept it
        // does the dialog's default handling run and close it.
        Dialog dialog = new Dialog(Objects.requireNonNull(getContext()), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!webWidgetController.isBackPressedEventIntercepted()) {
                    super.onBackPressed();
                }
            }
        };

        // The delegate hears of the dialog only once it is actually on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (dialogFragmentDelegateWeakReference != null && dialogFragmentDelegateWeakReference.get() != null) {
                    dialogFragmentDelegateWeakReference.get().onShowDialog();
                }
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isVisibleToUser = true;
        webWidgetController.resumeWebPage();
    }

    @Override
    public void onPause() {
        this.isVisibleToUser = false;
        // Stops the page and clears visibility before the superclass pauses.
        webWidgetController.stopWebPage();
        super.onPause();
    }

    public void loadWebView() {
        webWidgetController.loadWebView();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Forwards to the controller; has no effect on an already loaded page until loadWebView or
     * buildAndCallUrl runs again.
     */
    public void setURL(String url) {
        webWidgetController.setUrl(url);
    }

    public void setHTMLData(String finalHtml) {
        webWidgetController.setHtmlData(finalHtml);
    }

    public void setSharedURL(String sharedURL) {
        this.sharedURL = sharedURL;
    }

    public void setDialogFragmentDelegate(DialogFragmentDelegate dialogFragmentDelegate) {
        this.dialogFragmentDelegateWeakReference = new WeakReference<>(dialogFragmentDelegate);
    }

    /*
    Handling UnlockContentEvent: reloads the web content once it has been unlocked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // The progress message is closed only while visible, but the page reloads either way, so
        // unlocked content shows when the user returns.
        if (this.isVisibleToUser) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        buildAndCallUrl();
        /** If {@code CLOSE_LOGIN_VIEW_AFTER_SIGN_IN} is set, the editor subscription screen is closed. **/
        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(getActivity());
        }
    }

    /*
   Handling BillingEvent, only while the fragment is visible.
    */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        // Billing events received while paused or not yet resumed are dropped.
        if (this.isVisibleToUser) {
            onBillingEventAction.handleBillingEvent(event, getView());
        }

    }

    private void buildAndCallUrl() {
        // For these two identifiers the URL is replaced by the controller's search URL before
        // loading; e.g. identifier "mciSearch" loads getMCSearchUrl() whatever URL was set
        // earlier.
        if (Objects.equals(identifier, "rvfSearch") || Objects.equals(identifier, "mciSearch")) {
            webWidgetController.setUrl(webWidgetController.getMCSearchUrl());
        }
        webWidgetController.loadWebView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.cancel();
        // Same guard as on show: the delegate is notified only if it was set and has not been
        // collected.
        if (dialogFragmentDelegateWeakReference != null && dialogFragmentDelegateWeakReference.get() != null) {
            dialogFragmentDelegateWeakReference.get().onDismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the page while the web view still exists, before the view hierarchy is torn down.
        webWidgetController.stopWebPage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
