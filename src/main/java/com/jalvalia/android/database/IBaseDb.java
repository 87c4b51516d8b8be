/*
 * Instance-level contract for a table: its column names, plus its creation and upgrade on a given
 * database.
 */
package com.jalvalia.android.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public interface IBaseDb {

	public abstract List<String> getColumns();

	public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

	public abstract void onCreate(SQLiteDatabase database);
}
