/*
 * Tests CommentDetailsActivity against the stub server. open starts the screen for a post id with
 * the extras the feed passes and unwraps its list adapter. loaded waits for the progress view to
 * hide and the adapter to stop adding, and it follows every step that triggers a request. The
 * cases cover the first page, an empty post, the reload view, paging and writing gated on sign-in,
 * the 140-character limit, and forwarding a shared comment.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.CommentListAdapter;
import com.branovo.jiecaone.data.CommentInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The comment screen of a post, against the stub server. */
public class CommentsTest extends AppTest {

    private CommentDetailsActivity screen;
    private ListView list;
    private CommentListAdapter adapter;

    private void open(String id) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentDetailsActivity.class)
                .putExtra("content_id", id).putExtra("shared_content", server.post(id).optString("content"))
                .putExtra("shared_img_url", "").putExtra("MEDIA_TYPE", 0);
        screen = (CommentDetailsActivity) Host.start(intent);
        list = (ListView) screen.findViewById(R.id.listview);
        adapter = (CommentListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private void loaded() throws Exception {
        Host.waitFor(() -> screen.findViewById(R.id.rl_progress).getVisibility() == View.GONE && !adapter.IsAdding());
    }

    private void scrollToEnd() throws Exception {
        // A first visible row of 0, with the visible and total counts both equal to the row count,
        // tells the screen the list is at its end, which triggers the next page.
        screen.onScroll(list, 0, list.getCount(), list.getCount());
        loaded();
    }

    /**
     * Returns the tv_content text of the latest dialog only while it is showing, otherwise null.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing()
                ? ((TextView) d.getWindow().findViewById(R.id.tv_content)).getText().toString() : null;
    }

    @Test
    public void loadsCommentsOrNoneOrTheReloadView() throws Exception {
        open("50");
        loaded();
        assertEquals(10, adapter.getDataSize());
        final View row = adapter.getView(0, null, list);
        assertEquals("评论侠", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        assertEquals("第12条评论，哈哈", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.commendtime)).getText().toString().matches("06-0[23] \\d\\d:\\d8"));
        // The avatar loads in the background, so the test waits for its request, then sleeps and
        // idles so the drawable is set before checking it.
        Host.waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("/avatar/u0.png")));
        Thread.sleep(200);
        Host.idle();
        assertNotNull(((ImageView) row.findViewById(R.id.thume_img)).getDrawable());

        // Post 49 has no comments on the server.
        open("49");
        loaded();
        assertEquals(0, adapter.getDataSize());

        // The port is kept so the new server listens where the app already points.
        int port = server.port();
        server.stop();
        open("50");
        loaded();
        // A failed load shows the reload view, and clicking it repeats the request against the
        // restarted server.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reload).getVisibility());
        server = new StubServer(port, "stubs/data.json");
        server.start();
        screen.findViewById(R.id.reload).performClick();
        loaded();
        assertEquals(10, adapter.getDataSize());
    }

    @Test
    public void pagingNeedsSignInAndReloadsAfterIt() throws Exception {
        Host.testAccount(server);
        open("50");
        loaded();
        // Before sign-in, reaching the end loads nothing more, and the footer puts further
        // comments behind a sign-in prompt.
        scrollToEnd();
        assertEquals(10, adapter.getDataSize());
        View footer = adapter.getFooterView();
        assertEquals("更多节操碎了满地的评论", ((TextView) footer.findViewById(R.id.footer_txt)).getText().toString());
        footer.findViewById(R.id.rl_comment_footer).performClick();
        assertEquals(screen.getString(R.string.login_to_find_more_comment), dialogText());

        // Signing in from the dialog reloads from the first page, so a second request with
        // max_cid=0 arrives.
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.bt_login).performClick();
        Host.waitFor(() -> server.requests.stream().filter(r -> r.contains("max_cid=0")).count() == 2);
        loaded();
        // Once signed in, the next page loads: cids run from 12 down to 1, and the second request
        // uses max_cid=3, the lowest cid of the first ten. The footer is removed once all 12 are
        // listed.
        scrollToEnd();
        assertEquals(12, adapter.getDataSize());
        assertEquals(12, ((CommentInfo) adapter.getItem(0)).getCid());
        assertEquals(1, ((CommentInfo) adapter.getItem(11)).getCid());
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("max_cid=3")));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void writingAsksToSignInThenSendsAndReloads() throws Exception {
        open("50");
        loaded();
        EditText box = (EditText) screen.findViewById(R.id.commend);
        box.performClick();
        assertEquals(screen.getString(R.string.login_to_comment), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        Host.signedIn(server);
        View send = screen.findViewById(R.id.bt_send);
        assertFalse(send.isEnabled());
        box.setText("笑");
        assertTrue(send.isEnabled());
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 140; i++) {
            longText.append('哈');
        }
        // The box holds at most 140 characters: two more inserted at the end are refused, the
        // length stays 140, and the warning toast shows after idle.
        box.setText(longText);
        box.setSelection(140);
        box.getText().insert(140, "!!");
        assertEquals(140, box.length());
        Host.idle();
        assertEquals("最多只能输入140字！", ShadowToast.getTextOfLatestToast());

        box.setText("太好笑了");
        send.performClick();
        Host.waitFor(() -> ShadowToast.showedToast("评论成功"));
        loaded();
        // After success, the list reloads with the new comment on top under the account's nick,
        // and the post's count goes from 12 to 13.
        CommentInfo top = (CommentInfo) adapter.getItem(0);
        assertEquals("太好笑了", top.getContent());
        assertEquals("节操测试号", top.getNick());
        assertEquals(13, server.post("50").getInt("comments_count"));

        // A failed send keeps the typed text in the box.
        server.stop();
        box.setText("再来一条");
        send.performClick();
        Host.waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.network_error)));
        assertEquals("再来一条", box.getText().toString());
    }

    @Test
    public void shareTogetherAlsoForwardsToWeibo() throws Exception {
        Host.signedIn(server);
        open("50");
        loaded();
        View share = screen.findViewById(R.id.btn_tongshi);
        // The button toggles, so the third click leaves sharing on for the send.
        share.performClick();
        assertTrue(share.isSelected());
        share.performClick();
        assertFalse(share.isSelected());
        share.performClick();
        ((EditText) screen.findViewById(R.id.commend)).setText("转给大家看");
        screen.findViewById(R.id.bt_send).performClick();
        Host.waitFor(() -> !server.statuses.isEmpty() && ShadowToast.showedToast("评论成功"));
        JSONObject status = server.statuses.get(0);
        // The forwarded status carries the post's content, not the typed comment.
        assertEquals(server.post("50").getString("content"), status.getString("text"));
        assertEquals("update.json", status.getString("api"));
    }
}
