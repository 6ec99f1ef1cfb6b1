/*
 * Implements IHttpRequest by passing every argument through to the matching static method of
 * HttpUtils, and returns that method's result or lets its exception propagate. The shorter
 * overloads and postStringEntity always pass false for backgroundNeeded, so callers that leave out
 * the flag get the same call as passing false. This class holds no state, so any instance behaves
 * the same.
 */
package com.example.myusefuldemo.net;

import android.content.Context;
import android.os.Bundle;

public class WeiboHttpRequest implements IHttpRequest {

	@Override
	public String openUrlString(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, boolean backgroundNeeded) throws WeiboIOException, BackgroudForbiddenException {

		return HttpUtils.openUrlString(context, url, method, params, headFields, moduleId, backgroundNeeded);
	}

	@Override
	public Object openUrlStrem(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, IHandleInputStream handleInputStream, boolean backgroundNeeded)
			throws WeiboIOException, BackgroudForbiddenException {

		return HttpUtils.openUrlStream(context, url, method, params, headFields, moduleId, handleInputStream, backgroundNeeded);
	}

	@Override
	public Object openUrlHttpMessage(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, IHandleHttpMessage handleHttpMessage, boolean backgroundNeeded)
			throws WeiboIOException, BackgroudForbiddenException {

		return HttpUtils.openUrlHttpMessage(context, url, method, params, headFields, moduleId, handleHttpMessage, backgroundNeeded);
	}

	/**
	 * Same request as the full method, with backgroundNeeded set to false.
	 */
	public String openUrlString(Context context, String url, String method, Bundle params, Bundle headFields, int moduleId)
			throws WeiboIOException, BackgroudForbiddenException {
		return openUrlString(context, url, method, params, headFields, moduleId, false);
	}

	public Object openUrlStrem(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, IHandleInputStream handleInputStream) throws WeiboIOException, BackgroudForbiddenException {
		return openUrlStrem(context, url, method, params, headFields, moduleId, handleInputStream, false);
	}

	public Object openUrlHttpMessage(Context context, String url, String method, Bundle params, Bundle headFields
			, int moduleId, IHandleHttpMessage handleHttpMessage) throws WeiboIOException, BackgroudForbiddenException {
		return openUrlHttpMessage(context, url, method, params, headFields, moduleId, handleHttpMessage, false);
	}
	
	/**
	 * Post a {@code StringEntity} to url.
	 */
	public Object postStringEntity(Context context, String url, String entity, Bundle headFields, int moduleId
			, IHandleHttpMessage handleHttpMessage) throws WeiboIOException, BackgroudForbiddenException {
		// The entity is sent as the request body; like the short overloads, it always passes false
		// for backgroundNeeded.
		return HttpUtils.postStringEntity(context, url, entity, headFields, moduleId, handleHttpMessage, false);
	}
}
