/*
 * Generic page of list results: a status code, a message, totleCount, min_cid and the items. The
 * item list starts empty, is never null, has no setter, and only grows through addDataList.
 */
package com.branovo.jiecaone.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表接口返回的数据：状态码、消息、总数、本页最小id和数据列表
 */
public class JsonDataListTemplate<T> {
	private int code;
	private String msg;
	private int totleCount;
	private int min_cid;
	private List<T> dataList = new ArrayList<T>();

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getTotleCount() {
		return totleCount;
	}

	public void setTotleCount(int totleCount) {
		this.totleCount = totleCount;
	}

	public int getMin_cid() {
		return min_cid;
	}

	public void setMin_cid(int min_cid) {
		this.min_cid = min_cid;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in this object.
	 */
	public List<T> getDataList() {
		return dataList;
	}

	public void addDataList(T data) {
		dataList.add(data);
	}
}
