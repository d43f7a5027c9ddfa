// Stand-in for the task server that the task module talks to: a small HTTP server on loopback, holding
// the tasks of tasks.properties. Start it with `java stubs/server/TaskServer.java [port]` (18321 by
// default) from the project's root; tests call start(0).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TaskServer {
    /** The server's own task status, "0".."6", for each app-side task state "0".."10". */
    private static final int[] STATUS = {0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 6};

    private final Map<String, Map<String, String>> tasks = new TreeMap<>();
    /** The task that each ad's package is bound to. */
    private final Map<String, String> boundAds = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        TaskServer state = new TaskServer();
        Properties seed = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/server/tasks.properties"), UTF_8)) {
            seed.load(in);
        }
        for (String key : seed.stringPropertyNames()) {
            String[] field = key.split("\\.", 2);
            state.tasks.computeIfAbsent(field[0], id -> map("taskId", id, "state", "1")).put(field[1], seed.getProperty(key));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", state::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18321);
        System.out.println("task server on port " + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/apk/")) {
            body = apk(path.substring(5));
        } else {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) params.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            body = answer(path, params, "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private String answer(String path, Map<String, String> params, String base) {
        String id = params.get("id");
        Map<String, String> task = tasks.get(id);
        if (task == null) return reply(30001, "任务不存在", null);
        int state = Integer.parseInt(task.get("state"));
        switch (path) {
            case "/task/query": {
                Map<String, String> data = new TreeMap<>(task);
                data.computeIfPresent("downloadUrl", (key, url) -> url.startsWith("/") ? base + url : url);
                return reply(0, "ok", data);
            }
            case "/task/update": {
                if (state >= 9) return reply(30005, "任务已结束", null);
                int next = Integer.parseInt(params.get("state"));
                task.put("state", String.valueOf(next));
                String coupons = next == 6 ? task.get("reward") : next == 8 ? task.get("retentionReward") : null;
                return reply(0, "ok", map("coupons", coupons == null ? "0" : coupons, "status", String.valueOf(STATUS[next])));
            }
            case "/task/status":
                return reply(0, "ok", map("taskId", id, "status", String.valueOf(STATUS[state]),
                        "reward", task.get("reward"), "nextReward", task.get("retentionReward")));
            case "/task/submit":
            case "/task/bind": {
                String url = params.get("adDownloadUrl");
                if (path.equals("/task/submit") && (url == null || url.isEmpty())) return reply(30004, "广告没有下载地址", null);
                String bundle = params.get("adBundle");
                String owner = boundAds.putIfAbsent(bundle, id);
                if (owner != null && !owner.equals(id)) return reply(30006, "广告已绑定其他任务", null);
                task.putAll(map("packageName", bundle, "appName", params.get("adAppName"), "iconUrl", params.get("adIcon"), "downloadUrl", url));
                return reply(0, "ok", null);
            }
            default:
                return reply(404, "未知接口", null);
        }
    }

    /** A zip standing in for the APK of a package that a task names, or null for any other name. */
    private byte[] apk(String name) throws IOException {
        if (tasks.values().stream().noneMatch(task -> name.equals(task.get("packageName") + ".apk"))) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("package"));
            zip.write(name.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A map of the given keys and values, leaving out the null values. */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new TreeMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String reply(int code, String msg, Map<String, String> data) {
        StringBuilder json = new StringBuilder("{\"code\":" + code + ",\"msg\":" + quote(msg));
        if (data != null) {
            StringBuilder fields = new StringBuilder();
            data.forEach((key, value) -> fields.append(fields.length() == 0 ? "" : ",").append(quote(key)).append(':').append(quote(value)));
            json.append(",\"data\":{").append(fields).append('}');
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
