/*
 * Accepts names of eight digits, an underscore, at least three digits and ".log", in any letter
 * case.
 */
package com.lorrirex.common.log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * 日志文件名称过滤器，接受yyyyMMdd_NNN.log
 */
class LogFileNameFilter implements FilenameFilter {

	/**
	 * For example, "12345678_0042.LOG" matches, while "1234567_001.log" and "12345678_01.log" do
	 * not.
	 */
	private static final Pattern FILE_NAME_PATTERN = Pattern.compile("^\\d{8}_\\d{3,}\\.log$", Pattern.CASE_INSENSITIVE);

	@Override
	public boolean accept(File dir, String filename) {
		return filename != null && FILE_NAME_PATTERN.matcher(filename).matches();
	}

}
