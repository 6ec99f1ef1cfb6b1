/*
 * Callbacks that let a caller see the HTTP request and turn the HTTP response into any result
 * object, possibly throwing IOException.
 */
package com.example.myusefuldemo.net;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IHandleHttpMessage {

	public void onRecvHttpRequst(HttpRequest httpRequest);

	public Object onRecvHttpResponse(HttpResponse httpResponse) throws IOException;
}
