/*
 * Process-wide registry of message processors keyed by type, which also owns their repeating
 * alarms: adding a processor schedules its alarm, and removing or clearing cancels it.
 */
package com.lorrirex.common.gcm;

import android.app.AlarmManager;
import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息分发操作类
 */
class MessageDispatcher {
	private Context mContext;
	private static volatile MessageDispatcher mInstance = null;
	private AlarmManager mAlarmManager;
	/** 消息处理器集合 */
	private ConcurrentHashMap<String, BaseMessageProcessor> mMessageProcessorMap;

	private MessageDispatcher(Context context) {
		mContext = context;

		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		mMessageProcessorMap = new ConcurrentHashMap<String, BaseMessageProcessor>();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Double-checked locking on the volatile field creates a single instance. It keeps the
	 * application context rather than the caller's context.
	 */
	public static MessageDispatcher getInstance(Context context) {
		if (mInstance == null) {
			synchronized (MessageDispatcher.class) {
				if (mInstance == null) {
					mInstance = new MessageDispatcher(context
							.getApplicationContext());
				}
			}
		}
		return mInstance;
	}

	public BaseMessageProcessor get(String processorType) {
		return mMessageProcessorMap.get(processorType);
	}

	public void add(BaseMessageProcessor processor) {
		// A processor of the same type replaces the old entry. Its PendingIntent matches the old
		// one, so setting the alarm again replaces the earlier schedule.
		mMessageProcessorMap.put(processor.getType(), processor);

		mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				processor.getTriggerAtMillis(),
				processor.getIntervalMillis(),
				processor.getPullPendingIntent());
	}

	public void remove(String processorType) {
		BaseMessageProcessor processor = mMessageProcessorMap
				.remove(processorType);
		if (processor != null) {
			mAlarmManager.cancel(processor.getPullPendingIntent());
		}
	}

	public void clear() {
		// The values are copied out before the map is cleared so that each alarm can still be
		// cancelled. The null check skips unfilled slots of the array.
		BaseMessageProcessor[] processors = new BaseMessageProcessor[mMessageProcessorMap
				.size()];
		mMessageProcessorMap.values().toArray(processors);

		mMessageProcessorMap.clear();

		for (BaseMessageProcessor processor : processors) {
			if (processor != null) {
				mAlarmManager.cancel(processor.getPullPendingIntent());
			}
		}
	}
}
