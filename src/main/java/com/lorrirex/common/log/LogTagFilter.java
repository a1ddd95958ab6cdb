/*
 * Accepts a tag when the prefix is null or empty; otherwise it rejects a null tag and accepts tags
 * starting with the prefix.
 */
package com.lorrirex.common.log;

/**
 * 日志TAG过滤器
 */
public class LogTagFilter {

	public boolean accept(String tag) {
		String prefix = "";
		if (null == prefix || "".equals(prefix)) {
			return true;
		} else if (null == tag) {
			return false;
		} else {
			return tag.startsWith(prefix);
		}
	}

}
