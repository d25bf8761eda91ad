/*
 * Gathers device and session data for tracking reports and runs the background monitors behind
 * them. init must run first: it stores the application context that most methods use, installs the
 * crash handler and builds the BaseInfo held in Cache. It also reads the report interval from
 * metadata, starts the battery receiver and FPS monitor, and schedules monitor work. That work
 * runs as a service below Lollipop and as a JobScheduler job from Lollipop on. The callbacks write
 * volatile fields that the getters turn into strings, with -1 meaning unknown. onDestroy undoes
 * these steps and clears the cache.
 */
package com.sydelix.lcm.tracking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

import com.sydelix.lcm.tracking.core.model.BaseInfo;
import com.sydelix.lcm.tracking.core.modules.crash.CrashHandler;
import com.sydelix.lcm.tracking.core.modules.monitor.MonitorJobService;
import com.sydelix.lcm.tracking.core.modules.monitor.MonitorService;
import com.sydelix.lcm.tracking.core.storage.Cache;
import com.sydelix.lcm.tracking.lib.fps.FpsHelper;
import com.sydelix.lcm.tracking.lib.fps.FpsListener;
import com.sydelix.lcm.tracking.lib.utils.Logz;
import com.sydelix.lcm.tracking.lib.utils.Preferences;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;
import com.sydelix.lcm.tracking.lib.utils.SystemUtils;

import java.text.DecimalFormat;

