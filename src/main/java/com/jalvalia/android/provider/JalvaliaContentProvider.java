/*
 * Exposes the psa table of a SQLite database to other components as a content provider.
 * sUriMatcher sorts request URIs into a whole-table form and a single-row form that ends in a
 * numeric id. Each operation switches on that match, opens the database through psaDbHelper (built
 * in onCreate), and adds an _id condition for the single-row form. Writes call notifyChange on the
 * request URI and queries register that URI on the returned cursor, so observers of a URI see
 * later changes made through it. Query projections are checked against the column list that PSADb
 * returns from a static _getColumns method found by reflection.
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

import com.jalvalia.android.database.DBHelper;
import com.jalvalia.android.database.PSADb;

import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class JalvaliaContentProvider extends ContentProvider {
    private static final String TAG = JalvaliaContentProvider.class.getSimpleName();

    // Database specific constants
    private static final String AUTHORITY = "com.jalvalia.sdk.contentprovider";
    private static final String PSA_BASE_PATH = "psa_base_path";
    /**
     * Clients use this URI for the whole table and append a numeric id for a single row.
     */
    public static final Uri PSA_URI = Uri.parse("content://" + AUTHORITY + "/" + PSA_BASE_PATH);

    // Constants to identify the requested operation
    private static final int PSA_CONTENT = 1;
    private static final int PSA_CONTENT_ID = 2;

    /**
     * Unregistered URIs match as NO_MATCH, which every operation turns into
     * IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, PSA_BASE_PATH, PSA_CONTENT);
        // # matches only a numeric segment, so getLastPathSegment on a PSA_CONTENT_ID URI is
        // always digits when it is spliced into the _id= clauses below.
        sUriMatcher.addURI(AUTHORITY, PSA_BASE_PATH + "/#", PSA_CONTENT_ID);
    }

    // database
    private DBHelper psaDbHelper;
    private DBHelper pollDbHelper;
    private DBHelper pollChoiceDbHelper;

    /**
     * A null projection means all columns and skips the check. Otherwise the static _getColumns of
     * cls is called by reflection and must return a List of names. Any failure to find or call it
     * becomes a RuntimeException, and one unknown name fails the whole query with
     * IllegalArgumentException. Duplicate requested names collapse in the set and are checked
     * once.
     */
    private void checkColumns(String[] projection, Class cls) {
        if (projection != null) {
            // Check if the caller has requested a column which does not exist
            Set<String> requestedColumns =
                    Sets.newHashSet(Arrays.asList(projection));
            Set<String> availableColumns;
            try {
                Method getColumnsMethod = cls.getDeclaredMethod("_getColumns");
                // cls is passed as the receiver, which reflection ignores for a static method. If
                // _getColumns were an instance method, the call would fail and end in the
                // RuntimeException below.
                List<String> availableColumnsList = (List<String>) getColumnsMethod.invoke(cls);
                availableColumns = Sets.newHashSet(availableColumnsList);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                throw new RuntimeException("getColumns method not implemented in " + cls.getCanonicalName());
            }
            // Check if all requested columns are available
            for (String requestedColumn : requestedColumns) {
                if (!availableColumns.contains(requestedColumn)) {
                    throw new IllegalArgumentException("Available columns does not contain all  all of requested columns for " + cls.getCanonicalName());
                }
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        Log.i(TAG, "Deleting values from database psa");
        SQLiteDatabase sqlDB;
        switch (sUriMatcher.match(uri)) {
            case PSA_CONTENT:
                sqlDB = psaDbHelper.getWritableDatabase();
                rowsDeleted = sqlDB.delete("psa", selection, selectionArgs);
                break;
            case PSA_CONTENT_ID:
                sqlDB = psaDbHelper.getWritableDatabase();
                if (TextUtils.isEmpty(selection)) {
                    // Deleting .../psa_base_path/7 with no selection removes only row 7. With
                    // selection "read=1" the clause becomes "_id=7 AND read=1", bound with the
                    // caller's args.
                    rowsDeleted = sqlDB.delete("psa", "_id=" + uri.getLastPathSegment(), null);
                } else {
                    rowsDeleted = sqlDB.delete("psa", "_id=" + uri.getLastPathSegment() + " AND " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        // notify observers of the change
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI form.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Logs the "psa" entry of values, which is null when the caller did not supply one.
        Log.i(TAG, "Inserting values into database with name " + values.getAsString("psa"));
        SQLiteDatabase sqlDB;
        long id;
        switch (sUriMatcher.match(uri)) {
            case PSA_CONTENT:
                sqlDB = psaDbHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, so a failed insert still notifies
                // observers and returns a URI ending in /-1. Row URIs are rejected by the default
                // branch.
                id = sqlDB.insert("psa", null, values);
                // notify observers of the change
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(uri + "/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI");
        }


    }

    @Override
    public boolean onCreate() {
        psaDbHelper = new DBHelper(getContext(), "psa", null, 1, PSADb.class);
        // Only psaDbHelper is built here; returning true reports that the provider started.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase sqlDB;
        // Check if the caller has requested a column which does not exist

        // Set the table before querying the database
        switch (sUriMatcher.match(uri)) {
            case PSA_CONTENT:
            case PSA_CONTENT_ID:
                checkColumns(projection, PSADb.class);
                queryBuilder.setTables("psa");
                break;
            default:
                break;
        }

        switch (sUriMatcher.match(uri)) {
            case PSA_CONTENT:
                sqlDB = psaDbHelper.getWritableDatabase();
                break;
            // SQLiteQueryBuilder joins the appended _id=N with the caller's selection using AND.
            case PSA_CONTENT_ID:
                // Adding the id to the original query
                queryBuilder.appendWhere("_id="
                        + uri.getLastPathSegment());
                sqlDB = psaDbHelper.getWritableDatabase();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // Registering the request URI on the cursor lets observers requery when insert, update or
        // delete notifies that same URI.
        cursor = queryBuilder.query(sqlDB, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        Log.i(TAG, "Updating values in database psa with uri " + uri);
        SQLiteDatabase sqlDB;
        switch (sUriMatcher.match(uri)) {
            case PSA_CONTENT:
                sqlDB = psaDbHelper.getWritableDatabase();
                rowsUpdated = sqlDB.update("psa", values, selection, selectionArgs);
                break;
            case PSA_CONTENT_ID:
                sqlDB = psaDbHelper.getWritableDatabase();
                // Same _id splicing as delete: updating .../psa_base_path/3 with no selection
                // changes only row 3.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("psa", values, "_id=" + uri.getLastPathSegment(), null);
                } else {
                    rowsUpdated = sqlDB.update("psa", values, "_id=" + uri.getLastPathSegment() + " AND " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        // notify observers of the change
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;

    }
}
