/*
 * Replays storage operations recorded while offline. It reads every row of the offline sync
 * provider whose status is "PENDING" and whose operation is CREATE, UPDATE or DELETE, rebuilds the
 * ClientObjectType, data map and operation from that row's JSON, and performs the matching create,
 * update or remove. Each handled row's status is then overwritten with "200", or with "400" plus
 * the exception message, which takes it out of the pending query. Successful rows are also
 * reported to the session's offline listeners on the main thread through a Handler. A Context
 * stored by startOfflineSync and an initialised Session with an auth token are required; without
 * them it stops before touching any row.
 */
package com.jalvalia.android.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.impl.ClientObject;
import com.jalvalia.android.api.impl.ClientObjectType;
import com.jalvalia.android.api.impl.OfflineData;
import com.jalvalia.android.api.impl.Session;
import com.jalvalia.android.api.listeners.OfflineListener;
import com.jalvalia.android.provider.OfflineSyncProvider;
import com.jalvalia.android.utils.Constants;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reflection.FieldUtils;

import com.jalvalia.android.utils.StringUtils;

public class OfflineSyncService extends IntentService {

    private static final String TAG = OfflineSyncService.class.getSimpleName();

    /**
     * Static and written only by startOfflineSync; onHandleIntent uses it for every content
     * resolver call and toast, so starting the service any other way leaves it null.
     */
    private static Context mContext = null;

    /**
     * Created when the service is constructed on the main thread, so posted toasts and listener
     * calls run there rather than on the worker thread.
     */
    private Handler handler = new Handler();

    /**
     * The four placeholders are filled in order from selectionArgs: the status first, then the
     * three allowed operations.
     */
    private static final String selection = "http_request_status=? AND " +
            "(client_object_operation=? OR client_object_operation=? OR client_object_operation=?)";

    private static String[] projection = new String[]{"_id", "request_id", "client_object_operation",
            "client_object_type", "client_object_data", "request_time", "http_request_status"};

