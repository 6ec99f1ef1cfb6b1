/*
 * Wraps android.util.Log, supplying the jiecaone tag for the overloads that take no tag.
 */
package com.branovo.jiecaone.utils;

import android.util.Log;

import com.branovo.jiecaone.BuildConfig;

/**
 * 日志：调试信息只在 BuildConfig.DEBUG 时输出，警告和错误总是输出
 */
public final class LogUtil {

	private static final String TAG = "jiecaone";

	private LogUtil() {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf turns a null message into the text null before it reaches Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(Throwable tr) {
		// Logs only the throwable and its stack trace under the default tag.
		Log.w(TAG, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void e(Throwable tr) {
		Log.e(TAG, "", tr);
	}
}
