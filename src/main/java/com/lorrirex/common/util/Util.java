package com.lorrirex.common.util;

import android.os.Looper;

public class Util {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 当前线程是否为主线程
	 */
	public static boolean isUiThread() {
		// A thread without a Looper gets null from myLooper, so the check is false there.
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