    /**
     * Operations are matched by the enum's string form, the same text later passed to
     * Operation.valueOf.
     */
    private static final String[] selectionArgs = new String[] {"PENDING", String.valueOf(IClientObjectType.Operation.CREATE),
            String.valueOf(IClientObjectType.Operation.UPDATE), String.valueOf(IClientObjectType.Operation.DELETE)};

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public OfflineSyncService() {
        super("OfflineSyncService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    public void onHandleIntent(Intent intent) {

        // The platform can pass null here when the service is restarted; such a call syncs
        // nothing.
        if (intent == null) {
            return;
        }

        try {
            // A null session or an exception while fetching it both end the sync without touching
            // rows, so those rows stay PENDING for the next start.
            if (Session.getInstance() == null) {
                Log.e(TAG, "Session might be null or not initialized, aborting offline sync");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Uninitialized session/exception occurred while obtaining session, aborting offline sync");
            return;
        }

        String authToken = null;

        // getAuthToken may also throw, which likewise stops the sync with every row left
        // untouched.
        try {
            authToken = Session.getInstance().getAuthToken();
        } catch (Exception e) {
            Log.e(TAG, "Error obtaining auth token,can't continue " , e);
            Log.d(TAG, "Can't continue because a session is needed to perform these operations");
            return;
        }

        if (StringUtils.isEmpty(authToken)) {
            Log.e(TAG, "Null or empty auth token. Aborting offline sync");
            // The toast is posted through handler so it is shown from the main thread.
            handler.post(() -> Toast.makeText(mContext, "Authorization failed", Toast.LENGTH_LONG).show());
            return;
        }

        Map<String, String> requestHeaders = new HashMap<>();

        // One ContentValues is reused for every status write and cleared before each, so no column
        // from one row's update carries into the next.
        ContentValues values = new ContentValues();
        Cursor cursor = null;

        boolean isSuccessful;

        requestHeaders.put("Authorization", "Bearer " + authToken);
        try {

            cursor = mContext.getContentResolver().query(OfflineSyncProvider.OFFLINE_SYNC_URI,
                    projection, selection, selectionArgs, null);

            // A null, closed or empty result ends the sync; otherwise the cursor is placed on the
            // first row so the loop below can read it.
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                } else {
                    return;
                }
            } else {
                // no results, so return
                return;
            }

            // Every path through the body must call moveToNext, before a continue or at the
            // bottom, or the loop would read the same row forever.
            while (!cursor.isAfterLast()) {

                String jsonObjectData = cursor.getString(cursor.getColumnIndexOrThrow("client_object_data"));
                String jsonObjectType = cursor.getString(cursor.getColumnIndexOrThrow("client_object_type"));
                String operation = cursor.getString(cursor.getColumnIndexOrThrow("client_object_operation"));
                // The row's _id identifies it in every status update, while request_id is the
                // value written into the object's id for updates.
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String requestId = cursor.getString(cursor.getColumnIndexOrThrow("request_id"));

                // The mapper comes from Constants.getSafeMapper and is fetched again for each row.
                ObjectMapper mapper = Constants.getSafeMapper();
                Map result = null;

                ClientObjectType clientObjectType = null;
                ClientObject clientObject = null;
                IClientObjectType.Operation operationType = null;

                // Transform requested data into its original form
                try {
                    // Empty columns leave their value null: missing data gives a null map that is
                    // still passed on, while a missing type or operation makes the row be skipped
                    // below.
                    if (!StringUtils.isEmpty(jsonObjectData)) {
                        result = mapper.readValue(jsonObjectData, Map.class);
                    }

                    if (!StringUtils.isEmpty(jsonObjectType)) {
                        clientObjectType = mapper.readValue(jsonObjectType, ClientObjectType.class);
                    }

                    if (!StringUtils.isEmpty(operation)) {
                        operationType = IClientObjectType.Operation.valueOf(operation);
                    }
                } catch (Exception e) {
                    // An unreadable row is skipped like one without a type, so the rows after it still sync
                    Log.e(TAG, "Unreadable offline record, aborting operation", e);
                    cursor.moveToNext();
                    continue;
                }

                // Rows skipped here, like unreadable ones above, get no status update, so they
                // stay PENDING and are read again by the next sync.
                if (clientObjectType == null) {
                    Log.e(TAG, "Null client object type, aborting operation");
                    cursor.moveToNext();
                    continue;
                } else if (operationType == null) {
                    Log.e(TAG, "Null operation type, aborting operation");
                    cursor.moveToNext();
                    continue;
                }

                if (IClientObjectType.Operation.CREATE.equals(operationType)) {

                    String failureReason = null;

                    try {
                        // create builds the object from the stored map; any exception marks the
                        // row as failed with its message instead of stopping the loop.
                        clientObject = clientObjectType.create(result);
                        isSuccessful = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to create client object with data " + result +
                                " and type " + clientObjectType.getName(), e);
                        isSuccessful = false;
                        failureReason = e.getMessage();
                    }

                    if (isSuccessful) {

                        // Notify the offline listeners on the handler's thread
                        final OfflineData offlineData = new OfflineData(clientObjectType, operationType, clientObject);

                        // The listener list is fetched on the worker thread, and the Runnable
                        // iterates that same list object later on the main thread.
                        final List<OfflineListener> offlineListeners = Session.getInstance().getOfflineListeners();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (offlineListeners != null && !offlineListeners.isEmpty()) {
                                    for (OfflineListener offlineListener : offlineListeners) {
                                        offlineListener.onOfflineWriteOperationFinished(offlineData);
                                    }
                                }
                            }
                        });

                        // Update db http_request_status column with SUCCESS
                        values.clear();
                        // HTTP_OK writes "200" into the status column; since the query selects
                        // only "PENDING", this row is not replayed again. Only an update touching
                        // exactly one row is logged.
                        values.put("http_request_status", String.valueOf(HttpURLConnection.HTTP_OK));
                        int rowsUpdated = mContext.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI,
                                values, "_id=?", new String[]{String.valueOf(id)});

