/*
 * Shows a search web page in a web widget under a toolbar titled from the fragment arguments. The
 * title comes from saved state after recreation, otherwise from the arguments set by newInstance.
 * The controller is created in onActivityCreated, restores any saved widget state, and then loads
 * the URL from getMCSearchUrl. Back presses are passed to the controller, and unlock events reload
 * the page while a view and controller exist.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.views.widget.WebWidgetLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrilin.kabibi.BackButtonDelegate;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MCSearchFragment extends Fragment {

    /**
     * One key serves both the arguments bundle and the saved state.
     */
    private static String ARG_TITLE = "title";

    private WebWidgetController webWidgetController;
    private WebWidgetLayout webWidgetLayout;
    private Toolbar toolbar;
    private String title;
    private BackButtonDelegate backButtonDelegate = new BackButtonDelegate() {
        @Override
        public boolean onBackButtonPressedEventHandled() {
            // Returns whatever the controller reports; false lets the activity handle the back
            // press.
            return webWidgetController.isBackPressedEventIntercepted();
        }
    };

    public MCSearchFragment() {
        // Required empty public constructor
    }

    /**
     * The title is stored in the arguments so the framework can restore it when it recreates the
     * fragment.
     */
    public static MCSearchFragment newInstance(String title) {
        MCSearchFragment fragment = new MCSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Listen for unlock content events.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(
                R.layout.mc_search_layout,
                container,
                false);

        webWidgetLayout = layout.findViewById(R.id.web_widget_layout);
        toolbar = layout.findViewById(R.id.toolbar);
        //Listen for BackButton's events.
        ((MainActivity) getActivity()).setBackButtonDelegate(backButtonDelegate);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new controller is created each time the activity-created callback runs and is bound to
        // the current widget layout.
        webWidgetController = new
                WebWidgetController(getActivity(), webWidgetLayout);
        // After recreation the saved title takes priority over the arguments, and widget state is
        // restored before the URL is set and loaded.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(ARG_TITLE);
            webWidgetController.initFromBundle(savedInstanceState);
        } else {
            title = getArguments().getString(ARG_TITLE);
        }

        toolbar.setTitle(title);
        //Disable toolbar scrolling on tablets and in portrait orientation
        if (getResources().getBoolean(R.bool.deviceIsATablet) ||
                getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams viewArticleToolbarLayoutParams =
                    (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            viewArticleToolbarLayoutParams.setScrollFlags(0);
        }

        // Runs on every pass, including after state restoration, so the search URL is always set
        // and loaded again.
        buildAndCallUrl();
    }

    private void buildAndCallUrl() {
        webWidgetController
                .setUrl(webWidgetController.getMCSearchUrl());
        webWidgetController.loadWebView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TITLE, title);
        // Skipped before onActivityCreated has created the controller; the title is still saved.
        if (webWidgetController != null)
            webWidgetController.saveStateToBundle(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // Reloads so the page reflects the newly unlocked content. Skipped while there is no view
        // or controller; onActivityCreated loads the page again when the view is recreated.
        if (webWidgetController == null || getView() == null)
            return;
        buildAndCallUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops the page when the view is torn down; a new controller and page load follow if the
        // view is recreated.
        webWidgetController.stopWebPage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregister the registered event.
        EventBus.getDefault().unregister(this);
        // Unregistering here pairs with the registration in onCreate, ending unlock reloads.
        super.onDestroy();
    }
}
