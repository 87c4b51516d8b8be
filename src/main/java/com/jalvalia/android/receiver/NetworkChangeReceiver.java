/*
 * Reacts to connectivity broadcasts: when Utils.isNetworkAvailable reports a connection it starts
 * OfflineSyncService to replay pending offline storage operations, and otherwise it only logs the
 * loss.
 */
package com.jalvalia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvalia.android.api.impl.Utils;
import com.jalvalia.android.service.OfflineSyncService;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    private static boolean firstConnect = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        boolean isConnected = Utils.isNetworkAvailable(context);
        if (isConnected) {
            Log.i(TAG, "Connectivity established");
            Log.i(TAG, "Syncing storage client objects with the server");
            // Runs on every connected broadcast, and each start re-queries whatever rows are still
            // pending.
            OfflineSyncService.startOfflineSync(context);
        } else {
            Log.i(TAG, "Connectivity lost");
        }
    }
}
