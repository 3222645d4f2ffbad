/*
 * Keeps the banner layouts added to it and shows or hides all of them at once, depending on
 * whether the user counts as subscribed and on the SAS_HIDDEN_FOR_SUBSCRIBERS flag.
 */
package com.melvarex.controllers;

import android.view.View;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.views.overview.SASBannerLayout;

import java.util.ArrayList;
import java.util.List;

class SASBannerModuleDelegate {
    private List<SASBannerLayout> sasBannerLayoutList;

    SASBannerModuleDelegate() {
        sasBannerLayoutList = new ArrayList<>();
    }

    void addSASBanner(SASBannerLayout smartBannerLayout) {
        sasBannerLayoutList.add(smartBannerLayout);
    }

    boolean isSASHiddenForSubscribers() {
        SecureDataHandler secDataHandler = SecureDataHandler.getSecureDataHandler();

        // A user counts as subscribed with either an active store subscription or an editor
        // subscription connected to the editor.
        boolean isUserSubscribed = secDataHandler.hasActiveStoreSubscription()
                || secDataHandler.getActiveEditorSubscription().isConnectedToEditor();

        return isUserSubscribed && AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS;
    }

    /**
     * Hides every registered banner when isSASHiddenForSubscribers is true and makes every one
     * visible otherwise; banners added afterwards keep their state until the next call.
     */
    void handleUnlockContentEvent() {
       if (isSASHiddenForSubscribers()) {
           for (SASBannerLayout sasBannerLayout : sasBannerLayoutList) {
                sasBannerLayout.setVisibility(View.GONE);
           }
       } else {
            for (SASBannerLayout sasBannerLayout : sasBannerLayoutList) {
               sasBannerLayout.setVisibility(View.VISIBLE);
            }
       }
    }
}
