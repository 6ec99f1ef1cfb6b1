/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onError(WeiboDialogError e);

    void onWeiboException(WeiboException e);

    void onCancel();
}
