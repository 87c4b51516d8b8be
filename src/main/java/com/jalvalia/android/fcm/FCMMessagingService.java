/*
 * Base Firebase messaging service that turns each incoming message into an app-defined push
 * object, then either hands it to in-app listeners or shows a notification. onMessageReceived asks
 * the subclass for the object and puts it in a local broadcast matched by INTENT_FILTER. It calls
 * showNotification only when no registered receiver matched. Every token, whether fetched by
 * initFirebase or delivered by Firebase, passes through onNewToken, which saves it via PrefsHelper
 * and then calls onTokenReady.
 */
package com.jalvalia.android.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.Serializable;

public abstract class FCMMessagingService<T extends Serializable> extends FirebaseMessagingService {

    /**
     * The action, extra key and filter are shared with FCMInAppReceiver, which listens with
     * INTENT_FILTER and reads NOTIFICATION_OBJECT.
     */
    public static final String NOTIFICATION_RECEIVED = "com.fcm.action.NOTIFICATION_RECEIVED";
    public static final String NOTIFICATION_OBJECT = "FCMNotificationObject";
    public static final IntentFilter INTENT_FILTER = new IntentFilter(NOTIFICATION_RECEIVED);

    Context mContext = null;
    /**
     * Stores the context that later tokens are saved with; without it the service itself is used.
     */
    public void initFirebase(Context context) {
        mContext = context;
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed fetch is logged together with its exception, and a null or
                        // empty token is logged but not forwarded.
                        if (!task.isSuccessful()) {
                            Log.w(FCMMessagingService.class.getSimpleName(), "Fetching FCM registration token failed", task.getException());
                            return;
                        } else if (!TextUtils.isEmpty(task.getResult())) {
                            onNewToken(task.getResult());
                        } else {
                            Log.e(FCMMessagingService.class.getSimpleName(), "onComplete: Failed to get Registration token");
                        }
                    }
                });
    }

    public abstract void onTokenReady(String token);

    public abstract T getPushObject(RemoteMessage message);
    public abstract void showNotification(T pushObject);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("TAG", "onMessageReceived: ");
        Log.d("TAG", "onMessageReceived: "+message.getData());
        Intent intent = new Intent(NOTIFICATION_RECEIVED);
        T pushObject = getPushObject(message);
        intent.putExtra(NOTIFICATION_OBJECT, pushObject);
        // sendBroadcast returns false when no registered receiver in the process matches, so the
        // system notification is the fallback when no in-app listener is active.
        boolean wasSent = LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (!wasSent) {
            Log.d("TAG", "onMessageReceived: showNotfication called");
            showNotification(pushObject);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is saved before onTokenReady runs.
        super.onNewToken(token);
        PrefsHelper.saveFCMToken(mContext != null ? mContext : this, token);
        onTokenReady(token);
    }
}
