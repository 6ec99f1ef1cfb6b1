/*
 * Plain holder for one post: author, time, text, picture data, counters, a type, advertising texts
 * and a selected flag. Setters store values without checking them. Any field never set keeps its
 * Java default, so counters, sizes and gif_flag read 0, selected reads false, and text fields read
 * null.
 */
package com.branovo.jiecaone.data;

/**
 * 一条节操（文章），字段与文章表和收藏表的列相同
 */
public class JiecaoInfo {
	private String jcid;
	private String wuid;
	private String nick;
	private long time;
	private String content;
	private String pic_url;
	private int gif_flag;
	private String gif_cover;
	private String tmpl;
	/**
	 * pic_width and pic_height read 0 until set. Code that derives an aspect ratio from them must
	 * handle a zero height.
	 */
	private int pic_width;
	private int pic_height;
	/**
	 * reposts_count and comments_count are plain ints that the setters accept without checking,
	 * including negative values.
	 */
	private int reposts_count;
	private int comments_count;
	private int type;
	private String ad_title;
	private String ad_url;
	private String ad_btn;
	private boolean selected;

	public String getJcid() {
		return jcid;
	}

	public void setJcid(String jcid) {
		this.jcid = jcid;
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

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public int getGif_flag() {
		return gif_flag;
	}

	public void setGif_flag(int gif_flag) {
		this.gif_flag = gif_flag;
	}

	public String getGif_cover() {
		return gif_cover;
	}

	public void setGif_cover(String gif_cover) {
		this.gif_cover = gif_cover;
	}

	public String getTmpl() {
		return tmpl;
	}

	public void setTmpl(String tmpl) {
		this.tmpl = tmpl;
	}

	public int getPic_width() {
		return pic_width;
	}

	public void setPic_width(int pic_width) {
		this.pic_width = pic_width;
	}

	public int getPic_height() {
		return pic_height;
	}

	public void setPic_height(int pic_height) {
		this.pic_height = pic_height;
	}

	public int getReposts_count() {
		return reposts_count;
	}

	public void setReposts_count(int reposts_count) {
		this.reposts_count = reposts_count;
	}

	public int getComments_count() {
		return comments_count;
	}

	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAd_title() {
		return ad_title;
	}

	public void setAd_title(String ad_title) {
		this.ad_title = ad_title;
	}

	public String getAd_url() {
		return ad_url;
	}

	public void setAd_url(String ad_url) {
		this.ad_url = ad_url;
	}

	public String getAd_btn() {
		return ad_btn;
	}

	public void setAd_btn(String ad_btn) {
		this.ad_btn = ad_btn;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
