/*
 * Stand-in for Firebase's FirebaseMessagingService, which this host lacks. Here it is a plain
 * started Service: the host (or a test) hands it messages and new tokens by calling
 * onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that receives push messages.
 */
public abstract class FirebaseMessagingService extends Service {

    /**
     * Both are abstract here, so a subclass must override both; Firebase gives them empty
     * defaults.
     */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    public abstract void onNewToken(String token);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
