/*
 * Tests the collect tab and CollectManageActivity as HomeActivity hosts them. setUp collects feed
 * rows 4, 1 and 0 (posts 46, 49 and 50), switches to the collect tab and waits for its three rows.
 * The tests then either uncollect from the tab's rows or select and delete in the manage grid,
 * checking the adapter, the local database and the keys the server records as imei/id.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.JiecaoListAdapter;
import com.branovo.jiecaone.data.JiecaoInfoDBManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The collect tab and its manage grid, as HomeActivity hosts them. */
public class CollectionsTest extends AppTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private CollectActivity collect;
    private JiecaoListAdapter adapter;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        JiecaoListActivity feed = (JiecaoListActivity) home.getLocalActivityManager().getActivity("new");
        ListView list = (ListView) feed.findViewById(R.id.listview);
        // The feed list wraps its adapter for header and footer views, while the collect list's
        // adapter is cast directly below.
        final JiecaoListAdapter feedAdapter = (JiecaoListAdapter) ((android.widget.HeaderViewListAdapter) list
                .getAdapter()).getWrappedAdapter();
        Host.waitFor(() -> feedAdapter.getDataSize() > 0);
        // Post 50 is collected last and also has the highest id, so either ordering puts it first
        // in the collect tab.
        for (int position : new int[] { 4, 1, 0 }) {
            feedAdapter.getView(position, null, list).findViewById(R.id.layout_collect).performClick();
        }
        home.findViewById(R.id.collect_layout).performClick();
        collect = (CollectActivity) home.getLocalActivityManager().getActivity("collect");
        adapter = (JiecaoListAdapter) ((ListView) collect.findViewById(R.id.listview)).getAdapter();
        Host.waitFor(() -> adapter.getDataSize() == 3);
    }

    @Test
    public void collectTabListsNewestFirstAndUncollects() throws Exception {
        assertEquals("50", adapter.getDataList().get(0).getJcid());
        assertEquals("46", adapter.getDataList().get(2).getJcid());
        View row = adapter.getView(0, null, null);
        assertEquals(collect.getString(R.string.collected), ((TextView) row.findViewById(R.id.tv_collect)).getText());
        // The server stores collects as imei/id, so the app's imei is needed to check them.
        String imei = ((JiecaoApplication) collect.getApplication()).getImei();

        // The row leaves the adapter at once, while the server call runs in the background, hence
        // the wait.
        row.findViewById(R.id.layout_collect).performClick();
        assertEquals(2, adapter.getDataSize());
        Host.waitFor(() -> !server.collects.contains(imei + "/50") && server.collects.contains(imei + "/49"));
        // Each click uncollects the current top row, so two clicks clear the last two and the
        // empty tip appears.
        adapter.getView(0, null, null).findViewById(R.id.layout_collect).performClick();
        adapter.getView(0, null, null).findViewById(R.id.layout_collect).performClick();
        assertEquals(0, adapter.getDataSize());
        assertEquals(View.VISIBLE, collect.findViewById(R.id.empty_tips).getVisibility());
        assertEquals(0, JiecaoInfoDBManager.getInstance(collect).getCollectCount());
    }

    @Test
    public void manageGridSelectsAndDeletes() throws Exception {
        ((Button) collect.findViewById(R.id.title_right_btn)).performClick();
        // The button starts CollectManageActivity through an intent, which Host.start then runs.
        Intent intent = org.robolectric.Shadows.shadowOf(collect.getApplication()).getNextStartedActivity();
        final CollectManageActivity manage = (CollectManageActivity) Host.start(intent);
        final GridView grid = (GridView) manage.findViewById(R.id.gv_collect);
        Host.waitFor(() -> grid.getAdapter().getCount() == 3);
        View delete = manage.findViewById(R.id.title_right_btn);
        Button all = (Button) manage.findViewById(R.id.btn_select_all);
        // Delete stays hidden until at least one item is selected.
        assertEquals(View.GONE, delete.getVisibility());

        // An item click toggles its selection; clicking the same item again clears it and hides
        // delete.
        grid.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_selected).getVisibility());
        grid.performItemClick(null, 1, 1);
        assertEquals(View.GONE, delete.getVisibility());

        all.performClick();
        assertEquals(manage.getString(R.string.btn_cancel_all), all.getText().toString());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_selected).getVisibility());
        all.performClick();
        // Clearing all leaves the marker INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_selected).getVisibility());

        // Selects posts 50 and 46, leaving 49.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        Host.idle();
        delete.performClick();
        // Deletion runs off the main thread, so this polls the database for up to five seconds
        // until post 46 is gone.
        long end = System.currentTimeMillis() + 5000;
        while (JiecaoInfoDBManager.getInstance(manage).isCollectExist("46") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        // The grid still shows three items right after the database change and shrinks to one only
        // later.
        assertEquals(3, grid.getAdapter().getCount());
        Host.waitFor(() -> grid.getAdapter().getCount() == 1);
        assertTrue(JiecaoInfoDBManager.getInstance(manage).isCollectExist("49"));
        assertFalse(JiecaoInfoDBManager.getInstance(manage).isCollectExist("50"));
        // With nothing left selected, delete only shows the no-selection tip.
        delete.performClick();
        assertEquals(manage.getString(R.string.tip_no_select), ShadowToast.getTextOfLatestToast());

        manage.finish();
        // After the manage screen closes, pausing and resuming Home leaves the collect tab holding
        // only post 49.
        controller.pause().resume();
        Host.waitFor(() -> adapter.getDataSize() == 1);
        assertEquals("49", adapter.getDataList().get(0).getJcid());
    }
}
