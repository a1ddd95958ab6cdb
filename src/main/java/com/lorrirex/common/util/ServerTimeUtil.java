/*
 * Returns the device clock's current time as a new Date on each call.
 */
package com.lorrirex.common.util;

import java.util.Date;

public class ServerTimeUtil {

	public static Date getServerTime() {
		return new Date();
	}
}
