/*
 * Deletes a directory tree depth first, removing children before their parent.
 */
package com.branovo.jiecaone.utils;

import java.io.File;

/**
 * 文件操作
 */
public final class FileUtil {

	private FileUtil() {
	}

	/** 删除目录及其中所有文件 */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		// The result reports only this directory, so it is false if any child could not be
		// removed. When dir is a plain file, listFiles gives null and the file itself is deleted.
		return dir.delete();
	}
}
