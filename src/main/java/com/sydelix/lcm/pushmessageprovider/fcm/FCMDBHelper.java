/*
 * Stores notifications shown while the app was in the background, one row per notification, in the
 * TB_NOTIFICATION table of LCM_DB.db. The table is created in onOpen rather than onCreate, so
 * every open makes sure it exists. insert writes a row and returns the database's own row ID, then
 * closes the database; the next call reopens it, which runs onOpen again.
 */
package com.sydelix.lcm.pushmessageprovider.fcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FCMDBHelper extends SQLiteOpenHelper {
    public static final String TAG = FCMDBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "LCM_DB.db";
    private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "TB_NOTIFICATION";
	private static final String ID = "ID";
	private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	private static final String MESSAGE = "MESSAGE";
	private static final String EXTRAS = "EXTRAS";
	private static final String TIME = "TIME";

	public FCMDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        PMPLog.d(TAG, "Create FCMDBHelper instance: [Name:" + DATABASE_NAME + ", Version:" + DATABASE_VERSION + "]");
    }

	/**
	 * Requires notificationId greater than zero. The return value is the auto-increment ID column,
	 * not notificationId.
	 */
	public int insert(int notificationId, String message, String extras) {
		if (notificationId <= 0) {
			throw new IllegalArgumentException("notificationId invalid");
		}

		long currentTime = System.currentTimeMillis();

		PMPLog.d(TAG, "insert record.");
		PMPLog.d(TAG, NOTIFICATION_ID + ": " + notificationId);
		PMPLog.d(TAG, MESSAGE + ": " + message);
		PMPLog.d(TAG, EXTRAS + ": " + extras);
		PMPLog.d(TAG, TIME + ": " + currentTime);

		ContentValues values = new ContentValues();
		values.put(NOTIFICATION_ID, notificationId);
		values.put(MESSAGE, message);
		values.put(EXTRAS, extras);
		values.put(TIME, currentTime);

        getWritableDatabase().insert(TABLE_NAME, "", values);

        // last_insert_rowid is per connection, and getWritableDatabase hands back the same open
        // database, so this reads the row just inserted. The query yields one identical row per
        // table row, and only the first is read.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT last_insert_rowid() FROM " + TABLE_NAME, null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();

        // Closing here means every insert pays for a fresh open, including the CREATE TABLE IF NOT
        // EXISTS in onOpen.
        getWritableDatabase().close();
		
		return id;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // The table is deliberately not created here. onOpen does it after create or upgrade.
	    PMPLog.d(TAG, "onCreate");
    }

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		PMPLog.d(TAG, "onOpen");

		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
				ID + " integer PRIMARY KEY AUTOINCREMENT," +
				NOTIFICATION_ID + " integer," +
				MESSAGE + " text," +
				EXTRAS + " text," +
				TIME + " integer" +
				");";

		// Create table
		PMPLog.d(TAG, sql);
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		PMPLog.w(TAG, "DATABASE needs upgrade. oldVersion:" + oldVersion + ", newVersion:" + newVersion);
	    PMPLog.d(TAG, "DROP TABLE IF EXISTS: [TABLE_NAME:" + TABLE_NAME + "]");
		// After the drop, onCreate creates nothing, but SQLiteOpenHelper calls onOpen next, and
		// that rebuilds the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
    }
}
