/*
 * Runs a repeating java.util.Timer and reports each tick to an optional Handler. startTimer
 * schedules a task that first runs after mDelay ms and then repeats every mPeriod ms. Each run
 * sends LOAD_PROGRESS with arg1 set to the tick count, and when a tick limit is set the task stops
 * the timer itself on the last tick. closeTimer cancels the timer, resets the count and sends
 * CLOSE_PROGRESS.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;

import java.util.Timer;
import java.util.TimerTask;

public class DenaStoreTimerManager {

	private static final String TAG = DenaStoreTimerManager.class.getSimpleName();

	public static final int LOAD_PROGRESS = 0;
	public static final int CLOSE_PROGRESS = 1;

	private Timer timer = null;
	private TimerTask timerTask = null;
	private int mDelay;
	private int mPeriod;
	private Handler mHandler;
	/**
	 * -1 means no limit; the constructors that take times reject values below 1.
	 */
	private int mTimes = -1;
	private int mTimerId = 0;

	public DenaStoreTimerManager(final int mDelay, final int mPeriod) {
		this.mDelay = mDelay;
		this.mPeriod = mPeriod;
	}

	public DenaStoreTimerManager(final Handler handler, final int mDelay, final int mPeriod) {
		this(mDelay, mPeriod);
		this.mHandler = handler;
	}

	public DenaStoreTimerManager(final int mDelay, final int mPeriod, final int times) {
		this(mDelay, mPeriod);
		if (times < 1) {
			throw new IllegalArgumentException("times can not smaller than 1");
		}
		mTimes = times;
	}

	public DenaStoreTimerManager(final Handler handler, final int mDelay, final int mPeriod,
			final int times) {
		this(handler, mDelay, mPeriod);
		if (times < 1) {
			throw new IllegalArgumentException("times can not smaller than 1");
		}
		mTimes = times;
	}

	public void startTimer() {
		DenaAuthLog.w(TAG, "==========> Start timer!");

		// A second call while running does nothing. After closeTimer a new Timer is built, since a
		// cancelled Timer cannot be scheduled again.
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					final Message msg = new Message();
					msg.what = DenaStoreTimerManager.LOAD_PROGRESS;
					msg.arg1 = ++mTimerId;
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}

					// With times 3, arg1 goes 1, 2, 3, and then closeTimer runs on the timer
					// thread.
					if (mTimes != -1 && mTimerId == mTimes) {
						closeTimer();
					}
				}
			};

			timer = new Timer();
			timer.schedule(timerTask, mDelay, mPeriod);
		}
	}

	public void closeTimer() {
		DenaAuthLog.w(TAG, "==========> Close timer!");

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask = null;
		}

		// Reset so the next start counts from 1 again.
		mTimerId = 0;

		if (mHandler != null) {
			// Sent even when no timer was running.
			mHandler.sendEmptyMessage(CLOSE_PROGRESS);
		}

	}

	public void setHandler(final Handler handler) {
		this.mHandler = handler;
	}
}
