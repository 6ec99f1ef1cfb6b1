/*
 * Small network helpers: a connectivity check through NetworkUtil, reading a stream into text, and
 * converting NameValuePair lists into a Bundle.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 网络请求的辅助函数
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	public static boolean isConnected(Context context) {
		return NetworkUtil.networkAvailible(context);
	}

	/**
	 * Reads to the end of the stream in 4 KB chunks and decodes the whole result as UTF-8. The
	 * stream is left open for the caller to close.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	public static Bundle converParams(List<NameValuePair> params) {
		Bundle bundle = new Bundle();
		for (NameValuePair pair : params) {
			// A name that appears twice keeps only its last value.
			bundle.putString(pair.getName(), pair.getValue());
		}
		return bundle;
	}
}
