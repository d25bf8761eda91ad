/*
 * Monitors performance on devices below API 21. Each start posts one performance report on a new
 * background thread. Unless stopped, it arms a one-shot wakeup alarm that fires AlarmReceiver
 * after TraceManager.JOB_INTERVAL, and the receiver starts this service again, forming a loop.
 * mStop and mPendingIntent are static and shared between the service and the static init and stop
 * calls. stop sets the flag and cancels the armed alarm, while init only clears the flag, so the
 * next start re-arms.
 */
package com.sydelix.lcm.tracking.core.modules.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.sydelix.lcm.tracking.TraceManager;
import com.sydelix.lcm.tracking.core.model.Action;
import com.sydelix.lcm.tracking.core.model.BaseInfo;
import com.sydelix.lcm.tracking.core.model.Common;
import com.sydelix.lcm.tracking.core.model.Data;
import com.sydelix.lcm.tracking.core.storage.PreferencesKey;
import com.sydelix.lcm.tracking.lib.utils.Logz;
import com.sydelix.lcm.tracking.lib.utils.NetUtils;

import java.io.UnsupportedEncodingException;

public class MonitorService extends Service {

    /**
     * Volatile so a stop issued on another thread, such as by the crash handler, is seen by the
     * next onStartCommand.
     */
    private static volatile boolean mStop = false;

    /**
     * The currently armed alarm, kept so stop can cancel it. It is null when none is armed or
     * after a cancel.
     */
    private static PendingIntent mPendingIntent = null;

    /**
     * Only resets the flag and does not start the service.
     */
    public static void init(){
        mStop = false;
    }

    /**
     * The flag is set even when context is null, so the next start will not re-arm, though an
     * already armed alarm then stays pending.
     */
    public static void stop(Context context){
        mStop = true;
        if(context != null){
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null && mPendingIntent != null){
                alarmManager.cancel(mPendingIntent);
                mPendingIntent = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logz.i("MonitorService", "do monitor service");

        if(TraceManager.appContext != null) {
            // syncPost blocks, so the upload runs on its own thread rather than on the thread that
            // delivers onStartCommand.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BaseInfo baseInfo = TraceManager.getBaseInfo(PreferencesKey.COMMON_NUMBER);
                    Common common = new Common();
                    common.setBattery(TraceManager.getBatteryLevel());
                    common.setFps(TraceManager.getFps());
                    common.setMemory(TraceManager.getMemoryOverhead());

                    Action action = new Action();
                    action.setType("common");
                    action.setName("performance");
                    action.setContext("性能监控");

                    Data data = new Data();
                    data.setBaseInfo(baseInfo);
                    data.setCommon(common);
                    data.setAction(action);

                    String dataString = JSON.toJSONString(data);
                    try {
                        NetUtils.getInstance().syncPost(TraceManager.appContext, "https://tracking.example/", dataString, new NetUtils.HttpCallback() {
                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailure(String errorMessage, int responseCode) {
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Checked after the thread starts, so a report is still sent on the pass that follows
            // a stop.
            if(!mStop) {
                AlarmManager alarmManager = (AlarmManager) TraceManager.appContext.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    Intent i = new Intent(TraceManager.appContext, AlarmReceiver.class);

                    // With the same intent, request code and flags, getBroadcast returns the
                    // existing PendingIntent. set then replaces the alarm rather than adding a
                    // second one.
                    mPendingIntent = PendingIntent.getBroadcast(TraceManager.appContext, 0, i, 0);
                    // set is one-shot, so the loop continues only through AlarmReceiver restarting
                    // this service.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + TraceManager.JOB_INTERVAL, mPendingIntent);
                }
            }
        }
        else{
            // Passing the service context lets stop cancel any pending alarm before the service
            // ends.
            stop(MonitorService.this);
            MonitorService.this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
