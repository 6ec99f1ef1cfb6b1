/*
 * Exercises the settings tab as HomeActivity hosts it through its LocalActivityManager, and the
 * screens its rows open. These cover binding and unbinding the Weibo account, about, clearing the
 * image cache, feedback, the update check and a developer test screen. `openTab` must run first,
 * because `open` and `bindText` read the `set` field it fills. The feedback form keeps its fields
 * private inside an `mCv` object, so the test reaches them by reflection. Network and server
 * conditions are changed between steps to drive each branch.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.Constants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The more tab as HomeActivity hosts it, and the screens it opens. */
public class MoreTabTest extends AppTest {

    private HomeActivity home;
    private SetActivity set;

    /**
     * Builds a fresh HomeActivity each call and switches it to the "more" child, so state such as
     * the cache folder is read again when the tab is built.
     */
    private void openTab() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.set_layout).performClick();
        set = (SetActivity) home.getLocalActivityManager().getActivity("more");
    }

    /**
     * Clicks a row on the tab and returns the activity that click started.
     */
    private Activity open(int row) {
        set.findViewById(row).performClick();
        return Host.startNext();
    }

    private String bindText() {
        return ((TextView) set.findViewById(R.id.tv_sina)).getText().toString();
    }

    @Test
    public void bindRowSignsInAndUnbinds() throws Exception {
        Host.testAccount(server);
        openTab();
        assertEquals("绑定新浪微博", bindText());
        assertEquals("当前版本：1.0.0", ((TextView) set.findViewById(R.id.tv_version)).getText().toString());

        set.findViewById(R.id.layout_sina).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals(set.getString(R.string.login_to_find_more_set),
                ((TextView) login.getWindow().findViewById(R.id.tv_content)).getText().toString());
        login.getWindow().findViewById(R.id.bt_login).performClick();
        Host.waitFor(() -> bindText().equals("已绑定  节操测试号"));
        assertTrue(AccessTokenKeeper.readAccessToken(set).isSessionValid());

        // A cookie is planted first so the test can show that unbinding also clears the cookie
        // store. Confirming the dialog resets the label, invalidates the session, empties the uid
        // and removes the cookie.
        CookieManager.getInstance().setCookie("http://weibo.example", "SUB=1");
        set.findViewById(R.id.layout_sina).performClick();
        AlertDialog unbind = ShadowAlertDialog.getLatestAlertDialog();
        unbind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("绑定新浪微博", bindText());
        assertFalse(AccessTokenKeeper.readAccessToken(set).isSessionValid());
        assertEquals("", AccessTokenKeeper.readUserInfo(set).getUid());
        assertNull(CookieManager.getInstance().getCookie("http://weibo.example"));
    }

    @Test
    public void aboutShowsTheVersionAndGoesBack() throws Exception {
        openTab();
        // The about screen shows the same version string as the tab, and its left title button
        // finishes it.
        Activity about = open(R.id.layout_about_us);
        assertTrue(about instanceof AboutActivity);
        assertEquals("当前版本：1.0.0", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
        about.findViewById(R.id.title_left_btn).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void clearCacheShowsOnlyWithTheCacheFolder() throws Exception {
        openTab();
        // The row is hidden while there is no ".imageCache" folder in the app cache dir.
        assertEquals(View.GONE, set.findViewById(R.id.layout_cache).getVisibility());

        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".imageCache");
        cache.mkdirs();
        new File(cache, "a.jpg").createNewFile();
        // The tab is rebuilt because the row's visibility is decided when the tab is built.
        // Clicking the row deletes the whole folder and shows a toast.
        openTab();
        assertEquals(View.VISIBLE, set.findViewById(R.id.layout_cache).getVisibility());
        set.findViewById(R.id.layout_cache).performClick();
        assertFalse(cache.exists());
        assertEquals(set.getString(R.string.set_cache_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsCheckedSentAndRemembersTheContact() throws Exception {
        openTab();
        Activity form = open(R.id.layout_feedback);
        Object cv = ReflectionHelpers.getField(form, "mCv");
        EditText text = ReflectionHelpers.getField(cv, "mEtSuggestion");
        EditText contact = ReflectionHelpers.getField(cv, "mEtContact");
        View commit = ReflectionHelpers.getField(cv, "mBtnCommit");
        assertEquals("", contact.getText().toString());

        // An empty suggestion is refused with "请输入文字" before any network check.
        commit.performClick();
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());

        text.setText("希望多一些动图");
        contact.setText("qq 10001");
        // Airplane mode is set in both the Global and System tables with wifi off, and the commit
        // shows the airplane-mode alert.
        WifiManager wifi = (WifiManager) form.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Settings.Global.putInt(form.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.System.putInt(form.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        commit.performClick();
        assertEquals("飞行模式，无法联网。", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // With airplane mode off but no active network, the commit shows the no-network alert
        // instead.
        Settings.Global.putInt(form.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.System.putInt(form.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        commit.performClick();
        assertEquals("无可用网络，请检查系统设置。", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
        Host.device();

        // After `Host.device()` the send goes through: success toast, the form finishes, and the
        // server records both content and contact.
        commit.performClick();
        Host.waitFor(() -> ShadowToast.showedToast("意见发送成功"));
        assertTrue(form.isFinishing());
        assertEquals("希望多一些动图", server.feedback.get(0).get("content"));
        assertEquals("qq 10001", server.feedback.get(0).get("contact"));

        // A reopened form is prefilled with the last contact, so the contact is remembered across
        // sends.
        form = open(R.id.layout_feedback);
        cv = ReflectionHelpers.getField(form, "mCv");
        assertEquals("qq 10001", ((EditText) ReflectionHelpers.getField(cv, "mEtContact")).getText().toString());
        ((EditText) ReflectionHelpers.getField(cv, "mEtSuggestion")).setText("再来一条");
        // With the server stopped the send fails with a toast, and the form stays open so the text
        // is kept.
        server.stop();
        ((View) ReflectionHelpers.getField(cv, "mBtnCommit")).performClick();
        Host.waitFor(() -> ShadowToast.showedToast("意见发送失败，请检查网络设置"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void updateCheckAnswersTheTab() throws Exception {
        // The same three outcomes come from one row: the already-newest toast when versions match,
        // a dialog titled with the new version after the server reports 1.1.0, and the out_of_time
        // toast once the server is stopped.
        openTab();
        set.findViewById(R.id.layout_update).performClick();
        Host.waitFor(() -> ShadowToast.showedToast(set.getString(R.string.already_newest)));

        server.version.put("version", "1.1.0");
        set.findViewById(R.id.layout_update).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本 1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        server.stop();
        set.findViewById(R.id.layout_update).performClick();
        Host.waitFor(() -> ShadowToast.showedToast(set.getString(R.string.out_of_time)));
    }

    @Test
    public void homeChecksForUpdatesOnStart() throws Exception {
        // Starting HomeActivity checks for updates by itself. After the request is seen, a 200 ms
        // grace and an idle show that no dialog appears while the app is up to date.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("/update")));
        Thread.sleep(200);
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second start, after the server reports 2.0, shows the new-version dialog.
        server.version.put("version", "2.0");
        Robolectric.buildActivity(HomeActivity.class).setup();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        first.finish();
    }

    @Test
    public void testScreenButtons() throws Exception {
        Host.signedIn(server);
        openTab();
        // The developer screen's buttons open the big picture screen with media type 1 and a
        // ".gif" url, or with type 0, and also open the comment detail and multi-image screens.
        Activity test = open(R.id.layout_test);
        test.findViewById(R.id.bt_test_gif).performClick();
        Intent gif = shadowOf(test).getNextStartedActivity();
        assertEquals(BrowserBigPicActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals(1, gif.getIntExtra(Constants.INTENT_MEDIA_TYPE, -1));
        assertTrue(gif.getDataString().endsWith(".gif"));
        test.findViewById(R.id.bt_test_image).performClick();
        assertEquals(0, shadowOf(test).getNextStartedActivity().getIntExtra(Constants.INTENT_MEDIA_TYPE, -1));
        test.findViewById(R.id.bt_test_commend).performClick();
        assertEquals(CommentDetailsActivity.class.getName(),
                shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        test.findViewById(R.id.bt_test_browser_multi_image).performClick();
        assertEquals(ImageDetailActivity.class.getName(),
                shadowOf(test).getNextStartedActivity().getComponent().getClassName());

        // Clearing the card cache deletes files in PATH_CACHE but keeps the subdirectory "keep".
        File dir = new File(Constants.PATH_CACHE);
        new File(dir, "keep").mkdirs();
        new File(dir, "a.jpg").createNewFile();
        test.findViewById(R.id.bt_test_clear_sdcard_cache).performClick();
        Host.waitFor(() -> !new File(dir, "a.jpg").exists());
        assertTrue(new File(dir, "keep").isDirectory());

        // The authorize button shows the login dialog with the text "test", and cancel authorize
        // leaves the stored session invalid.
        test.findViewById(R.id.bt_test_do_authorize).performClick();
        assertEquals("test", ((TextView) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.tv_content))
                .getText().toString());
        test.findViewById(R.id.bt_test_cancel_authorize).performClick();
        assertFalse(AccessTokenKeeper.readAccessToken(test).isSessionValid());
    }
}
