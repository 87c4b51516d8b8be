/*
 * Serves the OfflineSync table through a content provider. sUriMatcher maps the offlinesync path
 * to the whole table and offlinesync/<number> to one row. delete, update and query act on either
 * form, while insert accepts only the whole table. onCreate builds the OfflineSyncDB helper that
 * every operation opens; writes notify the request URI, and queries register that URI on their
 * cursor so observers learn of later changes. Projections are checked against
 * OfflineSyncDB.getColumns before any query runs.
 */
package com.jalvalia.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Set;

public class OfflineSyncProvider extends ContentProvider {

    private static final String TAG = OfflineSyncProvider.class.getSimpleName();


    // Database specific constants
    private static final String AUTHORITY = "com.jalvalia.sdk.offlinesync.provider";
    private static final String OFFLINE_SYNC_BASE_PATH = "offlinesync";
    /**
     * Clients address the whole table with this URI and a single request row by appending its
     * numeric _id.
     */
    public static final Uri OFFLINE_SYNC_URI = Uri.parse("content://" + AUTHORITY 
            + "/" + OFFLINE_SYNC_BASE_PATH);
    
    // Constants to identify the requested operation
    private static final int OFFLINE_CONTENT = 1;
    private static final int OFFLINE_CONTENT_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        sUriMatcher.addURI(AUTHORITY, OFFLINE_SYNC_BASE_PATH, OFFLINE_CONTENT);
        // # matches digits only, so splicing getLastPathSegment into the _id conditions below
        // always yields a numeric comparison.
        sUriMatcher.addURI(AUTHORITY, OFFLINE_SYNC_BASE_PATH + "/#", OFFLINE_CONTENT_ID);
    }

    // database
    private OfflineSyncDB offlineSyncDB;
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        Log.i(TAG, "Deleting values from table " + OfflineSyncDB.OFFLINESYNC_TABLE_NAME
        + " with selection " + selection + " and selectionArgs " + 
                Arrays.toString(selectionArgs));
        int uriType = sUriMatcher.match(uri);
        // The database is opened before the URI is checked, so even an unknown URI opens it before
        // the IllegalArgumentException is thrown.
        SQLiteDatabase sqlDB = offlineSyncDB.getWritableDatabase();

        switch (uriType) {
            case OFFLINE_CONTENT:
                rowsDeleted = sqlDB.delete(OfflineSyncDB.OFFLINESYNC_TABLE_NAME, selection, selectionArgs);
                break;
            case OFFLINE_CONTENT_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(OfflineSyncDB.OFFLINESYNC_TABLE_NAME,
                            OfflineSyncDB.ID + "=" + uri.getLastPathSegment(),
                            null);
                } else {
                    // Deleting .../offlinesync/5 with selection "http_request_status=?" runs
                    // "_id=5 AND http_request_status=?" with the caller's args.
                    rowsDeleted = sqlDB.delete(OfflineSyncDB.OFFLINESYNC_TABLE_NAME,
                            OfflineSyncDB.ID + "=" + uri.getLastPathSegment()
                            + " AND " + selection,
                            selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI. URI list :" + sUriMatcher.toString());
        }
        // notify observers of the change
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "Querying table " + OfflineSyncDB.OFFLINESYNC_TABLE_NAME
        + " selection " + selection + " and selectionArgs " + Arrays.toString(
                selectionArgs));
        Cursor cursor;
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase sqlDB = offlineSyncDB.getWritableDatabase();
        // The projection is checked before the URI type is examined, so a bad column fails with a
        // RuntimeException even on an unknown URI.
        int uriType = sUriMatcher.match(uri);
        // Check if the caller has requested a column which does not exist
        checkColumns(projection);
        // Set the table before querying the database
        queryBuilder.setTables(OfflineSyncDB.OFFLINESYNC_TABLE_NAME);

        // Only row URIs narrow the query; the collection URI relies on the caller's selection
        // alone.
        switch (uriType) {
            case OFFLINE_CONTENT:
                break;
            case OFFLINE_CONTENT_ID:
                // Adding the id to the original query
                queryBuilder.appendWhere(OfflineSyncDB.ID + "="
                        + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI URL list : " + 
            sUriMatcher.toString());
        }

        // The builder joins any appended _id condition to the selection with AND. A null sortOrder
        // leaves the order up to SQLite.
        cursor = queryBuilder.query(sqlDB, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * A null projection means all columns and is accepted. Each requested name must be in
     * OfflineSyncDB.getColumns; the first unknown name aborts with a RuntimeException that names
     * it and lists the valid set.
     */
    private void checkColumns(String[] projection) {
        if (projection != null) {
            Set<String> availableColumns = OfflineSyncDB.getColumns();
            // Check if all columns which are requested are available
            for (String s : projection) {
                if (!availableColumns.contains(s)) {
                    throw new RuntimeException(s
                            + " cannot be a valid column. [" + 
                            availableColumns.toString() + "]");
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI form.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i(TAG, "Inserting into table " + OfflineSyncDB.OFFLINESYNC_TABLE_NAME
        + " with values "  + values.toString());
        SQLiteDatabase sqlDB =
                offlineSyncDB.getWritableDatabase();
        long id = 0;
        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
            case OFFLINE_CONTENT:
                // SQLiteDatabase.insert returns -1 on failure, for instance when request_time or
                // another NOT NULL column is missing. The returned URI then ends in /-1, and
                // observers are still notified.
                id = sqlDB.insert(OfflineSyncDB.OFFLINESYNC_TABLE_NAME, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI. URI list :" + 
            sUriMatcher.toString());
        }
        // notify observers of the change
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row URI is the request URI plus the id, e.g. .../offlinesync with id 12 gives
        // .../offlinesync/12, which the row form of query, update and delete accepts.
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public boolean onCreate() {
        Log.i(TAG, "Creating database with name " +
                OfflineSyncDB.OFFLINESYNC_TABLE_NAME + " for provider " + TAG);
        // The database file takes the table name and version 1. Raising the version later triggers
        // OfflineSyncDB.onUpgrade, which drops every queued row.
        offlineSyncDB = new OfflineSyncDB(getContext(),
                OfflineSyncDB.OFFLINESYNC_TABLE_NAME, null, 1);
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Log.i(TAG, "Updating values on table " + OfflineSyncDB.OFFLINESYNC_TABLE_NAME
        + " with values " + values + " and selection " + selection + " and selectionArgs "
                        + Arrays.toString(selectionArgs));
        int rowsUpdated = 0;
        int uriType = sUriMatcher.match(uri);
        SQLiteDatabase sqlDB = offlineSyncDB.getWritableDatabase();
        switch (uriType) {
            case OFFLINE_CONTENT:
                rowsUpdated = sqlDB.update(OfflineSyncDB.OFFLINESYNC_TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case OFFLINE_CONTENT_ID:
                // Same _id splicing as delete. With no selection, selectionArgs are dropped
                // because the clause has no placeholders to bind.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(OfflineSyncDB.OFFLINESYNC_TABLE_NAME,
                            values,
                            OfflineSyncDB.ID + "=" + uri.getLastPathSegment(), null);
                } else {
                    rowsUpdated = sqlDB.update(OfflineSyncDB.OFFLINESYNC_TABLE_NAME,
                            values,
                            OfflineSyncDB.ID + "=" + uri.getLastPathSegment()
                            + " AND "
                            + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI. URI list :" + 
            sUriMatcher.toString());
        }
        // notify observers of the change
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
