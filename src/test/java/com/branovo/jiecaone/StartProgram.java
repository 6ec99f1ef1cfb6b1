/*
 * Walks the app from its launcher intent: the splash screen, the HomeActivity it starts, a scroll
 * of the feed, then Back and the exit dialog's positive button. Each screen's saved image path and
 * visible text are printed along the way.
 */
package com.branovo.jiecaone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.branovo.jiecaone.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The program's start (README): the manifest's launcher activity with the stub server, then the
 * HomeActivity it opens after its delay, left by Back and the exit dialog. Each screen reached is
 * saved as a PNG under target/screens and its visible text printed. Run with: mvn -B test -Dtest=StartProgram
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends AppTest {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Host.start(launch);
        show(splash, "1-splash");

        // A one-element array lets the lambda store the activity it finds.
        final Activity[] home = new Activity[1];
        Host.waitFor(() -> (home[0] = Host.startNext()) != null);
        // The feed list lives in the "new" child activity that HomeActivity's LocalActivityManager
        // hosts.
        final ListView feed = (ListView) ((HomeActivity) home[0]).getLocalActivityManager().getActivity("new")
                .findViewById(R.id.listview);
        // Waits until the adapter counts at least one data row beyond the header and footer views.
        Host.waitFor(() -> feed.getAdapter().getCount() > feed.getHeaderViewsCount() + feed.getFooterViewsCount());
        // The sleep gives image loads time to finish, and idle runs the callbacks they post, so
        // the capture shows the images.
        Thread.sleep(1500);
        Host.idle();
        show(home[0], "2-home");
        // List positions count the headers, so this selects the third data row.
        feed.setSelection(feed.getHeaderViewsCount() + 2);
        Thread.sleep(1500);
        Host.idle();
        show(home[0], "3-home-pictures");

        // Back opens the exit dialog rather than finishing, so the latest alert dialog is that
        // prompt.
        home[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== " + Host.texts(exit.getWindow().getDecorView()));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        System.out.println("== Home finished: " + home[0].isFinishing());
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + Host.screenshot(activity, name));
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
