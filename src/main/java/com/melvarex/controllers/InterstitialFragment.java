/*
 * Shows a full-screen interstitial ad in a dialog by hosting the ad fragment built from an
 * FCAdObject as a child. The ad object and interstitial name live in static fields shared by every
 * instance, and onCreate rebuilds the ad fragment from them, so a recreated dialog shows the last
 * ad that was set. Analytics tags carrying the interstitial name are sent when the dialog is built
 * and when the ad is clicked, and the ad's end and close callbacks dismiss the dialog.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.fcad.FCAdFragment;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.util.Objects;

public class InterstitialFragment extends AppCompatDialogFragment {
    private FCAdFragment fcAdFragment;
    private AnalyticsManager analyticsManager;
    /**
     * Static, so these outlive any single instance and are what onCreate uses; the caller sets
     * them through createInterstitialFragment before the fragment is created.
     */
    private static FCAdObject fcAdObject;
    private static String interstitialName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
        analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();
        // Rebuilds the child ad fragment from the static values, which replaces any fragment made
        // by an earlier createInterstitialFragment call on this instance.
        createInterstitialFragment(fcAdObject, interstitialName);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.interstitial_fragment_layout, container, false);
        return rootLayout;
    }

    /**
     * Builds the ad fragment with this dialog's listener attached and stores both values in the
     * static fields for later instances and for the analytics tags.
     */
    public void createInterstitialFragment(FCAdObject fcAdObject, String interstitialName){
        this.fcAdFragment = FCAdFragment.newInstance(fcAdObject);
        this.fcAdFragment.setFCAdViewListener(fcAdViewListener);
        InterstitialFragment.fcAdObject = fcAdObject;
        InterstitialFragment.interstitialName = interstitialName;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Commits the ad fragment into R.id.content_layout; the commit is asynchronous, so it runs
        // once onCreateView has inflated that layout.
        if (fcAdFragment != null) {
            FragmentTransaction childFT = getChildFragmentManager().beginTransaction();
            childFT.replace(R.id.content_layout, this.fcAdFragment);
            childFT.addToBackStack(null);
            childFT.commit();
        }
        // Sent each time the dialog is built, which includes recreation of the fragment.
        sendAnalyticTag("interstitiel_affiché");
        Dialog dialog = new Dialog(Objects.requireNonNull(getContext()), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back presses close the dialog only while the fragment is still attached to its
                // host.
                if (isAdded()) {
                   super.onBackPressed();
                }

            }
        };
        // Changes the window's animation style so the interstitial slides in and out.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    private FCAdViewListener fcAdViewListener = new FCAdViewListener() {
        @Override
        public void onFCAdClick(String url) {
            // We handle the link by sending it to another app.
            Utils.openWebPageInBrowser(getContext(), url);
            sendAnalyticTag("interstitiel_selectionné");
        }

        @Override
        public void onFCAdEnd() {
            // isAdded guards callbacks that arrive after detaching, and dismissAllowingStateLoss
            // avoids throwing when the host has already saved its state.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onFCAdClosed() {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    private void sendAnalyticTag(String tagName) {
        AnalyticTag analyticTag = AnalyticTag.newInstance(tagName);
        // Every tag carries the static interstitial name under "nom".
        analyticTag.addParameter("nom", interstitialName);
        analyticsManager.sendTag(analyticTag);
    }
}
