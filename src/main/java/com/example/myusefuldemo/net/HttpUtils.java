/*
 * Every entry point builds an Apache request and passes it to execute. That method adds the header
 * Bundle, fetches a client from MyHttpClient, lets the handler see the request, sends it and
 * returns whatever the handler makes of the response. The client's connection manager is shut down
 * after each call, so response bodies are only readable inside the handler. openUrlString returns
 * the body as text for any status, while openUrlStream hands the stream on only for a 200 answer.
 */
package com.example.myusefuldemo.net;

import android.content.Context;
import android.os.Bundle;

import com.branovo.jiecaone.control.image.MyHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP requests with Apache HttpClient. GET sends the URL as given; POST sends the params Bundle as
 * a form body. Header Bundles become request headers. I/O failures surface as WeiboIOException.
 */
public final class HttpUtils {

	private HttpUtils() {
	}

	public static String openUrlString(Context context, String url, String method, Bundle params, Bundle headFields,
			int moduleId, boolean backgroundNeeded) throws WeiboIOException, BackgroudForbiddenException {
		return (String) openUrlHttpMessage(context, url, method, params, headFields, moduleId, new IHandleHttpMessage() {
			@Override
			public void onRecvHttpRequst(org.apache.http.HttpRequest httpRequest) {
			}

			@Override
			public Object onRecvHttpResponse(HttpResponse httpResponse) throws IOException {
				HttpEntity entity = httpResponse.getEntity();
				// Decoded as UTF-8 whatever the status code; null when the response has no body.
				return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
			}
		}, backgroundNeeded);
	}

	public static Object openUrlStream(Context context, String url, String method, Bundle params, Bundle headFields,
			int moduleId, final IHandleInputStream handleInputStream, boolean backgroundNeeded)
			throws WeiboIOException, BackgroudForbiddenException {
		return openUrlHttpMessage(context, url, method, params, headFields, moduleId, new IHandleHttpMessage() {
			@Override
			public void onRecvHttpRequst(org.apache.http.HttpRequest httpRequest) {
			}

			@Override
			public Object onRecvHttpResponse(HttpResponse httpResponse) throws IOException {
				HttpEntity entity = httpResponse.getEntity();
				// Non-200 answers and empty bodies return null without calling the stream handler.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
					return null;
				}
				InputStream is = entity.getContent();
				// The stream must be consumed here, because execute shuts down the connection
				// manager as soon as this returns.
				return handleInputStream.onRecvInputStream(is, entity.getContentLength());
			}
		}, backgroundNeeded);
	}

	public static Object openUrlHttpMessage(Context context, String url, String method, Bundle params,
			Bundle headFields, int moduleId, IHandleHttpMessage handleHttpMessage, boolean backgroundNeeded)
			throws WeiboIOException, BackgroudForbiddenException {
		HttpRequestBase request;
		try {
			// Case-sensitive: anything but exactly POST, null included, becomes a GET of the URL
			// as given, and params are then ignored.
			if ("POST".equals(method)) {
				HttpPost post = new HttpPost(url);
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				if (params != null) {
					for (String key : params.keySet()) {
						// Values are turned into text with String.valueOf, so a null value is sent
						// as the text null.
						form.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
					}
				}
				// This constructor can throw UnsupportedEncodingException, an IOException, which
				// is why the request building sits in the try.
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				request = post;
			} else {
				request = new HttpGet(url);
			}
		} catch (IOException e) {
			throw new WeiboIOException(e);
		}
		return execute(context, request, headFields, handleHttpMessage);
	}

	public static Object postStringEntity(Context context, String url, String entity, Bundle headFields,
			int moduleId, IHandleHttpMessage handleHttpMessage, boolean backgroundNeeded)
			throws WeiboIOException, BackgroudForbiddenException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(entity, "UTF-8"));
		return execute(context, post, headFields, handleHttpMessage);
	}

	private static Object execute(Context context, HttpRequestBase request, Bundle headFields,
			IHandleHttpMessage handleHttpMessage) throws WeiboIOException {
		if (headFields != null) {
			for (String key : headFields.keySet()) {
				request.addHeader(key, String.valueOf(headFields.get(key)));
			}
		}
		DefaultHttpClient client = MyHttpClient.getHttpClient(context);
		try {
			// Called after headers are added and before sending, so the hook sees the final
			// request.
			handleHttpMessage.onRecvHttpRequst(request);
			HttpResponse response = client.execute(request);
			return handleHttpMessage.onRecvHttpResponse(response);
		} catch (IOException e) {
			throw new WeiboIOException(e);
		} finally {
			// Runs on success and failure alike, after the handler has finished with the response.
			client.getConnectionManager().shutdown();
		}
	}
}
