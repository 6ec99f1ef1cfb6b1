/*
 * Tests the data layer without the app's activities: JiecaoInfoDBManager for the feed cache and
 * collections, FriendsListDBManager, and four parsers fed JSON through in-memory streams.
 * Host.device runs first so no database manager singleton from an earlier test is left in place.
 */
package com.branovo.jiecaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.branovo.jiecaone.data.CommentInfo;
import com.branovo.jiecaone.data.FriendsInfo;
import com.branovo.jiecaone.data.FriendsListDBManager;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JiecaoInfoDBManager;
import com.branovo.jiecaone.data.JsonDataListTemplate;
import com.branovo.jiecaone.data.RetMsg;
import com.branovo.jiecaone.parser.CommentInfoParser;
import com.branovo.jiecaone.parser.JiecaoInfoParser;
import com.branovo.jiecaone.parser.MsgParser;
import com.branovo.jiecaone.parser.PushmessageParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed cache, collections and friends tables, and the response parsers. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.device();
    }

    private static InputStream json(String s) {
        // Encoded as UTF-8 so the Chinese text in the fixtures reaches the parsers intact.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static JiecaoInfo post(String id, String content) {
        JiecaoInfo info = new JiecaoInfo();
        info.setJcid(id);
        info.setContent(content);
        // Fixed time and picture width let round trips check long and int columns, not only
        // strings.
        info.setTime(1370000000L);
        info.setPic_width(320);
        return info;
    }

    /**
     * The total is set apart from the list size, so a test can give a total of 0 with a post in
     * the list.
     */
    private static JsonDataListTemplate<JiecaoInfo> page(int total, JiecaoInfo... posts) {
        JsonDataListTemplate<JiecaoInfo> t = new JsonDataListTemplate<JiecaoInfo>();
        t.setTotleCount(total);
        for (JiecaoInfo p : posts) {
            t.addDataList(p);
        }
        return t;
    }

    @Test
    public void feedCacheIsReplacedWholeAndKeptOnEmptyTotal() {
        JiecaoInfoDBManager db = JiecaoInfoDBManager.getInstance(context);
        db.setAllJiecao(page(2, post("1", "a"), post("2", "b")));
        // The second page replaces the first whole: one row remains, not three.
        db.setAllJiecao(page(3, post("3", "c")));
        List<JiecaoInfo> stored = db.getAllJiecaoInfo();
        assertEquals(1, stored.size());
        assertEquals("3", stored.get(0).getJcid());
        assertEquals(1370000000L, stored.get(0).getTime());
        assertEquals(320, stored.get(0).getPic_width());

        // A total of 0 leaves the cache untouched even though the page carries a post.
        db.setAllJiecao(page(0, post("4", "d")));
        assertEquals("3", db.getAllJiecaoInfo().get(0).getJcid());
        assertEquals(1, db.getJiecaoCount());
    }

    @Test
    public void collectsAreAddedCountedDeletedAndListedNewestFirst() {
        JiecaoInfoDBManager db = JiecaoInfoDBManager.getInstance(context);
        assertTrue(db.addCollect(post("10", "first")));
        assertTrue(db.addCollect(post("11", "second")));
        assertTrue(db.isCollectExist("10"));
        assertFalse(db.isCollectExist("12"));
        assertEquals(2, db.getCollectCount());
        // Listed newest first: 11 was added after 10 and comes back first.
        assertEquals("11", db.getAllCollect().get(0).getJcid());

        assertTrue(db.deleteCollectByJcId("10"));
        // Deleting an absent id returns false instead of succeeding.
        assertFalse(db.deleteCollectByJcId("10"));
        assertFalse(db.isCollectExist("10"));
        assertEquals(1, db.getCollectCount());
    }

    @Test
    public void friendsAreStoredAndReadBack() {
        FriendsListDBManager db = FriendsListDBManager.getInstance(context);
        JsonDataListTemplate<FriendsInfo> t = new JsonDataListTemplate<FriendsInfo>();
        t.setTotleCount(2);
        FriendsInfo f = new FriendsInfo();
        // A uid above the int range checks that the friends table keeps it as a long.
        f.setUid(5000000001L);
        f.setNick("小明");
        t.addDataList(f);
        // A total of 2 with one friend shows storage follows the list, not the count.
        db.setAllFriendsInfo(t);
        List<FriendsInfo> stored = db.getAllFriendsInfo();
        assertEquals(1, stored.size());
        assertEquals(5000000001L, stored.get(0).getUid());
        assertEquals("小明", stored.get(0).getNick());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void feedParserReadsMinIdAndKeepsFailCode() {
        JsonDataListTemplate<JiecaoInfo> t = (JsonDataListTemplate<JiecaoInfo>) new JiecaoInfoParser(context)
                .parse(json("{\"code\":0,\"total\":50,\"min_id\":41,\"list\":[{\"id\":\"50\",\"nick\":\"n\","
                        + "\"time\":1370000000,\"gif_flag\":1,\"gif_cover\":\"http://p/c.jpg\",\"pic_height\":200}]}"));
        assertEquals(50, t.getTotleCount());
        // min_id in the JSON arrives as min_cid.
        assertEquals(41, t.getMin_cid());
        assertEquals("50", t.getDataList().get(0).getJcid());
        assertEquals(1, t.getDataList().get(0).getGif_flag());
        assertEquals(200, t.getDataList().get(0).getPic_height());

        t = (JsonDataListTemplate<JiecaoInfo>) new JiecaoInfoParser(context)
                .parse(json("{\"code\":1,\"message\":\"busy\"}"));
        // A failed answer with no min_id sets min_cid to Integer.MAX_VALUE and keeps the code and
        // message with an empty list.
        assertEquals(Integer.MAX_VALUE, t.getMin_cid());
        assertEquals(1, t.getCode());
        assertEquals("busy", t.getMsg());
        assertTrue(t.getDataList().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void commentParserMarksMissingMinCid() {
        JsonDataListTemplate<CommentInfo> t = (JsonDataListTemplate<CommentInfo>) new CommentInfoParser(context)
                .parse(json("{\"total\":1,\"list\":[{\"cid\":7,\"nick\":\"评论者\",\"content\":\"好\",\"time\":5}]}"));
        // The comment parser marks a missing min_id with -1 instead.
        assertEquals(-1, t.getMin_cid());
        assertEquals(7, t.getDataList().get(0).getCid());
        assertEquals("评论者", t.getDataList().get(0).getNick());
        // time is read as a long: 5 in the JSON comes back as 5L.
        assertEquals(5L, t.getDataList().get(0).getTime());
    }

    @Test
    public void messageAndPushParsersAndMalformedJson() {
        RetMsg msg = (RetMsg) new MsgParser().parse(json("{\"code\":1,\"message\":\"内容为空\"}"));
        assertEquals(1, msg.getStatus());
        assertEquals("内容为空", msg.getMsg());
        // An object with no code gives status 0.
        assertEquals(0, ((RetMsg) new MsgParser().parse(json("{}"))).getStatus());

        assertEquals("今晚有新节操", new PushmessageParser().parse(json("{\"pushmessage\":\"今晚有新节操\"}")));
        // A missing pushmessage key gives an empty string, not null.
        assertEquals("", new PushmessageParser().parse(json("{}")));

        // Malformed JSON, an empty stream and a null stream all give null instead of throwing.
        assertNull(new MsgParser().parse(json("{not json")));
        assertNull(new MsgParser().parse(json("")));
        assertNull(new MsgParser().parse((InputStream) null));
    }
}
