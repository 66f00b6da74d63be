/*
 * Stand-in for the Qualeto server (not available here): a small working server that answers
 * the app's HttpHelper from the files in stubs/server/data and the request. Images are served
 * as they are (the op and w parameters are not applied).
 */
package com.qualeto.stub.server;

import com.sun.net.httpserver.*;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@SuppressWarnings("unchecked")
public class StubServer {
    private final ObjectMapper json = new ObjectMapper();
    private final int port;
    private final File dir;
    private final Map<String, Map> articles = new HashMap<String, Map>(), users = new HashMap<String, Map>();
    private final Map<String, Map<String, Long>> likes = new HashMap<String, Map<String, Long>>(); // user -> id -> time
    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> user name, "" before login
    private final List<String> records = new ArrayList<String>(), feedbacks = new ArrayList<String>();
    private HttpServer server;

    public StubServer(int port, File dataDir) throws IOException {
        this.port = port;
        dir = dataDir;
        // sid -> articles, newest first, each [id, title, site, thumbnail, comments, weibo comments, html];
        // the display times go back an hour an article, in the file's order
        Map<String, List<List>> channels = read("articles.json");
        for (String sid : channels.keySet()) {
            for (List a : channels.get(sid)) {
                articles.put((String) a.get(0), map("id", a.get(0), "sid", sid, "title", a.get(1), "site", a.get(2), "thumb", a.get(3),
                        "c", a.get(4), "w", a.get(5), "html", a.get(6), "time", 1700000000000L - articles.size() * 3600000L));
            }
        }
        for (Map u : (List<Map>) read("users.json")) {
            users.put((String) u.get("name"), u);
            likes.put((String) u.get("name"), new HashMap<String, Long>((Map) u.get("likes")));
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public synchronized List<String> viewRecords() {
        return new ArrayList<String>(records);
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<String>(feedbacks);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1), query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer;
            if (path.matches("(image|download)/[\\w.-]+")) {
                type = path.startsWith("image") ? "image/png" : "application/vnd.android.package-archive";
                answer = Files.readAllBytes(new File(dir, path.startsWith("image") ? "images" + path.substring(5) : "apk" + path.substring(8)).toPath());
            } else {
                answer = handle(path, q, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
            }
            if (answer instanceof String) {
                type = "text/html; charset=utf-8";
                answer = ((String) answer).getBytes("UTF-8");
            }
            body = answer instanceof byte[] ? (byte[]) answer : json.writeValueAsBytes(answer);
        } catch (Exception e) { // status 401 (no token or login), 403 (wrong password), 404 (no such thing)
            status = e instanceof IllegalStateException ? Integer.parseInt(e.getMessage()) : 404;
            body = json.writeValueAsBytes(map("error", status));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private synchronized Object handle(String path, Map<String, String> q, String base) throws IOException {
        String token = q.get("token"), user = tokens.get(token), id = q.get("id");
        if (path.equals("android/authenticate")) {
            tokens.put(token = UUID.randomUUID().toString(), "");
            return map("authentication", token);
        } else if (path.equals("android/update")) {
            Map u = read("update.json");
            String v = q.get("v"), state = atLeast(v, u.get("newestVersion")) ? "NEWEST" : atLeast(v, u.get("oldestSupportedVersion")) ? "SUPPORT" : "MUST_UPDATE";
            return map("mobileAppUpdateInfo", map("versionState", state, "releaseNote", u.get("releaseNote"),
                    "newestVersion", u.get("newestVersion"), "downloadUrl", base + "download/" + u.get("apk")));
        }
        check(user != null, 401);
        TreeMap<Long, Object> found = new TreeMap<Long, Object>(Collections.reverseOrder()); // newest first
        if (path.equals("user/login")) {
            Map u = users.get(q.get("u"));
            check(u != null && u.get("password").equals(q.get("p")), 403);
            tokens.put(token, q.get("u"));
            return map("userInfo", map("user", map("name", u.get("name"), "screenName", u.get("screenName"))));
        } else if (path.equals("reader/get")) {
            for (Map a : articles.values()) { // LIKES_DESC: the most liked first, then the newest
                long key = (Long) a.get("time") + ("LIKES_DESC".equals(q.get("ord")) ? likers(a.get("id")) * 10000000000000L : 0);
                if (key < number(q.get("pageMark")) && a.get("sid").equals(q.get("sid"))) found.put(key, info(a, user, base));
            }
            return map("readerModule", page(found, "itemInfos", "nextPageMark", -1L));
        } else if (path.equals("user/article/get")) { // type=LIKED_ITEM
            for (Map.Entry<String, Long> e : likes.get(q.containsKey("u") ? q.get("u") : login(user)).entrySet()) {
                if (e.getValue() < number(q.get("m")))
                    found.put(e.getValue(), map("itemInfo", info(articles.get(e.getKey()), user, base), "actionTimeInMs", e.getValue()));
            }
            return page(found, "articles", "maxActionTimeInMs", null);
        } else if (path.equals("user/view/record")) {
            records.addAll(Arrays.asList(q.get("ids").split(",")));
            return map("count", records.size());
        } else if (path.equals("user/detail")) {
            Map u = users.get(login(user));
            return map("userDetail", map("name", u.get("name"), "screenName", u.get("screenName"), "email", u.get("email"),
                    "city", u.get("city"), "numLikes", likes.get(user).size()));
        } else if (path.equals("feedback/send")) {
            feedbacks.add(q.get("content"));
            return map("result", "ok");
        }
        Map a = articles.get(id);
        check(a != null, 404);
        if (path.equals("reader/article/v3")) return "<h1>" + a.get("title") + "</h1>" + ((String) a.get("html")).replace("{base}", base);
        if (path.equals("reader/article/info")) return map("articleInfo", counts(a, user));
        check(path.equals("user/article/like"), 404);
        Map<String, Long> liked = likes.get(login(user));
        if (!"true".equals(q.get("like"))) liked.remove(id);
        else if (!liked.containsKey(id)) // keep the like times distinct
            liked.put(id, Math.max(System.currentTimeMillis(), liked.isEmpty() ? 0 : Collections.max(liked.values()) + 1));
        return map("liked", liked.containsKey(id), "numUsersLikeIt", likers(id));
    }

    private Map info(Map a, String user, String base) { // an ItemInfo
        Map info = map("item", map("id", a.get("id")), "title", a.get("title"), "siteName", a.get("site"),
                "displayTime", a.get("time"), "thumbnailUrl", a.get("thumb") == null ? null : base + "image/" + a.get("thumb"));
        info.putAll(counts(a, user));
        return info;
    }

    private Map counts(Map a, String user) {
        Object id = a.get("id");
        return map("numUsersLikeIt", likers(id), "numUsersCommentIt", a.get("c"), "numWeiboCommentIt", a.get("w"),
                "likedByLoginUser", likes.containsKey(user) && likes.get(user).containsKey(id));
    }

    /** The first 10 of found under list; under mark the last one's key if more remain, else none (if not null). */
    private static Map page(TreeMap<Long, Object> found, String list, String mark, Long none) {
        List<Long> times = new ArrayList<Long>(found.keySet());
        Map page = map(list, new ArrayList<Object>(found.values()).subList(0, Math.min(10, times.size())));
        Long last = times.size() > 10 ? times.get(9) : none;
        if (last != null) page.put(mark, last);
        return page;
    }

    private int likers(Object id) {
        int n = 0;
        for (Map<String, Long> liked : likes.values()) n += liked.containsKey(id) ? 1 : 0;
        return n;
    }

    private static String login(String user) {
        check(!user.isEmpty(), 401);
        return user;
    }

    private static void check(boolean ok, int status) {
        if (!ok) throw new IllegalStateException(String.valueOf(status));
    }

    private static boolean atLeast(String v, Object min) { // dotted versions, compared numerically; none is the oldest
        String[] x = v == null ? new String[] {"0"} : v.split("\\."), y = ((String) min).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d > 0;
        }
        return true;
    }

    private <T> T read(String name) throws IOException {
        return (T) json.readValue(new File(dir, name), Object.class);
    }

    private static long number(String s) { // Long.MAX_VALUE when absent
        return s == null ? Long.MAX_VALUE : Long.parseLong(s);
    }

    private static Map map(Object... keysAndValues) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StubServer(port, new File("stubs/server/data")).start();
        System.out.println("Qualeto stub server listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }
}
