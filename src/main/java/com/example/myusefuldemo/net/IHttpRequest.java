/*
 * Contract for sending an HTTP request by context, URL, method, parameters and header fields. It
 * returns the body as a string, or whatever a stream handler or a request/response handler builds.
 * Every method also takes a module id and a backgroundNeeded flag, and can throw WeiboIOException
 * or BackgroudForbiddenException.
 */
package com.example.myusefuldemo.net;

import android.content.Context;
import android.os.Bundle;

public interface IHttpRequest {
	
	public String openUrlString(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, boolean backgroundNeeded) throws WeiboIOException, BackgroudForbiddenException;

	public Object openUrlStrem(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, IHandleInputStream handleInputStream, boolean backgroundNeeded)
			throws WeiboIOException, BackgroudForbiddenException;

	public Object openUrlHttpMessage(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, IHandleHttpMessage handleHttpMessage, boolean backgroundNeeded)
			throws WeiboIOException, BackgroudForbiddenException;
}
