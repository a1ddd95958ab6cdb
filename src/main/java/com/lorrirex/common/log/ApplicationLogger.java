/*
 * Queues log records from any thread and writes them in batches on a background thread that wakes
 * every second, echoing each record to Logcat while isDebug returns true. save drops a record
 * unless the logger is running, its level is at least LogConfig.LOWEST_LEVEL and the tag passes
 * the filter; otherwise it offers it to a bounded queue. The thread and stop both call the
 * synchronized dump, which drains the queue, formats each LogMsg as one line and appends the
 * joined text through the base class.
 */
package com.lorrirex.common.log;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 应用日志记录器
 */
class ApplicationLogger extends AbstractLogger {

	/**
	 * 日志TAG
	 */
	private static final String TAG = ApplicationLogger.class.getName();

	/**
	 * 日志线程轮询间隔时间
	 */
	private static final int LOG_THREAD_INTERVAL = 1 * 1000;

	/**
	 * 日志队列的容量
	 */
	private static final int LOG_QUEUE_CAPACITY = 500;

	/**
	 * Milliseconds save waits for queue space; if the queue stays full the offer returns false and
	 * the record is dropped.
	 */
	private static final int LOG_QUEUE_TIMEOUT = 100;

	private static final String LOG_THREAD_NAME = "ApplicationLogger.Thread";

	/**
	 * 日志队列
	 */
	private ArrayBlockingQueue<LogMsg> mLogQueue;

	/**
	 * 日志线程
	 */
	private Thread mLogThread;

	/**
	 * Volatile so the log thread sees stop clearing it and leaves its loop.
	 */
	private volatile boolean mIsRunning = false;

	protected ApplicationLogger(String moduleName) {
		super(moduleName);
		mIsRunning = false;
		mLogQueue = new ArrayBlockingQueue<LogMsg>(LOG_QUEUE_CAPACITY);
	}

	@Override
	protected boolean start(Context context) {
		if (mIsRunning) {
			return true;
		}

		// Set before super.start so a second call returns early, and cleared again if the base
		// setup fails.
		mIsRunning = true;
		if (!super.start(context)) {
			mIsRunning = false;
			return false;
		}

		mLogThread = new Thread(LOG_THREAD_NAME) {
			@Override
			public void run() {
				super.run();

				StringBuilder bs = new StringBuilder();
				List<LogMsg> list = new ArrayList<LogMsg>();
				while (mIsRunning) {
					if (isInterrupted()) {
						break;
					}

					dump(list, bs);

					try {
						Thread.sleep(LOG_THREAD_INTERVAL);
					} catch (InterruptedException ex) {
						Log.v(TAG, "Log thread is interrupted.", ex);
					}
				}
			}
		};
		mLogThread.start();

		return true;
	}

	@Override
	protected void stop() {
		super.stop();

		mIsRunning = false;

		if (null != mLogThread) {
			mLogThread.interrupt();
			mLogThread = null;
		}

		// Final drain after the thread is told to stop, so records still queued are written.
		dump(null, null);
	}

	@Override
	protected void save(LogLevel level, String tag, String msg) {
		if (isDebug()) {
			print(level, tag, msg);
		}

		if (!mIsRunning
				|| (level.getValue() < LogConfig.LOWEST_LEVEL.getValue())
				|| !checkTag(tag)) {
			return;
		}

		try {
			mLogQueue.offer(new LogMsg(new Date(), level, tag, msg),
					LOG_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			Log.e(TAG, "Failed to save the log. LogQueue size: "
					+ mLogQueue.size(), ex);
		}
	}

	/**
	 * Synchronized, so the final dump in stop waits for a batch the log thread has drained but not
	 * yet written.
	 */
	private synchronized void dump(List<LogMsg> list, StringBuilder bs) {
		if (null == list) {
			list = new ArrayList<LogMsg>();
		} else {
			list.clear();
		}

		if (null == bs) {
			bs = new StringBuilder();
		} else {
			bs.delete(0, bs.length());
		}

		mLogQueue.drainTo(list);

		if (list.size() > 0) {
			for (LogMsg logInfo : list) {
				if (null != logInfo) {
					bs.append(logInfo.toString());
				}
			}

			int len = bs.length();
			if (len > 0) {
				String msg = bs.toString();
				try {
					dump(msg);
				} catch (IOException ex) {
					Log.i(TAG, msg);
					Log.e(TAG, "Failed to dump msg.", ex);
				}

				bs.delete(0, len);
			}

			list.clear();
		}
	}

	class LogMsg {
		private Date mTime;// 时间

		private LogLevel mLevel;// 等级

		private String mTag;// TAG

		private String mMsg;// 信息

		public LogMsg(Date time, LogLevel level, String tag, String msg) {
			mTime = time;
			mLevel = level;
			mTag = tag;
			mMsg = msg;
		}

		@Override
		public String toString() {
			// One line per record: time with milliseconds, level name, then tag and text as
			// LEVEL/tag message.
			return String.format("%1$s %2$s/%3$s %4$s\n",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
							.format(mTime), mLevel.name(), mTag, mMsg);
		}
	}
}
