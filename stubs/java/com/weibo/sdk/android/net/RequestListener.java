/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

/** Called on the request's own thread. */
public interface RequestListener {
    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
