/*
 * Service base that registers the subclass's message processors with the shared MessageDispatcher
 * on creation, which schedules their pull alarms. Each start command either removes processors by
 * type or copies the user, key and router settings from the intent into ServiceConfig and
 * DataManager. On destruction it runs the subclass hooks, clears the stored config, cancels every
 * alarm, stops logging and ends the process.
 */
package com.lorrirex.common.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorrirex.common.app.ServiceConfig;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.log.Logger;

import java.util.List;

/**
 * 消息通知服务基类<br>
 * 使用步骤：<br>
 * 1.在AndroidManifest.xml加入此服务<br>
 * <service android:name=".xxx.xxx.xxxxService" > </service> 2.继承此类并实现 <br>
 * getMessageProcessorList<br>
 * 3.在主页面startService(new Intent(this, xxxxService.class))<br>
 */
public abstract class BaseMessageService extends Service {
	private static final String TAG = "BaseMessageService";
	public static final String KEY_REMOVE_PROCESSOR_TYPE_LSIT = "REMOVE_PROCESSOR_TYPE_LSIT";
	private MessageDispatcher mMessageDispatcher = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate");
		// 初始化消息下发类
		mMessageDispatcher = MessageDispatcher.getInstance(this);
		// 获取既定的消息处理器
		List<BaseMessageProcessor> processors = getMessageProcessorList();
		if (processors != null && !processors.isEmpty()) {
			for (BaseMessageProcessor processor : processors) {
				// 添加处理器
				mMessageDispatcher.add(processor);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// An intent carrying the removal list is handled only as a removal; its config extras are
		// not read.
		if (intent.hasExtra(KEY_REMOVE_PROCESSOR_TYPE_LSIT)) {
			removeProcessor(intent);
		} else {
			init(intent);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	protected abstract List<BaseMessageProcessor> getMessageProcessorList();

	public void onBeforeDestroy() {}

	public void onAfterDestory() {}

	@Override
	public final void onDestroy() {
		onBeforeDestroy();
		super.onDestroy();
		onAfterDestory();
		Logger.d(TAG, "onDestroy");
		// 清理服务配置
		ServiceConfig.getInstance(this).clear();
		// 清理PendingIntent
		mMessageDispatcher.clear();
		// 关闭日志服务
		Logger.stop();
		// 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void init(Intent intent) {
		DataManager dataManager = DataManager.getInstance();
		ServiceConfig serviceConfig = ServiceConfig.getInstance(this);
		// Each setting is overwritten only when its extra is present. User id and dynamic key are
		// then pushed to DataManager from the stored config, so earlier values carry over to later
		// starts.
		if (intent.hasExtra(GCMConsts.KEY_CONFIG_USER_ID)) {
			serviceConfig.setUserId(intent
					.getStringExtra(GCMConsts.KEY_CONFIG_USER_ID));

		}
		dataManager.setUserId(serviceConfig.getUserId());
		if (intent.hasExtra(GCMConsts.KEY_CONFIG_DYNAMIC_KEY)) {
			serviceConfig.setDynamicKey(intent
					.getStringExtra(GCMConsts.KEY_CONFIG_DYNAMIC_KEY));

		}
		dataManager.setDynamicKey(serviceConfig.getDynamicKey());
		// Router IP and port are only stored here; MessageReceiver reads them to build the pull
		// URL.
		if (intent.hasExtra(GCMConsts.KEY_CONFIG_ROUTER_IP)) {
			serviceConfig.setRouterIP(intent
					.getStringExtra(GCMConsts.KEY_CONFIG_ROUTER_IP));

		}
		if (intent.hasExtra(GCMConsts.KEY_CONFIG_ROUTER_PORT)) {
			serviceConfig.setRouterPort(intent.getIntExtra(
					GCMConsts.KEY_CONFIG_ROUTER_PORT, 0));

		}
	}

	/**
	 * 移除处理器
	 * 
	 * @param intent
	 *            携带待移除处理器类型列表的意图
	 */
	private void removeProcessor(Intent intent) {
		Logger.d(TAG, "remove processor");
		List<String> types = intent
				.getStringArrayListExtra(KEY_REMOVE_PROCESSOR_TYPE_LSIT);
		if (types != null && !types.isEmpty()) {
			for (String type : types) {
				// 移除处理器
				mMessageDispatcher.remove(type);
			}
		}
	}
}
