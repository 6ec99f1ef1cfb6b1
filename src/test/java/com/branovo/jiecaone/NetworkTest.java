/*
 * Runs the app's request layer against the stub server that AppTest provides as server. run wraps
 * one RequestTask call, and each test checks the TaskResult's state code and parsed object, then
 * what the server recorded. The cases page through the feed by passing each page's min_cid back as
 * the next cursor, rebuild the signature that a comment POST must carry, show that a 404 and a
 * refused connection both leave retObj null, and send a raw form body through
 * NetworkUtil.sendHttp.
 */
package com.branovo.jiecaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.branovo.jiecaone.control.RequestTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JsonDataListTemplate;
import com.branovo.jiecaone.data.RetMsg;
import com.branovo.jiecaone.parser.IParser;
import com.branovo.jiecaone.parser.JiecaoInfoParser;
import com.branovo.jiecaone.parser.MsgParser;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.MD5;
import com.branovo.jiecaone.utils.NetworkUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** RequestTask and NetworkUtil against the stub server. */
public class NetworkTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Post pairs are set before execute so the task can send them, and GET cases pass null. get()
     * blocks until the task finishes, so callers see the result synchronously.
     */
    private TaskResult run(String url, String method, IParser parser, List<NameValuePair> post) throws Exception {
        RequestTask task = new RequestTask(context, parser);
        task.setPostParams(post);
        TaskParams params = new TaskParams();
        params.put(RequestTask.PARAM_URL, url);
        params.put(RequestTask.PARAM_HTTP_METHOD, method);
        return task.execute(params).get();
    }

    private static String listUrl(int maxId) {
        // maxId fills the paging cursor and the last argument the page size; a cursor of 0 returns
        // the newest page.
        return String.format(Constants.URL_JIECAO_LIST, "imei1", "m", "15", "1.0.0", 1, "official", "", maxId, 10);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getPagesThroughTheFeed() throws Exception {
        TaskResult first = run(listUrl(0), RequestTask.HTTP_GET, new JiecaoInfoParser(context), null);
        assertEquals(200, first.stateCode);
        JsonDataListTemplate<JiecaoInfo> page = (JsonDataListTemplate<JiecaoInfo>) first.retObj;
        // The server holds 50 posts and returns ids 50 down to 41, so min_cid is the lowest id on
        // this page.
        assertEquals(50, page.getTotleCount());
        assertEquals(41, page.getMin_cid());
        assertEquals("50", page.getDataList().get(0).getJcid());
        assertEquals(10, page.getDataList().size());

        // Passing 41 back as the cursor yields 40 to 31, so the cursor id itself is excluded and
        // pages never overlap.
        page = (JsonDataListTemplate<JiecaoInfo>) run(listUrl(page.getMin_cid()), RequestTask.HTTP_GET,
                new JiecaoInfoParser(context), null).retObj;
        assertEquals("40", page.getDataList().get(0).getJcid());
        assertEquals(31, page.getMin_cid());
    }

    @Test
    public void signedPostReachesTheServer() throws Exception {
        String url = String.format(Constants.SEND_COMMENTS_URL, "imei1", 1, "official");
        List<NameValuePair> post = new ArrayList<NameValuePair>();
        post.add(new BasicNameValuePair("wuid", "1888888888"));
        post.add(new BasicNameValuePair("nick", "节操测试号"));
        post.add(new BasicNameValuePair("id", "49"));
        // The content holds a space and an '=', so the signature check covers URL encoding and the
        // split limit below.
        post.add(new BasicNameValuePair("content", "好 笑=2"));
        TaskResult result = run(url, RequestTask.HTTP_POST, new MsgParser(), post);
        assertEquals("评论成功", ((RetMsg) result.retObj).getMsg());

        // The expected signature takes the URL's query fields and the post fields together, sorts
        // them as whole key=value strings, form-encodes each value as UTF-8 (a space becomes '+'),
        // joins them with '&', and hashes the result with MD5 after the sign key is appended.
        String[] parts = { "r=comments/create", "imei=imei1", "network=1", "channel=official", "wuid=1888888888",
                "nick=节操测试号", "id=49", "content=好 笑=2" };
        Arrays.sort(parts);
        StringBuilder signed = new StringBuilder();
        for (String part : parts) {
            // With a limit of 2, the split happens only at the first '=', so the content value
            // keeps its own '=2'.
            String[] kv = part.split("=", 2);
            signed.append(signed.length() == 0 ? "" : "&").append(kv[0]).append('=').append(URLEncoder.encode(kv[1], "UTF-8"));
        }
        assertEquals(MD5.md5(signed + "YOUR_SIGN_KEY"), server.comments.get(server.comments.size() - 1).getString("si"));
        // Post 49 starts with no comments, so one accepted comment brings its count to 1.
        assertEquals(1, server.post("49").getInt("comments_count"));
    }

    @Test
    public void failuresLeaveNoResult() throws Exception {
        TaskResult missing = run("http://api.example/api/none.php?r=x", RequestTask.HTTP_GET, new MsgParser(), null);
        assertEquals(404, missing.stateCode);
        assertNull(missing.retObj);

        // With the server stopped, the connection fails, and RequestTask reports -1 rather than an
        // HTTP code.
        server.stop();
        TaskResult down = run(listUrl(0), RequestTask.HTTP_GET, new JiecaoInfoParser(context), null);
        assertEquals(-1, down.stateCode);
        assertNull(down.retObj);
    }

    @Test
    public void sendHttpPostsFeedback() throws Exception {
        // The body is already percent-encoded and the second argument is null; the server decodes
        // content back to the asserted character.
        NetworkUtil.HttpResponse response = NetworkUtil.sendHttp(context, "http://feedback.example/app/feed.php",
                null, "content=%E5%A5%BD&contact=qq".getBytes("UTF-8"));
        assertEquals(200, response.code);
        assertEquals("好", server.feedback.get(0).get("content"));
    }
}
