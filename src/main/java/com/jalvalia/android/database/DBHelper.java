/*
 * Opens an SQLite database and delegates table creation and upgrades, by reflection, to a table
 * class given at construction. onCreate calls that class's static _onCreate. onUpgrade builds an
 * instance through its no-argument constructor and calls that instance's onUpgrade.
 */
package com.jalvalia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Method;

public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper";
	
	/**
	 * Table class whose _onCreate and onUpgrade methods are looked up by reflection.
	 */
	private Class mBasedb;
	
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Class basedb) {
		super(context, name, factory, version);
		mBasedb = basedb;
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {

		try {
			// getDeclaredMethod matches the parameter type exactly against the database's runtime
			// class. Unlike in onUpgrade, any lookup or invocation failure here is only logged.
			Method method = mBasedb.getDeclaredMethod("_onCreate", database.getClass());
			method.invoke(mBasedb, database);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Failures here are logged and rethrown, so the open fails and its caller is told. The upgrade hook is
	 * the class's instance onUpgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		try {
			Method method = mBasedb.getDeclaredMethod("onUpgrade", database.getClass(), int.class, int.class);
			method.invoke(mBasedb.getDeclaredConstructor().newInstance(), database, oldVersion, newVersion);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			throw new RuntimeException(e);
		}
	}	
}
