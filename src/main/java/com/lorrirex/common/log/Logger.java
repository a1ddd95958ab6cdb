/*
 * Static facade that forwards each call to one AbstractLogger held in a volatile field, or to
 * android.util.Log when no logger is set. start replaces any current logger and installs the new
 * one only if its own start succeeds. stop shuts the logger down and clears the field. start and
 * stop lock the class, while the logging methods read the field without a lock.
 */
package com.lorrirex.common.log;

import android.content.Context;
import android.util.Log;

/**
 * 日志门面。start之前及stop之后的日志只输出到logcat
 */
public class Logger {

	private static volatile AbstractLogger mLogger = null;

	/**
	 * 创建并启动日志记录器，LogConfig.USE_SYSTEM_LOGGER选择SystemLogger，否则为ApplicationLogger
	 */
	public static synchronized void start(Context context, String moduleName) {
		// Stopping first leaves the field null, so if the new logger then fails to start, calls
		// fall back to logcat.
		stop();

		// The flag is read at each start, so changing LogConfig.USE_SYSTEM_LOGGER takes effect
		// only on the next start.
		AbstractLogger logger = LogConfig.USE_SYSTEM_LOGGER ? new SystemLogger(moduleName)
				: new ApplicationLogger(moduleName);
		if (logger.start(context)) {
			mLogger = logger;
		}
	}

	public static synchronized void stop() {
		if (mLogger != null) {
			mLogger.stop();
			mLogger = null;
		}
	}

	public static void v(String tag, String msg) {
		// Reading the volatile field once means the null check and the call use the same logger,
		// even if stop clears the field in between.
		AbstractLogger logger = mLogger;
		if (logger != null) logger.v(tag, msg); else Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.v(tag, msg, tr); else Log.v(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.d(tag, msg); else Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.d(tag, msg, tr); else Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.i(tag, msg); else Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.i(tag, msg, tr); else Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.w(tag, msg); else Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.w(tag, msg, tr); else Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.e(tag, msg); else Log.e(tag, msg);
	}

	public static void e(String tag, Object msg) {
		AbstractLogger logger = mLogger;
		// The logcat fallback converts msg with String.valueOf, so a null msg prints as "null".
		if (logger != null) logger.e(tag, msg); else Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		AbstractLogger logger = mLogger;
		if (logger != null) logger.e(tag, msg, tr); else Log.e(tag, msg, tr);
	}
}
