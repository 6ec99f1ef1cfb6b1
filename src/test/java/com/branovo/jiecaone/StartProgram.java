package com.branovo.jiecaone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.branovo.jiecaone.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the manifest's launcher activity with the stub server, then the
 * HomeActivity it opens after its delay. Each screen reached is saved as a PNG under
 * target/screens and its visible text printed. Run with: mvn -B test -Dtest=StartProgram
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends AppTest {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Host.start(launch);
        show(splash, "1-splash");

        final Activity[] home = new Activity[1];
        Host.waitFor(() -> (home[0] = Host.startNext()) != null);
        final ListView feed = (ListView) ((HomeActivity) home[0]).getLocalActivityManager().getActivity("new")
                .findViewById(R.id.listview);
        Host.waitFor(() -> feed.getAdapter().getCount() > feed.getHeaderViewsCount() + feed.getFooterViewsCount());
        Thread.sleep(1500);
        Host.idle();
        show(home[0], "2-home");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + Host.screenshot(activity, name));
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
