/*
 * Log levels whose values equal android.util.Log priorities, from VERBOSE (2) up to ASSERT (7).
 */
package com.lorrirex.common.log;

/**
 * 日志等级，名称与logcat的等级字母一致
 */
public enum LogLevel {
	V(2),
	D(3),
	I(4),
	W(5),
	E(6),
	F(7);

	private int mValue;

	LogLevel(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
