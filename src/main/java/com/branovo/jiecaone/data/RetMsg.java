/*
 * Plain pair of a status code and a message, defaulting to 0 and null until set.
 */
package com.branovo.jiecaone.data;

/**
 * 服务器返回的状态码和消息
 */
public class RetMsg {
	private int status;
	private String msg;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
