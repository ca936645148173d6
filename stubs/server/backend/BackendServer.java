/*
 * Runs a JDK HttpServer with one handler per route and a cached thread pool, and starts it in the
 * constructor, so the port is fixed once construction returns. The login and trade-state handlers
 * record what they are asked, as the login query maps and a per-order request count, in concurrent
 * collections that a test reads afterwards. Lesson videos are read from lessons.json again on each
 * request, and each FileName is rewritten into a /files/ URL on this same port. The /files/ route
 * serves files inside the given directory, with a single byte range and HEAD answered from the
 * file size. close stops the server and then its executor.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, on a free loopback port: shop login (a cookie made from the
 * user id), a shop order's trade state (0, unpaid, unless a test marks the order paid), a
 * lesson's video list (from lessons.json beside this file) and the files that downloads fetch.
 */
public class BackendServer implements AutoCloseable {
    private static final Path LESSONS = Paths.get("stubs/server/backend/lessons.json");

    private final HttpServer server;
    private final Path files;
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> tradeStateRequests = new ConcurrentHashMap<>();
    private final List<Map<String, String>> logins = new CopyOnWriteArrayList<>();

    public BackendServer(Path files) throws IOException {
        this(files, 0);
    }

    /** On that loopback port; 0 takes a free one. */
    public BackendServer(Path files, int port) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/youzan/login", this::login);
        server.createContext("/api/youzan/tradeState", this::tradeState);
        server.createContext("/api/lesson/videos", this::lessonVideos);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address to give HttpUtil.setBaseUrl. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public String fileUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    /** For a test's own call only: the shop reports this order paid from now on. */
    public void markPaid(String orderNo) {
        paidOrders.add(orderNo);
    }

    public int tradeStateRequests(String orderNo) {
        return tradeStateRequests.getOrDefault(orderNo, 0);
    }

    public List<Map<String, String>> logins() {
        return logins;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String userId = query.get("userId");
        if (userId == null || userId.isEmpty()) {
            send(exchange, 400, "{\"code\":1,\"msg\":\"userId required\"}");
            return;
        }
        logins.add(query);
        JSONObject data = new JSONObject();
        data.put("cookie_key", "open_cookie_" + userId);
        data.put("cookie_value", sha256(userId + ":" + query.get("deviceId")));
        JSONObject body = new JSONObject();
        body.put("code", 0);
        body.put("data", data);
        send(exchange, 200, body.toJSONString());
    }

    private void tradeState(HttpExchange exchange) throws IOException {
        String orderNo = query(exchange).get("order_no");
        if (orderNo == null) {
            send(exchange, 400, "order_no required");
            return;
        }
        tradeStateRequests.merge(orderNo, 1, Integer::sum);
        send(exchange, 200, paidOrders.contains(orderNo) ? "1" : "0");
    }

    private void lessonVideos(HttpExchange exchange) throws IOException {
        JSONArray videos = JSON.parseObject(new String(Files.readAllBytes(LESSONS), StandardCharsets.UTF_8))
                .getJSONArray(query(exchange).get("lessonId"));
        if (videos == null) {
            send(exchange, 404, "no such lesson");
            return;
        }
        for (int i = 0; i < videos.size(); i++) {
            JSONObject video = videos.getJSONObject(i);
            video.put("FileName", fileUrl(video.getString("FileName")));
        }
        send(exchange, 200, videos.toJSONString());
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, "no such file");
            return;
        }
        long length = Files.size(file);
        long first = 0;
        long last = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] ends = range.substring("bytes=".length()).split("-", -1);
            first = Long.parseLong(ends[0]);
            last = ends[1].isEmpty() ? last : Math.min(last, Long.parseLong(ends[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        int status = range == null ? 200 : 206;
        log(exchange, status);
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, last - first + 1);
        try (OutputStream out = exchange.getResponseBody(); InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(first);
            byte[] buffer = new byte[8192];
            for (long left = last - first + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        log(exchange, status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(HttpExchange exchange, int status) {
        System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }
}
