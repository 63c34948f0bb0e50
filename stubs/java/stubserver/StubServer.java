/*
 * StubServer: a small working replacement for the app's own web server, which can't be had here.
 *
 * It answers the requests the app sends (form-encoded POSTs with PHP-style nested keys such as
 * requests[product_details][id], JSON answers with "success" and "message"), and serves the few
 * plain HTML pages the app opens in its WebViews. Its state lives in memory, seeded from one small
 * data file (system property "stubs.seed", default "stubs/seed.json"); whatever a request changes
 * shows in later answers. Codes the server "sends" (OTP, registration codes, WhatsApp codes) are
 * kept in an in-process outbox that tests read with lastCode(...).
 *
 * Built on the JDK's com.sun.net.httpserver and org.json only. Tests start it in-process on a free
 * port of 127.0.0.1 with StubServer.start(0); standalone: java stubserver.StubServer [port].
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Api api;
    private final Pages pages;

    private StubServer(HttpServer http, ExecutorService executor, Store store) throws JSONException {
        this.http = http;
        this.executor = executor;
        this.store = store;
        this.api = new Api(store);
        this.pages = new Pages(store);
    }

    /**
     * Starts a server on 127.0.0.1 with the seed data; port 0 picks a free port.
     */
    public static StubServer start(int port) {
        try {
            String seedPath = System.getProperty("stubs.seed", "stubs/seed.json");
            String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            Store store = new Store(new JSONObject(seed));
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            StubServer server = new StubServer(http, executor, store);
            http.createContext("/", server::handle);
            http.setExecutor(executor);
            http.start();
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Stub server could not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:PORT/", the value the app's server_url setting takes.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * The last code sent to a username, email or phone number (any spelling the app uses for the
     * phone: 0812..., 62812..., +62 812...), or null when none was sent.
     */
    public String lastCode(String phoneOrEmailOrUser) {
        return call(() -> store.lastCode(phoneOrEmailOrUser));
    }

    /**
     * The last text the server "sent" to that address (OTP mail, WhatsApp message...), or null.
     */
    public String lastMessage(String phoneOrEmailOrUser) {
        return call(() -> store.lastMessage(phoneOrEmailOrUser));
    }

    /**
     * The Base64 token the push service would hand the app after the WhatsApp message of the
     * last WhatsApp-centre step for that address (the login code, or "CODE:TOKEN" for
     * registration), or null.
     */
    public String lastPushToken(String phoneOrEmailOrUser) {
        String message = lastMessage(phoneOrEmailOrUser);
        return message != null && message.startsWith("push:") ? message.substring(5) : null;
    }

    /**
     * The bank reports a transfer for a waiting transaction: its next payment check succeeds.
     */
    public void receiveTransfer(int transactionId) {
        call(() -> {
            store.receiveTransfer(transactionId);
            return null;
        });
    }

    /**
     * The provider finishes a transaction in process now: its next load shows it done.
     */
    public void finishProcessing(int transactionId) {
        call(() -> {
            store.finishProcessing(transactionId);
            return null;
        });
    }

    /**
     * Changes a value of the app config the server sends (e.g. "otp", "help_trx_messages").
     */
    public void setConfig(String key, Object value) {
        call(() -> {
            store.setConfig(key, value);
            return null;
        });
    }

    /**
     * Changes a server-side option of the seed's "server" object (e.g. "phone_verification").
     */
    public void setOption(String key, Object value) {
        call(() -> {
            store.setOption(key, value);
            return null;
        });
    }

    /**
     * The session token of a signed-in account (what the app saves as auth_token after login),
     * creating one when the account has none; null for an unknown username.
     */
    public String tokenFor(String username) {
        return call(() -> store.tokenFor(username));
    }

    private interface StoreCall<T> {
        T run() throws JSONException;
    }

    private <T> T call(StoreCall<T> body) {
        try {
            return body.run();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        server.store.echoOutbox = true;
        System.out.println("Stub server on " + server.baseUrl() + " (seed "
                + System.getProperty("stubs.seed", "stubs/seed.json") + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = Request.read(exchange);
            String path = request.path;
            Api.Reply reply;
            String endpoint = path.startsWith("api/") ? path.substring(4) : path;
            if (api.handles(endpoint)) {
                reply = api.handle(endpoint, request);
            } else if (path.startsWith("api/")) {
                reply = Api.Reply.json(404, Api.fail("Endpoint tidak dikenal: " + endpoint));
            } else {
                reply = pages.handle(request);
            }
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
            String message = ("Kesalahan server: " + e).replace("\\", "\\\\").replace("\"", "\\\"");
            send(exchange, new Api.Reply(500, "application/json; charset=utf-8",
                    ("{\"success\":false,\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8)));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, Api.Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                // The option "body_delay_ms" holds the body back after the headers, as a slow network does.
                out.flush();
                LockSupport.parkNanos(store.server.optInt("body_delay_ms") * 1_000_000L);
                out.write(reply.body);
            }
        }
    }

    // ---------------------------------------------------------------- request parsing

    /**
     * One request: its path (no leading "/"), the query and form fields (flat, as sent), the same
     * fields nested by their brackets, and uploaded files.
     */
    static class Request {
        String method;
        String path;
        /** "http://host:port/" as the client addressed this server. */
        String baseUrl;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        JSONObject nested;

        String param(String name) {
            String value = fields.get(name);
            return value != null ? value : query.get(name);
        }

        String param(String name, String def) {
            String value = param(name);
            return value != null ? value : def;
        }

        static Request read(HttpExchange exchange) throws IOException, JSONException {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            String path = URLDecoder.decode(rawPath == null ? "" : rawPath, StandardCharsets.UTF_8.name());
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            request.path = path;
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            request.baseUrl = "http://" + host + "/";
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request.query);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, request);
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), request.fields);
            }
            Map<String, String> all = new LinkedHashMap<>(request.query);
            all.putAll(request.fields);
            request.nested = nest(all);
            return request;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        static void parseUrlEncoded(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private static void parseMultipart(byte[] body, String contentType, Request request) {
            int at = contentType.indexOf("boundary=");
            if (at < 0) {
                return;
            }
            String boundary = contentType.substring(at + 9).trim();
            if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int position = indexOf(body, delimiter, 0);
            while (position >= 0) {
                int start = position + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int contentStart = headerEnd + 4;
                int contentEnd = Math.max(contentStart, next - 2); // CRLF before the delimiter
                byte[] content = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
                String name = headerValue(headers, "name");
                String filename = headerValue(headers, "filename");
                if (name != null) {
                    if (filename != null) {
                        request.files.put(name, content);
                        request.fields.put(name + ".filename", filename);
                    } else {
                        request.fields.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                position = next;
            }
        }

        private static String headerValue(String headers, String key) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition")) {
                    continue;
                }
                for (String part : line.split(";")) {
                    part = part.trim();
                    if (part.startsWith(key + "=")) {
                        String value = part.substring(key.length() + 1);
                        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                            value = value.substring(1, value.length() - 1);
                        }
                        return value;
                    }
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /**
         * Turns flat keys such as requests[selling_price][data][55][price] into nested objects;
         * a plain value met where an object is needed (requests[account]=1 beside
         * requests[account][x]) gives way to the object. "[]" appends to an array.
         */
        static JSONObject nest(Map<String, String> flat) throws JSONException {
            JSONObject root = new JSONObject();
            for (Map.Entry<String, String> entry : flat.entrySet()) {
                String key = entry.getKey();
                int bracket = key.indexOf('[');
                if (bracket <= 0 || !key.endsWith("]")) {
                    if (!(root.opt(key) instanceof JSONObject)) {
                        root.put(key, entry.getValue());
                    }
                    continue;
                }
                java.util.List<String> parts = new java.util.ArrayList<>();
                parts.add(key.substring(0, bracket));
                for (String part : key.substring(bracket + 1, key.length() - 1).split("\\]\\[", -1)) {
                    parts.add(part);
                }
                JSONObject node = root;
                for (int i = 0; i < parts.size() - 1; i++) {
                    String part = parts.get(i);
                    Object child = node.opt(part);
                    if (parts.get(i + 1).isEmpty()) {
                        JSONArray array = child instanceof JSONArray ? (JSONArray) child : new JSONArray();
                        node.put(part, array);
                        array.put(entry.getValue());
                        node = null;
                        break;
                    }
                    if (!(child instanceof JSONObject)) {
                        child = new JSONObject();
                        node.put(part, child);
                    }
                    node = (JSONObject) child;
                }
                if (node != null) {
                    String last = parts.get(parts.size() - 1);
                    if (!(node.opt(last) instanceof JSONObject)) {
                        node.put(last, entry.getValue());
                    }
                }
            }
            return root;
        }
    }
}
