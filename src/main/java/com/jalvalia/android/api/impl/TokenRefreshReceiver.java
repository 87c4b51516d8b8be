/*
 * Handles a broadcast that renews an OAuth-style access token and then schedules the next renewal.
 * When an alarm delivers the broadcast, it holds a partial wake lock, makes sure a persistent
 * cookie handler exists and runs a background thread. That thread POSTs a refresh_token grant
 * through ServiceCall to the URL carried in the intent. On status 200 it stores the new tokens and
 * their expiry in ObscureSharedPreferences and sets a new RTC_WAKEUP alarm aimed at this same
 * receiver. On any other status, or if parsing fails, it clears the stored token fields, and the
 * wake lock is released in every path that the thread runs.
 */
package com.jalvalia.android.api.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvalia.android.preferences.ObscureSharedPreferences;
import com.jalvalia.android.utils.PersistentCookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

public class TokenRefreshReceiver extends BroadcastReceiver {
   /**
    * Taken in onReceive and read by the background thread, so the lock is released only after the
    * refresh has finished.
    */
   private PowerManager.WakeLock wakeLock;

    private static final String TAG = "TokenRefreshReceiver";
    /**
     * How long before the token expires the next refresh alarm fires: 120 * 1000 = 120000 ms,
     * which is two minutes.
     */
    private static final long ALARM_LEAD_MILLIS = 120 * 1000; //Setting to two mins back before the event expires.

    private void releaseWakeLock(PowerManager.WakeLock wakeLock){
        if(wakeLock != null)
            wakeLock.release();
    }

    private void removePreferences(ObscureSharedPreferences.Editor editor){
        // Clears the access token and its timing fields but keeps refresh_token.
        editor.putString("auth_token", null);
        editor.putString("current_time", null);
        editor.putString("token_expiration", null);
        editor.apply();
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.i(TAG, "Alarm Received");
        
        // EXTRA_ALARM_COUNT marks a broadcast delivered by AlarmManager, so other broadcasts cause
        // no refresh.
        if (intent.hasExtra(Intent.EXTRA_ALARM_COUNT)) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "auth_token");
            wakeLock.acquire();

            // Installed only when no handler exists yet, so cookies set by the token endpoint are
            // stored in PersistentCookieStore.
            if (CookieHandler.getDefault() == null) {
                CookieManager cookieManager = new CookieManager(
                    new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cookieManager);
            }

            Thread refreshThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			    ObscureSharedPreferences sharedPref =
				ObscureSharedPreferences.getPrefs(context, context.getPackageName(), Context.MODE_PRIVATE);

			    ObscureSharedPreferences.Editor editor = sharedPref.edit();
			    ImmutableMap.Builder builder = ImmutableMap.builder();
			    builder.put("Authorization", "bearer "+intent.getExtras().getString("auth_token"));
			    // An immutable header map works here because ServiceCall only adds to the headers
			    // for GET requests.
			    ImmutableMap requestHeaders = builder.build();
			    Map<String, Object> payload = new HashMap<String, Object>();
			    payload.put("grant_type", "refresh_token");
			    payload.put("refresh_token", intent.getExtras().getString("refresh_token"));
			    Log.i(TAG, "Started Refresh thread");
			    String url = intent.getExtras().getString("token_url");
			    ServiceCall sc = new ServiceCall(url, "POST", payload, requestHeaders, false);
			    Map <String, Object> result = sc.executeRequest();
			    int code = ResultMaps.statusCode(result, "code");
			    Log.v(TAG,"Token refresh response code :"+code);
			    // String.valueOf turns a null response into the text "null", and parsing that
			    // gives a null map, which is handled below.
			    String response = String.valueOf(result.get("response"));
			    Log.v(TAG, "Token refresh response length :" + response.length());

			    if (code == HttpURLConnection.HTTP_OK) {
				ObjectMapper mapper = new ObjectMapper();
				try {
				    Map<String, Object> tokenMap = mapper.readValue(response, new TypeReference<Map<String, Object>>() {
				    });
				    if (tokenMap == null) {
					Log.v(TAG, "Unable to processed as result is null");
				    } else {
				    // If any of the three fields is missing, a NullPointerException is thrown and
				    // the catch clears the stored token.
				    String token = tokenMap.get("access_token").toString();
				    long expires = Long.valueOf(tokenMap.get("expires_in").toString());
				    String refreshToken = tokenMap.get("refresh_token").toString();

				    ObscureSharedPreferences.Editor tokenEditor = sharedPref.edit();
				    tokenEditor.putString("auth_token", token);
				    tokenEditor.putString("refresh_token", refreshToken);
				    tokenEditor.putLong("token_expiration", expires);
				    tokenEditor.putLong("current_time", System.currentTimeMillis());
				    tokenEditor.apply();

				    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				    Intent refreshIntent = new Intent(context, TokenRefreshReceiver.class);
				    refreshIntent.putExtra("auth_token", token);
				    refreshIntent.putExtra("refresh_token", refreshToken);
				    refreshIntent.putExtra("token_url", url);
				    refreshIntent.setAction("com.jalvalia.action.tokenrefresh");

				    PendingIntent pendingIntent;
				    // From Android 12 (API level 31), a PendingIntent must declare whether it is
				    // mutable. Request code 1 together with FLAG_CANCEL_CURRENT replaces any
				    // refresh alarm that is still pending.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				        pendingIntent = PendingIntent.getBroadcast(context, 1, refreshIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
	 			    else
				        pendingIntent = PendingIntent.getBroadcast(context, 1, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				    // Set the alarm here.
				    long renewAt = (expires * 1000) + System.currentTimeMillis() - ALARM_LEAD_MILLIS;
				    // For example, expires_in 3600 gives 3600000 + now − 120000, so the alarm
				    // fires 3480000 ms (58 minutes) from now.
				    Log.i(TAG, "Alarm Set at: " + renewAt);
				    alarmManager.set(AlarmManager.RTC_WAKEUP, renewAt, pendingIntent);
				    }
				} catch(Exception e){
				    Log.e(TAG, e.getLocalizedMessage(), e);
				    Log.d(TAG, "Failed to refresh Auth token");
				    removePreferences(editor);
				} finally {
				    releaseWakeLock(wakeLock);
				}
			    } else {
				removePreferences(editor);
				releaseWakeLock(wakeLock);
			    }
			 }
		     });
	    refreshThread.start();
	}
        abortBroadcast(); 
    }
}
