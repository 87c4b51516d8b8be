/*
 * Defines the psa table's column names and creation SQL, and creates or rebuilds that table in a
 * given SQLite database. The static _onCreate mirrors onCreate so that DBHelper can call it
 * reflectively without an instance, while upgrades go through the instance onUpgrade. Both
 * column-list methods return what PsaColumns supplies.
 */
package com.jalvalia.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import columns.PsaColumns;

public final class PSADb implements IBaseDb {
	
	public static final String PSA = "psa";
	
	public static final String ID = "_id";
	public static final String ANNOUNCEMENT_ID = "announcement_id";
	public static final String APPLICATION_NAME = "application_name";
	public static final String USER = "user";
	public static final String EXPIRATION_TIME = "expiration_time";
	public static final String MESSAGE = "message";
	public static final String OBJECT = "object";
	public static final String OBJECT_ID = "object_id";
	

	private static final List<String> fields = new ArrayList<>();
	
	
	/**
	 * announcement_id, expiration_time and message are NOT NULL, so an insert without any of them
	 * fails; SQLite assigns _id itself.
	 */
	private static final String PSADB_CREATE = "create table "
			+ PSA + "("
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ANNOUNCEMENT_ID + " INTEGER NOT NULL, "
			+ APPLICATION_NAME + " TEXT, "
			+ USER + " TEXT, "
			+ EXPIRATION_TIME + " TEXT NOT NULL, "
			+ MESSAGE + " TEXT NOT NULL, "
			+ OBJECT + " TEXT, "
			+ OBJECT_ID + " INTEGER);";

	public static List<String> _getColumns() {
		return PsaColumns.getColumns();
	}

	public List<String> getColumns() {
		return PsaColumns.getColumns();
	}

	public static void _onCreate(SQLiteDatabase database) {
		database.execSQL(PSADB_CREATE);
		
	}

	public void onCreate(SQLiteDatabase database) {
		database.execSQL(PSADB_CREATE);
		
	}

	/**
	 * Ignores both version numbers: every upgrade drops the table, losing all of its rows, and
	 * recreates it empty.
	 */
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(getClass().getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion
				+ " which will remove destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + PSA);
		onCreate(database);
	}
}