                        if (rowsUpdated == 1) {
                            Log.i(TAG, "Status successfully updated");
                        }
                    } else {
                        // Update db http_request_status column with FAILURE
                        values.clear();
                        // HTTP_BAD_REQUEST writes "400" along with the exception's message, which
                        // may be null; the row also leaves the pending set, so this service does
                        // not retry it.
                        values.put("http_request_status", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                        values.put("failure_reason", failureReason);
                        int rowsUpdated = mContext.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI,
                                values, "_id=?", new String[]{String.valueOf(id)});

                        if (rowsUpdated == 1) {
                            Log.i(TAG, "Failure status successfully updated");
                        }
                    }

                } else if (IClientObjectType.Operation.UPDATE.equals(operationType)) {

                    String failureReason = null;

                    // For an update the object is built from the type and map, its id is then set
                    // by reflection to the row's request_id, and only then is update applied with
                    // the same map.
                    isSuccessful = false;
                    try {
                        clientObject = new ClientObject(clientObjectType, result);
                        Field field = FieldUtils.getIdField();
                        // Without the id field the row is skipped before any status write, so it
                        // stays PENDING; the continue also bypasses the moveToNext at the loop's
                        // end, which is why the cursor is advanced first.
                        if (field == null) {
                            Log.e(TAG, "id field unavailable/null from ClientObject");
                            cursor.moveToNext();
                            continue;
                        }
                        // If set throws, the exception is caught below and recorded as this row's
                        // failure reason.
                        field.set(clientObject, requestId);

                        clientObject.update(result);
                        isSuccessful = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to update client object with data " + result +
                                " and type " + clientObjectType.getName(), e);
                        isSuccessful = false;
                        failureReason = e.getMessage();
                    }

                    if (isSuccessful) {
                        // Notify the offline listeners on the handler's thread
                        final OfflineData offlineData = new OfflineData(clientObjectType, operationType, clientObject);

                        final List<OfflineListener> offlineListeners = Session.getInstance().getOfflineListeners();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (offlineListeners != null && !offlineListeners.isEmpty()) {
                                    for (OfflineListener offlineListener : offlineListeners) {
                                        offlineListener.onOfflineWriteOperationFinished(offlineData);
                                    }
                                }
                            }
                        });

                        // Update db http_request_status column with SUCCESS
                        values.clear();
                        values.put("http_request_status", String.valueOf(HttpURLConnection.HTTP_OK));
                        int rowsUpdated = mContext.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI,
                                values, "_id=?", new String[]{String.valueOf(id)});

                        if (rowsUpdated == 1) {
                            Log.i(TAG, "Status successfully updated");
                        }
                    } else {
                        // Update db http_request_status column with FAILURE
                        values.clear();
                        values.put("http_request_status", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                        values.put("failure_reason", failureReason);
                        int rowsUpdated = mContext.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI,
                                values, "_id=?", new String[]{String.valueOf(id)});

                        if (rowsUpdated == 1) {
                            Log.i(TAG, "Failure status successfully updated");
                        }
                    }

                } else if (IClientObjectType.Operation.DELETE.equals(operationType)) {

                    String failureReason = null;

                    try {
                        // Delete builds a ClientObject from the stored map without setting its id,
                        // then removes it; a failed remove is recorded like the other operations.
                        clientObject = new ClientObject(clientObjectType, result);
                        clientObject.remove();
                        isSuccessful = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to remove client object from local storage with data " + result +
                                " and type " + clientObjectType.getName(), e);
                        isSuccessful = false;
                        failureReason = e.getMessage();
                    }

                    if (isSuccessful) {
                        // Notify the offline listeners on the handler's thread
                        final OfflineData offlineData = new OfflineData(clientObjectType, operationType, clientObject);

                        final List<OfflineListener> offlineListeners = Session.getInstance().getOfflineListeners();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (offlineListeners != null && !offlineListeners.isEmpty()) {
                                    for (OfflineListener offlineListener : offlineListeners) {
                                        offlineListener.onOfflineWriteOperationFinished(offlineData);
                                    }
                                }
                            }
                        });

                        // Update db http_request_status column with SUCCESS
                        values.clear();
                        values.put("http_request_status", String.valueOf(HttpURLConnection.HTTP_OK));
                        int rowsUpdated = mContext.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI,
                                values, "_id=?", new String[]{String.valueOf(id)});

                        if (rowsUpdated == 1) {
                            Log.i(TAG, "Status successfully updated");
                        }
                    } else {
                        // Update db http_request_status column with FAILURE
                        values.clear();
                        values.put("http_request_status", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                        values.put("failure_reason", failureReason);
                        int rowsUpdated = mContext.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI,
                                values, "_id=?", new String[]{String.valueOf(id)});

                        if (rowsUpdated == 1) {
                            Log.i(TAG, "Failure status successfully updated");
                        }
                    }
                } else {
                    // Any other operation is marked as failed without a reason
                    String failureReason = null;

                    values.clear();
                    values.put("http_request_status", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                    values.put("failure_reason", failureReason);
                    int rowsUpdated = mContext.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI,
                            values, "_id=?", new String[]{String.valueOf(id)});

                    if (rowsUpdated == 1) {
                        Log.i(TAG, "Failure status successfully updated");
                    }
                }
                // Reached after every handled operation, moving past the row whose status was just
                // written.
                cursor.moveToNext();
            }
        } catch (final Exception e) {
            // Any exception outside the per-row try blocks, such as a failed status update or
            // listener lookup, ends the whole pass; rows not yet reached stay PENDING.
            Log.e(TAG, "Failed to complete offline sync operations", e);
        } finally {
            // The cursor is closed on every exit path, including the early returns inside the try.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Called by the connectivity receiver; the Context given by the latest caller is kept in the
     * static field for every later sync. Repeated calls queue more intents, which IntentService
     * handles one at a time on its single worker thread, each re-querying the pending rows.
     */
    public static void startOfflineSync(Context context) {
        mContext = context;
        context.startService(new Intent(context, OfflineSyncService.class));
    }
}
