package com.lorrirex.common.util;

import com.lorrirex.common.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	private static String TAG = DateUtil.class.getName();
	/**
	 * The default date format
	 */
	public static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Parser datetime from string
	 * 
	 * @param str
	 *            For example "2001-07-04 12:08:56"
	 * @return Date
	 */
	public static final Date parseDate(String str) {
		// A new SimpleDateFormat is built per call, since instances are not thread-safe.
		return parseDate(str, new SimpleDateFormat(DEFAULT_DATE_FORMAT));
	}

	/**
	 * Parser datetime from string
	 * 
	 * @param str
	 *            String
	 * @param FORMAT
	 *            SimpleDateFormat
	 * @return Date
	 */
	public static final Date parseDate(String str, SimpleDateFormat FORMAT) {
		try {
			// Null or empty input returns null without parsing; unparseable text also returns
			// null, so callers cannot tell the two apart.
			if (Util.isNullOrEmpty(str)) {
				return null;
			} else {
				// A null format falls back to DEFAULT_DATE_FORMAT.
				if (FORMAT == null) {
					return new SimpleDateFormat(DEFAULT_DATE_FORMAT).parse(str);
				} else {
					return FORMAT.parse(str);
				}
			}
		} catch (ParseException e) {
			Logger.e(TAG, "Failed to parseDate! str:" + str, e);
			return null;
		}
	}

	/**
	 * Format date into string
	 * 
	 * @param date
	 *            the date to format, may be null
	 * @return the formatted date, or an empty string if date is null
	 */
	public static final String formatDate(Date date) {
		if (date == null) {
			return "";
		} else {
			return new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(date);
		}
	}

	/**
	 * With a null FORMAT this behaves like formatDate(Date); a null date still gives "".
	 */
	public static final String formatDate(Date date, SimpleDateFormat FORMAT) {
		if (date == null) {
			return "";
		} else {
			if (FORMAT == null) {
				return new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(date);
			} else {
				return FORMAT.format(date);
			}
		}
	}

}
