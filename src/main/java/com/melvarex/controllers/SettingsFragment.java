/*
 * Shows the app's preference screen and mirrors changes to the push and Wi-Fi-only switches into
 * static flags in AppParameters. When the screen is built, it registers itself as a listener on
 * the default shared preferences. It then locks the push switch off if the system has
 * notifications disabled, and fills in the version and status rows.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.melvarex.events.PushActivationEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.pelrilin.kabibi.R;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragmentCompat implements  SharedPreferences.OnSharedPreferenceChangeListener{

    @Override
    public void onCreatePreferences(Bundle savedInstanceBundle, String rootKey) {
        addPreferencesFromResource(R.xml.app_preferences);
        // The listener is registered before configurePreferenceScreen, so if setChecked below
        // changes the stored push value, onSharedPreferenceChanged sees the change and updates
        // PUSH_DISABLED.
        PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getContext())).registerOnSharedPreferenceChangeListener(this);
        configurePreferenceScreen();
    }

    private void configurePreferenceScreen(){
        // Configure preferences buttons
        final SwitchPreferenceCompat activatePushPreference = (SwitchPreferenceCompat) findPreference("activate_push");

        // With notifications blocked system-wide, the switch is set to false (the value just
        // tested) and disabled, so the user cannot turn push on from here.
        if (!NotificationManagerCompat.from(Objects.requireNonNull(getContext())).areNotificationsEnabled()) {
            activatePushPreference.setChecked(NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
            activatePushPreference.setEnabled(false);
        }

        // Set the application version
        Preference applicationVersionPref = findPreference("application_version");
        applicationVersionPref.setSummary("5.3.2");

        // Set the application status
        Preference applicationStatus = findPreference("application_status");
        // There are four cases from the two device flags: both set, each one alone, or neither.
        // With neither set, the status row is removed from its category instead of being left
        // blank.
        if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            applicationStatus.setSummary(getString(R.string.mozzo_and_free_reader_device_mode));
        } else if (AppParameters.IS_FREE_DEVICE) {
            applicationStatus.setSummary(getString(R.string.free_reader_mode));
        } else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            applicationStatus.setSummary(getString(R.string.mozzo_reader_mode));
        } else {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("preference_category");
            preferenceCategory.removePreference(applicationStatus);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(TextUtils.equals(key, "activate_push")){
            // A missing key reads as true, so push counts as enabled by default; the flag stores
            // the inverse.
            AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(key, true);
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED? "desactivé" : "activé");
            //Notify that push has been activated.
            if(!AppParameters.PUSH_DISABLED){
                // The event is posted only when push is enabled. Disabling just updates the flag
                // and the analytics property.
                EventBus.getDefault().post(new PushActivationEvent());
            }
        }else if(TextUtils.equals(key, "wifi_only")){
            // The default is false, so downloads are not limited to Wi-Fi unless the switch has
            // been stored as on.
            AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(key, false);
        }
    }
}
