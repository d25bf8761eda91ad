/*
 * Gives the rest of the library one shared entry point to stored local notifications. A lazily
 * created single instance wraps an LNDBHelper and forwards reads, deletes and inserts to it. It
 * turns the helper's row counts and insert ids into true/false results, each with a log line. Rows
 * are addressed by request code, and saving first deletes any row holding the same code, so
 * repeated saves through this class keep one row per code.
 */
package com.sydelix.lcm.localnotification.db;

import android.content.Context;

import com.sydelix.lcm.localnotification.LNLog;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.List;

public class DBFetcher {
    private static final String TAG = DBFetcher.class.getSimpleName();

    LNDBHelper dbHelper;

    Context mContext;

    private DBFetcher(Context context) {
        dbHelper = new LNDBHelper(context);
        mContext = context;
    }

    public static DBFetcher mInstance;

    /**
     * Creates the instance on the first call only. Later calls return it and ignore their context,
     * so the context from the first call is the one used for the database.
     */
    public static DBFetcher getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBFetcher(context);
        }
        return mInstance;
    }

    /**
     * Deletes by the request codes of every stored row rather than by id, and returns true only
     * when at least one row was removed.
     */
    public boolean delAll() {
        boolean ret = false;

        List<LocalNotificationEntity> notificationEntities = dbHelper.selectAll();
        int[] request_code_array = new int[notificationEntities.size()];

        for (int i = 0; i < notificationEntities.size(); i++) {
            request_code_array[i] = notificationEntities.get(i).getRequestCode();
        }
        int delNum = dbHelper.delete(request_code_array);
        if (delNum <= 0) {
            LNLog.i(TAG, "delAll failed. " + delNum + " raws deleted.");
        }else{
            ret = true;
            LNLog.i(TAG, "delAll success. " + delNum + " raws deleted.");
        }

        return ret;

    }

    public boolean delNotification(LocalNotificationEntity notificationEntity) {

        boolean ret = false;
        int request_code = notificationEntity.getRequestCode();
        int delNum = dbHelper.delete(new int[]{request_code});

        if (delNum <= 0) {
            LNLog.i(TAG, "delNotification failed. " + delNum + " raw deleted.");
        }else{
            ret = true;
            LNLog.i(TAG, "delNotification success. " + delNum + " raw deleted.");
        }
        return ret;
    }

    public List<LocalNotificationEntity> getAllNotifications() {
        List<LocalNotificationEntity> localNotifications = dbHelper.selectAll();
        LNLog.i(TAG, "getAllNotifications success. Size : " + localNotifications.size());
        return localNotifications;
    }

    public LocalNotificationEntity getNotificationByRequestCode(int requestCode) {
        LocalNotificationEntity localNotificationEntity = dbHelper.selectByRequestCode(requestCode);
        LNLog.i(TAG, "getNotificationByRequestCode success");
        return localNotificationEntity;
    }

    /**
     * Returns true when the helper reports a positive insert id. The old row is deleted before the
     * insert runs, and that delete is not undone if the insert then fails.
     */
    public boolean saveNotificationEntity(LocalNotificationEntity localNotificationEntity) {

        // replace any stored entry that uses the same request code
        LocalNotificationEntity oldEntity = getNotificationByRequestCode(localNotificationEntity.getRequestCode());
        if (oldEntity != null) {
            delNotification(oldEntity);
        }

        boolean ret = false;

        int insertId = dbHelper.insert(localNotificationEntity);
        if (insertId <= 0) {
            LNLog.e(TAG, "save local notification failed");
        } else {
            LNLog.i(TAG, "save local notification success");
            ret = true;

        }
        return ret;
    }
}
