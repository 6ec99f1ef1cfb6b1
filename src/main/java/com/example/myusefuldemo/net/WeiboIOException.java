/*
 * Checked wrapper HttpUtils throws around an IOException, keeping it as the cause.
 */
package com.example.myusefuldemo.net;

/**
 * Thrown by HttpUtils when a request cannot be sent or its answer cannot be read.
 */
public class WeiboIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboIOException(Throwable cause) {
		super(cause);
	}
}
