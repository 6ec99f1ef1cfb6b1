/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class FriendshipsAPI extends WeiboAPI {
    public FriendshipsAPI(Oauth2AccessToken token) {
        super(token);
    }

    public void friends(long uid, int count, int cursor, boolean trimStatus, RequestListener listener) {
        request("/friendships/friends.json", "GET", null, listener, "uid", String.valueOf(uid), "count",
                String.valueOf(count), "cursor", String.valueOf(cursor), "trim_status", trimStatus ? "1" : "0");
    }

    public void create(long uid, String screenName, RequestListener listener) {
        request("/friendships/create.json", "POST", null, listener, "uid", String.valueOf(uid), "screen_name",
                screenName);
    }
}
