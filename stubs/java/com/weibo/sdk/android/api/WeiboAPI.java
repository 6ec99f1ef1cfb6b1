/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Each call is one HTTP request to Weibo's API, made on a thread of its own. */
abstract class WeiboAPI {
    /**
     * Requests go over plain HTTP here, whereas Weibo's API is served over HTTPS.
     */
    static final String API_SERVER = "http://api.weibo.com/2";
    private final Oauth2AccessToken token;

    WeiboAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    /** params are name, value pairs; a body, when given, is posted as the request's content. */
    void request(final String path, final String method, final byte[] body, final RequestListener listener,
            final String... params) {
        new Thread() {
            @Override
            public void run() {
                try {
                    StringBuilder query = new StringBuilder("access_token=")
                            .append(URLEncoder.encode(token == null ? "" : token.getToken(), "UTF-8"));
                    for (int i = 0; i + 1 < params.length; i += 2) {
                        if (params[i + 1] != null) {
                            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                        }
                    }
                    boolean form = "POST".equals(method) && body == null;
                    URL url = new URL(API_SERVER + path + (form ? "" : "?" + query));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod(method);
                    if ("POST".equals(method)) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type",
                                form ? "application/x-www-form-urlencoded" : "application/octet-stream");
                        OutputStream os = conn.getOutputStream();
                        os.write(form ? query.toString().getBytes("UTF-8") : body);
                        os.close();
                    }
                    int code = conn.getResponseCode();
                    String response = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                    if (code == 200) {
                        listener.onComplete(response);
                    } else {
                        listener.onError(new WeiboException(response));
                    }
                } catch (IOException e) {
                    listener.onIOException(e);
                }
            }
        }.start();
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            is.close();
        }
        return bos.toString("UTF-8");
    }
}
