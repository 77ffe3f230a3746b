/*
 * Opens the app's SQLite file and creates its three tables the first time the database is opened.
 * The column defaults give new rows zeroed sync times and bind flags and a logged-out state.
 */
package com.selvebex.blewatch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's database with the three tables that DataBaseUtil reads and writes: datainfo
 * (the watch's records, ltime in GMT+0), userinfo (accounts, one of them marked islogin = 1) and
 * goalinfo (weekly goals by the week's Monday).
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "blewatch.db";
	private static final int DB_VERSION = 1;
	/**
	 * Kept only so that getContext can return the context given to the constructor.
	 */
	private Context mContext;

	public DataBaseOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" makes each statement a no-op when its table is already there.
		db.execSQL("create table if not exists datainfo (id integer primary key autoincrement,"
				+ " iadding_id integer, itype integer, ivalue integer, itimezone integer, ltime text)");
		// islogin defaults to 0, so an inserted account counts as logged out until a later update
		// sets it to 1.
		db.execSQL("create table if not exists userinfo (id integer primary key autoincrement,"
				+ " iadding_id integer, cadding_token text, cnickname text default '', cphone text,"
				+ " cemail text, cweibo_token text, cweiboname text, isweibo_bind integer default 0,"
				+ " cqq_token text, cqqname text, isqq_bind integer default 0, cbaidu_token text,"
				+ " cbaiduname text, isbaidu_bind integer default 0, islogin integer default 0,"
				+ " duedate text, cwatch_sn text, lsport_sync_time integer default 0,"
				+ " lduedate_sync_time integer default 0, lbasedue_sync_time integer default 0,"
				+ " imode integer default 0, lgoal_sync_time integer default 0)");
		db.execSQL("create table if not exists goalinfo (id integer primary key autoincrement,"
				+ " iadding_id integer, fitnessgoal integer default 0, pregnantgoal integer default 0,"
				+ " starttime text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
