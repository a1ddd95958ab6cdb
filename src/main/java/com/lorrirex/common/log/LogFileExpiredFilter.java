/*
 * Marks log files as expired by comparing their names, ignoring case, with a cutoff name built
 * from a date minus a number of days, using LogConfig.FILE_SAVE_DAYS when none or a non-positive
 * count is given.
 */
package com.lorrirex.common.log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志文件过期过滤器
 */
class LogFileExpiredFilter implements FilenameFilter {

	private String mExpiredFileName;

	public LogFileExpiredFilter() {
		this(new Date(), LogConfig.FILE_SAVE_DAYS);
	}

	public LogFileExpiredFilter(int saveDays) {
		this(new Date(), saveDays);
	}

	public LogFileExpiredFilter(Date date, int saveDays) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH,
				-((saveDays <= 0) ? LogConfig.FILE_SAVE_DAYS : saveDays));
		Date expiredDate = calendar.getTime();

		// The _0.log suffix sorts below same-day names such as _001.log, because '.' precedes '0',
		// so only earlier days fall below the cutoff.
		mExpiredFileName = new SimpleDateFormat("yyyyMMdd").format(expiredDate) + "_0.log";
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.compareToIgnoreCase(mExpiredFileName) < 0;
	}

}
