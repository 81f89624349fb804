/*
 * Keeps the accounts in a SQLite table, one row per openId: upDateUserInfo updates the row of
 * that openId or inserts it, getUserInfo lists all rows in the order they were first kept.
 */
package com.zalrilin.fytx.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call opens its own Helper and closes the database before returning, so no connection is
 * held between calls. Writes match rows by openId with an update and fall back to an insert only
 * when no row changed. Reads return every column of every row as a UserInfo. The schema is version
 * 1, and onUpgrade does nothing.
 */
public class DBImpl implements DBInterface {

	private static final String TABLE = "user_info";

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "zalrilin_user.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// openId has no unique constraint, so keeping one row per openId rests on the
			// update-then-insert in upDateUserInfo.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, openId TEXT, userType TEXT, serverId TEXT, userName TEXT, userId TEXT, level TEXT, loginType TEXT, custom TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public void upDateUserInfo(Context context, UserInfo info) {
		ContentValues values = new ContentValues();
		values.put("openId", info.getOpenId());
		values.put("userType", info.getUserType());
		values.put("serverId", info.getServerId());
		values.put("userName", info.getUserName());
		values.put("userId", info.getUserId());
		values.put("level", info.getLevel());
		values.put("loginType", info.getLoginType());
		values.put("custom", info.getCustom());
		SQLiteDatabase db = new Helper(context).getWritableDatabase();
		try {
			// On the first save of openId "a", update changes 0 rows, so a row is inserted; later
			// saves change that row and keep its _id.
			if (db.update(TABLE, values, "openId = ?", new String[] { info.getOpenId() }) == 0) {
				db.insert(TABLE, null, values);
			}
		} finally {
			db.close();
		}
	}

	@Override
	public List<UserInfo> getUserInfo(Context context) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		SQLiteDatabase db = new Helper(context).getReadableDatabase();
		// Ordered by the autoincrement _id, which is first-insertion order and is not changed by
		// later updates.
		Cursor cursor = db.query(TABLE, null, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				UserInfo info = new UserInfo();
				info.setOpenId(cursor.getString(cursor.getColumnIndexOrThrow("openId")));
				info.setUserType(cursor.getString(cursor.getColumnIndexOrThrow("userType")));
				info.setServerId(cursor.getString(cursor.getColumnIndexOrThrow("serverId")));
				info.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("userName")));
				info.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("userId")));
				info.setLevel(cursor.getString(cursor.getColumnIndexOrThrow("level")));
				info.setLoginType(cursor.getString(cursor.getColumnIndexOrThrow("loginType")));
				info.setCustom(cursor.getString(cursor.getColumnIndexOrThrow("custom")));
				list.add(info);
			}
		} finally {
			// The cursor is closed before its database.
			cursor.close();
			db.close();
		}
		return list;
	}
}
