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

@SuppressWarnings("unchecked")
public class StubServer {
    private final ObjectMapper json = new ObjectMapper();
    private final int port;
    private final File dir;
    private final Map<String, Map> articles = new HashMap<String, Map>(), users = new HashMap<String, Map>();
    private final Map<String, Map<String, Long>> likes = new HashMap<String, Map<String, Long>>(); // user -> id -> time
    private final Map<String, String> tokens = new HashMap<String, String>(); // token -> user name, "" before login
    private final Map<String, List<String>> records = new LinkedHashMap<String, List<String>>(); // token -> ids
    private final List<String> feedbacks = new ArrayList<String>();
    private HttpServer server;

    private static class Failure extends RuntimeException { // answered with the status and {"error": message}
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public StubServer(int port, File dataDir) throws IOException {
        this.port = port;
        dir = dataDir;
        Map<String, Map<String, Map>> channels = read("articles.json"); // sid -> id -> article
        for (String sid : channels.keySet()) {
            for (String id : channels.get(sid).keySet()) {
                articles.put(id, channels.get(sid).get(id));
                articles.get(id).putAll(map("id", id, "sid", sid));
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
        List<String> all = new ArrayList<String>();
        for (List<String> ids : records.values()) all.addAll(ids);
        return all;
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<String>(feedbacks);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1), query = ex.getRequestURI().getRawQuery();
        String type = path.startsWith("image/") ? "image/png" : "application/vnd.android.package-archive";
        Map<String, String> q = new HashMap<String, String>();
        int status = 200;
        Object body;
        try {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            if (path.startsWith("image/")) body = image(file("images", path.substring(6)), q.get("op"), q.get("w"));
            else if (path.startsWith("download/")) body = Files.readAllBytes(file("apk", path.substring(9)).toPath());
            else body = handle(path, q, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
        } catch (Failure f) {
            status = f.status;
            body = map("error", f.getMessage());
        } catch (Exception e) { // e.g. a malformed number or version
            status = 400;
            body = map("error", "参数错误");
        }
        if (body instanceof String) {
            type = "text/html; charset=utf-8";
            body = ((String) body).getBytes("UTF-8");
        } else if (body instanceof Map) {
            type = "application/json; charset=utf-8";
            body = json.writeValueAsBytes(body);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, ((byte[]) body).length);
        ex.getResponseBody().write((byte[]) body);
        ex.close();
    }

    private synchronized Object handle(String path, Map<String, String> q, String base) throws IOException {
        String token = q.get("token"), user = tokens.get(token), id = q.get("id"), v = q.get("v");
        if (path.equals("android/authenticate")) {
            tokens.put(token = UUID.randomUUID().toString(), "");
            return map("authentication", token);
        } else if (path.equals("android/update")) {
            Map u = read("update.json");
            String state = v == null || v.isEmpty() ? "MUST_UPDATE" : atLeast(v, u.get("newestVersion")) ? "NEWEST"
                    : atLeast(v, u.get("oldestSupportedVersion")) ? "SUPPORT" : "MUST_UPDATE";
            return map("mobileAppUpdateInfo", map("versionState", state, "releaseNote", u.get("releaseNote"),
                    "newestVersion", u.get("newestVersion"), "downloadUrl", base + "download/" + u.get("apk")));
        } else if (!path.matches("user/(login|article/(get|like)|view/record|detail)|reader/(get|article/(v3|info))|feedback/send")) {
            throw new Failure(404, "没有这个地址");
        } else if (user == null) {
            throw new Failure(401, "未认证或认证已失效");
        }
        TreeMap<Long, Object> found = new TreeMap<Long, Object>(Collections.reverseOrder()); // newest first
        if (path.equals("user/login")) {
            Map u = users.get(q.get("u"));
            if (u == null || !u.get("password").equals(q.get("p"))) throw new Failure(403, "用户名或密码错误");
            tokens.put(token, q.get("u"));
            return map("userInfo", map("user", pick(u, "name", "screenName")));
        } else if (path.equals("reader/get")) {
            for (Map a : articles.values()) {
                Long time = (Long) a.get("time");
                if (time < number(q.get("pageMark")) && a.get("sid").equals(q.get("sid"))) found.put(time, info(a, user, base));
            }
            return map("readerModule", page(found, "itemInfos", "nextPageMark", -1L));
        } else if (path.equals("user/article/get")) { // type=LIKED_ITEM
            for (Map.Entry<String, Long> e : likes.get(q.containsKey("u") ? q.get("u") : login(user)).entrySet()) {
                if (e.getValue() < number(q.get("m")))
                    found.put(e.getValue(), map("itemInfo", info(articles.get(e.getKey()), user, base), "actionTimeInMs", e.getValue()));
            }
            return page(found, "articles", "maxActionTimeInMs", null);
        } else if (path.equals("user/view/record")) {
            if (!records.containsKey(token)) records.put(token, new ArrayList<String>());
            records.get(token).addAll(Arrays.asList(q.get("ids").split(",")));
            return map("count", records.get(token).size());
        } else if (path.equals("user/detail")) {
            Map detail = pick(users.get(login(user)), "name", "screenName", "email", "city");
            detail.put("numLikes", likes.get(user).size());
            return map("userDetail", detail);
        } else if (path.equals("feedback/send")) {
            feedbacks.add(q.get("content"));
            return map("result", "ok");
        }
        Map a = articles.get(id);
        if (a == null) throw new Failure(404, "文章不存在");
        if (path.equals("reader/article/v3")) return ((String) a.get("html")).replace("{base}", base);
        if (path.equals("reader/article/info")) return map("articleInfo", counts(a, user));
        Map<String, Long> liked = likes.get(login(user)); // user/article/like
        if (!"true".equals(q.get("like"))) liked.remove(id);
        else if (!liked.containsKey(id)) // keep the like times distinct
            liked.put(id, Math.max(System.currentTimeMillis(), liked.isEmpty() ? 0 : Collections.max(liked.values()) + 1));
        return map("liked", liked.containsKey(id), "numUsersLikeIt", likers(id));
    }

    private Map info(Map a, String user, String base) { // ItemInfo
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

    /** The first 10 of found under list; under mark the last one's time if more remain, else none (if not null). */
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
        if (user.isEmpty()) throw new Failure(401, "请先登录");
        return user;
    }

    private static boolean atLeast(String v, Object min) { // dotted versions, compared numerically
        String[] x = v.split("\\."), y = ((String) min).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d > 0;
        }
        return true;
    }

    /** op=ms: shrink to width w keeping the aspect ratio; op=tc: centre square scaled to w x w; else as is. */
    private static byte[] image(File f, String op, String width) throws IOException {
        if (op == null) return Files.readAllBytes(f.toPath());
        BufferedImage src = ImageIO.read(f);
        int w = Integer.parseInt(width), h = w, sw = src.getWidth(), sh = src.getHeight();
        if (op.equals("ms")) {
            w = Math.min(w, sw);
            h = Math.max(1, Math.round((float) sh * w / sw));
        } else {
            sw = sh = Math.min(sw, sh);
        }
        int sx = (src.getWidth() - sw) / 2, sy = (src.getHeight() - sh) / 2;
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        dst.createGraphics().drawImage(src, 0, 0, w, h, sx, sy, sx + sw, sy + sh, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return out.toByteArray();
    }

    private File file(String sub, String name) {
        File f = new File(dir, sub + "/" + name);
        if (!f.isFile()) throw new Failure(404, "文件不存在");
        return f;
    }

    private <T> T read(String name) throws IOException {
        return (T) json.readValue(new File(dir, name), Object.class);
    }

    private static long number(String s) { // Long.MAX_VALUE when absent
        return s == null ? Long.MAX_VALUE : Long.parseLong(s);
    }

    private static Map pick(Map m, String... keys) {
        Map r = new LinkedHashMap();
        for (String k : keys) r.put(k, m.get(k));
        return r;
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
