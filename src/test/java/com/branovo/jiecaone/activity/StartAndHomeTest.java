/*
 * Builds the splash and home activities under Robolectric and checks navigation between them. The
 * splash starts home after a delay, while Back cancels that start. Home hosts its tabs as child
 * activities in a LocalActivityManager, with the feed under the id "new", and Back on home asks
 * before exiting. home() waits until the feed tab's list holds real rows, so tests that use it run
 * against a loaded first page. Host.startNext picks up activities started by the code under test,
 * and Host.idle runs queued main-thread work.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash and the home screen with its three tabs. */
public class StartAndHomeTest extends AppTest {

    /**
     * Ready only once the adapter holds more than its header and footer views, that is, at least
     * one feed item has arrived from the server.
     */
    static HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView feed = (ListView) home.getLocalActivityManager().getActivity("new").findViewById(R.id.listview);
        Host.waitFor(() -> feed.getAdapter().getCount() > feed.getHeaderViewsCount() + feed.getFooterViewsCount());
        return home;
    }

    @Test
    public void splashOpensHomeAfterItsDelay() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final Activity[] next = new Activity[1];
        // The splash starts home only after its delay, so the started activity is captured into a
        // one-element array from inside the polled lambda, where a local variable could not be
        // assigned.
        Host.waitFor(() -> (next[0] = Host.startNext()) != null);
        assertTrue(next[0] instanceof HomeActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitFromHomeReachedThroughTheSplash() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starts from the launcher intent, as the system would, so home is reached through the
        // splash rather than built directly.
        Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        final Activity[] home = new Activity[1];
        Host.waitFor(() -> (home[0] = Host.startNext()) != null);
        // Back on home shows the exit dialog; its positive button must finish home.
        home[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(home[0].isFinishing());
    }

    @Test
    public void backOnSplashFinishesAndOpensNothing() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Back finishes the splash at once; the 2500 ms sleep is meant to outlast its delay, and
        // startNext returning null shows the pending start of home was dropped.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
        Thread.sleep(2500);
        Host.idle();
        assertNull(Host.startNext());
    }

    @Test
    public void tabsSwitchTheContainer() throws Exception {
        HomeActivity home = home();
        assertTrue(home.findViewById(R.id.new_layout).isSelected());
        Activity feed = home.getLocalActivityManager().getActivity("new");
        ListView list = (ListView) feed.findViewById(R.id.listview);
        // Counts only feed rows by subtracting header and footer views; the first page holds 10
        // posts.
        assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        home.findViewById(R.id.collect_layout).performClick();
        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof CollectActivity);
        assertTrue(home.findViewById(R.id.collect_layout).isSelected());
        home.findViewById(R.id.set_layout).performClick();
        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof SetActivity);
        home.findViewById(R.id.new_layout).performClick();
        // Returning to the first tab must show the very same feed activity, not a new one, so its
        // loaded list survives tab switches.
        assertSame(feed, home.getLocalActivityManager().getCurrentActivity());
        assertFalse(home.findViewById(R.id.set_layout).isSelected());
    }

    @Test
    public void newCountBadge() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button badge = (Button) home.findViewById(R.id.btn_newCount);
        home.setNewcount(5);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
        // Counts above 99 show as "99+", and 0 hides the badge with GONE rather than showing a
        // zero.
        home.setNewcount(150);
        assertEquals("99+", badge.getText().toString());
        home.setNewcount(0);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void backAsksThenExits() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity feed = home.getLocalActivityManager().getActivity("new");
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(home.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Finishing home must also finish the tab activities it hosts, as the feed check shows.
        assertTrue(home.isFinishing());
        assertTrue(feed.isFinishing());
    }
}
