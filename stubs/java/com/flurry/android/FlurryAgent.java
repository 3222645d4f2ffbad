/*
 * Stand-in for the Flurry analytics agent, which this host lacks: it is set up and logged to,
 * and keeps and sends nothing here.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Logs app events to Flurry.
 */
public class FlurryAgent {

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    /**
     * Sets up the agent for an API key.
     */
    public static class Builder {

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
