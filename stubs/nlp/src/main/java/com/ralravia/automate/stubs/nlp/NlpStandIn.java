package com.ralravia.automate.stubs.nlp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the NLP enrichment service (not the product): it signs in its one client
 * (client-credentials form, answering a bearer access token), and behind that token answers the
 * feeds API calls our code makes: info, create and delete playbook, create and delete the graph
 * persistence. It keeps the playbooks and the persistence settings it is sent. It needs the JDK
 * alone: {@code java NlpStandIn.java <port>}; it prints the API token that signs in to it.
 */
public class NlpStandIn implements AutoCloseable {
    private final HttpServer server;
    private final String clientId = "automate";
    private final String clientSecret = UUID.randomUUID().toString();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> playbooks = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> persistence = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        NlpStandIn nlp = new NlpStandIn(Integer.parseInt(args[0]));
        System.out.println("NLP stand-in at " + nlp.url() + ", API token " + nlp.apiToken());
    }

    public NlpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL of the service, of its feeds API and of its job control alike. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The API token of the client: its API URL, token URL, id and secret, Base64 JSON. */
    public String apiToken() {
        return Base64.getEncoder().encodeToString(("{\"apiUrl\":\"" + url() + "\",\"tokenUrl\":\"" + url() + "/auth/token\",\"clientId\":\""
                + clientId + "\",\"clientSecret\":\"" + clientSecret + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/auth/token")) {
            Map<String, String> form = query(body);
            if ("client_credentials".equals(form.get("grant_type")) && clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                accessTokens.add(token);
                send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            } else {
                send(exchange, 401, "{\"error\":\"invalid_client\"}");
            }
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "{\"status\":\"ERROR\",\"message\":\"Unauthorized\"}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals("/info/retrieve")) {
            send(exchange, 200, "{\"status\":\"OK\",\"message\":\"NLP stand-in\",\"response\":{\"playbooks\":" + playbooks.size() + "}}");
        } else if (method.equals("POST") && path.equals("/playbook/createPlaybook") && query.containsKey("name")) {
            playbooks.put(query.get("name"), body);
            send(exchange, 200, "{\"status\":\"OK\",\"message\":\"Playbook created\"}");
        } else if (method.equals("DELETE") && path.equals("/playbook/deletePlaybook") && query.containsKey("name")) {
            boolean deleted = playbooks.remove(query.get("name")) != null;
            send(exchange, 200, "{\"status\":\"" + (deleted ? "OK" : "ERROR") + "\",\"message\":\"" + (deleted ? "Playbook deleted" : "No such playbook") + "\"}");
        } else if (method.equals("POST") && path.equals("/persist/createMG")) {
            if (!playbooks.containsKey(String.valueOf(query.get("playbookName")))) {
                send(exchange, 200, "{\"status\":\"OK\",\"message\":\"Not created\",\"response\":{\"status\":\"ERROR\",\"error\":\"No such playbook\"}}");
                return;
            }
            String id = UUID.randomUUID().toString();
            persistence.put(id, query);
            send(exchange, 200, "{\"status\":\"OK\",\"message\":\"Persistence created\",\"response\":{\"status\":\"OK\",\"id\":\"" + id + "\"}}");
        } else if (method.equals("POST") && path.equals("/persist/deleteMG")) {
            persistence.clear();
            send(exchange, 200, "{\"status\":\"OK\",\"message\":\"Persistence deleted\"}");
        } else {
            send(exchange, 404, "{\"status\":\"ERROR\",\"message\":\"" + method + " " + path + " is not stood in\"}");
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
