/*
 * Implements every leveled call (v, d, i, w, e, wtf) by routing it into the abstract save, and
 * gives subclasses console printing, tag checking and appending of text to rotating log files.
 * start prepares the log directory on the SD card and under the app's data directory, deleting
 * files that fail the name filter or are expired and trimming the rest to
 * LogConfig.FILE_MAX_NUMBER. dump writes to the SD card when present, else to the app directory,
 * and falls back to Logcat when neither exists. Files are named yyyyMMdd_NNN.log, with the current
 * date, number and a name-sorted file list kept in fields and advanced on a new day or when a file
 * reaches LogConfig.FILE_MAX_SIZE.
 */
package com.lorrirex.common.log;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 日志抽象类
 */
public abstract class AbstractLogger implements ILogger {

	/**
	 * 日志TAG
	 */
	private static final String TAG = AbstractLogger.class.getName();

	private String mModuleName;// 模块名称
	private Context mContext;// 上下文

	/**
	 * Application and device names taken from BaseApplication by start when a context is given,
	 * used only to format the SD card directory path.
	 */
	private String mAppName;
	private String mDeviceName;

	private LogTagFilter mTagFilter;// TAG过滤器
	private LogFileNameFilter mFileNameFilter;// 日志文件名称过滤器

	private DecimalFormat mFileCountFormat;
	/**
	 * Number of the file being written for mFileDate; -1 means it has not yet been restored from
	 * disk, which getCurLogFileInfo checks before reading the newest file name.
	 */
	private int mFileCount = -1;// 当前日志文件的序号
	
	private Date mFileDate = null;// 日志文件的日期

	// 日志文件比较类(按文件名称升序排序)
	private Comparator<File> mFileComparator;
	
	/**
	 * Log files of the current directory, oldest first; the first entry's parent is used to detect
	 * a directory switch, and index 0 is deleted when the count exceeds LogConfig.FILE_MAX_NUMBER.
	 */
	private List<File> mSortedLogFiles = null;

	protected AbstractLogger(String moduleName) {
		mModuleName = moduleName;
		mTagFilter = new LogTagFilter();
		mFileNameFilter = new LogFileNameFilter();

		// Builds the pattern "000", so file numbers are padded to at least three digits: 7 becomes
		// 007 and 1234 stays 1234.
		StringBuilder bs = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			bs.append('0');
		}
		mFileCountFormat = new DecimalFormat(bs.toString());

