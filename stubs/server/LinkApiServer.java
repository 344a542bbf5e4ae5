package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the link API server that the SDK calls (app/net/HttpClient), on 127.0.0.1. Point the
 * SDK at it with the endpoints_base_url setting = {@link #baseUrl()}; the SDK adds "/" + api_version,
 * so every path below may come after such a prefix.
 *
 * <ul>
 * <li>GET /link-account/config?integrationKey=&bundle=&platform=: the key's linking strategy.</li>
 * <li>GET /link-account/state: eligible (with a linking URL back to this server), linked (once the
 * link is completed), blocked, or not_available when no device id header came.</li>
 * <li>GET /link-account/notifications?since=&limit=: the linked device's notifications after the
 * cursor, with an ETag; 304 when If-None-Match matches and nothing is new.</li>
 * <li>POST /link-account/user-events {"events":[...]}: stores each event.</li>
 * <li>GET /partner/link?session=: stands for the partner's site, completes the link.</li>
 * </ul>
 * A device is the integration key (X-Integration-Key) with the first device-id header present.
 * Errors have the body {statusCode,timestamp,path,message,errors}.
 */
public final class LinkApiServer {
    private static final String[] DEVICE_HEADERS = {"X-Gaid", "X-Asid", "X-Oaid", "X-Adid", "X-Afid"};
    /** Reward hub and offer pages live on a host the SDK trusts (app/webview/TrustedDomains). */
    private static final String PARTNER_SITE = "https://partner.example";

    private static final class Device {
        final String key;
        final String id;
        final String session = UUID.randomUUID().toString();
        String linkedAt;
        String accountId;
        long offerId;
        String offerToken;

        Device(String key, String id) {
            this.key = key;
            this.id = id;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, String> strategies = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> blocked = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> inbox = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Map<String, String>> requestHeaders = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private long lastNotificationId;
    private long lastOfferId;

    public LinkApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "link-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized void addIntegration(String integrationKey, String linkingStrategy) {
        strategies.put(integrationKey, linkingStrategy);
    }

    /** What the partner's site does when the user finishes linking; false if no such device asked yet. */
    public synchronized boolean completeLink(String deviceId) {
        boolean any = false;
        for (Device d : devices.values()) {
            if (d.id.equals(deviceId) && !blocked.containsKey(deviceId)) {
                link(d, null);
                any = true;
            }
        }
        return any;
    }

    public synchronized void block(String deviceId, String reason) {
        blocked.put(deviceId, reason);
    }

    /** Adds a notification for the device and returns its id. */
    public synchronized String addNotification(String deviceId, String title, String message) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", String.valueOf(++lastNotificationId));
        n.put("title", title);
        n.put("message", message);
        n.put("timestamp", now());
        n.put("type", "info");
        n.put("icon", null);
        inbox.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(n);
        return (String) n.get("id");
    }

    /** The next {@code count} requests whose path starts with {@code pathPrefix} get {@code status}. */
    public void failNext(String pathPrefix, int status, int count) {
        failNext(pathPrefix, status, count, null);
    }

    /** As above, with a Retry-After header (seconds) on each failure when not null. */
    public synchronized void failNext(String pathPrefix, int status, int count, Integer retryAfterSeconds) {
        for (int n = 0; n < count; n++) failures.add(new Object[] {pathPrefix, status, retryAfterSeconds});
    }

    /** Each event posted to user-events, as JSON. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** "METHOD path?query" for each request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Headers of request {@code index} of {@link #requests()}, names case-insensitive. */
    public synchronized Map<String, String> headers(int index) {
        return requestHeaders.get(index);
    }

    public synchronized Map<String, String> lastHeaders() {
        return requestHeaders.isEmpty() ? Collections.<String, String>emptyMap() : requestHeaders.get(requestHeaders.size() - 1);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey(), String.join(",", h.getValue()));
        }
        String body = read(ex.getRequestBody());
        int at = rawPath.indexOf("/link-account/");
        String path = at >= 0 ? rawPath.substring(at) : rawPath;
        String key = headers.get("X-Integration-Key");
        String deviceId = null;
        for (String h : DEVICE_HEADERS) {
            if (deviceId == null) deviceId = headers.get(h);
        }
        System.out.println("[link-api] " + method + " " + rawPath + (query == null ? "" : "?" + query)
            + (deviceId == null ? "" : " device=" + deviceId) + (body.isEmpty() ? "" : " " + body));
        try {
            synchronized (this) {
                requests.add(method + " " + rawPath + (query == null ? "" : "?" + query));
                requestHeaders.add(Collections.unmodifiableMap(headers));
                for (Object[] f : failures) {
                    if (path.startsWith((String) f[0])) {
                        failures.remove(f);
                        if (f[2] != null) ex.getResponseHeaders().set("Retry-After", String.valueOf(f[2]));
                        error(ex, (Integer) f[1], rawPath, "Failure requested by the test");
                        return;
                    }
                }
                Map<String, String> q = query(query);
                boolean get = method.equals("GET");
                if (path.equals("/partner/link") && get) {
                    partnerLink(ex, q);
                } else if (!path.startsWith("/link-account/")) {
                    error(ex, 404, rawPath, "Not found");
                } else if (!strategies.containsKey(path.equals("/link-account/config") ? q.get("integrationKey") : key)) {
                    error(ex, 403, rawPath, "Unknown integration key");
                } else if (path.equals("/link-account/config") && get) {
                    send(ex, 200, "{\"linkingStrategy\":" + Json.write(strategies.get(q.get("integrationKey"))) + "}");
                } else if (path.equals("/link-account/state") && get) {
                    send(ex, 200, state(key, deviceId));
                } else if (path.equals("/link-account/notifications") && get) {
                    notifications(ex, rawPath, key, deviceId, q, headers.get("If-None-Match"));
                } else if (path.equals("/link-account/user-events") && method.equals("POST")) {
                    userEvents(ex, rawPath, body);
                } else {
                    error(ex, 404, rawPath, "Not found");
                }
            }
        } catch (RuntimeException e) {
            error(ex, 400, rawPath, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private String state(String key, String deviceId) {
        if (deviceId == null) return "{\"status\":\"not_available\",\"reason\":\"no_device_id\"}";
        if (blocked.containsKey(deviceId)) {
            return "{\"status\":\"blocked\",\"reason\":" + Json.write(blocked.get(deviceId)) + "}";
        }
        Device d = devices.computeIfAbsent(key + "\n" + deviceId, k -> new Device(key, deviceId));
        if (d.linkedAt == null) {
            // The in-app screen only loads trusted HTTPS pages: with the webview strategy the linking
            // page stands on the partner's site; the system browser is sent to this stand-in.
            String site = "webview".equals(strategies.get(key)) ? PARTNER_SITE : baseUrl();
            return "{\"status\":\"eligible\",\"url\":" + Json.write(site + "/partner/link?session=" + d.session) + "}";
        }
        return "{\"status\":\"linked\",\"linkedAt\":" + Json.write(d.linkedAt)
            + ",\"offer\":{\"id\":" + d.offerId + ",\"token\":" + Json.write(d.offerToken) + "}"
            + ",\"rewardHubUrl\":" + Json.write(PARTNER_SITE + "/reward-hub?offer=" + d.offerId)
            + ",\"offerUrl\":" + Json.write(PARTNER_SITE + "/offers/" + d.offerId + "?token=" + d.offerToken) + "}";
    }

    private void partnerLink(HttpExchange ex, Map<String, String> q) throws IOException {
        for (Device d : devices.values()) {
            if (d.session.equals(q.get("session")) && !blocked.containsKey(d.id)) {
                link(d, q.get("account_id"));
                send(ex, 200, "<html><body>Account linked. You can return to the app.</body></html>");
                return;
            }
        }
        send(ex, 404, "<html><body>Unknown or blocked linking session.</body></html>");
    }

    private void link(Device d, String accountId) {
        if (d.linkedAt == null) {
            d.linkedAt = now();
            d.offerId = ++lastOfferId;
            d.offerToken = UUID.randomUUID().toString().replace("-", "");
        }
        if (accountId != null) d.accountId = accountId;
        System.out.println("[link-api] linked device " + d.id + (d.accountId == null ? "" : " account " + d.accountId));
    }

    private void notifications(HttpExchange ex, String rawPath, String key, String deviceId,
                               Map<String, String> q, String ifNoneMatch) throws IOException {
        if (deviceId == null) {
            error(ex, 400, rawPath, "No device id");
            return;
        }
        Device d = devices.get(key + "\n" + deviceId);
        List<Map<String, Object>> all = d != null && d.linkedAt != null && inbox.containsKey(deviceId)
            ? inbox.get(deviceId) : Collections.<Map<String, Object>>emptyList();
        String since = q.get("since");
        long after = since == null ? 0 : Long.parseLong(since);
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> n : all) {
            if (Long.parseLong((String) n.get("id")) > after && items.size() < limit) items.add(n);
        }
        String eTag = "\"" + all.size() + "\"";
        ex.getResponseHeaders().set("ETag", eTag);
        if (eTag.equals(ifNoneMatch) && items.isEmpty()) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        String cursor = items.isEmpty() ? since : (String) items.get(items.size() - 1).get("id");
        send(ex, 200, "{\"items\":" + Json.write(items) + ",\"meta\":{\"nextCursor\":" + Json.write(cursor) + "}}");
    }

    private void userEvents(HttpExchange ex, String rawPath, String body) throws IOException {
        Object parsed = Json.parse(body);
        Object list = parsed instanceof Map ? ((Map<?, ?>) parsed).get("events") : null;
        if (!(list instanceof List)) {
            error(ex, 400, rawPath, "Body must be {\"events\":[...]}");
            return;
        }
        for (Object e : (List<?>) list) events.add(Json.write(e));
        send(ex, 200, "{\"accepted\":" + ((List<?>) list).size() + "}");
    }

    private static void error(HttpExchange ex, int status, String path, String message) throws IOException {
        send(ex, status, "{\"statusCode\":" + status + ",\"timestamp\":" + Json.write(now()) + ",\"path\":"
            + Json.write(path) + ",\"message\":" + Json.write(message) + ",\"errors\":[" + Json.write(message) + "]}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Runs the server on its own: {@code [port] [key[=strategy]]...} (default 8787 and demo-key), then
     * reads commands from standard input: link DEVICE, block DEVICE REASON, notify DEVICE TITLE|MESSAGE,
     * fail PATH STATUS COUNT.
     */
    public static void main(String[] args) throws IOException {
        LinkApiServer server = new LinkApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        for (int a = 1; a < Math.max(args.length, 2); a++) {
            String[] k = (a < args.length ? args[a] : "demo-key").split("=", 2);
            server.addIntegration(k[0], k.length > 1 ? k[1] : "system_browser");
            System.out.println("Integration key " + k[0] + ": " + (k.length > 1 ? k[1] : "system_browser"));
        }
        server.start();
        System.out.println("Link API server stand-in at " + server.baseUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("link") && w.length > 1) System.out.println(server.completeLink(w[1]) ? "linked" : "no such device");
            else if (w[0].equals("block") && w.length > 2) server.block(w[1], w[2]);
            else if (w[0].equals("notify") && w.length > 2) {
                String[] t = w[2].split("\\|", 2);
                System.out.println("notification " + server.addNotification(w[1], t[0].trim(), t.length > 1 ? t[1].trim() : ""));
            } else if (w[0].equals("fail") && w.length > 2) {
                String[] s = w[2].split("\\s+");
                server.failNext(w[1], Integer.parseInt(s[0]), s.length > 1 ? Integer.parseInt(s[1]) : 1);
            } else if (!w[0].isEmpty()) {
                System.out.println("commands: link DEVICE | block DEVICE REASON | notify DEVICE TITLE|MESSAGE | fail PATH STATUS COUNT");
            }
        }
    }
}
