/*
 * Checks the picture viewers and the shared ImageLoader against the stub image host. It covers
 * scale-to-width and tap handling in the big picture screen, GIFs cached to disk and shown in a
 * WebView, saving to the download folder, the image pager, the thumbnail list, and the loader's
 * own cache. Many assertions count entries in the stub server's request log, so a count that does
 * not grow shows that a cache or a running download was reused. Media type 0 marks a still picture
 * and 1 a GIF, as the tests pass them.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.StorageUtil;
import com.branovo.jiecaone.view.TouchImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The big picture screen, the image pager, the thumbnail list and the image loader's rules. */
public class PicturesTest extends AppTest {

    /**
     * The picture url goes in as the intent's data, with the media type as an extra.
     */
    private static Intent intent(String url, int type) {
        return new Intent(RuntimeEnvironment.getApplication(), BrowserBigPicActivity.class)
                .setData(Uri.parse(url)).putExtra(Constants.INTENT_MEDIA_TYPE, type);
    }

    private BrowserBigPicActivity open(String url, int type) {
        return (BrowserBigPicActivity) Host.start(intent(url, type));
    }

    /**
     * Counts as loaded only when a bitmap wider than 64 px is shown, so a drawable with no bitmap,
     * or a small one, does not count.
     */
    private static boolean loaded(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 64;
    }

    /**
     * Counts request-log lines containing `part`. A trailing space, as in "/pic/48 ", keeps the
     * match from hitting longer paths.
     */
    private static long requests(StubServer server, String part) {
        return server.requests.stream().filter(r -> r.contains(part)).count();
    }

