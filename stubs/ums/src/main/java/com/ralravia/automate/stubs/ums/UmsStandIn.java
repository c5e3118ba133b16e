package com.ralravia.automate.stubs.ums;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for the UMS sign-in service, not a rebuild of it. It answers only the calls the
 * Scheduler's UmsUtil makes, from what it is sent:
 * POST /v1/authenticatedUsers {"username","password"} signs the username in (any non-empty password)
 * and answers the user with a new nuix-auth-token; GET /v1/authenticatedUser answers the user of the
 * token in the nuix-auth-token header (401 when unknown); DELETE /v1/authenticatedUser ends that
 * session; GET /v1/users lists the users signed in so far. Roles and groups are empty.
 * Start: java -cp stubs/ums/target/classes com.ralravia.automate.stubs.ums.UmsStandIn [port]
 */
public final class UmsStandIn {

    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();

    private UmsStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0 for a free one). */
    public static UmsStandIn start(int port) throws IOException {
        UmsStandIn ums = new UmsStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        ums.server.createContext("/v1/authenticatedUsers", ums::signIn);
        ums.server.createContext("/v1/authenticatedUser", ums::session);
        ums.server.createContext("/v1/users", ums::listUsers);
        ums.server.start();
        return ums;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String username = field(body, "username");
        String password = field(body, "password");
        if (!"POST".equals(exchange.getRequestMethod()) || username == null || password == null || password.isEmpty()) {
            answer(exchange, 401, "{}");
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, username);
        users.put(username, username);
        answer(exchange, 200, user(username, token));
    }

    private void session(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("nuix-auth-token");
        String username = token == null ? null : sessions.get(token);
        if (username == null) {
            answer(exchange, 401, "{}");
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            sessions.remove(token);
            answer(exchange, 204, null);
        } else {
            answer(exchange, 200, user(username, token));
        }
    }

    private void listUsers(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("nuix-auth-token");
        if (token == null || !sessions.containsKey(token)) {
            answer(exchange, 401, "{}");
            return;
        }
        StringBuilder list = new StringBuilder("[");
        for (String username : users.keySet()) {
            list.append(list.length() > 1 ? "," : "").append(user(username, null));
        }
        answer(exchange, 200, list.append(']').toString());
    }

    private static String user(String username, String token) {
        String email = username.contains("@") ? quote(username) : "null";
        return "{\"name\":" + quote(username) + ",\"emailAddress\":" + email + ",\"nuixToken\":" + (token == null ? "null" : quote(token))
                + ",\"roles\":[],\"groups\":[]}";
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        UmsStandIn ums = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("UMS stand-in at " + ums.url());
    }
}
