/*
 * Tests the feed tab, the JiecaoListActivity in HomeActivity's "new" slot, against the stub
 * server's 50 posts served ten per page. open builds Home, finds the PullListView, unwraps its
 * adapter and waits for the first rows; waitIdle, row and nextPageByFooter then drive loading,
 * rendering and paging. The cases follow the first start's cache and preferences, a later start
 * that shows the cache and counts new posts on a badge, paging to the server total, refresh and
 * errors, the kinds of row, the collect limit, and when the sign-in prompt appears.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.JiecaoListAdapter;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JiecaoInfoDBManager;
import com.branovo.jiecaone.utils.DensityUtil;
import com.branovo.jiecaone.utils.PreferencesManagerUtil;
import com.branovo.jiecaone.view.PullListView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed tab as HomeActivity hosts it, against the stub server. */
public class FeedTest extends AppTest {

    private HomeActivity home;
    private JiecaoListActivity feed;
    private PullListView list;
    private JiecaoListAdapter adapter;

    private void open(Intent intent) throws Exception {
        // setup() creates, starts and resumes Home, so the tab's child activity exists; the intent
        // lets a test pass an action.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        feed = (JiecaoListActivity) home.getLocalActivityManager().getActivity("new");
        list = (PullListView) feed.findViewById(R.id.listview);
        adapter = (JiecaoListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Host.waitFor(() -> adapter.getDataSize() > 0);
    }

    private void open() throws Exception {
        open(new Intent());
    }

    private void waitIdle() throws Exception {
        // Idle means the loading spinner is hidden and no page is being added.
        Host.waitFor(() -> feed.findViewById(R.id.progress_loading).getVisibility() == View.GONE
                && !adapter.IsAdding());
    }

    private View row(int position) {
        // A null convertView builds a fresh row each time, so a test sees a recycled view only
        // when it passes one in.
        return adapter.getView(position, null, list);
    }

    private void nextPageByFooter() throws Exception {
        // The footer sits after the headers and the data rows, so its position is their sum;
        // clicking it asks for the next page.
        int footer = list.getHeaderViewsCount() + adapter.getDataSize();
        list.performItemClick(adapter.getFooterView(), footer, 0);
        waitIdle();
    }

    private static String loginText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        return ((TextView) d.getWindow().findViewById(R.id.tv_content)).getText().toString();
    }

    @Test
    public void firstStartLoadsStoresThenRefreshes() throws Exception {
        open();
        // On a first start, the toast reports the server total as new posts.
        assertEquals(10, adapter.getDataSize());
        assertEquals(50, adapter.getTotal());
        assertEquals("50条新节操", ShadowToast.getTextOfLatestToast());
        // The first page is written to the database in the background. The preferences keep the
        // total and 41, the lowest id on the page, which later starts page from.
        Host.waitFor(() -> JiecaoInfoDBManager.getInstance(feed).getJiecaoCount() == 10);
        PreferencesManagerUtil prefs = PreferencesManagerUtil.getInstance(feed);
        assertEquals(50, prefs.getTotleCount());
        assertEquals(41, prefs.getMaxId());
        assertFalse(prefs.getRefreshTime().isEmpty());

        feed.findViewById(R.id.btn_refresh).performClick();
        waitIdle();
        assertEquals("没有新节操", ShadowToast.getTextOfLatestToast());

        // Prepends a copy of the top post with id 51, so the next refresh finds exactly one new
        // post.
        server.posts.add(0, new JSONObject(server.posts.get(0).toString()).put("id", "51"));
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to 300 pulls the list down, and mPullDowning stays set until the
        // refresh finishes.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(list.mPullDowning);
        Host.waitFor(() -> !list.mPullDowning);
        assertEquals("1条新节操", ShadowToast.getTextOfLatestToast());
        assertEquals("51", adapter.getDataList().get(0).getJcid());
    }

