/*
 * Stand-in for the Qualeto server (not available here): a small working server that answers
 * the app's HttpHelper from the files in stubs/server/data and the request.
 */
package com.qualeto.stub.server;

import com.sun.net.httpserver.*;
import org.codehaus.jackson.map.ObjectMapper;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

public class StubServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final int PAGE = 10;
    private static final List<String> TOKEN_PATHS = Arrays.asList("user/login", "reader/get", "user/article/get",
            "reader/article/v3", "reader/article/info", "user/article/like", "user/view/record", "user/detail", "feedback/send");

    private final ObjectMapper mapper = new ObjectMapper();
    private final int port;
    private final File dataDir;
    private final List<Map<String, Object>> articles;
    private final Map<String, Map<String, Object>> byId = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> users = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Long>> likes = new HashMap<String, Map<String, Long>>(); // user -> id -> time
    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> user name, "" before login
    private final Map<String, List<String>> records = new LinkedHashMap<String, List<String>>(); // token -> ids
    private final List<String> feedbacks = new ArrayList<String>();
    private HttpServer server;
    private ExecutorService executor;

    /** Answered with the status and {"error": message}. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @SuppressWarnings("unchecked")
    public StubServer(int port, File dataDir) throws IOException {
        this.port = port;
        this.dataDir = dataDir;
        articles = mapper.readValue(new File(dataDir, "articles.json"), List.class);
        for (Map<String, Object> a : articles) {
            byId.put((String) a.get("id"), a);
        }
        List<Map<String, Object>> userList = mapper.readValue(new File(dataDir, "users.json"), List.class);
        for (Map<String, Object> u : userList) {
            Map<String, Long> liked = new HashMap<String, Long>();
            for (Map<String, Object> l : (List<Map<String, Object>>) u.get("likes")) {
                liked.put((String) l.get("id"), ((Number) l.get("time")).longValue());
            }
            users.put((String) u.get("name"), u);
            likes.put((String) u.get("name"), liked);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor = Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<String> viewRecords() {
        List<String> all = new ArrayList<String>();
        for (List<String> ids : records.values()) {
            all.addAll(ids);
        }
        return all;
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<String>(feedbacks);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1), type = JSON, host = ex.getRequestHeaders().getFirst("Host");
        Map<String, String> q = new HashMap<String, String>();
        int status = 200;
        Object answer;
        try {
            if (ex.getRequestURI().getRawQuery() != null) {
                for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            if (path.startsWith("image/")) {
                answer = image(file("images", path.substring(6)), q);
                type = "image/png";
            } else if (path.startsWith("download/")) {
                answer = Files.readAllBytes(file("apk", path.substring(9)).toPath());
                type = "application/vnd.android.package-archive";
            } else {
                synchronized (this) {
                    answer = handle(path, q, "http://" + (host != null ? host : "localhost:" + port) + "/");
                }
                type = answer instanceof String ? "text/html; charset=utf-8" : JSON;
            }
        } catch (Failure f) {
            status = f.status;
            answer = map("error", f.getMessage());
        } catch (IllegalArgumentException e) { // also NumberFormatException: bad number or version
            status = 400;
            answer = map("error", "参数错误");
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer
                : answer instanceof String ? ((String) answer).getBytes("UTF-8") : mapper.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object handle(String path, Map<String, String> q, String base) throws IOException {
        if (path.equals("android/authenticate")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, "");
            return map("authentication", token);
        }
        if (path.equals("android/update")) {
            Map<?, ?> info = mapper.readValue(new File(dataDir, "update.json"), Map.class);
            String v = q.get("v"), state = v == null || v.isEmpty() ? "MUST_UPDATE"
                    : newer(v, (String) info.get("newestVersion")) ? "NEWEST"
                    : newer(v, (String) info.get("oldestSupportedVersion")) ? "SUPPORT" : "MUST_UPDATE";
            return map("mobileAppUpdateInfo", map("versionState", state, "releaseNote", info.get("releaseNote"),
                    "newestVersion", info.get("newestVersion"), "downloadUrl", base + "download/" + info.get("apk")));
        }
        String token = q.get("token"), user = tokens.get(token);
        if (!TOKEN_PATHS.contains(path)) {
            throw new Failure(404, "没有这个地址");
        } else if (user == null) {
            throw new Failure(401, "未认证或认证已失效");
        }
        if (path.equals("user/login")) {
            Map<String, Object> u = users.get(q.get("u"));
            if (u == null || !u.get("password").equals(q.get("p"))) {
                throw new Failure(403, "用户名或密码错误");
            }
            tokens.put(token, q.get("u"));
            return map("userInfo", map("user", map("name", u.get("name"), "screenName", u.get("screenName"))));
        }
        if (path.equals("reader/get")) {
            String sid = need(q, "sid");
            long mark = number(q, "pageMark");
            TreeMap<Long, Object> found = new TreeMap<Long, Object>(Collections.<Long>reverseOrder());
            for (Map<String, Object> a : articles) {
                if (a.get("sid").equals(sid) && time(a) < mark) {
                    found.put(time(a), itemInfo(a, user, base));
                }
            }
            return map("readerModule", page(found, "itemInfos", "nextPageMark", -1L));
        }
        if (path.equals("user/article/get")) {
            if (!"LIKED_ITEM".equals(q.get("type"))) {
                throw new Failure(400, "参数错误：type");
            }
            String name = q.containsKey("u") ? q.get("u") : login(user);
            if (!users.containsKey(name)) {
                throw new Failure(404, "用户不存在");
            }
            long max = number(q, "m");
            TreeMap<Long, Object> found = new TreeMap<Long, Object>(Collections.<Long>reverseOrder());
            for (Map.Entry<String, Long> like : likes.get(name).entrySet()) {
                if (like.getValue() < max && byId.containsKey(like.getKey())) {
                    found.put(like.getValue(), map("itemInfo", itemInfo(byId.get(like.getKey()), user, base),
                            "actionTimeInMs", like.getValue()));
                }
            }
            return page(found, "articles", "maxActionTimeInMs", null);
        }
        if (path.equals("reader/article/v3")) {
            return ((String) article(q).get("content")).replace("{base}", base);
        }
        if (path.equals("reader/article/info")) {
            Map<String, Object> info = itemInfo(article(q), user, base);
            info.keySet().retainAll(Arrays.asList("numUsersLikeIt", "numUsersCommentIt", "numWeiboCommentIt", "likedByLoginUser"));
            return map("articleInfo", info);
        }
        if (path.equals("user/article/like")) {
            Map<String, Long> liked = likes.get(login(user));
            Map<String, Object> a = article(q);
            String like = need(q, "like");
            if (like.equals("true") && !liked.containsKey(a.get("id"))) {
                long last = liked.isEmpty() ? 0 : Collections.max(liked.values()); // keep like times distinct
                liked.put((String) a.get("id"), Math.max(System.currentTimeMillis(), last + 1));
            } else if (like.equals("false")) {
                liked.remove(a.get("id"));
            } else if (!like.equals("true")) {
                throw new Failure(400, "参数错误：like");
            }
            return map("liked", liked.containsKey(a.get("id")), "numUsersLikeIt", likers(a));
        }
        if (path.equals("user/view/record")) {
            if (!records.containsKey(token)) {
                records.put(token, new ArrayList<String>());
            }
            records.get(token).addAll(Arrays.asList(need(q, "ids").split(",")));
            return map("count", records.get(token).size());
        }
        if (path.equals("user/detail")) {
            Map<String, Object> u = users.get(login(user));
            return map("userDetail", map("name", u.get("name"), "screenName", u.get("screenName"), "email", u.get("email"),
                    "city", u.get("city"), "numLikes", likes.get(user).size()));
        }
        if (path.equals("feedback/send")) {
            feedbacks.add(need(q, "content"));
            return map("result", "ok");
        }
        throw new IllegalStateException("unhandled path " + path);
    }

    private Map<String, Object> itemInfo(Map<String, Object> a, String user, String base) {
        Object thumb = a.get("thumbnail") == null ? null : base + "image/" + a.get("thumbnail");
        return map("item", map("id", a.get("id")), "title", a.get("title"), "siteName", a.get("siteName"),
                "displayTime", time(a), "thumbnailUrl", thumb, "numUsersLikeIt", likers(a),
                "numUsersCommentIt", a.get("comments"), "numWeiboCommentIt", a.get("weiboComments"),
                "likedByLoginUser", likes.containsKey(user) && likes.get(user).containsKey(a.get("id")));
    }

    /**
     * The first PAGE entries of found (keyed by their time, distinct within a channel or a user's likes; newest
     * first) under listKey, and under markKey the time of the page's last entry if more remain, else noMore.
     */
    private static Map<String, Object> page(TreeMap<Long, Object> found, String listKey, String markKey, Long noMore) {
        List<Long> times = new ArrayList<Long>(found.keySet());
        Map<String, Object> page = map(listKey, new ArrayList<Object>(found.values()).subList(0, Math.min(PAGE, times.size())));
        Long mark = times.size() > PAGE ? times.get(PAGE - 1) : noMore;
        if (mark != null) {
            page.put(markKey, mark);
        }
        return page;
    }

    private int likers(Map<String, Object> a) {
        int n = 0;
        for (Map<String, Long> liked : likes.values()) {
            n += liked.containsKey(a.get("id")) ? 1 : 0;
        }
        return n;
    }

    private Map<String, Object> article(Map<String, String> q) {
        Map<String, Object> a = byId.get(need(q, "id"));
        if (a == null) {
            throw new Failure(404, "文章不存在");
        }
        return a;
    }

    private static String login(String user) {
        if (user.length() == 0) {
            throw new Failure(401, "请先登录");
        }
        return user;
    }

    /** Whether dotted version v is at least version min, compared numerically. */
    private static boolean newer(String v, String min) {
        String[] x = v.split("\\."), y = min.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return true;
    }

    private static byte[] image(File file, Map<String, String> q) throws IOException {
        String op = q.get("op");
        if (op == null) {
            return Files.readAllBytes(file.toPath());
        }
        BufferedImage src = ImageIO.read(file);
        int w = (int) number(q, "w"), sw = src.getWidth(), sh = src.getHeight(), side = Math.min(sw, sh), h = w;
        if (!op.matches("ms|tc") || w <= 0) { // also when w is absent
            throw new Failure(400, "参数错误：op 或 w");
        }
        if (op.equals("ms")) { // shrink to width w, keeping the aspect ratio
            w = Math.min(w, sw);
            h = Math.max(1, Math.round((float) sh * w / sw));
        } else { // centre square, scaled to w x w
            sw = sh = side;
        }
        int sx = (src.getWidth() - sw) / 2, sy = (src.getHeight() - sh) / 2;
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        dst.createGraphics().drawImage(src, 0, 0, w, h, sx, sy, sx + sw, sy + sh, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return out.toByteArray();
    }

    private File file(String dir, String name) {
        File f = new File(new File(dataDir, dir), name);
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
            throw new Failure(404, "文件不存在");
        }
        return f;
    }

    private static long time(Map<String, Object> a) {
        return ((Number) a.get("displayTime")).longValue();
    }

    private static String need(Map<String, String> q, String key) {
        if (q.get(key) == null || q.get(key).length() == 0) {
            throw new Failure(400, "缺少参数：" + key);
        }
        return q.get(key);
    }

    /** The long parameter key, Long.MAX_VALUE when absent. */
    private static long number(Map<String, String> q, String key) {
        return q.containsKey(key) ? Long.parseLong(q.get(key)) : Long.MAX_VALUE;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StubServer(port, new File("stubs/server/data")).start();
        System.out.println("Qualeto stub server listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }
}
