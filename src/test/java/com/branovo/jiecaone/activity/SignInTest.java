/*
 * Drives the sign-in flow through real activities under Robolectric against the test server held
 * in server. A tab click opens the settings screen, a click on its Sina row opens the login
 * dialog, and that dialog's buttons lead either to authorization or to the register web page. Each
 * test seeds the server where needed (Host.testAccount or Host.signedIn), clicks, and then waits
 * with Host.waitFor or drains queued work with Host.idle before asserting. This is needed because
 * the friend fetch, the follow and the name refresh finish in the background. friendRequests
 * counts requests to the friends endpoint, so a test can tell how many were made.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.data.FriendsListDBManager;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Sign-in with the Weibo stand-in, the account's friends, the splash refresh and the register page. */
public class SignInTest extends AppTest {

    /**
     * Builds the home screen and clicks its settings tab, so SetActivity starts inside the home's
     * LocalActivityManager under the id "more"; the cast fails if that id holds another activity.
     */
    private SetActivity moreTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.set_layout).performClick();
        return (SetActivity) home.getLocalActivityManager().getActivity("more");
    }

    /**
     * Counts every logged request to the friends endpoint; the tests expect two per full sign-in,
     * so the totals 2, 4 and 6 follow one, two and three sign-ins.
     */
    private long friendRequests() {
        return server.requests.stream().filter(r -> r.contains("/2/friendships/friends.json")).count();
    }

    /**
     * getLatestDialog returns whatever dialog was shown last, which is the login dialog only while
     * signed out; when an account is bound, the same click shows the unbind confirmation instead,
     * as signingInAgainStoresEachFriendOnce uses.
     */
    private static Dialog loginDialog(Activity screen) {
        screen.findViewById(R.id.layout_sina).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signInStoresTheAccountFollowsAndFetchesEveryFriend() throws Exception {
        Host.testAccount(server);
        SetActivity set = moreTab();
        loginDialog(set).getWindow().findViewById(R.id.bt_login).performClick();
        // Runs the queued main-thread work so the success toast and the stored token exist before
        // the assertions.
        Host.idle();
        assertEquals("认证成功, 用户名为节操测试号", ShadowToast.getTextOfLatestToast());
        assertTrue(AccessTokenKeeper.readAccessToken(set).isSessionValid());

        final FriendsListDBManager friends = FriendsListDBManager.getInstance(set);
        // The friends save, the follow request and the user-icon update all finish in the
        // background, so the three are polled together; 8 is the friend count the test account is
        // expected to yield.
        Host.waitFor(() -> friends.getCount() == 8 && server.follows.contains("3231771283")
                && "http://img.example/avatar/u1888888888.png".equals(AccessTokenKeeper.readUserInfo(set).getUserIconUrl()));
        assertEquals("张三", friends.getAllFriendsInfo().get(0).getNick());
        assertEquals(2, friendRequests());
        assertEquals("已绑定  节操测试号", ((TextView) set.findViewById(R.id.tv_sina)).getText().toString());
    }

    @Test
    public void signingInAgainStoresEachFriendOnce() throws Exception {
        Host.testAccount(server);
        SetActivity set = moreTab();
        loginDialog(set).getWindow().findViewById(R.id.bt_login).performClick();
        final FriendsListDBManager friends = FriendsListDBManager.getInstance(set);
        Host.waitFor(() -> friends.getCount() == 8);

        // With an account bound, the Sina row shows a confirmation whose positive button unbinds,
        // which isAuthorized then shows as false.
        set.findViewById(R.id.layout_sina).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(set.isAuthorized());
        loginDialog(set).getWindow().findViewById(R.id.bt_login).performClick();
        // Waits for the second pair of friend requests and a non-empty store; the count must still
        // be 8, so friends fetched again are not stored twice.
        Host.waitFor(() -> friendRequests() == 4 && friends.getCount() > 0);
        assertEquals(8, friends.getCount());

        set.findViewById(R.id.layout_sina).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Sets the server's brokenFriendsCursor to 5 before the third sign-in; afterwards the
        // friend count must still be 8, so this fetch must neither clear nor duplicate stored
        // friends.
        server.brokenFriendsCursor = 5;
        loginDialog(set).getWindow().findViewById(R.id.bt_login).performClick();
        Host.waitFor(() -> friendRequests() == 6);
        // The sleep and idle give any further friend request time to arrive, so the equality below
        // proves no seventh request follows.
        Thread.sleep(300);
        Host.idle();
        assertEquals(6, friendRequests());
        assertEquals(8, friends.getCount());
    }

    @Test
    public void withoutATestAccountSignInIsCancelled() throws Exception {
        // No test account is seeded here, so the login button ends in the cancel toast and no
        // session.
        SetActivity set = moreTab();
        loginDialog(set).getWindow().findViewById(R.id.bt_login).performClick();
        Host.idle();
        assertEquals("认证取消", ShadowToast.getTextOfLatestToast());
        assertFalse(set.isAuthorized());
    }

    @Test
    public void splashRefreshesTheStoredName() throws Exception {
        Host.signedIn(server);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        UserInfo old = AccessTokenKeeper.readUserInfo(app);
        // A stale name is stored after signing in, so only a refresh from the server can bring
        // back the account's name.
        old.setUserName("旧名字");
        AccessTokenKeeper.keepUserInfo(app, old);
        // Starting the splash alone must refresh the stored user info in the background; the wait
        // polls until the server's name replaces the stale one.
        Robolectric.buildActivity(SplashScreen.class).setup();
        Host.waitFor(() -> "节操测试号".equals(AccessTokenKeeper.readUserInfo(app).getUserName()));
    }

    @Test
    public void registerPageLoadsFinishesAndGoesBack() throws Exception {
        SetActivity set = moreTab();
        loginDialog(set).getWindow().findViewById(R.id.bt_regist).performClick();
        // Host.startNext returns the activity the dialog's register button started, here the
        // register page.
        RegisterHomeActivity register = (RegisterHomeActivity) Host.startNext();
        Host.idle();
        WebView web = (WebView) register.findViewById(R.id.wvPage);
        ShadowWebView shadow = shadowOf(web);
        // The page must load the mobile register URL and send the app's agent marker in the
        // X-User-Agent header.
        assertTrue(shadow.getLastLoadedUrl().startsWith("http://m.weibo.cn/reg/index?nosms=1&lang=zh_CN"));
        assertTrue(shadow.getLastAdditionalHttpHeaders().get("X-User-Agent").contains("__zhaojiecao__1.0.0__android"));

        WebViewClient client = shadow.getWebViewClient();
        // Ordinary http pages stay in the WebView (false), while an android-app link is consumed
        // and turned into a market search for that link's package.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://m.weibo.cn/reg/step2"));
        assertTrue(client.shouldOverrideUrlLoading(web, "android-app://com.example.sms/sms/10086"));
        assertEquals("market://search?q=pname:com.example.sms", shadowOf(register).getNextStartedActivity().getDataString());

        // With history available, Back steps back once in the WebView instead of finishing the
        // page.
        shadow.setCanGoBack(true);
        register.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(register.isFinishing());

        // The URL carrying done=1 marks a finished registration: the client consumes it, shows the
        // register toast, starts SetActivity and finishes the page.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://weibo.cn/dpool/ttt/h5/home.php?done=1"));
        assertEquals(register.getString(R.string.set_sina_register), ShadowToast.getTextOfLatestToast());
        Intent done = shadowOf(register).getNextStartedActivity();
        assertEquals(SetActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerPageWithoutNetworkCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the register page must finish during setup and show the
        // network-error toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        RegisterHomeActivity register = Robolectric.buildActivity(RegisterHomeActivity.class).setup().get();
        assertTrue(register.isFinishing());
        assertTrue(ShadowToast.showedToast(register.getString(R.string.network_error)));
    }
}
