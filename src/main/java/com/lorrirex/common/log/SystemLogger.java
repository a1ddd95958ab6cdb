/*
 * Copies the device's main log into this logger's own output on a timer. start launches a
 * background thread that runs dump every 10 seconds. dump reads logcat with -d, clears it, and
 * passes the text to the inherited dump(String). stop ends the thread and runs one last dump on
 * the caller's thread. save prints only while holding mLock, the same lock dump holds from the
 * read through the clear, so a print cannot run between those two steps.
 */
package com.lorrirex.common.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

class SystemLogger extends AbstractLogger {

	private static final String TAG = SystemLogger.class.getName();
	
	private static final int LOG_THREAD_INTERVAL = 10000;
	private static final String LOG_THREAD_NAME = "SystemLogger.Thread";
	
	/**
	 * Passed to logcat as the -v and -b arguments in dump.
	 */
	private static final Format mLogFormat = Format.THREADTIME;
	private static final Buffer mLogBuffer = Buffer.MAIN;
	/**
	 * Volatile because the log thread's loop and save on other threads both read it.
	 */
	private volatile boolean mIsRunning = false;	
	private Thread mLogThread;
	private Lock mLock = new ReentrantLock();
	private Pattern mFilterPattern = null;
	
	
	protected SystemLogger(String moduleName) {
		super(moduleName);
		
		mIsRunning = false;
		
		// With an empty pattern the filter stays null, so dump keeps every line it reads.
		String pattern = "";
		if(pattern != null && !pattern.equals("")) {
			mFilterPattern = Pattern.compile("^([\\s\\S]*)([\\s\\S]*)$", Pattern.CASE_INSENSITIVE);
		}
	}	
	
	@Override
	protected boolean start(Context context) {
		
		// A second start while running returns true without creating a second thread.
		if(mIsRunning) {
			return true;	//running.
		}
		
		mIsRunning = true;
		
		// The flag is reset if the base start fails, so a later start can try again.
		if( !super.start(context)) {
			mIsRunning = false;
			return false;
		}
		
		mLogThread = new Thread(LOG_THREAD_NAME) {

			@Override
			public void run() {
				super.run();
				
				StringBuilder bs = new StringBuilder();
				// Catching an interrupt during sleep clears the interrupted flag, so the loop
				// actually ends through mIsRunning, which stop sets false before interrupting.
				while(mIsRunning && !isInterrupted()) {
					dump(bs);
					
					try {
						Thread.sleep(LOG_THREAD_INTERVAL);
					}catch(InterruptedException e) {
						Log.v(TAG, "Log thread is interrupted.", e);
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
		
		if(mLogThread != null) {
			mLogThread.interrupt();
			mLogThread = null;
		}
		
		// Runs on the calling thread with a fresh builder, collecting what was logged since the
		// last timed dump.
		dump((StringBuilder) null);	//dump all
	}
	
	@Override
	protected void save(LogLevel level, String tag, String msg) {
		
		// In debug mode every message is printed; otherwise a message is dropped when stopped,
		// when below LogConfig.LOWEST_LEVEL, or when checkTag rejects its tag.
		if(!isDebug() && (!mIsRunning || level.getValue() < LogConfig.LOWEST_LEVEL.getValue() || !checkTag(tag))) {
			return;
		}
		
		mLock.lock();
		try {
			print(level, tag, msg);
		}finally {
			mLock.unlock();
		}
		
	}
	
	
	protected void clearLog() {

		try {
			Process p = Runtime.getRuntime().exec(new String[]{ "logcat", "-c"});
			// Waited for, even when stop() interrupts the log thread, so the clear is done before
			// dump releases the lock.
			for(;;) {
				try {
					p.waitFor();
					break;
				} catch (InterruptedException e) {
					Log.v(TAG, "Clearing log is interrupted.", e);
				}
			}
			p.destroy();
		} catch (IOException e) {
			// A failed clear is only logged, so dump still reaches its unlock.
			Log.e(TAG, "Failed to clear log.", e);
		}
	}
		
	
	private void dump(StringBuilder bs) {
		
		// stop passes null and gets a new builder, while the thread reuses one builder and empties
		// it first.
		if(bs == null) {
			bs = new StringBuilder();
		}else {
			bs.delete(0, bs.length());
		}
		
		String line;	
		BufferedReader br = null;
		Process p = null;

		mLock.lock();
		try {
			// -d makes logcat print the current buffer and exit, so readLine reaches end of
			// stream.
			p = Runtime.getRuntime().exec(new String[]{
					"logcat", "-d", "-v", mLogFormat.getValue(), "-b", mLogBuffer.getValue(), "*:" + LogConfig.LOWEST_LEVEL
			});

			br = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"), 1024);
			line = null;
			
			if(mFilterPattern != null) {
				while((line = br.readLine()) != null) {
					if(mFilterPattern.matcher(line).find()) {
						bs.append(line).append('\n');
					}
				}
			}else {
				while((line = br.readLine()) != null) {
					bs.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to read log.", e);
		}finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close stream.", e);
				}
			}
			if(p != null) {
				p.destroy();
				p = null;
			}
			
			// Clearing in finally, still under the lock, happens even after a read error, so lines
			// already read are not dumped again next cycle.
			clearLog();
			mLock.unlock();
		}
		
		
		// The text is written after the unlock, so save is not blocked meanwhile; if writing
		// fails, the text goes to logcat at info level instead.
		int len = bs.length();
		if(len > 0) {
			String msg = bs.toString();
			try {
				dump(msg);
			} catch (IOException e) {
				Log.i(TAG, msg);
				Log.e(TAG, "Failed to dump msg.", e);
			}
			bs.delete(0, len);
		}

	}	
		
	/**
	 * Each constant holds the literal logcat -v argument; mLogFormat selects THREADTIME.
	 */
	enum Format {
		BRIEF("brief"),
		PROCESS("process"),
		TAG("tag"),
		THREAD("thread"),
		TIME("time"),
		THREADTIME("threadtime"),
		LONG("long"),
		RAW("raw");
		
		private String mValue;
		Format(String value) {
			this.mValue = value;
		}
		public String getValue() {
			return mValue;
		}		
	}
	
	enum Buffer {
		MAIN("main"),
		EVENTS("events"),
		RADIO("radio");
		
		private String mValue;
		Buffer(String value) {
			this.mValue = value;
		}
		public String getValue() {
			return mValue;
		}		
	}
}