    /**
     * Sends a down at (50, 200) and an up 50 ms later with the same down time, so the screen sees
     * one short tap.
     */
    private static void tap(Activity activity, long downTime) {
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 50, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 50, 200, 0));
    }

    @Test
    public void stillPictureFitsTheWidthAndTapsToggleTheTitle() throws Exception {
        String url = "http://img.example/pic/9_300x200.jpg";
        BrowserBigPicActivity big = open(url, 0);
        final TouchImageView image = (TouchImageView) big.findViewById(R.id.iv_show_image);
        Host.waitFor(() -> loaded(image) && big.findViewById(R.id.pb_img).getVisibility() == View.GONE);
        int screen = big.getResources().getDisplayMetrics().widthPixels;
        assertEquals((float) screen / 300, image.getCurrentScale(), 0.01f);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MTRANS_Y] > 0);

        View title = big.findViewById(R.id.title_bar);
        // Idling 400 ms passes the platform's double-tap timeout, so this counts as a single tap,
        // which leaves the title bar INVISIBLE.
        tap(big, SystemClock.uptimeMillis());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, title.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart form a double tap, after which the title bar is GONE.
        tap(big, t);
        tap(big, t + 100);
        Host.idle();
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void gifIsDownloadedToTheCacheAndShownInTheWebView() throws Exception {
        String url = "http://img.example/pic/47_240x180.gif";
        BrowserBigPicActivity big = open(url, 1);
        final WebView web = (WebView) big.findViewById(R.id.iv);
        Host.waitFor(() -> big.findViewById(R.id.pb_gif).getVisibility() == View.GONE);
        // The GIF is cached as url.hashCode() + ".gif" in PATH_CACHE, and the WebView loads HTML
        // that names that file's absolute path.
        File file = new File(Constants.PATH_CACHE, url.hashCode() + ".gif");
        assertTrue(file.length() > 0);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(file.getAbsolutePath()));

        String missing = "http://img.example/pic/48";
        BrowserBigPicActivity none = open(missing, 1);
        // A missing image is requested once. The sleep and idle then show that nothing was loaded
        // into the WebView and no cache file was left behind.
        Host.waitFor(() -> requests(server, "/pic/48 ") == 1);
        Thread.sleep(200);
        Host.idle();
        assertNull(shadowOf((WebView) none.findViewById(R.id.iv)).getLastLoadDataWithBaseURL());
        assertFalse(new File(Constants.PATH_CACHE, missing.hashCode() + ".gif").exists());
    }

    @Test
    public void saveCopiesOrFetchesOrAsksForTheCard() throws Exception {
        String url = "http://img.example/pic/11_300x200.jpg";
        File saved = new File(Constants.PATH_DOWNLOAD, StorageUtil.getTempFileName(url));
        saved.delete();
        new File(Constants.PATH_CACHE, StorageUtil.getTempFileName(url)).delete();
        BrowserBigPicActivity big = open(url, 0);
        Host.waitFor(() -> loaded((ImageView) big.findViewById(R.id.iv_show_image)));
        big.findViewById(R.id.title_right_btn).performClick();
        // The request count stays at 1 after saving, so the save reused the already-loaded picture
        // instead of fetching it again.
        Host.waitFor(() -> saved.length() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, requests(server, "11_300x200"));
        assertEquals(big.getString(R.string.save_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With both the saved copy and the cache file deleted, a save has to fetch again, which
        // raises the count to 2.
        saved.delete();
        new File(Constants.PATH_CACHE, StorageUtil.getTempFileName(url)).delete();
        big.findViewById(R.id.title_right_btn).performClick();
        Host.waitFor(() -> saved.length() > 0);
        assertEquals(2, requests(server, "11_300x200"));

        // Without external storage the save stops at once with the insert_sdcard toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        big.findViewById(R.id.title_right_btn).performClick();
        Host.idle();
        assertEquals(big.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingWhileSavingLeavesNoDialog() throws Exception {
        String url = "http://img.example/pic/12_300x200.jpg";
        File saved = new File(Constants.PATH_DOWNLOAD, StorageUtil.getTempFileName(url));
        saved.delete();
        ActivityController<BrowserBigPicActivity> controller = Robolectric
                .buildActivity(BrowserBigPicActivity.class, intent(url, 0)).setup();
        BrowserBigPicActivity big = controller.get();
        Host.waitFor(() -> loaded((ImageView) big.findViewById(R.id.iv_show_image)));
        big.findViewById(R.id.title_right_btn).performClick();
        // Polls for up to 5 s until the saved file has bytes. One main-looper task then lets the
        // completion dialog show.
        long end = System.currentTimeMillis() + 5000;
        while (saved.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertTrue(big.dialog.isShowing());
        // Destroying the activity dismisses that dialog, and the idle afterwards shows that no
        // later dialog takes its place.
        controller.pause().stop().destroy();
        assertFalse(big.dialog.isShowing());
        Host.idle();
        assertSame(big.dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void imagePagerLoadsEachPageAndReloadsAZoomedOne() throws Exception {
        ImageDetailActivity pager = Robolectric.buildActivity(ImageDetailActivity.class).setup().get();
        ViewPager view = (ViewPager) pager.findViewById(R.id.pager);
        // Opening fetches both the first page and its neighbour. Moving to page 1 then fetches the
        // third image.
        Host.waitFor(() -> requests(server, "sample_image_01.jpg") == 1 && requests(server, "sample_image_02.jpg") == 1);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) view.getAdapter();
        final TouchImageView first = (TouchImageView) ((android.support.v4.app.Fragment) adapter.instantiateItem(view, 0))
                .getView().findViewById(R.id.imageView);
        Host.waitFor(() -> loaded(first));
        float fit = first.getCurrentScale();

        view.setCurrentItem(1);
        Host.waitFor(() -> requests(server, "sample_image_03.jpg") == 1);
        // Page 0 is zoomed 2x while off screen. Coming back restores the fit scale without a
        // second request for its image.
        Matrix zoom = new Matrix(first.getImageMatrix());
        zoom.postScale(2, 2);
        first.setImageMatrix(zoom);
        view.setCurrentItem(0);
        Host.idle();
        assertEquals(fit, first.getCurrentScale(), 0.001f);
        assertEquals(1, requests(server, "sample_image_01.jpg"));

        // The options menu holds a single item, "清除缓存".
        Menu menu = new RoboMenu(pager);
        pager.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("清除缓存", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void thumbnailListShowsTwentyRowsFromOneDownload() throws Exception {
        RegistWebActivity thumbs = Robolectric.buildActivity(RegistWebActivity.class).setup().get();
        ListView list = findList(thumbs.getWindow().getDecorView());
        // Twenty rows are backed by a single download of the one image they show.
        assertEquals(20, list.getAdapter().getCount());
        final ImageView first = (ImageView) list.getAdapter().getView(0, null, list);
        final ImageView second = (ImageView) list.getAdapter().getView(1, null, list);
        Host.waitFor(() -> loaded(first) && loaded(second));
        assertEquals(1, requests(server, "7f6cc8e0jw1e7jsrft55cj203c028t8k.jpg"));
    }

    /**
     * Depth-first search of the view tree for the first ListView. It returns null if there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loaderUsesItsCacheAndJoinsARunningTask() throws Exception {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ImageLoader loader = ImageLoader.getInstance(activity);
        String url = "http://img.example/pic/5_200x100.jpg";
        final ImageView a = new ImageView(activity);
        final ImageView b = new ImageView(activity);
        // `load` returns false when it must fetch. Two loads of the same url started together
        // share one request.
        assertFalse(loader.load(url, a, null));
        assertFalse(loader.load(url, b, null));
        Host.waitFor(() -> loaded(a) && loaded(b));
        assertEquals(1, requests(server, "5_200x100"));

        ImageView c = new ImageView(activity);
        // Once cached, `load` returns true and sets the bitmap before returning, with no new
        // request.
        assertTrue(loader.load(url, c, null));
        assertTrue(loaded(c));
        assertEquals(1, requests(server, "5_200x100"));

        final ImageView d = new ImageView(activity);
        // The long overload with TYPE_BIG_PIC and a CheckBox also ends with the view loaded.
        loader.load("http://img.example/pic/6_200x100.jpg", d, ImageLoader.TYPE_BIG_PIC, null, null, null,
                new CheckBox(activity));
        Host.waitFor(() -> loaded(d));
    }
}
