/*
 * Callback that receives each in-app push object of type T.
 */
package com.jalvalia.android.fcm;

public interface FCMInAppListener<T> {
    void onReceived(T pushObject);
}
