/*
 * Base for Android AsyncTask file transfers that take String parameters. Each task is bound to one
 * FileTransferItem and keeps an application Context, an optional Handler, and a running flag.
 * onPreExecute raises the flag before background work starts. stop lowers it and cancels the task,
 * and isStopped reports true after either, and also before the task has started.
 */
package com.lorrirex.common.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class AbsFileAsyncTask<Progress, Result> extends AsyncTask<String, Progress, Result> {
	
	private boolean mRunning = false;
	private Context mContext;
	private Handler mHandler;
	private FileTransferItem mFileTransferItem;
	
	protected AbsFileAsyncTask(Context context, FileTransferItem fileTransferItem) {
		// Stores the application context so the task does not hold a shorter-lived Context such as
		// an Activity; context must be non-null.
		mContext = context.getApplicationContext();
		mFileTransferItem = fileTransferItem;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public String getFileGuid() {
		// Throws NullPointerException if the task was built with a null item.
		return mFileTransferItem.getGuid();
	}
	
	public FileTransferItem getFileTransferItem() {
		return mFileTransferItem;
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	public void setRunning(boolean running) {
		this.mRunning = running;
	}
	
	public boolean isStopped() {
		return !mRunning || isCancelled();
	}
	
	public void stop() {
		mRunning = false;
		// Passing true allows the thread running doInBackground to be interrupted.
		cancel(true);
	}
	
	@Override
	protected void onPreExecute() {
		// Set on the UI thread before doInBackground runs, so background code sees isRunning true
		// unless stop was called.
		mRunning = true;
		super.onPreExecute();
	}
}
