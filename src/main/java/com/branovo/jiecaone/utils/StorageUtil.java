/*
 * Locates the image cache, names its files, and downloads or copies files into it. Each download
 * uses a fresh MyHttpClient, and all copying goes through the one buffered write helper.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;

import com.branovo.jiecaone.activity.TestActivity;
import com.branovo.jiecaone.control.image.MyHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 图片缓存目录和文件
 */
public final class StorageUtil {

	private StorageUtil() {
	}

	/** 有SD卡时是Constants.PATH_CACHE，否则是应用缓存目录下的/.imageCache */
	public static String getDir(Context context) {
		if (EnvUtil.sdAvailible()) {
			return Constants.PATH_CACHE;
		}
		return context.getCacheDir().getPath() + "/.imageCache";
	}

	/** 缓存里的文件名：GIF按GifDownloaderTask的命名，图片按ImageLoader的命名 */
	public static String getFileNameByUrl(int mediaType, String url) {
		if (mediaType == Constants.TYPE_GIF) {
			// hashCode can be negative, so GIF names may start with a minus sign.
			return String.valueOf(url.hashCode()) + ".gif";
		}
		return getTempFileName(url);
	}

	public static String getTempFileName(String url) {
		return TestActivity.getTempFileName(url);
	}

	public static void clearImgFileCache(Context context) {
		TestActivity.clearImgFileCache(context);
	}

	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			write(in, dest);
		} finally {
			in.close();
		}
	}

	/** 下载url到file，成功返回true */
	public static boolean writeToSDCardOrCache(Context context, String url, File file) {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			// Creates any missing parent folders. If that fails, the error shows up as an
			// IOException when the file is opened.
			dir.mkdirs();
		}
		DefaultHttpClient client = MyHttpClient.getHttpClient(context);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// Any status other than 200 returns false without opening the file.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			InputStream in = response.getEntity().getContent();
			try {
				write(in, file);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			LogUtil.w(e);
			return false;
		} finally {
			// Runs on every path, whether success, a caught IOException, or an unchecked exception
			// such as a malformed address from HttpGet.
			client.getConnectionManager().shutdown();
		}
	}

	private static void write(InputStream in, File dest) throws IOException {
		// Opening dest truncates any existing file. The input stream is not closed here; the
		// caller closes it.
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}
}
