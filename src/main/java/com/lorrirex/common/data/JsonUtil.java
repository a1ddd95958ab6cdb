/*
 * Factory for default-configured Jackson ObjectMappers, creating a new one on every call.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Json工具
 *
 */
public class JsonUtil {
	
	/**
	 * 每次返回新的ObjectMapper，调用者添加的mix-in和命名策略不会影响其它调用者
	 */
	public static ObjectMapper getJsonObjectMapper(){
		return new ObjectMapper();
	}
}
