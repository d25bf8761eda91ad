/*
 * Sends one performance report, made of base info, battery, fps and memory, each time the job
 * scheduler runs this job on API 21 and above. onStartJob passes the job parameters to a Handler
 * created with the service, which builds and posts the report. The Handler then calls jobFinished,
 * and on API 24 and above it also asks TraceManager to schedule the next run. Without an app
 * context it cancels future jobs and stops the service instead.
 */
package com.sydelix.lcm.tracking.core.modules.monitor;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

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

@TargetApi(21)
public class MonitorJobService extends JobService {

    private static final String TAG = "MonitorJobService";

    @Override
    public boolean onStartJob(JobParameters params) {

        // Takes a pooled message and carries the parameters in obj, so the handler can later pass
        // them to jobFinished.
        Message msg = Message.obtain();
        msg.obj = params;
        handler.sendMessage(msg);
        // True tells the scheduler the work continues after returning, so jobFinished must be
        // called later, which the handler does.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops any report not yet handled. A false return asks the scheduler not to reschedule
        // this job.
        handler.removeCallbacksAndMessages(null);
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1 is the value of START_STICKY.
        return 1;
    }

    /**
     * Created without an explicit looper while the service is being constructed, so messages run
     * on that thread's looper. It calls post, whereas the crash path uses syncPost.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logz.i(TAG, "do monitor job");
            if(TraceManager.appContext != null) {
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
                    NetUtils.getInstance().post(TraceManager.appContext, "https://tracking.example/", dataString, new NetUtils.HttpCallback() {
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

                // On API 24 and above the next run is scheduled from here through TraceManager.
                // Below that, no new scheduling happens in this method.
                if(Build.VERSION.SDK_INT >= 24) {
                    TraceManager.startJobScheduler(TraceManager.appContext);
                }

                JobParameters params = (JobParameters)(msg.obj);
                // False means this run is not retried.
                MonitorJobService.this.jobFinished(params, false);
            }
            else{
                // Without an app context no report can be built, so further jobs are cancelled and
                // the service stops itself.
                TraceManager.stopJobScheduler(MonitorJobService.this);
                MonitorJobService.this.stopSelf();
            }
            return true;
        }
    });


}
