/*
 * Stores local notification entities in a single SQLite table through SQLiteOpenHelper, with one
 * column per entity field plus an auto-increment ID. The table is created on every open with
 * CREATE TABLE IF NOT EXISTS rather than in onCreate, so opening the database always leaves the
 * table present, even after onUpgrade has dropped it. Rows are matched by REQUEST_CODE for lookup
 * and deletion. The read methods build entities from cursor columns by position and close the
 * database when done, and insert reports the new row id back to DBFetcher.
 */
package com.sydelix.lcm.localnotification.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydelix.lcm.localnotification.LNLog;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.ArrayList;
import java.util.List;

public class LNDBHelper extends SQLiteOpenHelper {

    public static final String TAG = LNDBHelper.class.getSimpleName();
    /**
     * Passed to SQLiteOpenHelper. Raising it makes onUpgrade run, which drops the table together
     * with its stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "LCM_DB.db";
    private static final String TABLE_NAME = "TB_LOCAL_NOTIFICATION";

    private static final String ID = "ID";
    private static final String TITLE = "TITLE";
    private static final String TEXT = "TEXT";
    private static final String HOUR = "HOUR";
    private static final String MINUTE = "MINUTE";
    private static final String ICON_RESOURCE_ID = "ICON_RESOURCE_ID";
    private static final String REPEAT = "REPEAT";
    private static final String REQUEST_CODE = "REQUEST_CODE";
    private static final String REPEAT_TIME = "REPEAT_TIME";
    private static final String DELAY = "DELAY";

    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";


    public LNDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        LNLog.d(TAG, "Create LNDBHelper instance: [Name:" + DATABASE_NAME + ", Version:" + DATABASE_VERSION + "]");
    }


    /**
     * Only logs. The table itself is built in onOpen, which runs on every open, including the
     * first.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LNLog.d(TAG, "onCreate");
    }


    /**
     * Runs after every open, so CREATE TABLE IF NOT EXISTS makes sure the table exists without
     * touching rows already stored. ID is INTEGER PRIMARY KEY AUTOINCREMENT, which makes it the
     * SQLite rowid.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        LNLog.d(TAG, "onOpen");
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + "(" + ID + " integer PRIMARY KEY AUTOINCREMENT,"
                + TITLE + " text,"
                + TEXT + " text,"
                + HOUR + " integer,"
                + MINUTE + " integer,"
                + ICON_RESOURCE_ID + " integer,"
                + REPEAT + " integer,"
                + REQUEST_CODE + " integer,"
                + REPEAT_TIME + " integer,"
                + DELAY + " integer,"
                + YEAR + " integer,"
                + MONTH + " integer,"
                + DAY + " integer"
                + ");";
        LNLog.d(TAG, sql);
        db.execSQL(sql);
    }


    /**
     * Drops the table and every stored notification. onCreate only logs, so the table comes back
     * empty when onOpen runs after the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        LNLog.w(TAG, "DATABASE needs upgrade. oldVersion:" + oldVersion + ", newVersion:" + newVersion);
        LNLog.d(TAG, "DROP TABLE IF EXISTS: [TABLE_NAME:" + TABLE_NAME + "]");
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        sqLiteDatabase.execSQL(sql);
        onCreate(sqLiteDatabase);
    }


    /**
     * Builds one IN clause for all codes, binds each code as a string parameter and returns the
     * count SQLite reports as deleted. For codes {5, 9} the loop yields "REQUEST_CODE in ( ?,?,",
     * the trailing comma is cut and ")" added, giving "REQUEST_CODE in ( ?,?)" with params {"5",
     * "9"}.
     */
    public int delete(int... request_code) {

        SQLiteDatabase db_w = this.getWritableDatabase();
        // one "?" placeholder per request code, trailing comma removed below
        String where = REQUEST_CODE + " in ( ";
        String[] params = new String[request_code.length];
        for (int i = 0; i < request_code.length; i++) {
            where += "?,";
            params[i] = Integer.toString(request_code[i]);
            LNLog.d(TAG, "delete records. REQUEST_CODE= " + request_code[i]);
        }
        where = where.substring(0, where.length() - 1);
        where += ")";
        String str_where = where;
        int delNum = db_w.delete(TABLE_NAME, str_where, params);
        LNLog.d(TAG, delNum + " rows deleted.");
        return delNum;
    }


    /**
     * Reads every row with no ORDER BY, so rows come back in whatever order SQLite returns them.
     * REPEAT is read as an int, and the entity constructor maps it to true only when it equals 1.
     */
    public List<LocalNotificationEntity> selectAll() {

        List<LocalNotificationEntity> localNotificationEntities = new ArrayList<LocalNotificationEntity>();

        SQLiteDatabase db_r = this.getReadableDatabase();

        // The cursor indices 0 to 12 below depend on this order, and selectByRequestCode uses the
        // same order.
        String[] columns = {ID, TITLE, TEXT, HOUR, MINUTE, ICON_RESOURCE_ID, REPEAT,
                REQUEST_CODE, REPEAT_TIME, DELAY, YEAR, MONTH, DAY};
        Cursor cursor = db_r.query(TABLE_NAME, columns, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            LocalNotificationEntity localNotificationEntity = new LocalNotificationEntity(
                    cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                    cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getInt(12));
            localNotificationEntities.add(localNotificationEntity);

        }
        cursor.close();
        this.getReadableDatabase().close();

        LNLog.d(TAG, "============== selectAll START ==============");
        LNLog.d(TAG, "local notification list size:" + localNotificationEntities.size());
        for (LocalNotificationEntity entity : localNotificationEntities) {
            LNLog.d(TAG, "LocalNotificationEntity:" + entity);
        }
        LNLog.d(TAG, "============== selectAll END ==============");

        return localNotificationEntities;
    }


