/*
 * Drives the forward screen under Robolectric against the inherited stub `server`. It checks the
 * 140-character limit on the comment box, the face grid, the @-friend picker with its local cache
 * and search, and which upload API a send picks for a given post. Most tests build a fresh screen
 * through `open`, which fills the intent from the server's post record, so the post id alone
 * decides what the screen starts with. The friend test keeps `controller` so it can pause the
 * forward screen while the picker is in front, hand the picker's result back, then resume it. Many
 * steps wait for background work before they assert toasts or server records.
 */
package com.branovo.jiecaone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.FriendListAdapter;
import com.branovo.jiecaone.data.FriendsListDBManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Forwarding a post to Weibo: the forward screen, its emotions and the friend list. */
public class ForwardTest extends AppTest {

    /**
     * Kept as a field so one test can pause and resume the same forward activity around the friend
     * picker.
     */
    private ActivityController<ForwardActivity> controller;
    private ForwardActivity forward;
    private EditText text;

    /**
     * Builds the same extras a feed row sends: content, picture url, id, and the post's gif_flag
     * as MEDIA_TYPE. `setup` runs create, start and resume, so the comment box exists by the time
     * it is read below.
     */
    private void open(String id) throws Exception {
        JSONObject post = server.post(id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class)
                .putExtra("shared_content", post.getString("content")).putExtra("shared_img_url", post.getString("pic_url"))
                .putExtra("content_id", id).putExtra("MEDIA_TYPE", post.getInt("gif_flag"));
        controller = Robolectric.buildActivity(ForwardActivity.class, intent).setup();
        forward = controller.get();
        text = (EditText) forward.findViewById(R.id.comment);
    }

