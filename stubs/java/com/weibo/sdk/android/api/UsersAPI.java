/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI extends WeiboAPI {
    public UsersAPI(Oauth2AccessToken token) {
        super(token);
    }

    public void show(long uid, RequestListener listener) {
        request("/users/show.json", "GET", null, listener, "uid", String.valueOf(uid));
    }
}