    /**
     * Returns null when no row has this request code. If several rows share the code, each pass of
     * the loop overwrites the builder and the entity, so the last row read is returned.
     */
    public LocalNotificationEntity selectByRequestCode(int requestCode) {
        LocalNotificatiionEntityBuilder localNotificatiionEntityBuilder = new LocalNotificatiionEntityBuilder();

        SQLiteDatabase db_r = this.getReadableDatabase();
        String[] _id = {Integer.toString(requestCode)};

        String[] columns = {ID, TITLE, TEXT, HOUR, MINUTE, ICON_RESOURCE_ID, REPEAT,
                REQUEST_CODE, REPEAT_TIME, DELAY, YEAR, MONTH, DAY};

        String selections = REQUEST_CODE + "=?";

        Cursor cursor = db_r.query(TABLE_NAME, columns, selections, _id, null, null, null, null);

        // stays null when no row matches
        LocalNotificationEntity entity = null;
        while (cursor.moveToNext()) {
            localNotificatiionEntityBuilder.setId(cursor.getInt(0));
            localNotificatiionEntityBuilder.setTitle(cursor.getString(1));
            localNotificatiionEntityBuilder.setText(cursor.getString(2));
            localNotificatiionEntityBuilder.setHour(cursor.getInt(3));
            localNotificatiionEntityBuilder.setMinute(cursor.getInt(4));
            localNotificatiionEntityBuilder.setIconResourceId(cursor.getInt(5));
            // REPEAT comes back as the stored 1 or 0. The builder turns it into a boolean, and
            // create turns it back into 1 or 0 for the entity constructor.
            localNotificatiionEntityBuilder.setRepeat(cursor.getInt(6));
            localNotificatiionEntityBuilder.setRequestCode(cursor.getInt(7));
            localNotificatiionEntityBuilder.setRepeatTime(cursor.getInt(8));
            localNotificatiionEntityBuilder.setDelay(cursor.getInt(9));
            localNotificatiionEntityBuilder.setYear(cursor.getInt(10));
            localNotificatiionEntityBuilder.setMonth(cursor.getInt(11));
            localNotificatiionEntityBuilder.setDay(cursor.getInt(12));
            entity = localNotificatiionEntityBuilder.create();

        }
        cursor.close();
        this.getReadableDatabase().close();

        LNLog.d(TAG, "selectByRequestCode, requestCode:" + requestCode + "\nresult:" + entity);

        return entity;
    }


    /**
     * Maps each getter to its column and lets SQLite assign ID, then asks for last_insert_rowid on
     * the writable connection and returns it. Because ID is the AUTOINCREMENT rowid, a newly
     * inserted row's id is at least 1, and DBFetcher compares the result against zero.
     */
    public int insert(LocalNotificationEntity localNotificationEntity) {
        if (localNotificationEntity == null) {
            throw new IllegalArgumentException("entity can not be null");
        }

        LNLog.d(TAG, "insert LocalNotificationEntity. " + localNotificationEntity);
        ContentValues values = new ContentValues();
        values.put(TITLE, localNotificationEntity.getTitle());
        values.put(TEXT, localNotificationEntity.getText());
        values.put(HOUR, localNotificationEntity.getHour());
        values.put(MINUTE, localNotificationEntity.getMinute());
        values.put(ICON_RESOURCE_ID, localNotificationEntity.getIconResourceId());
        // Stored as 1 or 0 because SQLite has no boolean column; readers compare the value with 1.
        values.put(REPEAT, localNotificationEntity.getRepeat() ? 1 : 0);
        values.put(REQUEST_CODE, localNotificationEntity.getRequestCode());
        values.put(REPEAT_TIME, localNotificationEntity.getRepeatTime());
        values.put(DELAY, localNotificationEntity.getDelay());
        values.put(YEAR, localNotificationEntity.getYear());
        values.put(MONTH, localNotificationEntity.getMonth());
        values.put(DAY, localNotificationEntity.getDay());

        // The empty nullColumnHack is only consulted when values is empty, which cannot happen
        // here because every field is put.
        this.getWritableDatabase().insert(TABLE_NAME, "", values);
        // last_insert_rowid is tracked per connection, so it has to run on the same database
        // handle as the insert and before that handle is closed.
        Cursor cursor = this.getWritableDatabase().rawQuery("SELECT last_insert_rowid() FROM " + TABLE_NAME, null);
        cursor.moveToFirst();

        int insertID = cursor.getInt(0);
        cursor.close();

        this.getWritableDatabase().close();

        return insertID;
    }


    /**
     * Collects one cursor row's fields for selectByRequestCode and passes them to the full
     * LocalNotificationEntity constructor. It is reused across rows, but every field is set on
     * each pass, so no value carries over from an earlier row.
     */
    private class LocalNotificatiionEntityBuilder {
        private int id;
        private String title;
        private String text;
        private int hour;
        private int minute;
        private int iconResourceId;
        private boolean repeat;
        private int requestCode;
        private int repeatTime;
        private int delay;
        private int year;
        private int month;
        private int day;


        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        public void setIconResourceId(int iconResourceId) {
            this.iconResourceId = iconResourceId;
        }

        public void setRepeat(int repeat) {
            this.repeat = (repeat == 1);
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public void setRepeatTime(int repeatTime) {
            this.repeatTime = repeatTime;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public LocalNotificationEntity create() {
            return new LocalNotificationEntity(id, title, text, hour, minute, iconResourceId, (repeat ? 1 : 0), requestCode, repeatTime, delay, year, month, day);
        }
    }
}
