/*
 * Declares two no-argument callbacks, onAuthorized and onGotUserInfo, for authorization
 * notifications.
 */
package com.branovo.jiecaone.utils;

/**
 * 授权情况通知接口。
 */
public abstract interface IAuthorizeListener {
    public void onAuthorized();
    public void onGotUserInfo();
}
