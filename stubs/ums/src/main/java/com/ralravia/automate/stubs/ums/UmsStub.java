/*
 * Plain stand-in for the user management service (UMS) that the Scheduler's UMS user services sign
 * in against, not a rebuild of it. It serves only the calls UmsUtil makes: POST
 * /v1/authenticatedUsers (sign-in, answers the user with a new session token), GET and DELETE
 * /v1/authenticatedUser (the session of the "nuix-auth-token" header) and GET /v1/users. Its users
 * are the ones it is started with, as name:password[:group,group...].
 *
 * Start: java -cp stubs/ums/target/ums-1.0.0-SNAPSHOT.jar com.ralravia.automate.stubs.ums.UmsStub 8181 jane:secret:Legal
 */
package com.ralravia.automate.stubs.ums;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UmsStub {

    private final HttpServer server;
    /** name:password[:groups] by user name. */
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    /** User name by session token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public UmsStub(int port, String... users) throws IOException {
        for (String user : users) {
            this.users.put(user.split(":")[0], user.split(":", 3));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UmsStub stub = new UmsStub(args.length > 0 ? Integer.parseInt(args[0]) : 8181,
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("UMS stand-in at " + stub.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("nuix-auth-token");
        String sessionUser = token == null ? null : sessions.get(token);
        if (path.equals("/v1/authenticatedUsers") && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] user = users.get(String.valueOf(field(body, "username")));
            if (user == null || user.length < 2 || !user[1].equals(field(body, "password"))) {
                answer(exchange, 401, "{\"userMessage\":\"Incorrect username or password\"}");
                return;
            }
            String newToken = UUID.randomUUID().toString();
            sessions.put(newToken, user[0]);
            answer(exchange, 200, user(user, newToken));
        } else if (sessionUser == null) {
            answer(exchange, 401, "{\"userMessage\":\"Not signed in\"}");
        } else if (path.equals("/v1/authenticatedUser") && method.equals("GET")) {
            answer(exchange, 200, user(users.get(sessionUser), token));
        } else if (path.equals("/v1/authenticatedUser") && method.equals("DELETE")) {
            sessions.remove(token);
            answer(exchange, 200, "{}");
        } else if (path.equals("/v1/users") && method.equals("GET")) {
            List<String> list = new ArrayList<>();
            users.values().forEach(user -> list.add(user(user, null)));
            answer(exchange, 200, "[" + String.join(",", list) + "]");
        } else {
            answer(exchange, 404, "{\"userMessage\":\"Not found\"}");
        }
    }

    private static String user(String[] user, String token) {
        List<String> groups = new ArrayList<>();
        if (user.length > 2) {
            for (String group : user[2].split(",")) {
                groups.add("{\"name\":" + quote(group) + ",\"privileges\":[]}");
            }
        }
        return "{\"name\":" + quote(user[0]) + ",\"emailAddress\":" + quote(user[0] + "@ums.local")
                + (token == null ? "" : ",\"nuixToken\":" + quote(token))
                + ",\"roles\":[],\"groups\":[" + String.join(",", groups) + "]}";
    }

    /** The string value of a top-level field of the JSON body. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
