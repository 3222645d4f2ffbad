/*
 * Stand-in for Firebase's InstanceIdResult, which this host lacks: carries the token that
 * FirebaseInstanceId made on the device.
 */
package com.google.firebase.iid;

/**
 * The app instance's push token.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