		// Orders null first, then by name ignoring case; for yyyyMMdd_NNN.log names with
		// same-width numbers this puts older days first and lower numbers first within a day.
		mFileComparator = new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs == null && rhs == null) {
					return 0;
				}

				if (lhs == null) {
					return -1;
				}

				if (rhs == null) {
					return 1;
				}

				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		};

	}

	/**
	 * Every overload below forwards to save with its LogLevel; the Object forms use
	 * String.valueOf, so a null message is logged as "null", and the Throwable forms append the
	 * stack trace through concat.
	 */
	@Override
	public void v(String tag, String msg) {
		save(LogLevel.V, tag, msg);
	}

	@Override
	public void v(String tag, Object msg) {
		save(LogLevel.V, tag, String.valueOf(msg));
	}

	@Override
	public void v(String tag, String msg, Throwable tr) {
		save(LogLevel.V, tag, concat(msg, tr));
	}

	@Override
	public void v(String tag, Object msg, Throwable tr) {
		save(LogLevel.V, tag, concat(String.valueOf(msg), tr));
	}

	@Override
	public void d(String tag, String msg) {
		save(LogLevel.D, tag, msg);
	}

	@Override
	public void d(String tag, Object msg) {
		save(LogLevel.D, tag, String.valueOf(msg));
	}

	@Override
	public void d(String tag, String msg, Throwable tr) {
		save(LogLevel.D, tag, concat(msg, tr));
	}

	@Override
	public void d(String tag, Object msg, Throwable tr) {
		save(LogLevel.D, tag, concat(String.valueOf(msg), tr));
	}

	@Override
	public void i(String tag, String msg) {
		save(LogLevel.I, tag, msg);
	}

	@Override
	public void i(String tag, Object msg) {
		save(LogLevel.I, tag, String.valueOf(msg));
	}

	@Override
	public void i(String tag, String msg, Throwable tr) {
		save(LogLevel.I, tag, concat(msg, tr));
	}

	@Override
	public void i(String tag, Object msg, Throwable tr) {
		save(LogLevel.I, tag, concat(String.valueOf(msg), tr));
	}

	@Override
	public void w(String tag, String msg) {
		save(LogLevel.W, tag, msg);
	}

	@Override
	public void w(String tag, Object msg) {
		save(LogLevel.W, tag, String.valueOf(msg));
	}

	@Override
	public void w(String tag, String msg, Throwable tr) {
		save(LogLevel.W, tag, concat(msg, tr));
	}

	@Override
	public void w(String tag, Object msg, Throwable tr) {
		save(LogLevel.W, tag, concat(String.valueOf(msg), tr));
	}

	@Override
	public void e(String tag, String msg) {
		save(LogLevel.E, tag, msg);
	}

	@Override
	public void e(String tag, Object msg) {
		save(LogLevel.E, tag, String.valueOf(msg));
	}

	@Override
	public void e(String tag, String msg, Throwable tr) {
		save(LogLevel.E, tag, concat(msg, tr));
	}

	@Override
	public void e(String tag, Object msg, Throwable tr) {
		save(LogLevel.E, tag, concat(String.valueOf(msg), tr));
	}

	@Override
	public void wtf(String tag, String msg) {
		save(LogLevel.F, tag, msg);
	}

	@Override
	public void wtf(String tag, Object msg) {
		save(LogLevel.F, tag, String.valueOf(msg));
	}

	@Override
	public void wtf(String tag, String msg, Throwable tr) {
		save(LogLevel.F, tag, concat(msg, tr));
	}

	@Override
	public void wtf(String tag, Object msg, Throwable tr) {
		save(LogLevel.F, tag, concat(String.valueOf(msg), tr));
	}

	/**
	 * Receives the final text of each log call; the subclass decides whether to print, filter or
	 * write it.
	 */
	protected abstract void save(LogLevel level, String tag, String msg);

	/**
	 * 获取模块名称
	 * 
	 * @return
	 */
	public String getModuleName() {
		return mModuleName;
	}

	/**
	 * 判断当前是否是调试状态
	 * 
	 * @return
	 */
	protected boolean isDebug() {
		return true;
	}

	/**
	 * 启动
	 * 
	 * @param context
	 * @return
	 */
	protected boolean start(Context context) {
		// Returns false only when there is no context and no SD card, since no log directory can
		// be used then; otherwise it returns true even if creating a directory fails.
		mContext = context;
		if (null == mContext && !FileUtil.checkSDCard()) {
			return false;
		}

		if (null != mContext) {
			// The application context must be a BaseApplication, or the cast fails; the names are
			// read before the SD card path is built below, because that path is cached on first
			// use.
			BaseApplication app = (BaseApplication) mContext
					.getApplicationContext();
			mAppName = app.getName();
			mDeviceName = app.getDeviceType().getName();
		}

		// SDCard
		if (FileUtil.checkSDCard()) {
			File logDir = new File(getSDCardLogDirPath());
			if (createLogDirectory(logDir)) {
				deleteUselessLogFiles(logDir);
			}
		}

		// App
		if (null != mContext) {
			File logDir = new File(getAppLogDirPath());
			if (createLogDirectory(logDir)) {
				deleteUselessLogFiles(logDir);
			}
		}
		return true;
	}

	/**
	 * 关闭
	 */
	protected void stop() {

	}

	/**
	 * 检测TAG
	 * 
	 * @param tag
	 * @return
	 */
	protected boolean checkTag(String tag) {
		return mTagFilter.accept(tag);
	}

	/**
	 * 保存日志信息到磁盘
	 * 
	 * @param msg
	 */
	protected void dump(String msg) throws IOException {
		if (!FileUtil.checkSDCard() && null == mContext) {
			Log.i(TAG, msg);
			return;
		}

		// The SD card wins whenever it is present, so writes go to the app directory only while
		// the card is absent.
		String logDirPath = FileUtil.checkSDCard() ? getSDCardLogDirPath()
				: getAppLogDirPath();

		File logFile = getLatestLogFile(logDirPath);
		BufferedWriter bufferedWriter = null;

		try {
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(logFile, true), "UTF-8"));
			bufferedWriter.write(msg);
		} catch (Exception ex) {
			// Write failures are logged with the text and not rethrown; the IOException in the
			// signature comes from getLatestLogFile, which runs outside the try.
			Log.e(TAG, "Failed to write msg: " + msg, ex);
		} finally {
			try {
				if (null != bufferedWriter) {
					bufferedWriter.close();
					bufferedWriter = null;
				}
			} catch (IOException ex) {
				Log.e(TAG, "Failed to close the BufferedWriter.", ex);
			}
		}
	}

	/**
	 * Log.wtf needs API level 8, which this annotation declares.
	 */
	@TargetApi(8)
	protected void print(LogLevel level, String tag, String msg) {
		if (null == level) {
			return;
		}

		switch (level) {
		case V:
			Log.v(tag, msg);
			break;
		case D:
			Log.d(tag, msg);
			break;
		case I:
			Log.i(tag, msg);
			break;
		case W:
			Log.w(tag, msg);
			break;
		case E:
			Log.e(tag, msg);
			break;
		case F:
			Log.wtf(tag, msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Ensures the directory exists, picks the file for the current time and creates it on disk if
	 * missing; returns null when the directory cannot be made.
	 */
	private File getLatestLogFile(String logDirPath) throws IOException {
		File logDir = new File(logDirPath);
		if (!createLogDirectory(logDir)) {
			return null;
		}

		File logFile = getLatestLogFile(logDir, new Date());

		if (!logFile.exists()) {
			logFile.createNewFile();
		}

		return logFile;
	}

	/**
	 * 获取最新的日志文件
	 */
	private File getLatestLogFile(File logDir, Date now) {
		if (null == logDir || !logDir.isDirectory()) {
			return null;
		}

		SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd");

		// On the first call, and again when the directory changes (the SD card is mounted or
		// removed), the list, the current date and the current number are restored from the newest
		// file already on disk in that directory, so writing resumes in that file.
		if (null == mSortedLogFiles || (!mSortedLogFiles.isEmpty()
				&& !logDir.equals(mSortedLogFiles.get(0).getParentFile()))) {
			mSortedLogFiles = getSortedLogFiles(logDir);
			mFileCount = -1;
			getCurLogFileInfo(now, fileFormat);
		}

		String pathPrefix = logDir.getPath() + File.separator;
		String strNow = fileFormat.format(now);
		String strFileDate = fileFormat.format(mFileDate);

		// On a new day, expired files are purged and numbering restarts: after writing
		// yyyyMMdd_004.log, the first write of the next day goes to that day's _001.log.
		if (strNow.compareToIgnoreCase(strFileDate) != 0) {
			deleteExpiredLogFiles();

			mFileCount = 1;
			mFileDate = now;
			strFileDate = strNow;
		}

		File logFile = new File(new StringBuilder(pathPrefix)
				.append(strFileDate).append("_")
				.append(mFileCountFormat.format(mFileCount)).append(".log")
				.toString());

		// The file in use counts toward FILE_MAX_NUMBER too, also when it was not on disk at start.
		if (!mSortedLogFiles.contains(logFile)) {
			mSortedLogFiles.add(logFile);
		}

		// Skips past full files: if _001 and _002 are both at or over LogConfig.FILE_MAX_SIZE the
		// loop ends on _003, since a file not yet on disk has length 0.
		while (logFile.length() >= LogConfig.FILE_MAX_SIZE) {
			// The number wraps to 1 after 999999999 instead of overflowing.
			mFileCount = (mFileCount == 999999999) ? 1
					: mFileCount + 1;
			logFile = new File(new StringBuilder(pathPrefix)
					.append(strFileDate).append("_")
					.append(mFileCountFormat.format(mFileCount)).append(".log")
					.toString());

			mSortedLogFiles.add(logFile);
			// Each new file is appended to the list, so once it exceeds LogConfig.FILE_MAX_NUMBER
			// the oldest entry is dropped and its file deleted.
			if (mSortedLogFiles.size() > LogConfig.FILE_MAX_NUMBER) {
				mSortedLogFiles.remove(0).delete();
			}
		}

		return logFile;
	}

	/**
	 * Returns files accepted by the name filter, oldest first, or an empty list when the directory
	 * is missing or has no matches.
	 */
	private List<File> getSortedLogFiles(File logDir) {
		if (null == logDir || !logDir.isDirectory()) {
			return new ArrayList<File>();
		}

		File[] fileList = logDir.listFiles(mFileNameFilter);
		if (null == fileList || fileList.length == 0) {
			return new ArrayList<File>();
		}

		Arrays.sort(fileList, mFileComparator);

		List<File> list = new ArrayList<File>();
		for (File file : fileList) {
			list.add(file);
		}

		return list;
	}

	/**
	 * Runs only while mFileCount is -1. With no files it starts at number 1 for today; otherwise
	 * it takes the date and number from the newest name, so yyyyMMdd_003.log gives that day and 3,
	 * falling back to today or 1 when parsing fails.
	 */
	private void getCurLogFileInfo(Date now, SimpleDateFormat fileFormat) {
		if (mFileCount != -1) {
			return;
		}

		int logFileCount = mSortedLogFiles.size();
		if (logFileCount == 0) {
			mFileCount = 1;
			mFileDate = now;
		} else {
			String lastFileName = mSortedLogFiles.get(logFileCount - 1)
					.getName().replace(".log", "");
			int separatorIndex = lastFileName.lastIndexOf("_");

			try {
				mFileDate = fileFormat.parse(lastFileName.substring(0,
						separatorIndex));
			} catch (ParseException e) {
				Log.e(TAG, "Failed to parse the file name.", e);
				mFileDate = now;
			}

			try {
				mFileCount = Integer.parseInt(lastFileName
						.substring(separatorIndex + 1));
			} catch (NumberFormatException ex) {
				Log.e(TAG, "Failed to parse the file name.", ex);
				mFileCount = 1;
			}
		}
	}

	/**
	 * 删除过期文件
	 */
	private void deleteExpiredLogFiles() {
		if (null == mSortedLogFiles || mSortedLogFiles.isEmpty()) {
			return;
		}

		// Iterates over a copy because matching files are removed from mSortedLogFiles inside the
		// loop.
		List<File> tempSortedLogFiles = new ArrayList<File>(mSortedLogFiles);
		LogFileExpiredFilter fileExpiredFilter = new LogFileExpiredFilter();

		for (File file : tempSortedLogFiles) {
			if (fileExpiredFilter.accept(file.getParentFile(), file.getName())) {
				file.delete();
				mSortedLogFiles.remove(file);
			}
		}
	}

	/**
	 * 删除无用的日志文件
	 */
	private void deleteUselessLogFiles(File logDir) {
		if (null == logDir || !logDir.isDirectory()) {
			return;
		}

		// Lists every file, not only log names, so anything the name filter rejects is deleted
		// along with expired logs.
		File[] fileList = logDir.listFiles();
		if (null == fileList || fileList.length <= 0) {
			return;
		}

		LogFileExpiredFilter fileExpiredFilter = new LogFileExpiredFilter();
		for (File file : fileList) {
			String fileName = file.getName();

			if (!mFileNameFilter.accept(logDir, fileName)
					|| fileExpiredFilter.accept(logDir, fileName)) {
				file.delete();
			}
		}

		// Runs after the purge so the count only covers surviving log files.
		deleteExcessLogFiles(logDir);
	}

	/**
	 * 删除多余的日志文件
	 */
	private void deleteExcessLogFiles(File logDir) {
		if (null == logDir || !logDir.isDirectory()) {
			return;
		}

		File[] fileList = logDir.listFiles(mFileNameFilter);
		if (null == fileList
				|| fileList.length <= LogConfig.FILE_MAX_NUMBER) {
			return;
		}

		Arrays.sort(fileList, mFileComparator);

		// Deletes the oldest surplus: with 12 matching files and a limit of 10, the first 2 in
		// name order are removed.
		final int len = fileList.length - LogConfig.FILE_MAX_NUMBER;
		for (int i = 0; i < len; i++) {
			fileList[i].delete();
		}
	}

	/**
	 * 创建日志目录
	 * 
	 * @param logDir
	 * @return
	 */
	private boolean createLogDirectory(File logDir) {
		if (null == logDir) {
			return false;
		}

		// A plain file at the directory path is deleted so the directory can be created there.
		if (logDir.isFile()) {
			logDir.delete();
		}

		return FileUtil.createDirectory(logDir);
	}

	private String concat(String msg, Throwable tr) {
		// A null Throwable leaves the message unchanged; otherwise the stack trace follows on a
		// new line.
		return (null == tr) ? msg : msg + '\n' + getStackTraceString(tr);
	}

	private String getStackTraceString(Throwable tr) {
		if (null == tr) {
			return "Throwable is null.";
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}

	private String getSDCardLogDirPath() {
		// Computed once and stored in the static LogConfig.DIR_PATH, so later calls and other
		// loggers reuse the first path with its app and device names.
		if (null == LogConfig.DIR_PATH) {
			LogConfig.DIR_PATH = String.format(LogConfig.DIR_PATH_FORMAT,
					FileUtil.getSDCardDir(), mAppName, mDeviceName);
		}
		return LogConfig.DIR_PATH;
	}

	private String getAppLogDirPath() {
		// Requires a non-null context; dump reaches this only when mContext is set.
		return mContext.getApplicationInfo().dataDir + File.separator + "log";
	}

}
