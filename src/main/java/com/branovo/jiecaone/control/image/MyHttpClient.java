/*
 * Builds a new HttpClient on every call, with 15-second connect and read timeouts. It routes
 * through the device's default proxy when that proxy has both a host and a port.
 */
package com.branovo.jiecaone.control.image;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 描述：应用下载共用的HttpClient，设置超时，有系统代理时走代理
 */
public class MyHttpClient {

	private static final int TIMEOUT = 15000;

	private MyHttpClient() {
	}

	public static DefaultHttpClient getHttpClient(Context context) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		// A port of -1 means no proxy port is set, so the client connects directly.
		if (!TextUtils.isEmpty(host) && port != -1) {
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
		}
		return client;
	}
}
