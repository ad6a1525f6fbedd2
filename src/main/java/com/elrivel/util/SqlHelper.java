/*
 * Opens or creates the local SQLite database that holds one table with an auto-increment id and a
 * name column.
 */
package com.elrivel.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 保存登录过的服务器地址（表 cg_service）；SimpleCursorAdapter 需要 _id 列
 */
public class SqlHelper extends SQLiteOpenHelper {

	public SqlHelper(Context context) {
		// Version 1; onUpgrade does nothing, so raising the version would keep the existing table
		// unchanged.
		super(context, "cg.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cg_service (_id INTEGER PRIMARY KEY AUTOINCREMENT, serName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
