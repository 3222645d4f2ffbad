/*
 * Counts issue reads in the default shared preferences, at most one increment per 24 hours. It
 * offers a feedback request once the count reaches 3, until setUserFeedbackSent records that the
 * request was sent. All state lives in three preference keys, so it survives restarts.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class UserFeedbackManager extends ContextWrapper {

    private SharedPreferences sharedPreferences;

    public UserFeedbackManager(Context base) {
        super(base);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    public void incrementReadCount() {
        long lastTimestamp = sharedPreferences.getLong("last_issue_read_timestamp", 0);
        long timestamp = System.currentTimeMillis();

        // 86400000 ms is 24 hours, and the gap must exceed it: reads at 9:00 and 20:00 on the same
        // day count once.
        if (timestamp - lastTimestamp > 86400000) { // If the last increment happened more than one day ago
            sharedPreferences.edit().putLong("last_issue_read_timestamp", timestamp).apply();
            int readCount = sharedPreferences.getInt("issue_read_count", 0);
            sharedPreferences.edit().putInt("issue_read_count", readCount + 1).apply();
        }
    }

    public boolean isUserFeedbackAvailable() {
        int readCount = sharedPreferences.getInt("issue_read_count", 0);
        boolean enquirySent = sharedPreferences.getBoolean("user_feedback_sent", false);
        // Three counted reads need at least three reads more than a day apart each.
        return !enquirySent && readCount >= 3;
    }

    public void setUserFeedbackSent() {
        sharedPreferences.edit().putBoolean("user_feedback_sent", true).apply();
    }
}
