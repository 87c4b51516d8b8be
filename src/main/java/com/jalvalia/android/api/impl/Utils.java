/*
 * Static helpers for the API client: query-string builders, an HMAC-SHA256 signer, a token check,
 * an alarm cancel, device and package checks, and a writer that queues client objects in the
 * offline sync content provider. The query builders nest: appendQueryParams calls appendParams,
 * which hands "fields" and "filter" lists to their own builders. isTokenValid runs a one-item app
 * list request on a TrickleAppListThread and reads that thread's status after join.
 * populateAppHash and wasPackageUpdated share the installer_prefs store. wasPackageUpdated writes
 * hash_value and app_version_code there, and populateAppHash reads hash_value back into a request
 * body.
 */
package com.jalvalia.android.api.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.provider.OfflineSyncProvider;
import com.jalvalia.android.utils.Constants;
import com.jalvalia.android.utils.EError;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.collect.ImmutableMap;

import android.util.Base64;

import com.jalvalia.android.utils.StringUtils;

public class Utils extends Common {
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * The offline queue lookup used by the UPDATE and DELETE branches of writeObjectToStorage. Its
	 * three placeholders take, in order, the request key, the operation name and the type name.
	 */
	private static final String selection = "request_id=? AND client_object_operation=? AND client_object_type_name=?";
	/**
	 * Only "_id" is read back from these columns, to address the row to update.
	 */
	private static final String[] projection = {
			"request_id",
			"_id",
			"client_object_operation",
			"client_object_type_name"
	};

	/**
	 * The result a TrickleAppListThread reports. VALID means the app list call returned 200;
	 * INVALID covers every other code and any exception.
	 */
	public enum TOKEN_STATUS {VALID, INVALID}

	public static class Validate {

		/**
		 * Throws a {@link JalvaliaException} with the given {@code error} if {@code objectToCheck} is null.
		 */
		public static void notNull(final Object objectToCheck, final EError error) throws JalvaliaException {
			if (objectToCheck == null) {
				throw new JalvaliaException(error);
			}
		}
	}

	/**
	 * Skips null entries and entries whose "media" value is missing or null. Every other value is
	 * added as its toString, for example [{media=a.png}, {}, null] gives ["a.png"].
	 */
	public static List<String> getMediaList(final List<Map<String, Object>> list) {
		final List<String> mediaList = new ArrayList<>();
		for (final Map<String, Object> obj : list) {
			if (obj != null && obj.containsKey("media") && obj.get("media") != null) {
				mediaList.add(obj.get("media").toString());
			}
		}
		return mediaList;
	}
	/**
	 * HMAC-SHA256 of the message, keyed by signingKey and encoded as Base64 without line breaks. Both strings
	 * become bytes in the platform default charset. Any failure returns null, so callers must
	 * check for null.
	 */
	public static String getSignature(String message, String signingKey) {
		String signature;
		try {
			Mac sha256HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secretKey = new SecretKeySpec(signingKey.getBytes(), "HmacSHA256");
			sha256HMAC.init(secretKey);
			signature = new String(Base64.encode(sha256HMAC.doFinal(message.getBytes()), Base64.NO_WRAP));
		} catch (Exception e) {
			Log.e(TAG, "An error occured while computing signature ", e);
			signature = null;
		}
		return signature;
	}

