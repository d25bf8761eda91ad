/*
 * Runs a java.util.Timer that waits mDelay ms and then ticks every mPeriod ms. Each tick counts up
 * and posts the count to an optional Handler as LOAD_PROGRESS. With a times limit, the task stops
 * itself after that many ticks. closeTimer cancels the task, resets the count and posts
 * CLOSE_PROGRESS; releaseTimer does the same and also ends the Timer thread. The tick count and
 * the task are shared between the timer thread and the calling thread.
 */
package com.sydelix.lcm.common;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.sdk.LCMLog;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
	private static final String TAG = TimerManager.class.getSimpleName();

	public static final int LOAD_PROGRESS = 0;
	public static final int CLOSE_PROGRESS = 1;

	private Handler mHandler = null;
	private int mDelay;
	private int mPeriod;
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * -1 means no tick limit; the constructors that take a count reject anything below 1.
	 */
	private int mTimes = -1;
	private int mTimerId = 0;

	public TimerManager(int delay, int period) {
		this.mDelay = delay;
		this.mPeriod = period;
	}

	public TimerManager(int delay, int period, int times) {
		this(delay, period);
		if(times<1) {
			throw new IllegalArgumentException("times can not smaller than 1");
		}
		mTimes =times;
	}

	public TimerManager(Handler handler, int delay, int period) {
		this(delay, period);
		this.mHandler = handler;
	}

	public TimerManager(Handler handler, int delay, int period, int times) {
		this(handler, delay, period);
		if(times<1) {
			throw new IllegalArgumentException("times can not smaller than 1");
		}
		mTimes =times;
	}

	public void closeTimer() {
		LCMLog.w(TAG, "==========> Close timer!");
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// Resetting the count means the next startTimer numbers its ticks from 1 again.
		mTimerId = 0;
		if (mHandler != null) {
			mHandler.sendEmptyMessage(CLOSE_PROGRESS);
		}
	}

	public void releaseTimer() {
		closeTimer();
		LCMLog.w(TAG, "==========> Clear timer!");

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}


	public void startTimer() {
		LCMLog.w(TAG, "==========> Start timer!");
		// A second start while a task exists does nothing; after closeTimer, a new task is
		// scheduled on the same Timer object.
		if (timerTask == null) {
			timerTask = new TimerTask() {

				@Override
				public void run() {
					Message message = new Message();
					message.what = LOAD_PROGRESS;
					mTimerId++;
					message.arg1 = mTimerId;// timer loop id. begin at 1
					if (mHandler != null) {
						mHandler.sendMessage(message);
					}

					// The count is raised before this check, so times=3 posts arg1 values 1, 2 and
					// 3, then closes right after the third tick.
					if(mTimes!=-1 && mTimerId == mTimes) {
						closeTimer();
					}
				}

			};
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(timerTask, mDelay, mPeriod);
		}
	}

}
