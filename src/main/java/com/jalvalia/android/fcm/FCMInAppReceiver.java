/*
 * Lets app code receive the push objects that FCMMessagingService broadcasts locally, for as long
 * as a listener is registered. register wraps the listener in a BroadcastReceiver bound to the
 * service's shared intent filter, and unregister detaches that receiver again.
 */
package com.jalvalia.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;

public class FCMInAppReceiver<T extends Serializable> {

    private BroadcastReceiver receiver;

    public void register(Context context, final FCMInAppListener<T> inAppListener) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without the object extra are skipped. The cast below is unchecked, and
                // the catch also absorbs any exception the listener throws.
                Serializable obj = intent.getSerializableExtra(FCMMessagingService.NOTIFICATION_OBJECT);
                if (obj == null) {
                    return;
                }
                try {
                    inAppListener.onReceived((T) obj);
                } catch (Exception e) {
                    Log.i("FCM", "Error in notification object: " + e.getMessage());
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                FCMMessagingService.INTENT_FILTER);
    }

    /**
     * Does nothing if register was never called.
     */
    public void unregister(Context context) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
