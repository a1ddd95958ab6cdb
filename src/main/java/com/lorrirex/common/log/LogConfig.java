package com.lorrirex.common.log;

import java.io.File;

/**
 * 日志配置
 */
public class LogConfig {

	/** 单个日志文件的最大字节数 */
	public static long FILE_MAX_SIZE = 1024 * 1024;

	/** 日志文件的最大数量 */
	public static int FILE_MAX_NUMBER = 10;

	/** 日志文件的保存天数 */
	public static int FILE_SAVE_DAYS = 7;

	/** SD卡日志目录，由AbstractLogger首次使用时设置 */
	public static String DIR_PATH = null;

	/** SD卡日志目录格式：SD卡目录、应用名称、设备名称 */
	public static String DIR_PATH_FORMAT = "%s" + File.separator + "%s" + File.separator + "%s" + File.separator + "log";

	/** 写入文件的最低日志等级 */
	public static LogLevel LOWEST_LEVEL = LogLevel.D;

	/** 为true时Logger使用SystemLogger，否则使用ApplicationLogger */
	public static boolean USE_SYSTEM_LOGGER = false;
}
