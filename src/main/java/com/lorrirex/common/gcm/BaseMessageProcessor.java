/*
 * Base for one periodic pull job. Subclasses supply a type, a schedule, the request data and a
 * result action, and the constructor builds the broadcast that MessageDispatcher schedules and
 * MessageReceiver handles.
 */
package com.lorrirex.common.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorrirex.common.data.DataParam;

public abstract class BaseMessageProcessor {
	private Context mContext;
	private PendingIntent mPullPendingIntent;

	public BaseMessageProcessor(Context context) {
		mContext = context;

		Intent intent = new Intent(GCMConsts.ACTION_TIMING_PULL_MESSAGE);
		intent.putExtra(GCMConsts.KEY_PROCESSOR_TYPE, getType());
		intent.putExtra(GCMConsts.KEY_PROCESSOR_NOTIFY_ACTION,
				getNotifyAction());

		// getType and getNotifyAction run during superclass construction, so they must not rely on
		// subclass fields. Processors of one type share a request code, so they share one
		// PendingIntent, whose extras are updated in place.
		mPullPendingIntent = PendingIntent.getBroadcast(mContext, getType()
				.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public abstract String getType();

	public abstract long getTriggerAtMillis();

	public abstract long getIntervalMillis();

	public abstract DataParam getRequestData();

	public abstract String getNotifyAction();

	public final Context getContext() {
		return mContext;
	}

	public final PendingIntent getPullPendingIntent() {
		return mPullPendingIntent;
	}
}