    /** A later start with two new posts on the server: the cached list shows and the badge counts them. */
    private TextView laterStart() throws Exception {
        open();
        // The cache must be written before the second Home starts, or it would have nothing to
        // show.
        Host.waitFor(() -> JiecaoInfoDBManager.getInstance(feed).getJiecaoCount() == 10);
        server.posts.add(0, new JSONObject(server.posts.get(0).toString()).put("id", "51"));
        server.posts.add(0, new JSONObject(server.posts.get(0).toString()).put("id", "52"));
        int requests = server.requests.size();

        // The second Home shows the cached list at once, with post 50 on top, before any new post
        // arrives.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        feed = (JiecaoListActivity) home.getLocalActivityManager().getActivity("new");
        list = (PullListView) feed.findViewById(R.id.listview);
        adapter = (JiecaoListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("50", adapter.getDataList().get(0).getJcid());
        // Waits for at least two new requests before looking for the badge.
        Host.waitFor(() -> server.requests.size() > requests + 1);
        final TextView badge = (TextView) home.findViewById(R.id.btn_newCount);
        Host.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        return badge;
    }

    @Test
    public void laterStartShowsTheCacheAndCountsNewPostsQuietly() throws Exception {
        // The badge counts the two new posts while the list stays as cached.
        assertEquals("2", laterStart().getText().toString());
        assertEquals("50", adapter.getDataList().get(0).getJcid());
        assertEquals(10, adapter.getDataSize());
    }

    @Test
    public void pagingAfterALaterStartGoesOnFromTheCachedList() throws Exception {
        laterStart();
        // Paging after a cached start continues from the stored cursor 41 and appends post 40
        // after the ten cached rows.
        feed.onScroll(list, 0, list.getCount(), list.getCount());
        waitIdle();
        assertTrue(server.requests.get(server.requests.size() - 1).contains("max_id=41"));
        assertEquals("40", adapter.getDataList().get(10).getJcid());
    }

    @Test
    public void pagesUntilTheServerTotal() throws Exception {
        open();
        waitIdle();
        nextPageByFooter();
        // Footer paging appends 10 rows and asks with max_id=41, the lowest id so far.
        assertEquals(20, adapter.getDataSize());
        assertEquals("40", adapter.getDataList().get(10).getJcid());
        assertTrue(server.requests.get(server.requests.size() - 1).contains("max_id=41"));

        // Scrolling to the end pages the same way; two more footer pages reach the total of 50,
        // and the footer is removed.
        feed.onScroll(list, 0, list.getCount(), list.getCount());
        waitIdle();
        assertEquals(30, adapter.getDataSize());
        nextPageByFooter();
        nextPageByFooter();
        assertEquals(50, adapter.getDataSize());
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void refreshDuringAPageRequestReplacesTheList() throws Exception {
        open();
        waitIdle();
        // A page request starts, and a pull-down follows before it returns. The result is one
        // fresh page ending at 41, so the page's rows are not appended.
        feed.onScroll(list, 0, list.getCount(), list.getCount());
        feed.onPullDown();
        waitIdle();
        assertEquals(10, adapter.getDataSize());
        assertEquals("41", adapter.getDataList().get(9).getJcid());
    }

    @Test
    public void errorsShowTheirMessageAndStopPaging() throws Exception {
        open();
        waitIdle();
        // With listError set, the list request fails with that message, which the toast shows.
        // Afterwards, scrolling to the end sends no request, and the list stays at 10 rows.
        server.listError = "服务器维护中";
        nextPageByFooter();
        assertEquals("服务器维护中", ShadowToast.getTextOfLatestToast());
        int requests = server.requests.size();
        feed.onScroll(list, 0, list.getCount(), list.getCount());
        Host.idle();
        assertEquals(requests, server.requests.size());
        assertEquals(10, adapter.getDataSize());

        server.stop();
        feed.findViewById(R.id.btn_refresh).performClick();
        waitIdle();
        assertEquals(feed.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsShowTextPicturesGifsAndAds() throws Exception {
        open();
        View first = row(0);
        assertEquals("段子手", ((TextView) first.findViewById(R.id.nick)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.content)).getText().toString().endsWith("（第50条）"));
        assertEquals("999", ((TextView) first.findViewById(R.id.forwardCount)).getText().toString());
        assertEquals("12", ((TextView) first.findViewById(R.id.commentCount)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.layout_img).getVisibility());

        View picture = row(4);
        ImageView img = (ImageView) picture.findViewById(R.id.img);
        JiecaoInfo post46 = adapter.getDataList().get(4);
        // A picture fills the display width less 30dp, and its height scales by the aspect ratio
        // in int arithmetic: at width 690, a 400 by 600 picture gets 600*690/400 = 1035.
        int width = DensityUtil.getDisplayWidth(feed) - DensityUtil.dip2px(feed, 30);
        assertEquals(width, img.getLayoutParams().width);
        assertEquals(post46.getPic_height() * width / post46.getPic_width(), img.getLayoutParams().height);
        // Tapping the picture opens BrowserBigPicActivity with the URL as data, MEDIA_TYPE 0 and
        // the picture height.
        img.performClick();
        Intent big = shadowOf(feed).getNextStartedActivity();
        assertEquals(BrowserBigPicActivity.class.getName(), big.getComponent().getClassName());
        assertEquals(post46.getPic_url(), big.getDataString());
        assertEquals(0, big.getIntExtra("MEDIA_TYPE", -1));
        assertEquals(post46.getPic_height(), big.getIntExtra("pic_height", 0));

        row(7);
        assertEquals(100, adapter.getDataList().get(7).getPic_width());

        final View gif = row(3);
        assertEquals(View.VISIBLE, gif.findViewById(R.id.gif).getVisibility());
        // The play button shows once the gif's cover has loaded, and playing starts the viewer
        // with MEDIA_TYPE 1.
        Host.waitFor(() -> gif.findViewById(R.id.play_gif).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) gif.findViewById(R.id.gif)).getDrawable());
        gif.findViewById(R.id.play_gif).performClick();
        assertEquals(1, shadowOf(feed).getNextStartedActivity().getIntExtra("MEDIA_TYPE", 0));

        // An ad row shows its title as the nick, hides the operate bar, and opens its link with
        // ACTION_VIEW.
        View ad = row(2);
        assertEquals("节操商城开业大酬宾", ((TextView) ad.findViewById(R.id.nick)).getText().toString());
        assertEquals(View.GONE, ad.findViewById(R.id.layout_operate).getVisibility());
        ad.findViewById(R.id.img).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://app.example/ad/mall.html", open.getDataString());

        first.findViewById(R.id.layout_comment).performClick();
        Intent comment = shadowOf(feed).getNextStartedActivity();
        assertEquals(CommentDetailsActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("50", comment.getStringExtra("content_id"));
        first.findViewById(R.id.layout_forward).performClick();
        Intent forward = shadowOf(feed).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(adapter.getDataList().get(0).getContent(), forward.getStringExtra("shared_content"));
    }

    @Test
    public void aTextRowRecycledFromALoadingGifShowsNoPlayButton() throws Exception {
        open();
        View recycled = row(3);
        // The view built for gif row 3 is reused for text row 0 while the gif cover may still be
        // loading; once a bitmap is set, the play button must stay hidden on the reused row.
        adapter.getView(0, recycled, list);
        final ImageView cover = (ImageView) recycled.findViewById(R.id.gif);
        Host.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        assertEquals(View.GONE, recycled.findViewById(R.id.play_gif).getVisibility());
    }

    @Test
    public void collectAndUncollectUpToTheLimit() throws Exception {
        open();
        waitIdle();
        String imei = ((JiecaoApplication) feed.getApplication()).getImei();
        View first = row(0);
        // Collecting relabels the row, stores the post locally at once, and adds imei/50 on the
        // server in the background; a second click undoes all of it.
        first.findViewById(R.id.layout_collect).performClick();
        assertEquals(feed.getString(R.string.collected), ((TextView) first.findViewById(R.id.tv_collect)).getText());
        assertTrue(JiecaoInfoDBManager.getInstance(feed).isCollectExist("50"));
        Host.waitFor(() -> server.collects.contains(imei + "/50"));

        first.findViewById(R.id.layout_collect).performClick();
        assertFalse(JiecaoInfoDBManager.getInstance(feed).isCollectExist("50"));
        Host.waitFor(() -> !server.collects.contains(imei + "/50"));

        // Fills the database to 100 collects directly. One more is refused with the limit tip and
        // stored nowhere, and the pause then idle confirm that no request went out.
        for (int i = 0; i < 100; i++) {
            JiecaoInfo info = new JiecaoInfo();
            info.setJcid("c" + i);
            JiecaoInfoDBManager.getInstance(feed).addCollect(info);
        }
        int requests = server.requests.size();
        row(1).findViewById(R.id.layout_collect).performClick();
        assertEquals(feed.getString(R.string.collect_max_count_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(JiecaoInfoDBManager.getInstance(feed).isCollectExist("49"));
        Thread.sleep(300);
        Host.idle();
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void loginPromptsAfterFiveMinutesAndAtFortyRows() throws Exception {
        open();
        waitIdle();
        // There is no prompt right after loading; five minutes on the main looper bring the
        // sign-in prompt.
        assertNull(loginText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(feed.getString(R.string.login_to_find_more_jclist_or_widget), loginText());
        ShadowDialog.getLatestDialog().dismiss();

        // After Host.device(), 30 rows bring no prompt, but the page that reaches 40 does; once
        // that prompt is dismissed, five more minutes bring none.
        Host.device();
        open();
        waitIdle();
        nextPageByFooter();
        nextPageByFooter();
        assertNull(loginText());
        nextPageByFooter();
        assertEquals(40, adapter.getDataSize());
        assertEquals(feed.getString(R.string.login_to_find_more_jclist_or_widget), loginText());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(loginText());
    }

    @Test
    public void widgetLoginActionReachesTheFeed() throws Exception {
        // Opening Home with the login action shows the prompt straight away.
        open(new Intent("com.goodnews.jiecaone.action.login"));
        assertEquals(feed.getString(R.string.login_to_find_more_jclist_or_widget), loginText());
    }
}