	/**
	 * Returns true only when a one-item app list request made with this token returns HTTP 200. An
	 * empty token returns false without a request, and a null session throws
	 * IllegalArgumentException.
	 */
	public static boolean isTokenValid(final ISession session, final String token) {

		if (session == null) {
			throw new IllegalArgumentException("App session is null and unexpected");
		}
		if (StringUtils.isEmpty(token)) {
			Log.e(TAG, "Auth token or refresh token is null");
			return false;
		}

		final ImmutableMap.Builder headerBuilder = ImmutableMap.builder();
		headerBuilder.put("Authorization", "bearer " + token);
		final ImmutableMap headerMap = headerBuilder.build();
		final ImmutableMap.Builder queryBuilder = ImmutableMap.builder();
		// start 0 and size 1 ask for at most one app, which keeps the probe request small. Only
		// the status code is checked, not the list itself.
		queryBuilder.put("start", 0);
		queryBuilder.put("size", 1);
		queryBuilder.put("native", true);
		ImmutableMap queryParams = queryBuilder.build();

		Log.v(TAG, "Testing validity of token, calling applist with start = 0 and size = 1");

		// The final argument is true here, while the POSTs in User pass false.
		final ServiceCall serviceCall = new ServiceCall(appendQueryParams(session.getAppUrl() + Constants.getApps(),
				queryParams), "GET", null, new HashMap<String, Object>(headerMap), true);

		try {
			// Run the request on a separate thread and wait for its result
			TrickleAppListThread appListThread = new TrickleAppListThread(serviceCall);
			appListThread.start();
			appListThread.join();
			 // Thread.join makes the status written in run visible here. An interrupted join, or
			 // any other exception, is caught below and gives false.
			 return appListThread.getStatus().equals(TOKEN_STATUS.VALID);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return false;
	}

	/**
	 * Executes one ServiceCall in run and records VALID or INVALID. status stays null until run
	 * completes, so callers read it only after join.
	 */
	public static class TrickleAppListThread extends Thread {

		private ServiceCall request;
		private TOKEN_STATUS status;

		public TrickleAppListThread(ServiceCall request) {
			this.request = request;
		}

		private void setStatus(TOKEN_STATUS status) {
			this.status = status;
		}

		public TOKEN_STATUS getStatus() {
			return this.status;
		}

		@Override
		public void run() {
			super.run();

			try {

				final Map<String, Object> responseMap = request.executeRequest();

				// The "code" value is parsed from its string form, so both an Integer and a
				// numeric String work. A missing key throws, which the catch turns into INVALID.
				int returnCode = Integer.valueOf(responseMap.get("code").toString());
				Log.v(TAG, "App list response code :" + returnCode);
				String response = responseMap.get("response").toString();
				Log.v(TAG, "App list response :" + response);

				if (returnCode == HttpURLConnection.HTTP_OK) {
					setStatus(TOKEN_STATUS.VALID);
				} else {
					// The server's response body is logged only when it is non-empty.
					if (!StringUtils.isEmpty(response)) {
						Log.v(TAG, "App list failed");
						Log.e(TAG, response);
					}
					setStatus(TOKEN_STATUS.INVALID);
				}

			} catch (Exception ex) {
				Log.e(TAG, ex.getLocalizedMessage(), ex);
				setStatus(TOKEN_STATUS.INVALID);
			}
		}
	}


	/**
	 * Builds "fields=" pairs joined by "&" with no leading separator and no URL encoding;
	 * ["id","name"] gives "fields=id&fields=name". A null or empty list gives an empty string.
	 */
	public static String appendFieldParams(List<String> fields) {

		final StringBuilder url = new StringBuilder();

		try {
			//Append params as per fields selection.
			if (fields != null && !fields.isEmpty()) {
				int i = 0;
				for (String field : fields) {
					if (i > 0) {
						url.append("&");
					}
					url.append("fields");
					url.append("=");
					url.append(field);
					i++;
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			return null;
		}
		return url.toString();
	}
	/**
	 * Same shape as appendFieldParams with the key "filter"; ["a","b"] gives "filter=a&filter=b".
	 * Values are appended as given, without encoding.
	 */
	public static String appendFilterParams(List<String> filters) {

		final StringBuilder url = new StringBuilder();

		try {
			//Append params as per filter selection.
			if (filters != null && !filters.isEmpty()) {
				int i = 0;
				for (String filter : filters) {
					if (i > 0) {
						url.append("&");
					}
					url.append("filter");
					url.append("=");
					url.append(filter);
					i++;
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			return null;
		}
		return url.toString();
	}
	/**
	 * Joins the map into a query string in the map's iteration order. Scalar values are
	 * URL-encoded as UTF-8, and a null value gives "key=". Lists repeat the key once per element
	 * without encoding. For example, {q="a b", fields=[id]} gives "q=a+b&fields=id".
	 */
	public static String appendParams(final Map<String, Object> params) {

		final StringBuilder url = new StringBuilder();

		try {
			//Append params as per query selection.
			if (params != null && !params.isEmpty()) {
				int i = 0;
				for (String key : params.keySet()) {
					if (i > 0) {
						url.append("&");
					}
					// A list under "fields" or "filter" is delegated to its own builder, and other
					// list keys are expanded inline below. An empty list appends nothing for that
					// key.
					if (params.get(key) instanceof List) {
						if (!((List) params.get(key)).isEmpty()) {
							switch (key) {
								case "fields":
									url.append(appendFieldParams((List) params.get(key)));
									break;
								case "filter":
									url.append(appendFilterParams((List) params.get(key)));
									break;
								default:
									int j = 0;
									Iterator it = ((List) params.get(key)).iterator();
									while (it.hasNext()) {
										Object value = it.next();
										if (j > 0) {
											url.append("&");
										}
										url.append(key);
										url.append("=");
										url.append(value);
										j++;
									}
									break;
							}
						}
					} else {
						url.append(key);
						url.append("=");
						String value = params.get(key) == null ? "" : URLEncoder.encode(params.get(key).toString(), "UTF-8");
						url.append(value);
					}
					i++;
				}
			}

		} catch (Exception e) {
			// On an exception the part built so far is returned, not null.
			Log.e(TAG, e.getLocalizedMessage());
		}
		return url.toString();
	}

	/**
	 * The "?" is always added, so null or empty params give a URL ending in a bare "?".
	 */
	public static String appendQueryParams(String url, final Map<String, Object> params) {

		return url + "?" + appendParams(params);

	}

	/**
	 * AlarmManager.cancel removes only alarms whose PendingIntent matches this one. The receiver
	 * class, the action and request code 1 together identify the alarm to cancel.
	 */
	public static void disableTokenAlarm(Context context) {
		Log.v(TAG, "Turning off repeated token refresh requests");
		final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null) {
			final Intent alarmIntent = new Intent(context, TokenRefreshReceiver.class);
			alarmIntent.setAction("com.jalvalia.action.tokenrefresh");
			// From Android S a PendingIntent must declare mutability, so FLAG_MUTABLE is added
			// only on those versions.
			final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
					: PendingIntent.FLAG_CANCEL_CURRENT;
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, flag);
			if (pendingIntent != null) {
				alarmMgr.cancel(pendingIntent);
				Log.v(TAG, "Successfully turned off pending intent");
			}
		}
	}

	/**
	 * Every pair, including the first, is prefixed with "&". For example, key "tag" with values
	 * [a,b] gives "&tag=a&tag=b", and null or empty values give null.
	 */
	public static String getQueryParam(String key, List<String> values) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		final StringBuilder queryBuilder = new StringBuilder();
		for (final String value : values) {
			queryBuilder.append("&");
			queryBuilder.append(key);
			queryBuilder.append("=");
			queryBuilder.append(value);
		}
		return queryBuilder.toString();
	}



	/**
	 * Test if the network is available.
	 *
	 * @param context application context (can get it by calling getApplicationContext())
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = manager.getActiveNetworkInfo();
		// A network that is still connecting counts as available.
		return network != null && network.isConnectedOrConnecting();
	}

	/**
	 * Null or empty input is rejected before the platform email pattern is applied.
	 */
	public static boolean isValidEmailAddress(final String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Copies hash_value from installer_prefs into bodyMap under "app_version". When no hash is
	 * stored, bodyMap is left unchanged and a debug line is logged.
	 */
	public static void populateAppHash(final Context context, final Map<String, Object> bodyMap) {
		final SharedPreferences pref = context.getSharedPreferences("installer_prefs", Context.MODE_PRIVATE);
		if (pref != null) {
			final String hashValue = pref.getString("hash_value", null);
			if (!StringUtils.isEmpty(hashValue)) {
				bodyMap.put("app_version", hashValue);
			} else {
				Log.d(TAG, "Application version (hash) is unavailable from shared preferences");
			}
		} else {
			Log.d(TAG, "Installer preferences is null and unexpected");
		}
	}

	/**
	 * Returns true only when the installed versionCode is higher than the one cached in
	 * installer_prefs. In that case it stores the new hash and code. An empty hash always returns
	 * false.
	 */
	public static boolean wasPackageUpdated(final Context context, final String hashValue) throws PackageManager.NameNotFoundException {
		if (StringUtils.isEmpty(hashValue)) {
			return false;
		}
		final PackageManager pm = context.getPackageManager();
		final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		if (packageInfo != null) {
			final SharedPreferences pref = context.getSharedPreferences("installer_prefs", Context.MODE_PRIVATE);
			if (pref != null) {
				final int actual = packageInfo.versionCode;
				// The first call with no cached code only records the current one. For example, it
				// stores 5 and returns false, because there is nothing yet to compare against.
				if (!pref.contains("app_version_code")) {
					pref.edit().putInt("app_version_code", actual).apply();
					return false;
				} else {
					final Integer cachedVersionCode = pref.getInt("app_version_code", -1);
					// A cached 6 with actual 5 counts as invalid and returns false. Nothing is
					// written, so the cached 6 remains.
					if (cachedVersionCode == -1 || actual < cachedVersionCode) {
						Log.e(TAG, "Invalid app version code");
						return false;
					}
					if(actual == cachedVersionCode) {
						// The package was not updated.
						return false;
					}
					// Reached only when actual is above the cache, for example cached 5 and actual
					// 6. The stored code becomes 6, so the next call with 6 returns false.
					pref.edit().putString("hash_value", hashValue).apply();
					pref.edit().putInt("app_version_code", actual).apply();

					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Method to write a Client Object to the providers persistent storage.
	 * @param obj The object to write to persistent storage
	 * @param operation The operation to perform with this object
	 */
	public static void writeObjectToStorage(Map<String, Object> obj, ClientObjectType clientObjectType, IClientObjectType.Operation operation, String key) {
		// Every failure here, including a missing session, context or resolver, is logged and
		// swallowed, so callers get no signal that the queue write failed.
		try {
			final Session session = (Session) Session.getInstance();
			if (session == null) {
				Log.e(TAG, "Invalid or null session, aborting offline write");
				return;
			}
			final Context context = session.getApplicationContext();
			if (context == null) {
				Log.e(TAG, "Invalid or null context, aborting offline write");
				return;
			}
			// The object and its type are stored as JSON text so the row can be rebuilt later.
			// Each new row starts with http_request_status "PENDING" and the current time in
			// milliseconds.
			String clientObjectJson = Constants.getSafeMapper().writeValueAsString(obj);
			String clientTypeJson = Constants.getSafeMapper().writeValueAsString(clientObjectType);
			String name = clientObjectType.getName();
			String requestTime = String.valueOf(System.currentTimeMillis());

			ContentValues values = new ContentValues();
			values.put("client_object_data", clientObjectJson);
			values.put("client_object_type", clientTypeJson);
			values.put("client_object_type_name", name);
			values.put("client_object_operation", String.valueOf(operation));
			values.put("request_time", requestTime);
			values.put("http_request_status", "PENDING");

			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver == null) {
				Log.e(TAG, "Failed to retrieve persistent storage. Have you defined the correct ContentResolver in your AndroidManifest.xml?");
				return;
			}

			// A CREATE always inserts a new row and does no lookup, so repeated creates queue
			// repeated rows.
			if (IClientObjectType.Operation.CREATE.equals(operation)) {
				Uri uri = contentResolver.insert(OfflineSyncProvider.OFFLINE_SYNC_URI, values);
				if (uri == null) {
					String msg = "Write to storage failed for " + obj.toString() + " of type " + clientObjectType.getName();
					Log.e(TAG, msg);
				} else {
					String msg = "Write to storage successful for " + obj.toString() + " and type " + clientObjectType.getName();
					Log.i(TAG, msg);
				}
			} else if (IClientObjectType.Operation.UPDATE.equals(operation)) {
				values.put("request_id", key);

				Cursor cursor = contentResolver.query(OfflineSyncProvider.OFFLINE_SYNC_URI, projection, selection, new String[]{key, String.valueOf(operation), name}, null);
				if (cursor == null) {
					return;
				}
				if (cursor.isClosed()) {
					return;
				}
				Uri uri;
				int count = cursor.getCount();
				// Only the first matching row is changed, and only while it is still PENDING. If
				// that row's status has already changed, zero rows are updated and a failure is
				// logged.
				if (count >= 1) {
					Log.i(TAG, "Updating record with KEY " + key);
					cursor.moveToFirst();
					Integer storageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					String operationWhereClause = "_id=? AND " +
							"http_request_status=? AND " +
							"client_object_type_name=? AND " +
							"client_object_operation=?";
					String[] operationWhereArgs = new String[]{storageId.toString(), "PENDING", name, String.valueOf(operation)};

					Integer updated = contentResolver.update(OfflineSyncProvider.OFFLINE_SYNC_URI, values, operationWhereClause, operationWhereArgs);

					if (updated == 1) {
						String msg = "Write to storage successful for UPDATE operation. " + "Update on record with id " + storageId + " succeeded";
						Log.i(TAG, msg);
					} else {
						String msg = "Update on record with id " + storageId + " failed";
						Log.e(TAG, msg);
					}
				} else {
					// With no queued row for this key, operation and type, the UPDATE is queued as
					// a new row carrying request_id.
					uri = contentResolver.insert(OfflineSyncProvider.OFFLINE_SYNC_URI, values);
					if (uri != null) {
						String msg = "Write to storage successful for UPDATE operation. " + "Create on record for Client Object update operation succeeded for " + key + " with URI " + uri.toString();
						Log.i(TAG, msg);
					} else {
						String msg = "Create on record for Client Object update operation failed for " + key + " with values " +
								values.toString();
						Log.e(TAG, msg);
					}
				}

				cursor.close();
			} else if (IClientObjectType.Operation.DELETE.equals(operation)) {
				values.put("request_id", key);

				Cursor cursor = contentResolver.query(OfflineSyncProvider.OFFLINE_SYNC_URI, projection, selection, new String[]{key, String.valueOf(operation), name}, null);
				if (cursor == null) {
					Log.e(TAG, "Null cursor from query operation");
					return;
				}
				if (cursor.isClosed()) {
					Log.e(TAG, "Cursor closed from query operation");
					return;
				}
				Uri uri;
				int count = cursor.getCount();
				// A DELETE already queued for the same key and type is not queued again. The
				// cursor is closed before returning.
				if (count >= 1) {
					Log.d(TAG, "Client object exists. Not writing to storage.");
					cursor.close();
					return;
				}
				uri = contentResolver.insert(OfflineSyncProvider.OFFLINE_SYNC_URI, values);
				if (uri != null) {
					String msg = "Delete on record for Client Object delete operation succeeded for " + key + " with URI " + uri.toString();
					Log.i(TAG, msg);
				} else {
					String msg = "Delete on record for Client Object delete operation failed for " + key + " with values " +
							values.toString();
					Log.e(TAG, msg);
				}
				cursor.close();
			}
		} catch (Exception e) {
			// obj and clientObjectType are used in this message, so if either of them is null the
			// message itself throws.
			Log.e(TAG, "Failed to write the " + obj.toString() + " of the type " + clientObjectType.getName() + " to the provider", e);
		}
	}
}
