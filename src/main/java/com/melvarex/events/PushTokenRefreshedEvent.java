package com.melvarex.events;

/**
 * Generic bus event notifying subscribers that the push notification token was refreshed
 */
public class PushTokenRefreshedEvent {
    /**
     * Package-private, so classes in this package can read the token directly.
     */
    String token;

    public PushTokenRefreshedEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
