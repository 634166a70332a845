/*
 * Empty Firebase messaging service base: its token and message callbacks do nothing, so subclasses
 * supply all handling by overriding them.
 */
package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

}
