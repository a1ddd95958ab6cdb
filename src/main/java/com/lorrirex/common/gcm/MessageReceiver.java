/*
 * Handles the timing pull broadcast. On a worker thread it finds the processor named in the
 * intent, sends that processor's request to the router address from ServiceConfig, and broadcasts
 * the outcome on the processor's notify action. The broadcast always carries a success flag. Under
 * the result key it carries the parsed message list on success, or the raw DataResult otherwise.
 */
package com.lorrirex.common.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrirex.common.app.ServiceConfig;
import com.lorrirex.common.core.ThreadPool;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.Util;

import java.util.ArrayList;

public class MessageReceiver extends BroadcastReceiver {
	private static final String TAG = "MessageReceiver";
	/** 消息接收后的等待时间 */
	private static final int WAIT_TIME = 1000;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		Logger.d(TAG, action);
		
		// 定时拉取消息
		if (GCMConsts.ACTION_TIMING_PULL_MESSAGE.equalsIgnoreCase(action)) {
			ServiceConfig serviceConfig = ServiceConfig.getInstance(context);
			final String url = "http://" + serviceConfig.getRouterIP() + ":" + serviceConfig.getRouterPort() + "/LYAPPServer/WSDLServices";
			// When no router IP is stored, no request is made and nothing is broadcast.
			if (Util.isNullOrEmpty(serviceConfig.getRouterIP())) {
				Logger.d(TAG, "Router endpoint is null or empty.");
				return;
			}

			// The wait and the network call run on the thread pool, off the main thread that
			// onReceive runs on.
			ThreadPool.queueWork(new Runnable() {

				@Override
				public void run() {
					try {
						// 等待一会
						Thread.sleep(WAIT_TIME);
					} catch (InterruptedException e) {
					}

					String processorType = intent
							.getStringExtra(GCMConsts.KEY_PROCESSOR_TYPE);
					MessageDispatcher messageDispatcher = MessageDispatcher
							.getInstance(context);
					// Only processors added to the dispatcher in this process are found. An
					// unknown type, or one with no notify action, ends the work with no broadcast.
					BaseMessageProcessor processor = messageDispatcher
							.get(processorType);
					if (processor == null) {
						Logger.i(TAG,
								"Processor not found: " + processorType);
						return;
					}

					String notifyAction = processor.getNotifyAction();
					if (Util.isNullOrEmpty(notifyAction)) {
						Logger.i(TAG,
								"Processor's action is null or empty: "
										+ processorType);
						return;
					}

					DataResult dataResult = null;
					try {
						HttpClient httpClient = new HttpClient(url);
						dataResult = httpClient.send(processor.getRequestData());
					} catch (Exception e) {
						Logger.e(TAG, "Processor type: " + processorType, e);
					}

					Intent notifyIntent = new Intent(notifyAction);
					boolean isSuccess = false;
					// Success needs both codes to be "0000" and the result to parse as a JSON
					// list. For example, a "0000" response whose result fails to parse is
					// broadcast as a failure with its DataResult.
					if (dataResult != null
							&& "0000".equalsIgnoreCase(dataResult
									.getErrorCode())
							&& "0000".equalsIgnoreCase(dataResult
									.getBusinessErrorCode())) {

						// 请求成功
						ArrayList<String> msgs = null;
						try {
							// 解析消息集合
							msgs = JsonUtil.getJsonObjectMapper().readValue(
									dataResult.getResult(), ArrayList.class);
						} catch (Exception e) {
							Logger.w(TAG, "Processor type: "
									+ processorType
									+ ", Failed to read json: "
									+ dataResult.getResult(), e);
						}

						if (msgs != null) {
							isSuccess = true;
							notifyIntent.putExtra(GCMConsts.KEY_PROCESSOR_RESULT,
									msgs);
						} else {
							Logger.w(TAG, "Processor type: "
									+ processorType + ", msgs is null.");
						}
					} else {
						Logger.w(TAG, "Processor type: "
								+ processorType + ", Request failed: "
								+ dataResult);
					}

					if (!isSuccess) {
						// On failure the extra holds the DataResult, which is null when the
						// request threw.
						notifyIntent.putExtra(GCMConsts.KEY_PROCESSOR_RESULT,
								dataResult);
					}

					// 广播处理结果
					notifyIntent.putExtra(GCMConsts.KEY_PROCESSOR_IS_SUCCESS,
							isSuccess);

					context.sendBroadcast(notifyIntent);
				}
			});
		}
	}

}
