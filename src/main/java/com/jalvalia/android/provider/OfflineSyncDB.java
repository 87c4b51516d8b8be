/*
 * Defines and creates the OfflineSync table, which holds one row per queued request with its
 * serialized client object, type, operation, request status, failure reason and time. onCreate
 * runs the CREATE statement when the database is first made, and onUpgrade drops the table and
 * recreates it. The static column set lets a provider validate projections before querying.
 */
package com.jalvalia.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class OfflineSyncDB extends SQLiteOpenHelper
{
    /**
     * Filled by the static block further down. Static initializers run in textual order, so this
     * set already exists when the names are added.
     */
    private static final Set<String> columns = new HashSet<String>();

    public OfflineSyncDB(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
   
    public static final String OFFLINESYNC_TABLE_NAME = "OfflineSync";

    public static final String ID = "_id";
    public static final String REQUEST_ID = "request_id";
    public static final String CLIENT_OBJECT_DATA = "client_object_data";
    public static final String CLIENT_OBJECT_TYPE = "client_object_type";
    public static final String CLIENT_OBJECT_TYPE_NAME = "client_object_type_name";
    public static final String CLIENT_OBJECT_OPERATION = "client_object_operation";
    public static final String REQUEST_STATUS = "http_request_status";
    public static final String FAILURE_REASON = "failure_reason";
    public static final String REQUEST_TIME = "request_time";
    
    /**
     * Only request_id, http_request_status and failure_reason may be null. Inserting a row that
     * lacks any of the other four data columns fails on its NOT NULL constraint. AUTOINCREMENT
     * keeps SQLite from reusing an _id after its row is deleted.
     */
    private static final String OFFLINESYNC_CREATE_STRING = 
            "create table " + OFFLINESYNC_TABLE_NAME + "(" + 
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            REQUEST_ID + " INTEGER, " +
            CLIENT_OBJECT_DATA + " TEXT NOT NULL, " +
            CLIENT_OBJECT_TYPE + " TEXT NOT NULL, " +
            CLIENT_OBJECT_TYPE_NAME + " TEXT NOT NULL, " +
            CLIENT_OBJECT_OPERATION + " TEXT NOT NULL, " +
            REQUEST_STATUS + " TEXT, " +
            FAILURE_REASON + " TEXT, " +
            REQUEST_TIME + " TEXT NOT NULL);";

    static {
        columns.add(ID);
        columns.add(REQUEST_ID);
        columns.add(CLIENT_OBJECT_DATA);
        columns.add(CLIENT_OBJECT_TYPE);
        columns.add(CLIENT_OBJECT_TYPE_NAME);
        columns.add(CLIENT_OBJECT_OPERATION);
        columns.add(REQUEST_STATUS);
        columns.add(FAILURE_REASON);
        columns.add(REQUEST_TIME);
    }

    /**
     * Returns the shared set itself, so a caller that modifies it changes what every later
     * projection check accepts.
     */
    public static Set<String> getColumns() {
        return columns;
    }
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(OFFLINESYNC_CREATE_STRING);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(OfflineSyncDB.class.getSimpleName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + " which will remove destroy all old data");
        // Any version change throws away every queued row instead of migrating it; onCreate then
        // rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + OFFLINESYNC_TABLE_NAME);
        onCreate(db);
    }
}
