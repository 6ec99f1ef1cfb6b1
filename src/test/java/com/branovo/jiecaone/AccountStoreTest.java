/*
 * Exercises AccessTokenKeeper against the application's storage: defaults before anything is kept,
 * a token and user round trip, clearing, and an expired token reading back as invalid.
 */
package com.branovo.jiecaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.UserInfo;
import com.weibo.sdk.android.Oauth2AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account store: the token and the user survive a round trip, expire, and are cleared. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    /**
     * Robolectric gives each test a new application, so values kept in one test do not reach the
     * other.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tokenAndUserRoundTripThenClear() {
        // Before anything is kept the read token is invalid and the uid is empty, not null.
        assertFalse(AccessTokenKeeper.readAccessToken(context).isSessionValid());
        assertEquals("", AccessTokenKeeper.readUserInfo(context).getUid());

        AccessTokenKeeper.keepAccessToken(context, new Oauth2AccessToken("tok", "3600"));
        UserInfo user = new UserInfo();
        user.setUid("1888888888");
        user.setUserName("节操测试号");
        AccessTokenKeeper.keepUserInfo(context, user);

        Oauth2AccessToken read = AccessTokenKeeper.readAccessToken(context);
        assertTrue(read.isSessionValid());
        assertEquals("tok", read.getToken());
        assertEquals("节操测试号", AccessTokenKeeper.readUserInfo(context).getUserName());

        // clear removes both the token and the user, as the next two asserts show.
        AccessTokenKeeper.clear(context);
        assertFalse(AccessTokenKeeper.readAccessToken(context).isSessionValid());
        assertEquals("", AccessTokenKeeper.readUserInfo(context).getUid());
    }

    @Test
    public void expiredTokenIsNotValid() {
        Oauth2AccessToken token = new Oauth2AccessToken("tok", "3600");
        // Setting the expiry one second in the past proves validity follows the stored expiry
        // time, not just a present token.
        token.setExpiresTime(System.currentTimeMillis() - 1000);
        AccessTokenKeeper.keepAccessToken(context, token);
        assertFalse(AccessTokenKeeper.readAccessToken(context).isSessionValid());
    }
}
