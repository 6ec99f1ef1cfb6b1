/*
 * Plain holder for one comment: its id, the poster's wuid, nickname and avatar, a time and the
 * text. Fields that are never set keep Java defaults: 0 for numbers and null for strings.
 */
package com.branovo.jiecaone.data;

/**
 * 一条评论
 */
public class CommentInfo {
	private int cid;
	private String wuid;
	private String nick;
	private String avatar;
	private long time;
	private String content;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getWuid() {
		return wuid;
	}

	public void setWuid(String wuid) {
		this.wuid = wuid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
