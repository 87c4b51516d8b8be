/*
 * Performs a check-in through the shared Session singleton on a background thread and hands the
 * outcome to an OnCheckIn callback. The constructor captures the callback, tag and coordinates,
 * and doInBackground passes them to checkIn. onPostExecute runs on the main thread and picks
 * onSuccess or onError depending on whether the returned map is null.
 */
package com.jalvalia.android.async;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvalia.android.api.impl.Session;
import com.jalvalia.android.api.listeners.OnCheckIn;

import java.util.Map;

/**
 * Runs Session check-in off the main thread and reports the outcome on it. Execute arguments are
 * ignored; the tag and coordinates come from the constructor.
 */
public class AsyncCheckIn extends AsyncTask<String, Void, Map<String, Object>> {

    private static final String TAG = "AsyncCheckIn";
    private String tag;
    private String latitude;
    private String longitude;
    private OnCheckIn onCheckIn;

    @Override
    public Map<String, Object> doInBackground(String... params) {
        // Any exception is logged and turned into null, which onPostExecute then reports as the
        // generic error, as it would a null map returned by checkIn.
        try {
            return Session.getInstance().checkIn(tag, latitude, longitude);

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public void onPostExecute(Map<String, Object> result) {
        super.onPostExecute(result);
        if (result != null) {
            onCheckIn.onSuccess(result);
            return;
        }

        onCheckIn.onError("An error has been occurred in check in");
    }

    /**
     * The callback must be non-null, because onPostExecute calls it on both paths.
     */
    public AsyncCheckIn(OnCheckIn onCheckIn, String tag, String latitude, String longitude) {
        this.onCheckIn = onCheckIn;
        this.tag = tag;
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
