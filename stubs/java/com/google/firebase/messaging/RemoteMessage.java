/*
 * Stand-in for Firebase's RemoteMessage, which this host lacks. Here a host or test makes one
 * with the public constructors and hands it to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: an optional notification part and a data part.
 */
public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    /**
     * @param notification the notification part, null for a data-only message
     * @param data the data part
     */
    public RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = data;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        // Null when built with null data, where Firebase's getData gives an empty map instead.
        return data;
    }

    /**
     * The part of a message meant to be shown to the user.
     */
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
