/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * Plain stand-in for single sign-on with the Weibo client: it signs in the test account that the
 * system properties weibo.test.uid, weibo.test.token, weibo.test.name (and weibo.test.expires_in,
 * seconds) name, and cancels when none is set.
 */
public class SsoHandler {
    private final Activity activity;
    private final Weibo weibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        this.activity = activity;
        this.weibo = weibo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final String uid = System.getProperty("weibo.test.uid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (uid == null || uid.isEmpty()) {
                    listener.onCancel();
                    return;
                }
                Bundle values = new Bundle();
                values.putString("access_token", System.getProperty("weibo.test.token"));
                values.putString("expires_in", System.getProperty("weibo.test.expires_in", "604800"));
                values.putString("uid", uid);
                values.putString("userName", System.getProperty("weibo.test.name"));
                listener.onComplete(values);
            }
        });
    }

    /**
     * This stub's body is empty. The SDK's version reads the Weibo client's result from data and
     * reports it to the listener that was given to authorize.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
