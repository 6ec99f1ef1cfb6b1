/*
 * Stores the weibo access token and the bound user's uid, name and icon address in one private
 * SharedPreferences file. Each keep method writes keys that the matching read method looks up, so
 * a key renamed on one side must also be renamed on the other.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 保存微博的access token和用户信息
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		Editor editor = prefs(context).edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		// commit writes synchronously and returns only after the write is done.
		editor.commit();
	}

	/**
	 * 从不返回null；没有保存时isSessionValid为false
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = prefs(context);
		token.setToken(pref.getString("token", ""));
		token.setExpiresTime(pref.getLong("expiresTime", 0));
		return token;
	}

	public static void keepUserInfo(Context context, UserInfo user) {
		Editor editor = prefs(context).edit();
		editor.putString("uid", user.getUid());
		editor.putString("userName", user.getUserName());
		editor.putString("userIconUrl", user.getUserIconUrl());
		editor.commit();
	}

	/**
	 * Always returns a new object. Keys that were never kept fall back to the defaults given here
	 * instead of null.
	 */
	public static UserInfo readUserInfo(Context context) {
		SharedPreferences pref = prefs(context);
		UserInfo user = new UserInfo();
		user.setUid(pref.getString("uid", ""));
		user.setUserName(pref.getString("userName", ""));
		user.setUserIconUrl(pref.getString("userIconUrl", ""));
		return user;
	}

	public static void clear(Context context) {
		Editor editor = prefs(context).edit();
		// Removes the token and the user info together, since both live in this one file.
		editor.clear();
		editor.commit();
	}
}
