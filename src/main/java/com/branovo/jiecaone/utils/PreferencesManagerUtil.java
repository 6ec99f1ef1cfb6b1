/*
 * Stores app settings in one private SharedPreferences file: a push message, a device id, a total
 * count, a max id, a refresh time string and the last image cache clear time. One lazily built
 * instance holds the preferences handle. Each save writes one key, and each getter returns 0 or an
 * empty string when that key is absent.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferencesManagerUtil {

	public static final String PREFER_NAME = "zhaojiecao";

	private static final String KEY_PUSH_MESSAGE = "push_message";
	private static final String KEY_DEVICEID = "deviceId";
	private static final String KEY_TOTLE_COUNT = "key_totle_count";
	private static final String KEY_MAX_ID = "max_id";
	private static final String KEY_REFRESH_TIME = "refresh_time";
	private static final String KEY_HAS_PUSH_NOTIFY_SHOWED = "key_has_push_notify_showed";
	private static final String KEY_UPDATE_TIME = "key_update_time_v2";
	private static final String KEY_DATA_UPDATE = "key_has_update";
	private static final String KEY_IMG_CACHE_TIME = "key_img_clear";
	private SharedPreferences mPrefer;
	private static PreferencesManagerUtil instance;

	private PreferencesManagerUtil(Context context) {
		mPrefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call's context is used; later contexts are ignored. The method is
	 * synchronized so concurrent first calls cannot build two instances.
	 */
	public final static synchronized PreferencesManagerUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PreferencesManagerUtil(context);
		}
		return instance;
	}

	public void savePushmessage(String pushmessage) {
		Editor editor = mPrefer.edit();
		editor.putString(KEY_PUSH_MESSAGE, pushmessage);
		// commit writes synchronously, so the caller waits for the disk write.
		editor.commit();
	}

	public String getPushmessage() {
		return mPrefer.getString(KEY_PUSH_MESSAGE, "");
	}

	public void saveTotleCount(int totleCount) {
		Editor editor = mPrefer.edit();
		editor.putInt(KEY_TOTLE_COUNT, totleCount);
		editor.commit();
	}

	public int getTotleCount() {
		return mPrefer.getInt(KEY_TOTLE_COUNT, 0);
	}

	public void saveMaxId(int maxId) {
		Editor editor = mPrefer.edit();
		editor.putInt(KEY_MAX_ID, maxId);
		editor.commit();
	}

	public int getMaxId() {
		return mPrefer.getInt(KEY_MAX_ID, 0);
	}

	public void saveRefreshTime(String refreshTime) {
		Editor editor = mPrefer.edit();
		editor.putString(KEY_REFRESH_TIME, refreshTime);
		editor.commit();
	}

	public String getRefreshTime() {
		return mPrefer.getString(KEY_REFRESH_TIME, "");
	}

	public void saveDeviceId(String deviceId) {
		Editor editor = mPrefer.edit();
		editor.putString(KEY_DEVICEID, deviceId);
		editor.commit();
	}

	public String getDeviceId() {
		return mPrefer.getString(KEY_DEVICEID, "");
	}

	/**
	 * Records the current wall-clock time in milliseconds, which restarts the interval that
	 * needImgCacheClear measures.
	 */
	public void saveImgCacheClearTime() {
		long curtime = System.currentTimeMillis();
		Editor editor = mPrefer.edit();
		editor.putLong(KEY_IMG_CACHE_TIME, curtime);
		editor.commit();
	}

	public boolean needImgCacheClear() {
		long curtime = System.currentTimeMillis();
		// A missing key reads as 0, so this returns true until a clear time has been saved.
		long preftime = mPrefer.getLong(KEY_IMG_CACHE_TIME, 0L);
		LogUtil.d("curtime:" + curtime + " preftime:" + preftime);
		// The limit is 10,800,000 ms, and the test is strict. A gap of exactly 10,800,000 ms
		// returns false; 10,800,001 ms returns true.
		if ((curtime - preftime) > (3 * 3600 * 1000)) { // 3小时自动清理一次
			return true;
		}
		return false;
	}

}
