/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StatusesAPI extends WeiboAPI {
    public StatusesAPI(Oauth2AccessToken token) {
        super(token);
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        request("/statuses/update.json", "POST", null, listener, "status", content, "lat", lat, "long", lon);
    }

    public void uploadUrlText(String content, String url, String lat, String lon, RequestListener listener) {
        request("/statuses/upload_url_text.json", "POST", null, listener, "status", content, "url", url, "lat", lat,
                "long", lon);
    }

    /** The picture file's bytes are the request's body; the text goes in the query. */
    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        byte[] pic;
        try {
            pic = Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            listener.onIOException(e);
            return;
        }
        // Unlike the Weibo SDK, which posts statuses/upload as a multipart/form-data request with
        // the picture in a pic part, this stub sends the file as a raw application/octet-stream
        // body.
        request("/statuses/upload.json", "POST", pic, listener, "status", content, "lat", lat, "long", lon);
    }
}