    /**
     * Gives n copies of c, used to fill the comment box to just under the 140-character limit.
     */
    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private String counter() {
        return ((TextView) forward.findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void rowForwardOpensTheScreenAndCountsTo140() throws Exception {
        HomeActivity home = StartAndHomeTest.home();
        Activity feed = home.getLocalActivityManager().getActivity("new");
        ListView list = (ListView) feed.findViewById(R.id.listview);
        // The feed list has header views, so its adapter is a wrapper and the row views come from
        // the adapter inside it.
        android.widget.Adapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        adapter.getView(0, null, list).findViewById(R.id.layout_forward).performClick();
        forward = (ForwardActivity) Host.startNext();
        text = (EditText) forward.findViewById(R.id.comment);
        String content = server.post("50").getString("content");
        assertEquals(content, text.getText().toString());
        // Setting the text again fires the text watcher, so the counter checked next comes from a
        // change this test made.
        text.setText(content);
        assertEquals(String.valueOf(140 - content.length()), counter());

        // 139 characters plus the three inserted would be 142, so the box keeps only the first
        // inserted character: length 140, ending "哈哈嘿", counter 0, and a toast.
        text.setText(repeat('哈', 139));
        text.setSelection(139);
        text.getText().insert(139, "嘿嘿嘿");
        assertEquals(140, text.length());
        assertEquals("哈哈嘿", text.getText().toString().substring(137));
        assertEquals("0", counter());
        // The toast is checked only after idling, so it may be posted rather than shown inline.
        Host.idle();
        assertEquals("最多只能输入140字！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faceButtonSwapsToTheGridAndInsertsFaces() throws Exception {
        // The face button swaps the keyboard icon in and shows the grid. A second click at the end
        // hides the grid and brings the face icon back.
        open("49");
        ImageButton face = (ImageButton) forward.findViewById(R.id.button_face);
        View emotions = forward.findViewById(R.id.emotion_view);
        face.performClick();
        assertEquals(View.VISIBLE, emotions.getVisibility());
        assertEquals(R.drawable.btn_insert_keyboard, shadowOf(face.getDrawable()).getCreatedFromResId());

        text.setText("前后");
        text.setSelection(1);
        GridView grid = (GridView) emotions.findViewById(R.id.gridView);
        // With the caret at 1 in "前后", item 0 is inserted as "[hold住]" at the caret. That tag has
        // 7 characters, so the caret ends at 1 + 7 = 8. It is drawn by exactly one ImageSpan.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("前[hold住]后", text.getText().toString());
        assertEquals(8, text.getSelectionStart());
        assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);

        // 136 + 7 = 143 is over 140, and the length stays 136. A face is refused whole and not
        // clipped, unlike the plain text in the first test.
        text.setText(repeat('哈', 136));
        text.setSelection(136);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(136, text.length());
        Host.idle();
        assertEquals("最多只能输入140字！", ShadowToast.getTextOfLatestToast());

        face.performClick();
        assertEquals(View.GONE, emotions.getVisibility());
        assertEquals(R.drawable.btn_insert_face, shadowOf(face.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void friendListLoadsSearchesAndInsertsTheMention() throws Exception {
        Host.signedIn(server);
        open("49");
        // The caret at 0 makes the mention go at the start, which the startsWith check below
        // relies on.
        text.setSelection(0);
        forward.findViewById(R.id.button_at).performClick();
        // The started intent is kept so the result can be delivered against this request, and so
        // the picker can be started a second time later.
        Intent request = shadowOf(forward).getNextStartedActivity();
        controller.pause();
        final FriendListActivity friends = (FriendListActivity) Host.start(request);
        ListView list = (ListView) friends.findViewById(R.id.at_list);
        final FriendListAdapter adapter = (FriendListAdapter) list.getAdapter();
        // The first load must fill both the local friends table and the adapter with eight
        // entries.
        Host.waitFor(() -> FriendsListDBManager.getInstance(friends).getCount() == 8 && adapter.getCount() == 8);

        // friends.json requests are counted over both loads. The adapter still holds eight after
        // the refresh, so a refresh replaces the rows rather than adding to them.
        friends.findViewById(R.id.title_right_btn).performClick();
        Host.waitFor(() -> server.requests.stream().filter(r -> r.contains("friends.json")).count() == 4
                && adapter.getCount() == 8);

        EditText search = (EditText) friends.findViewById(R.id.et_search);
        // The search "zs" leaves one row, 张三. Characters 0 to 2 of the nickname carry a
        // ForegroundColorSpan marking the match.
        search.setText("zs");
        assertEquals(1, adapter.getCount());
        TextView nick = (TextView) adapter.getView(0, null, list).findViewById(R.id.user_name);
        assertEquals("张三", nick.getText().toString());
        Spanned spanned = (Spanned) nick.getText();
        ForegroundColorSpan span = spanned.getSpans(0, 2, ForegroundColorSpan.class)[0];
        assertEquals(0, spanned.getSpanStart(span));
        assertEquals(2, spanned.getSpanEnd(span));
        search.setText("");
        assertEquals(8, adapter.getCount());
        search.setText("xiaol");
        View row = adapter.getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // Clicking a search result finishes the picker with a result intent.
        assertTrue(friends.isFinishing());

        // Android delivers onActivityResult before onResume, so the result is handed over while
        // the forward screen is still paused, and then it resumes.
        shadowOf(forward).receiveResult(request, Activity.RESULT_OK, shadowOf(friends).getResultIntent());
        controller.resume();
        // The mention arrives as "@李小龙 " with a trailing space, and its first four characters are
        // coloured by one span.
        assertTrue(text.getText().toString().startsWith("@李小龙 "));
        assertEquals(1, text.getText().getSpans(0, 4, ForegroundColorSpan.class).length);
        // 138 characters plus the five-character mention is 143, and the length ends at 140. A
        // mention is clipped to fit, unlike a face.
        text.setText(repeat('哈', 138));
        text.setSelection(138);
        forward.findViewById(R.id.button_at).performClick();
        shadowOf(forward).receiveResult(shadowOf(forward).getNextStartedActivity(), Activity.RESULT_OK,
                shadowOf(friends).getResultIntent());
        assertEquals(140, text.length());

        // After the server's account token is changed, a refresh from a new picker ends on the
        // reload view.
        server.account.put("token", "changed");
        FriendListActivity again = (FriendListActivity) Host.start(request);
        again.findViewById(R.id.title_right_btn).performClick();
        final View reload = again.findViewById(R.id.reload);
        Host.waitFor(() -> reload.getVisibility() == View.VISIBLE);
    }

    @Test
    public void friendListFailsOnABrokenPageAndReloadsWhole() throws Exception {
        Host.signedIn(server);
        // With brokenFriendsCursor at 5 the load ends on the reload view. The sleep and idle give
        // any stray extra request time to arrive, so the count of exactly two friends.json
        // requests means nothing more was fetched.
        server.brokenFriendsCursor = 5;
        FriendListActivity friends = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        final View reload = friends.findViewById(R.id.reload);
        Host.waitFor(() -> reload.getVisibility() == View.VISIBLE);
        Thread.sleep(300);
        Host.idle();
        assertEquals(2, server.requests.stream().filter(r -> r.contains("friends.json")).count());

        // At -1 the reload works and fetches the whole list again: the list view shows, and both
        // table and adapter hold eight.
        server.brokenFriendsCursor = -1;
        reload.performClick();
        final View list = friends.findViewById(R.id.rl_at_view);
        final FriendListAdapter adapter = (FriendListAdapter) ((ListView) friends.findViewById(R.id.at_list)).getAdapter();
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE && FriendsListDBManager.getInstance(friends).getCount() == 8
                && adapter.getCount() == 8);
    }

    @Test
    public void sendPostsTextGifOrPictureAndCountsTheRepost() throws Exception {
        Host.signedIn(server);
        open("49");
        // An empty box gives a toast and the screen stays open.
        text.setText("");
        forward.findViewById(R.id.title_right_btn).performClick();
        Host.idle();
        assertEquals("发送内容不能为空！", ShadowToast.getTextOfLatestToast());

        text.setText("好笑");
        forward.findViewById(R.id.title_right_btn).performClick();
        // The screen finishes right after the tap, before the post completes, so the wait covers
        // both the Weibo status and the post's reposts_count reaching 14.
        assertTrue(forward.isFinishing());
        Host.waitFor(() -> server.statuses.size() == 1 && server.post("49").getInt("reposts_count") == 14);
        assertEquals("update.json", server.statuses.get(0).getString("api"));
        assertEquals("好笑", server.statuses.get(0).getString("text"));
        Host.waitFor(() -> ShadowToast.showedToast("发送成功"));

        // Posts 47 and 46 differ only in what `open` copies from them. 47 sends its picture url
        // through upload_url_text.json, and 46 uploads the picture bytes through upload.json.
        open("47");
        forward.findViewById(R.id.title_right_btn).performClick();
        Host.waitFor(() -> server.statuses.size() == 2);
        assertEquals("upload_url_text.json", server.statuses.get(1).getString("api"));
        assertEquals(server.post("47").getString("pic_url"), server.statuses.get(1).getString("pic_url"));

        open("46");
        forward.findViewById(R.id.title_right_btn).performClick();
        Host.waitFor(() -> server.statuses.size() == 3);
        assertEquals("upload.json", server.statuses.get(2).getString("api"));
        assertTrue(server.statuses.get(2).getInt("pic_bytes") > 100);
    }

    @Test
    public void sendWhenSignedOutAsksFirstThenCarriesOn() throws Exception {
        Host.testAccount(server);
        open("49");
        forward.findViewById(R.id.title_right_btn).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals(forward.getString(R.string.login_to_find_more_forward),
                ((TextView) login.getWindow().findViewById(R.id.tv_content)).getText().toString());
        assertFalse(forward.isFinishing());
        login.getWindow().findViewById(R.id.bt_login).performClick();
        Host.waitFor(() -> forward.isFinishing() && server.statuses.size() == 1);
    }
}
