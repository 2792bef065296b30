/*
 * Opens the app's SQLite database through SQLiteOpenHelper. On first creation it builds both
 * tables and their unique indexes, and on every open it adds the two per-user temporary views that
 * DataBaseUtil queries. Upgrades do nothing.
 */
package com.rensavan.joke.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		
	}

	public SQLiteDatabase openDBWithUserId(int cuserId){
		SQLiteDatabase tSQLDB = getWritableDatabase();
		
		// Temp views belong to this connection and "if not exists" keeps the first one made, so a
		// different user id needs a fresh connection.
		tSQLDB.execSQL(String.format(DataBaseUtil.SQL_CREATE_VIEW_DATA, cuserId));
		tSQLDB.execSQL(String.format(DataBaseUtil.SQL_CREATE_VIEW_USER, cuserId));

		return tSQLDB;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DataBaseUtil.SQL_CREATE_TABLE_DATA);
		
		db.execSQL(DataBaseUtil.SQL_CREATE_TABLE_USER);
		
		
		
		db.execSQL(DataBaseUtil.SQL_CREATE_INDEX_IDKEY);

		db.execSQL(DataBaseUtil.SQL_CREATE_INDEX_USERKEY);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
