/*
 * SQLite store for notification records, with each record holding an id, notification id, message,
 * extras and a millisecond timestamp. The table is created in onOpen rather than onCreate, so each
 * time a connection opens it makes sure the table exists, even after an upgrade drops it. insert
 * adds a record and returns its row id, selectAll reads every record oldest first, and delete
 * removes records by id. insert and selectAll close the database when they finish.
 */
package com.sydelix.lcm.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.push.NotificationBean;

import java.util.ArrayList;
import java.util.List;

public class LCMDBHelper extends SQLiteOpenHelper {
	
	public static final String TAG = LCMDBHelper.class.getSimpleName();

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "LCM_DB.db";
	
	private static final String TABLE_NAME = "TB_NOTIFICATION";
	
	private static final String ID = "ID";
	private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	private static final String MESSAGE = "MESSAGE";
	private static final String EXTRAS = "EXTRAS";
	private static final String TIME = "TIME";
	
	public LCMDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		LCMLog.d(TAG, "Create LCMDBHelper instance: [Name:" + DATABASE_NAME + ", Version:" + DATABASE_VERSION + "]");
	}

	/**
	 * Nothing is created here; onOpen runs after this on every open and creates the table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LCMLog.d(TAG, "onCreate");
	}
	
	/**
	 * The statement is CREATE TABLE IF NOT EXISTS TB_NOTIFICATION(ID integer PRIMARY KEY
	 * AUTOINCREMENT, NOTIFICATION_ID integer, MESSAGE text, EXTRAS text, TIME integer); it does
	 * nothing when the table is already there.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		LCMLog.d(TAG, "onOpen");
		
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append("IF NOT EXISTS ");
		builder.append(TABLE_NAME);
		builder.append("(");
		builder.append(ID);
		builder.append(" integer PRIMARY KEY AUTOINCREMENT");
		builder.append(",");
		builder.append(NOTIFICATION_ID);
		builder.append(" integer");
		builder.append(",");
		builder.append(MESSAGE);
		builder.append(" text");
		builder.append(",");
		builder.append(EXTRAS);
		builder.append(" text");
		builder.append(",");
		builder.append(TIME);
		builder.append(" integer");
		builder.append(");");	
		final String sql = builder.toString();
		LCMLog.d(TAG, sql);
		db.execSQL(sql);
	}
	
	/**
	 * The table is dropped and onCreate creates nothing, but onOpen follows during the same open
	 * and rebuilds the table empty, so an upgrade discards every stored record.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LCMLog.w(TAG, "DATABASE needs upgrade. oldVersion:" + oldVersion + ", newVersion:" + newVersion);
		
		final String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		LCMLog.d(TAG, "DROP TABLE IF EXISTS: [TABLE_NAME:" + TABLE_NAME + "]");
		db.execSQL(sql);
		
		onCreate(db);
	}
	
	/**
	 * Builds one placeholder per id and binds each id as a string; ids 3 and 7 give "ID in ( ?,?)"
	 * with args ["3","7"]. Returns the count of deleted rows.
	 */
	public int delete(int... ids) {
		SQLiteDatabase db = getWritableDatabase();
		
		String whereClause = "ID in ( ";
		String args[] = new String[ids.length];
		
		for (int i = 0; i < ids.length; i++) {
			whereClause = whereClause + "?,";
			
			String id = Integer.toString(ids[i]);
			args[i] = id;
			LCMLog.d(TAG, "delete records. ID = " + id);
		}
		// Cuts the trailing comma; with no ids it cuts the space after the parenthesis instead,
		// giving "ID in ()".
		whereClause = whereClause.substring(0, whereClause.length() - 1);
		whereClause = whereClause + ")";
		
		int rows = db.delete(TABLE_NAME, whereClause, args);
		LCMLog.d(TAG, rows + " rows deleted.");
		return rows;
	}
	
	/**
	 * Rows are ordered by TIME ascending, so the oldest insert comes first. Cursor indexes 0 to 4
	 * follow the order of the columns array.
	 */
	public List<NotificationBean> selectAll() {
		List<NotificationBean> list = new ArrayList<NotificationBean>();
		SQLiteDatabase db = getReadableDatabase();
		
		String columns[] = {ID, NOTIFICATION_ID, MESSAGE, EXTRAS, TIME};		
		Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, TIME + " ASC", null);
		try {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int notificationId = cursor.getInt(1);
				String message = cursor.getString(2);
				String extras = cursor.getString(3);
				long time = cursor.getLong(4);
				
				NotificationBean bean = new NotificationBean(
						id, notificationId, message, extras, time);
				list.add(bean);
			}			
		} finally {
			cursor.close();
		}
		
		// The cursor is already closed in the finally block, so the connection can be closed here;
		// it is reopened on the next get*Database call.
		db.close();
		
		LCMLog.d(TAG, "============== selectAll START ==============");
		LCMLog.d(TAG, "notification list size:" + list.size());
		for (NotificationBean bean : list) {
			LCMLog.d(TAG, "NotificationBean:" + bean);
		}
		LCMLog.d(TAG, "============== selectAll END ==============");
		
		return list;
	}
	
	/**
	 * Rejects a non-positive notification id or an empty message or extras with
	 * IllegalArgumentException. TIME is set from the current clock, not from the caller.
	 */
	public int insert(int notificationId, String message, String extras) {
		if (notificationId <= 0 || Utils.isEmpty(message) || Utils.isEmpty(extras)) {
			throw new IllegalArgumentException("MessageBean");
		}
		
		long time = System.currentTimeMillis();
		LCMLog.d(TAG, "insert record.");
		LCMLog.d(TAG, NOTIFICATION_ID + ": " + notificationId);
		LCMLog.d(TAG, MESSAGE + ": " + message);
		LCMLog.d(TAG, EXTRAS + ": " + extras);
		LCMLog.d(TAG, TIME + ": " + time);
		
		ContentValues values = new ContentValues();
		values.put(NOTIFICATION_ID, notificationId);
		values.put(MESSAGE, message);
		values.put(EXTRAS, extras);
		values.put(TIME, time);
		
		// The helper caches one open database, so this call and the query below share a
		// connection, which last_insert_rowid needs. The insert's own return value is not used.
		getWritableDatabase().insert(TABLE_NAME, "", values);

		// last_insert_rowid is repeated once per table row, so reading the first row after
		// moveToFirst gives the id of this insert.
		String sql = "SELECT last_insert_rowid() FROM " + TABLE_NAME;
		Cursor cursor = getWritableDatabase().rawQuery(sql, null);
		cursor.moveToFirst();
		int ret = cursor.getInt(0);
		cursor.close();
		
		getWritableDatabase().close();
		
		return ret;
	}
	
}
