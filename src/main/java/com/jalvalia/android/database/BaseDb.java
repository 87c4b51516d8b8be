/*
 * Static no-op defaults for a table's schema hooks: no columns, nothing created and nothing
 * upgraded.
 */
package com.jalvalia.android.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

public abstract class BaseDb {

	public static List<String> getColumns() {
		return Collections.emptyList();
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public static void onCreate(SQLiteDatabase database) {
	}
}
