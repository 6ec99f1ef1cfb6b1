/*
 * Stub server: a small stand-in for the servers this machine cannot reach (the app's server,
 * the feedback server, Weibo's API, the update check and the picture hosts). The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort, so it answers by path and query whatever the
 * host name. State lives in memory and starts from stubs/data.json.
 *
 * Run on its own: java -cp <classes and android-all> stubserver.StubServer [port] [data file]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** Friends come in pages of at most this many, so a count of 200 still takes two pages. */
    static final int FRIENDS_PAGE_MAX = 5;

    private final HttpServer server;
    /** Newest first. */
    public final List<JSONObject> posts = new ArrayList<JSONObject>();
    public final List<JSONObject> comments = new ArrayList<JSONObject>();
    public final Set<String> collects = new HashSet<String>();
    public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    public final List<JSONObject> statuses = new ArrayList<JSONObject>();
    public final Set<String> follows = new HashSet<String>();
    public final List<String> pushmessages = new ArrayList<String>();
    public final List<String> requests = new ArrayList<String>();
    public JSONObject version;
    /** When set, the feed answers code 1 with this message, as the server does when it refuses. */
    public String listError;
    /** When set, the friends page starting at this cursor comes back as a page that is not JSON. */
    public int brokenFriendsCursor = -1;
    public final JSONObject account;
    private final JSONArray friends;

    public StubServer(int port, String dataFile) throws IOException, JSONException {
        System.setProperty("java.awt.headless", "true");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray p = data.getJSONArray("posts");
        for (int i = p.length() - 1; i >= 0; i--) {
            posts.add(p.getJSONObject(i));
        }
        JSONArray c = data.getJSONArray("comments");
        for (int i = 0; i < c.length(); i++) {
            comments.add(c.getJSONObject(i));
        }
        JSONArray m = data.getJSONArray("pushmessages");
        for (int i = 0; i < m.length(); i++) {
            pushmessages.add(m.getString(i));
        }
        version = data.getJSONObject("version");
        account = data.getJSONObject("account");
        friends = data.getJSONArray("friends");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = new StubServer(port, args.length > 1 ? args[1] : "stubs/data.json");
        s.start();
        System.out.println("stub server on 127.0.0.1:" + s.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public JSONObject post(String id) {
        for (JSONObject p : posts) {
            if (p.optString("id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        Map<String, String> q = parse(uri.getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        int status = 200;
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        try {
            if (path.endsWith("/chastity.php")) {
                out = api(q.get("r"), q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/app/feed.php")) {
                status = q.containsKey("content") && q.get("content").length() > 0 ? 200 : 400;
                if (status == 200) {
                    feedback.add(q);
                }
                out = new byte[0];
            } else if (path.equals("/2/friendships/friends.json")
                    && q.getOrDefault("cursor", "0").equals(String.valueOf(brokenFriendsCursor))) {
                out = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/2/")) {
                JSONObject r = weibo(path, q, body);
                status = r.has("error_code") ? 403 : 200;
                out = r.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/update")) {
                out = version.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.matches(".*\\.(jpg|jpeg|png|gif)$")) {
                contentType = path.endsWith(".gif") ? "image/gif" : "image/png";
                out = picture(path);
            } else {
                status = 404;
                out = new byte[0];
            }
        } catch (JSONException e) {
            status = 500;
            out = new byte[0];
        }
        String line = ex.getRequestMethod() + " " + uri + " -> " + status;
        synchronized (requests) {
            requests.add(line);
        }
        System.out.println(line);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized JSONObject api(String r, Map<String, String> q) throws JSONException {
        JSONObject ret = new JSONObject().put("code", 0).put("message", "");
        if ("statuses/list".equals(r) && listError != null) {
            return ret.put("code", 1).put("message", listError);
        } else if ("statuses/list".equals(r)) {
            int maxId = Integer.parseInt(q.getOrDefault("max_id", "0"));
            int perpage = Integer.parseInt(q.getOrDefault("perpage", "10"));
            JSONArray list = new JSONArray();
            int minId = 0;
            for (JSONObject p : posts) {
                int id = p.getInt("id");
                if ((maxId == 0 || id < maxId) && list.length() < perpage) {
                    list.put(p);
                    minId = id;
                }
            }
            ret.put("total", posts.size()).put("list", list);
            if (list.length() > 0) {
                ret.put("min_id", minId);
            }
        } else if ("favorites/create".equals(r)) {
            String key = q.get("imei") + "/" + q.get("id");
            if ("1".equals(q.get("cancel"))) {
                collects.remove(key);
            } else {
                collects.add(key);
            }
        } else if ("comments/list".equals(r)) {
            int maxCid = Integer.parseInt(q.getOrDefault("max_cid", "0"));
            int perpage = Integer.parseInt(q.getOrDefault("perpage", "10"));
            JSONArray list = new JSONArray();
            int total = 0;
            int minCid = 0;
            for (int i = comments.size() - 1; i >= 0; i--) {
                JSONObject c = comments.get(i);
                if (!c.getString("post").equals(q.get("id"))) {
                    continue;
                }
                total++;
                if ((maxCid == 0 || c.getInt("cid") < maxCid) && list.length() < perpage) {
                    list.put(c);
                    minCid = c.getInt("cid");
                }
            }
            ret.put("total", total).put("list", list);
            if (list.length() > 0) {
                ret.put("min_cid", minCid);
            }
        } else if ("comments/create".equals(r)) {
            JSONObject p = post(q.get("id"));
            String content = q.get("content");
            if (p == null || content == null || content.length() == 0) {
                return ret.put("code", 1).put("message", "评论失败：内容为空或文章不存在");
            }
            int cid = 1;
            for (JSONObject c : comments) {
                cid = Math.max(cid, c.getInt("cid") + 1);
            }
            comments.add(new JSONObject().put("post", q.get("id")).put("cid", cid).put("wuid", q.get("wuid"))
                    .put("nick", q.get("nick")).put("avatar", q.get("avatar")).put("content", content)
                    .put("time", System.currentTimeMillis() / 1000).put("si", q.get("si")));
            p.put("comments_count", p.getInt("comments_count") + 1);
            ret.put("message", "评论成功");
        } else if ("statuses/repost".equals(r)) {
            JSONObject p = post(q.get("id"));
            if (p == null) {
                return ret.put("code", 1).put("message", "文章不存在");
            }
            p.put("reposts_count", p.getInt("reposts_count") + 1);
        } else if ("pushmessage/list".equals(r)) {
            ret.put("pushmessage", pushmessages.isEmpty() ? "" : pushmessages.get(pushmessages.size() - 1));
        } else {
            ret.put("code", 1).put("message", "unknown request");
        }
        return ret;
    }

    private synchronized JSONObject weibo(String path, Map<String, String> q, byte[] body) throws JSONException {
        if (!account.getString("token").equals(q.get("access_token"))) {
            return new JSONObject().put("error", "invalid_access_token").put("error_code", 21332);
        }
        JSONObject user = new JSONObject().put("id", Long.parseLong(account.getString("uid")))
                .put("screen_name", account.getString("screen_name"))
                .put("profile_image_url", account.getString("profile_image_url"));
        // This stub always answers with the signed-in account, whatever uid is asked for, whereas
        // Weibo's users/show returns the user that the uid names.
        if (path.equals("/2/users/show.json")) {
            return user;
        }
        if (path.equals("/2/friendships/friends.json")) {
            int count = Math.min(FRIENDS_PAGE_MAX, Integer.parseInt(q.getOrDefault("count", "50")));
            int cursor = Integer.parseInt(q.getOrDefault("cursor", "0"));
            JSONArray users = new JSONArray();
            for (int i = cursor; i < friends.length() && users.length() < count; i++) {
                users.put(friends.get(i));
            }
            int next = cursor + users.length();
            return new JSONObject().put("users", users).put("total_number", friends.length())
                    .put("next_cursor", next < friends.length() ? next : 0);
        }
        if (path.equals("/2/friendships/create.json")) {
            follows.add(q.get("uid"));
            return new JSONObject().put("id", Long.parseLong(q.getOrDefault("uid", "0")))
                    .put("screen_name", q.getOrDefault("screen_name", ""));
        }
        if (path.startsWith("/2/statuses/")) {
            JSONObject status = new JSONObject().put("id", statuses.size() + 1).put("text", q.get("status"))
                    .put("user", user).put("api", path.substring("/2/statuses/".length()));
            if (path.endsWith("/upload.json")) {
                status.put("pic_bytes", body.length);
            } else if (q.containsKey("url")) {
                status.put("pic_url", q.get("url"));
            }
            statuses.add(status);
            return status;
        }
        return new JSONObject().put("error", "not found").put("error_code", 10001);
    }

    /** An image made from the path: its colour from the path's hash, its size from "_WxH" in the name. */
    static byte[] picture(String path) throws IOException {
        int w = 240;
        int h = 180;
        Matcher m = Pattern.compile("_(\\d+)x(\\d+)\\.\\w+$").matcher(path);
        if (m.find()) {
            w = Math.max(1, Integer.parseInt(m.group(1)));
            h = Integer.parseInt(m.group(2));
            h = h == 0 ? w * 3 / 4 : h;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, path.endsWith(".gif") ? "gif" : "png", bos);
        return bos.toByteArray();
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