/**
 * 日志追踪管理者
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TraceManager {

    private static final String TAG = "TraceManager";
    /**
     * Set only by init; calling a getter before init fails when this is still null.
     */
    public static Context appContext;
    private static BroadcastReceiver mBatteryLevelReceiver;

    /**
     * -1 means no reading yet. These are volatile because the battery broadcast and FPS callbacks
     * write them while other threads read them.
     */
    private static volatile int mBatteryLevel = -1;
    private static volatile int mFps = -1;

    public static final String JOB_INTERVAL_KEY = "TRACE_MONITOR_INTERVAL";
    /**
     * Default is 1,800,000 ms. init replaces it from metadata given in seconds, and
     * startJobScheduler reads it when scheduling.
     */
    public static long JOB_INTERVAL = 1000 * 60 * 30;  // 默认30分钟

    private static FpsHelper.Program mFpsMonitor;

    /**
     * Appended to the uuid and counter before hashing, so the server side must use the same value.
     */
    private static final String SIGNATURE_KEY = "SIGNATURE_KEY_PLACEHOLDER";

    /**
     * A fixed id lets startJobScheduler replace the earlier job and stopJobScheduler cancel it.
     */
    private static final int JOB_ID = 315;

    /**
     * 获取基本信息，并递增以给定键保存的计数
     */
    public static BaseInfo getBaseInfo(String expires) {
        // The cached instance is changed in place, so every caller shares the Number, Lid,
        // Signature and Time set by the most recent call. If the cache was cleared, it is rebuilt
        // first.
        BaseInfo baseInfo = Cache.instance().getBaseInfo();
        if (baseInfo == null) {
            initBaseInfo(appContext);
            baseInfo = Cache.instance().getBaseInfo();
        }

        String countStr = Preferences.getInstance(appContext).getString(expires);
        long countNum = 0;
        if (countStr != null) {
            // The counter is kept as a decimal string per key. A stored "4" becomes 5 and is saved
            // back as "5", and a missing key gives 1. A non-numeric stored value throws
            // NumberFormatException.
            countNum = Long.parseLong(countStr);
        }
        countNum++;
        baseInfo.setNumber(countNum + "");
        Preferences.getInstance(appContext).setString(expires, countNum + "");

        baseInfo.setLid(SystemUtils.getLid(appContext));

        // The signature is the MD5 hex of uuid + counter + key, for example uuid followed by "5".
        // A null result is sent as an empty string.
        String signature = MD5.encode2Hex(baseInfo.getUuid_new() + baseInfo.getNumber() + SIGNATURE_KEY);
        if (signature == null) {
            signature = "";
        }
        baseInfo.setSignature(signature);
        baseInfo.setTime("" + System.currentTimeMillis());

        return baseInfo;
    }

    /**
     * 返回电量，保留原始字符串
     */
    public static String getBatteryLevel() {
        int batteryLevel = mBatteryLevel;
        // When no broadcast has arrived yet, the level is read directly from BatteryManager. A
        // negative result still yields "".
        if (batteryLevel < 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {
                batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                Logz.i(TAG, "BATTERY_PROPERTY_CAPACITY:" + batteryLevel);
            }
        }
        // For example, 57 gives "57" and -1 gives "".
        return batteryLevel >= 0 ? (batteryLevel + "") : "";
    }

    /**
     * 返回fps， 保留原始数字
     *
     * @return fps 字符串，未知时为空字符串
     */
    public static String getFps() {
        int fps = -1;
        // Below Jelly Bean the FPS monitor is never started, so the result there is always "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fps = mFps;
        }
        return fps >= 0 ? (fps + "") : "";
    }

    /**
     * 内存开销
     */
    public static String getMemoryOverhead() {
        String memory = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            int nativePrivate = memInfo.getTotalPrivateClean();
            int nativeShared = memInfo.getTotalSharedClean();
            int dalvikPrivate = memInfo.getTotalPrivateDirty();
            int dalvikShared = memInfo.getTotalSharedDirty();
            int pss = memInfo.getTotalPss();
            int swappablePss = memInfo.getTotalSwappablePss();
            // Adds six MemoryInfo totals, which are in kB, and divides by 1024. For example, a sum
            // of 51200 gives "50.00". With the "#.00" pattern, values below 1 lose the leading
            // zero, so 0.5 gives ".50".
            double private_shared_Pss = (nativePrivate + dalvikPrivate + pss + nativeShared + dalvikShared + swappablePss) / 1024d;
            DecimalFormat df = new DecimalFormat("#.00");
            memory = df.format(private_shared_Pss);
        }
        return memory;
    }


    public static void init(Activity activity) {
        // The application context is kept rather than the activity, so the static field does not
        // hold the activity.
        appContext = activity.getApplicationContext();
        Logz.init(appContext);
        Logz.i(TAG, "--do init");

        // 拦截未捕获的异常
        CrashHandler.getInstance().init();

        // 基本信息初始化
        initBaseInfo(appContext);

        // 上报间隔获取
        String metadataJobInterval = SystemUtils.getMetadataKey(appContext, JOB_INTERVAL_KEY);
        if (metadataJobInterval != null) {
            // Metadata is in seconds, so "600" becomes 600000 ms. This must run before
            // startJobScheduler reads the interval. A non-numeric value throws
            // NumberFormatException.
            JOB_INTERVAL = Long.valueOf(metadataJobInterval) * 1000;
        }

        startBatteryMonitor();
        startFpsMonitor();

        // The platform check here matches onDestroy, so the same mechanism is stopped as was
        // started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MonitorService.init();
            appContext.startService(new Intent(appContext, MonitorService.class));
        } else {
            TraceManager.startJobScheduler(appContext);
        }
    }

    private static void initBaseInfo(Context context) {
        // The uuid, imei and device name are saved on first computation and reused on later runs.
        // Store, product id and affcode are recomputed each time, with null turned into "".
        String uuid = Preferences.getInstance(context).getString("uuid");
        if (uuid == null) {
            uuid = SystemUtils.getDeviceUUID(context);
            Preferences.getInstance(context).setString("uuid", uuid);
        }

        String store = SystemUtils.getStoreType(context);
        store = trimNull(store);
        String lcmsdkversion = SystemUtils.getLCMSDKVersion();
        String bundleID = context.getPackageName();

        String imei = Preferences.getInstance(context).getString("imei");
        if (imei == null) {
            imei = SystemUtils.getDeviceID(context);
            Preferences.getInstance(context).setString("imei", imei);
        }
        String product_id = SystemUtils.getProductId(context);
        product_id = trimNull(product_id);
        String affcode = SystemUtils.getAffcode(context);
        affcode = trimNull(affcode);

        String device = Preferences.getInstance(context).getString("device");
        if (device == null) {
            device = SystemUtils.getBrand() + " " + SystemUtils.getModel();
            Preferences.getInstance(context).setString("device", device);
        }


        String os = "Android " + SystemUtils.getOsVersion();

        String env = SystemUtils.getEnv(context);

        BaseInfo baseInfo = new BaseInfo();

        baseInfo.setUuid_new(uuid);
        baseInfo.setStore(store);
        baseInfo.setSdkVersion(lcmsdkversion);
        baseInfo.setBundleId(bundleID);
        baseInfo.setImei(imei);
        baseInfo.setProductId(product_id);
        baseInfo.setAffcode(affcode);
        baseInfo.setDevice(device);
        baseInfo.setSystem(os);
        baseInfo.setEnv(env);
        // getBaseInfo reads this instance back from Cache and adds the per-call fields.
        Cache.instance().addBaseInfo(baseInfo);
    }

    private static String trimNull(String data) {
        return data == null ? "" : data;
    }

    /**
     * Requires init to have set appContext. Clearing Cache makes the next getBaseInfo rebuild its
     * base data.
     */
    public static void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            appContext.stopService(new Intent(appContext, MonitorService.class));
            MonitorService.stop(appContext);
        } else {
            // The job service is stopped as well as having its job cancelled, so a run already in
            // progress ends too.
            appContext.stopService(new Intent(appContext, MonitorJobService.class));
            TraceManager.stopJobScheduler(appContext);
        }
        stopFpsMonitor();
        stopBatteryMonitor();
        Cache.instance().clear();
    }

    private static void startBatteryMonitor() {
        // The receiver object is reused if present. Battery-changed is a sticky broadcast, so
        // registering it delivers the current level almost at once.
        if (mBatteryLevelReceiver == null) {
            mBatteryLevelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int level = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    int percentage = -1;
                    if (level >= 0 && scale > 0) {
                        // Integer division truncates, so level 45 with scale 50 gives 90. Missing
                        // extras leave -1.
                        percentage = level * 100 / scale;
                    }
                    Logz.i(TAG, percentage + "%");
                    mBatteryLevel = percentage;
                }
            };
        }
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        appContext.registerReceiver(mBatteryLevelReceiver, batteryLevelFilter);
    }

    private static void startFpsMonitor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The monitor is created once with its listener, and play is called on every start.
            if (mFpsMonitor == null) {
                mFpsMonitor = FpsHelper.init(appContext).setFpsListener(new FpsListener() {
                    @Override
                    public void fpsCallback(double fps) {
                        // Rounds to the nearest frame, so 59.6 gives 60.
                        mFps = (int) Math.round(fps);
                    }
                });
            }
            mFpsMonitor.play();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startJobScheduler(Context context) {
        if (context == null) {
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        // Cancelling first means a repeat call replaces the job instead of adding a second one
        // with the same id.
        jobScheduler.cancel(JOB_ID);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context.getPackageName(), MonitorJobService.class.getName()));
        // 开启job
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below N the job repeats every interval. From N on it runs once, no sooner and no
            // later than JOB_INTERVAL after scheduling.
            builder.setPeriodic(JOB_INTERVAL);
        } else {
            builder.setMinimumLatency(JOB_INTERVAL).setOverrideDeadline(JOB_INTERVAL);
        }

        // 有网络连接时执行任务
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobScheduler.schedule(builder.build());
    }

    private static void stopBatteryMonitor() {
        if (mBatteryLevelReceiver != null) {
            // Set to null after unregistering, so a second stop does nothing and the next start
            // creates a fresh receiver.
            appContext.unregisterReceiver(mBatteryLevelReceiver);
            mBatteryLevelReceiver = null;
        }
    }

    private static void stopFpsMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (mFpsMonitor != null) {
                // Clearing the field makes the next startFpsMonitor build a new monitor and
                // listener.
                mFpsMonitor.stop();
                mFpsMonitor = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void stopJobScheduler(Context context) {
        if (context == null) {
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        // Cancels only the job with JOB_ID. It does nothing when the context or scheduler is
        // unavailable.
        jobScheduler.cancel(JOB_ID);
    }

}
