/*
 * Static helpers for external storage state and paths, and for creating directories.
 */
package com.lorrirex.common.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {

	/**
	 * 外部存储卡是否已挂载
	 */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDCardDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 目录已存在或创建成功时返回true
	 */
	public static boolean createDirectory(File dir) {
		// An existing directory returns true without calling mkdirs, which would return false for
		// it; a regular file at this path gives false.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static String getParentPath(String filePath) {
		// Returns null when the path has no parent part; for example, "a.txt" gives null.
		return new File(filePath).getParent();
	}
}
