package com.lorrirex.common.gcm;

public class GCMConsts {
	// 通知服务 begin
	/** 定时拉取消息的广播 action */
	public static final String ACTION_TIMING_PULL_MESSAGE = "com.lorrirex.app.action.TIMING_PULL_MESSAGE";

	// 消息下发单元 begin
	/** 消息下发单元类型的广播 extra 键 */
	public static final String KEY_PROCESSOR_TYPE = "PROCESSOR_TYPE";
	/** 消息下发单元处理消息后通知所用 action 的广播 extra 键 */
	public static final String KEY_PROCESSOR_NOTIFY_ACTION = "PROCESSOR_NOTIFY_ACTION";
	/** 消息下发单元处理消息返回值广播 extra是否成功的标志 */
	public static final String KEY_PROCESSOR_IS_SUCCESS = "PROCESSOR_IS_SUCCESS";
	/** 消息下发单元处理消息返回值广播 extra返回的集合 */
	public static final String KEY_PROCESSOR_RESULT = "PROCESSOR_RESULT";
	// 消息下发单元 end
	// MessageSerive的属性 begin
	/** 通知服务配置的 INTENT 键：动态密钥 */
	public static final String KEY_CONFIG_DYNAMIC_KEY = "DYNAMIC_KEY";
	/** 通知服务配置的 INTENT 键：用户ID */
	public static final String KEY_CONFIG_USER_ID = "USER_ID";
	/** 通知服务配置的 INTENT 键：路由IP */
	public static final String KEY_CONFIG_ROUTER_IP = "ROUTER_IP";
	/** 通知服务配置的 INTENT 键：路由端口 */
	public static final String KEY_CONFIG_ROUTER_PORT = "ROUTER_PORT";
	// MessageSerive的属性 end
	/** 是否保持服务运行的键 */
	public static final String KEY_KEEP_GCM_SERVICE = "KEEP_GCM_SERVICE";
	// 通知服务 end
}
