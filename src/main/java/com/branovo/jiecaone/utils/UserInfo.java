/*
 * Plain holder for the bound account's uid, name and icon address, saved and restored by
 * AccessTokenKeeper.
 */
package com.branovo.jiecaone.utils;

/**
 * 已绑定的微博用户
 */
public class UserInfo {
	private String uid;
	private String userName;
	private String userIconUrl;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}
}
