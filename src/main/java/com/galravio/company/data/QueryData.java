/*
 * Keeps saved logins in a SQLite database with four identically shaped tables, each keyed by
 * account, so one account has at most one row per table. Each public method opens the database,
 * runs one operation and closes the helper again, so callers make no open or close calls. The
 * table argument must be one of TABLES, since only those are created.
 */
package com.galravio.company.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的登录账号。每个登录类型一张表（PersonalUser、User、CloudPersonalUser、CloudUser），
 * 一个账号一行，内容为登录 JSON {account, pwd[, invite]}。最近保存的排在前面。
 */
public class QueryData extends SQLiteOpenHelper {

	private static final String DB_NAME = "users.db";
	private static final String[] TABLES = { "PersonalUser", "User", "CloudPersonalUser", "CloudUser" };

	public QueryData(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table + " (account TEXT PRIMARY KEY, content TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 读取一张表里保存的全部登录 JSON */
	public List<String> select(String table) {
		List<String> list = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(table, new String[] { "content" },
				null, null, null, null, "rowid DESC");
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		close();
		return list;
	}

	/** 保存账号：已有则覆盖并排到最前 */
	public void update(String table, String account, String json) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("content", json);
		// replace on the account primary key deletes any existing row and inserts a new one. The
		// new row gets a higher rowid, so the rowid DESC order in select lists it first.
		getWritableDatabase().replace(table, null, values);
		close();
	}

	public void delete(String table, String account) {
		getWritableDatabase().delete(table, "account = ?", new String[] { account });
		close();
	}
}
