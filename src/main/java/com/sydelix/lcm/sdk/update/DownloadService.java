/*
 * Runs queued downloads one at a time in a started service, reporting progress to a notification
 * and to the listener from LCMUpdater. onStartCommand wraps each intent's URL and save path in a
 * DownloaderThread, appends it to taskThreads and posts DOWNLOAD_NEXT_WORK to ServiceHandler on a
 * background HandlerThread, which starts the head of the queue when no task is running. Download
 * threads report through activityHandler; on completion or error it calls stopSelf with the
 * thread's start id and then doNextTask, which posts DOWNLOAD_NEXT_WORK carrying the finished
 * thread so the queue advances. PreferencesUtils records a failed download's URL and path so a
 * later start can resume or discard it.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.util.LinkedList;

public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.getSimpleName();

	public static final int MESSAGE_CONNECTING_STARTED = 1000;
	public static final int MESSAGE_DOWNLOAD_STARTED = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS = 1002;
	public static final int MESSAGE_ENCOUNTERED_ERROR = 1003;
	/**
	 * Posted both for a new task and after a task ends; in the second case obj holds the finished
	 * thread.
	 */
	public static final int DOWNLOAD_NEXT_WORK = 0x3c7;
	public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
	public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
	public static final String KEY_TASK_ID = "key_id";

	private PreferencesUtils pUtils;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * The task started most recently; it stays set after the thread ends, which is why
	 * ServiceHandler also checks isAlive.
	 */
	private DownloaderThread downloaderThread;
	/**
	 * Pending tasks in arrival order: added at the tail in onStartCommand and taken from the head
	 * by ServiceHandler.
	 */
	private LinkedList<DownloaderThread> taskThreads;

	/**
	 * Refreshed on each start and fetched again in ActivityHandler whenever it is still null.
	 */
	private LCMUpdater.ProcessChangeListener mProcessChangeListener;

	/**
	 * 从子线程发送 handler
	 */
	public Handler activityHandler = new ActivityHandler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LCMLog.i(TAG, "onCreate");
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		downloaderThread = null;
		taskThreads = new LinkedList<DownloaderThread>();

		pUtils = new PreferencesUtils(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LCMLog.i(TAG, "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LCMLog.i(TAG, "onStartCommand");

		mProcessChangeListener = LCMUpdater.getProcessChangeListener();

		// With no intent there is nothing to queue, and the redelivery mode is still returned.
		if (intent == null)
			return START_REDELIVER_INTENT;

		Message msg = mServiceHandler.obtainMessage();
		// The start id becomes the task's threadID and is later passed to stopSelf, which stops
		// the service only if no newer start has arrived since.
		msg.arg1 = startId;
		msg.what = DOWNLOAD_NEXT_WORK;
		Bundle bundle = intent.getExtras();

		if (bundle != null) {

			msg.setData(bundle);
			String downloadUrl = msg.getData().getString(KEY_DOWNLOAD_URL);
			String savePath = msg.getData().getString(KEY_DOWNLOAD_PATH);
			DownloaderThread task = new DownloaderThread(msg.arg1,
					activityHandler, downloadUrl, savePath);
			taskThreads.add(task);
			LCMLog.i(TAG, "New Task,Task url is " + downloadUrl);
			LCMLog.i(TAG, "Add Task,Task size is " + taskThreads.size());
			mServiceHandler.sendMessage(msg);

			// A new request for the URL recorded as unfinished only clears the flag, keeping the
			// stored URL and path; a request for any other URL deletes the recorded partial file
			// and forgets both values.
			if (pUtils.getUTaskUrl() != null
					&& downloadUrl.equals(pUtils.getUTaskUrl())) {
				pUtils.setUnfinishedTaskFlag(false);
			} else {
				if (pUtils.getUTaskUrl() != null
						&& pUtils.getUTaskSPath() != null) {
					pUtils.setUnfinishedTaskFlag(false);
					File undownloadFile = new File(pUtils.getUTaskSPath());
					undownloadFile.delete();
					pUtils.setUTaskUrl(null);
					pUtils.setUTaskSPath(null);
				}
			}

		}
		return START_REDELIVER_INTENT;
	}

	/**
	 * 启动队列中的下一个下载任务。
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			LCMLog.d(TAG,
					"handleMessage: "
							+ ((msg.what != DOWNLOAD_NEXT_WORK) ? msg.what
									: "DOWNLOAD_NEXT_WORK"));

			switch (msg.what) {
			case DOWNLOAD_NEXT_WORK:
				// This check keeps downloads sequential: a running thread is replaced only after it
				// has reported that it is done, and otherwise the queue is polled only when idle.
				if (downloaderThread == null || !downloaderThread.isAlive()
						|| msg.obj == downloaderThread) {
					// poll returns null on an empty queue, leaving downloaderThread null so the
					// next DOWNLOAD_NEXT_WORK starts its task at once.
					downloaderThread = taskThreads.poll();
					if (downloaderThread != null) {
						downloaderThread.start();
					}
				}
				break;
			}
		}
	}

	/**
	 * 处理下载线程发来的状态消息
	 */
	private final class ActivityHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int totalSizeInKBytes;
			int downloadedSizeInKBytes;
			String msgStr;
			switch (msg.what) {
			case MESSAGE_DOWNLOAD_STARTED:
				// arg1 carries downloaded KB, arg2 total KB and obj the full save path.
				if (msg.obj != null && msg.obj instanceof String) {
					downloadedSizeInKBytes = msg.arg1;
					totalSizeInKBytes = msg.arg2;
					String fullPath = (String) msg.obj;
					LCMLog.d(TAG, "MESSAGE_DOWNLOAD_STARTED. "
							+ "currentSizeInKB: " + downloadedSizeInKBytes
							+ ", totalSizeInKB: " + totalSizeInKBytes
							+ ", fullPath: " + fullPath);
					// 开启 Notification
					NotificationHelper.getIntance(DownloadService.this)
							.showNotification(NotificationHelper.NOTIFICATION_ID);

					// The listener read in onStartCommand may have been null, so it is looked up
					// again before reporting.
					if (mProcessChangeListener == null) {
						mProcessChangeListener = LCMUpdater
								.getProcessChangeListener();
					}
					if (mProcessChangeListener != null) {
						mProcessChangeListener.onProcessChange(totalSizeInKBytes,
								downloadedSizeInKBytes);
					}
				}
				break;

			case MESSAGE_CONNECTING_STARTED:
				if (msg.obj != null && msg.obj instanceof String) {
					String url = (String) msg.obj;
					LCMLog.d(TAG,
							"MESSAGE_CONNECTING_STARTED. downloadUrl: " + url);
				}
				break;

			case MESSAGE_UPDATE_PROGRESS:
				downloadedSizeInKBytes = msg.arg1;
				totalSizeInKBytes = msg.arg2;
				String fullPath = (String) msg.obj;
				LCMLog.d(TAG, "MESSAGE_UPDATE_PROGRESS. "
						+ "downloadSize: " + downloadedSizeInKBytes
						+ "; totalSize: " + totalSizeInKBytes
						+ "; fullPath: " + fullPath);
				// 更新 notification
				NotificationHelper.getIntance(DownloadService.this)
						.updateProcess(NotificationHelper.NOTIFICATION_ID,
								downloadedSizeInKBytes, totalSizeInKBytes);

				// A download is done when downloaded equals total; a total of 0 is excluded so 0
				// of 0 is not taken as done. With 512 of 512 KB the notification is cancelled and
				// the thread asked to stop.
				if (totalSizeInKBytes != 0 && downloadedSizeInKBytes == totalSizeInKBytes) {
					NotificationHelper.getIntance(DownloadService.this)
							.cancel(NotificationHelper.NOTIFICATION_ID);
					if (downloaderThread != null) {
						LCMLog.d(TAG, "downloaderThread exists. Stop downloaderThread!");
						downloaderThread.stopRequest();
					}
				}

				// 更新进度条
				if ( mProcessChangeListener == null) {
					mProcessChangeListener = LCMUpdater.getProcessChangeListener();
				}
				if (mProcessChangeListener == null) {
					LCMLog.e(TAG,
							"mProcessChangeListener is null,can not continue getProcessChange from download service.");
				} else
					mProcessChangeListener.onProcessChange(totalSizeInKBytes,
							downloadedSizeInKBytes);

				if (totalSizeInKBytes != 0 && downloadedSizeInKBytes == totalSizeInKBytes) {
					LCMLog.d(TAG, "Download complete. "
							+ "downloadSize: " + downloadedSizeInKBytes
							+ "; totalSize: " + totalSizeInKBytes
							+ "; fullPath: " + fullPath);

					// The flag is cleared only when the finished download is the one recorded as
					// unfinished.
					if (pUtils.getUnfinishedTaskFlag()
							&& pUtils.getUTaskUrl().equals(
									downloaderThread.getDownloadUrl())) {
						pUtils.setUnfinishedTaskFlag(false);
					}
					// Service 停止，任务完成。
					stopSelf(downloaderThread.threadID);
					// doNextTask passes downloaderThread as obj, so ServiceHandler's identity
					// check lets the next task start even if this thread has not exited yet.
					doNextTask();
				}

				break;

			case MESSAGE_ENCOUNTERED_ERROR:
				msgStr = "MESSAGE_ENCOUNTERED_ERROR.";
				if (msg.obj != null && msg.obj instanceof String) {
					msgStr = msgStr + " errorMsg: " + (String) msg.obj;
				}
				LCMLog.e(TAG, msgStr);

				if (mProcessChangeListener == null) {
					mProcessChangeListener = LCMUpdater.getProcessChangeListener();
				}
				if(mProcessChangeListener==null){
					LCMLog.e(TAG, "mProcessChangeListener is null,can not continue getProcessChange from download service.");
				}else {
					mProcessChangeListener.onError(new LCMError(LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR));
				}

				// download error, remember the unfinished task
				pUtils.setUnfinishedTaskFlag(true);
				// These values let the next onStartCommand either resume this URL or delete its
				// partial file.
				pUtils.setUTaskUrl(downloaderThread.getDownloadUrl());
				pUtils.setUTaskSPath(downloaderThread.getSPath());
				// Stopping by start id keeps the service alive when later starts have queued more
				// tasks.
				stopSelf(downloaderThread.threadID);
				doNextTask();
				break;

			default:
				break;
			}
		}
	}

	private void doNextTask() {
		// On an empty queue nothing is posted, and downloaderThread keeps pointing at the finished
		// task.
		if (taskThreads.size() > 0) {
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(
					DOWNLOAD_NEXT_WORK, downloaderThread));
		}
	}
}
