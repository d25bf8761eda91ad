/*
 * Wraps a java.util.Timer that, after a delay, repeatedly posts LOAD_PROGRESS messages to an
 * optional Handler, each carrying a running count in arg1, and can stop itself after a set number
 * of runs. startTimer creates and schedules the task, and closeTimer cancels it, resets the count
 * and posts CLOSE_PROGRESS. The count and the handler are used both on the caller's thread and on
 * the Timer's own thread.
 */
package com.sydelix.lcm.socialprovider.cellphone.cellphone;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.socialprovider.cellphone.SPLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自訂 timer.
 */
public class CellphoneTimerManager {
    /**
     * Log.
     */
    private static final String TAG = CellphoneTimerManager.class.getSimpleName();

    /**
     * Timer 類別.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Handler 類別.
     */
    private Handler mHandler = null;

    /**
     * Handler 的數字.
     */
    public static final int LOAD_PROGRESS = 0;
    public static final int CLOSE_PROGRESS = 1;


    private int mDelay = 0;
    private int mPeriod = 0;
    /**
     * -1 means no limit; the constructors that take times accept only values of 1 or more.
     */
    private int mTimes = -1;
    /**
     * Timer id for calling handler to show process.
     */
    private int mTimerId = 0;

    /**
     * 建構子: 自訂 timer，外部沒有指定 Handler 類別.
     */
    public CellphoneTimerManager(int delay, int period) {
        mDelay = delay;
        mPeriod = period;
    }

    public CellphoneTimerManager(int delay, int period, int times) {
        this(delay, period);
        if (times < 1) {
            throw new IllegalArgumentException("times can not smaller than 1");
        } else {
            mTimes = times;
        }
    }

    /**
     * 建構子: 自訂 timer，外部有指定 Handler 類別.
     */
    public CellphoneTimerManager(Handler handler, int delay, int period) {
        this(delay, period);
        mHandler = handler;
    }

    public CellphoneTimerManager(Handler handler, int delay, int period, int times) {
        this(handler, delay, period);
        if (times < 1) {
            throw new IllegalArgumentException("times can not smaller than 1");
        } else {
            mTimes = times;
        }
    }

    /**
     * 關閉 timer.
     */
    public void closeTimer() {
        SPLog.w(TAG, "==========> Close timer!");
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        if(timerTask != null){
            timerTask = null;
        }
        mTimerId = 0;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(CLOSE_PROGRESS);
        }
    }

    /**
     * 設定 Handler 類別.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * 啟動 timer.
     */
    public void startTimer() {
        SPLog.w(TAG, "==========> Start timer!");
        // An existing task means the timer is running, so repeated calls do not schedule a second
        // one; once closeTimer clears the task, a fresh Timer and task are made.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = LOAD_PROGRESS;
                    // Pre-increment makes the first run send 1; e.g. with times 3 the runs send 1,
                    // 2 and 3, and the third run closes the timer.
                    msg.arg1 = ++mTimerId;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                    if (mTimes != -1 && mTimerId == mTimes) {
                        // Cancelling from inside the running task is allowed by Timer; closeTimer
                        // then also posts CLOSE_PROGRESS.
                        closeTimer();
                    }
                }
            };

            timer = new Timer();
            // Uses fixed-delay scheduling, so a late run pushes later runs back; a negative delay
            // or a period of 0 or less throws IllegalArgumentException.
            timer.schedule(timerTask, mDelay, mPeriod);
        }
    }
}
