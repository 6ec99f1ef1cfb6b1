/*
 * Plain holder for one friend's numeric uid, nickname and avator address, filled through setters
 * that store values without any checks.
 */
package com.branovo.jiecaone.data;

/**
 * 一个微博好友
 */
public class FriendsInfo {
	private long uid;
	private String nick;
	private String avator;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvator() {
		return avator;
	}

	public void setAvator(String avator) {
		this.avator = avator;
	}
}
