/*
 * Reports uncaught exceptions. When any thread dies from one, it builds a crash record from base
 * info, the current fps, memory and battery figures, and the stack trace. It stops whichever
 * monitoring service matches the API level and posts the record with a blocking call. It then
 * passes the exception on to the handler that was the default when this class first loaded. init
 * installs the handler and stop puts the saved one back.
 */
package com.sydelix.lcm.tracking.core.modules.crash;

import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.alibaba.fastjson.JSON;
import com.sydelix.lcm.tracking.TraceManager;
import com.sydelix.lcm.tracking.core.model.Action;
import com.sydelix.lcm.tracking.core.model.BaseInfo;
import com.sydelix.lcm.tracking.core.model.Common;
import com.sydelix.lcm.tracking.core.model.Crash;
import com.sydelix.lcm.tracking.core.model.Data;
import com.sydelix.lcm.tracking.core.modules.monitor.MonitorJobService;
import com.sydelix.lcm.tracking.core.modules.monitor.MonitorService;
import com.sydelix.lcm.tracking.core.storage.PreferencesKey;
import com.sydelix.lcm.tracking.lib.utils.NetUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Read once in the constructor. It receives every exception after reporting, and stop
     * reinstalls it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Created eagerly at class load, so the saved default is whatever handler was installed before
     * this class was first touched.
     */
    private static CrashHandler mInstance = new CrashHandler();

    private CrashHandler() {
        this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static CrashHandler getInstance() {
        return mInstance;
    }

    private String getStackTraceString(Throwable e) {
        // Returned unchanged if writing the trace throws.
        String stackTraceString = "Failed to read exception info.";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            stackTraceString = sw.toString();
        } catch (Exception ignored) {
        }

        return stackTraceString;
    }

    /**
     * Calling this again is harmless, because the saved handler was taken only once, in the
     * constructor.
     */
    public void init() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void stop() {
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Base info is requested under the crash key, separate from the key the performance
            // reports use.
            BaseInfo baseInfo = TraceManager.getBaseInfo(PreferencesKey.CRASH_NUMBER);
            Common common = new Common();
            common.setFps(TraceManager.getFps());
            common.setMemory(TraceManager.getMemoryOverhead());
            common.setBattery(TraceManager.getBatteryLevel());

            Crash crash = new Crash();
            crash.setCrashLog(getStackTraceString(e));
            // Epoch milliseconds, stored as a decimal string.
            crash.setCrashTime(System.currentTimeMillis() + "");

            Action action = new Action();
            action.setType("common");
            action.setName("crashRecord");
            action.setContext("崩溃记录");

            Data data = new Data();
            data.setBaseInfo(baseInfo);
            data.setCommon(common);
            data.setCrash(crash);
            data.setAction(action);

            // API 21 and above monitor through MonitorJobService and the job scheduler, while
            // older devices use MonitorService with an alarm. Both the service and its
            // rescheduling are stopped so monitoring does not restart while the process is dying.
            if(Build.VERSION.SDK_INT >= 21) {
                TraceManager.appContext.stopService(new Intent(TraceManager.appContext, MonitorJobService.class));
                TraceManager.stopJobScheduler(TraceManager.appContext);
            }
            else {
                TraceManager.appContext.stopService(new Intent(TraceManager.appContext, MonitorService.class));
                MonitorService.stop(TraceManager.appContext);
            }

            //快速发送
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
            // The thread policy set just above permits network use on this thread. That lets the
            // blocking post run even when the crash happened on the main thread, without
            // StrictMode rejecting it.
            String dataString = JSON.toJSONString(data);
            // Both callbacks are empty, so success or failure of the upload has no further effect
            // here.
            NetUtils.getInstance().syncPost(TraceManager.appContext, "https://tracking.example/", dataString, new NetUtils.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFailure(String errorMessage, int responseCode) {
                }
            });
        }
        catch(Throwable crashError){
            // Any failure while reporting, including Errors, is printed and swallowed so the
            // finally block still runs.
            crashError.printStackTrace();
        }
        finally {
            // Runs on every path, so the previous handler always sees the original thread and
            // exception.
            this.mDefaultHandler.uncaughtException(t, e);
        }
    }
}
