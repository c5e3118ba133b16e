/*
 * Stand-in for Google Vault (/v1/matters with their holds, saved queries and exports), the Admin
 * Directory (/admin/directory/v1: users, groups, group members, org units), Chat (/v1/spaces and
 * their members), Drive (/drive/v3/drives) and Cloud Storage downloads
 * (/storage/v1/b/{bucket}/o/{object}?alt=media), all on one HTTP port of this machine. Not the
 * service: it keeps in memory what it is sent and answers from it, for the calls the project
 * makes only. The Directory knows the accounts that holds and exports name. An export is in
 * progress when it is made and completed when it is read again; its file is a ZIP with one
 * entry per account of its query, holding the query's terms.
 *
 * Start: java -cp "stubs/google/target/google-1.0.0-SNAPSHOT.jar:stubs/google/target/lib/*"
 *        com.ralravia.automate.stubs.google.GoogleStub [port]
 */
package com.ralravia.automate.stubs.google;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GoogleStub implements AutoCloseable {
    private static final String BUCKET = "vault-exports";
    /** The list key of each collection in Google's paged answers that is not named as the collection. */
    private static final Map<String, String> LIST_KEYS = Map.of("orgunits", "organizationUnits");

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Vault objects by path, e.g. /v1/matters/{id}/holds/{id}. */
    private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
    /** Cloud Storage objects by name. */
    private final Map<String, byte[]> storage = new ConcurrentHashMap<>();
    private final Set<String> accounts = ConcurrentHashMap.newKeySet();

    public GoogleStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GoogleStub stub = new GoogleStub(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Google APIs stand-in at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, Object> request = body.length == 0 ? new LinkedHashMap<>() : json.readValue(body, Map.class);
            if (path.startsWith("/storage/v1/b/" + BUCKET + "/o/")) {
                String rawPath = exchange.getRequestURI().getRawPath();
                // The query is never read, so the content comes back with or without alt=media;
                // without it, Cloud Storage answers with the object's metadata as JSON.
                byte[] file = storage.get(URLDecoder.decode(rawPath.substring(rawPath.indexOf("/o/") + 3), StandardCharsets.UTF_8));
                if (file == null) {
                    sendJson(exchange, 404, error(404, "No such object: " + path));
                } else {
                    send(exchange, 200, file, "application/octet-stream");
                }
            } else if (path.startsWith("/v1/matters")) {
                vault(exchange, method, path, query, request);
            } else if (path.endsWith("/users")) {
                List<Map<String, Object>> users = new ArrayList<>();
                for (String account : accounts) {
                    // Directory user ids are numeric strings; here an id is the address with its
                    // non-word characters removed.
                    users.add(Map.of("id", account.replaceAll("\\W", ""), "primaryEmail", account));
                }
                sendJson(exchange, 200, Map.of("users", users));
            } else {
                // Groups, their members, org units, Chat spaces and their members, shared drives: none are made here
                String last = path.substring(path.lastIndexOf('/') + 1);
                // Any unknown path also gets 200 and an empty list here, where the real APIs
                // answer 404.
                sendJson(exchange, 200, Map.of(LIST_KEYS.getOrDefault(last, last), List.of()));
            }
        } catch (Exception e) {
            sendJson(exchange, 500, error(500, e.toString()));
        }
    }

    private void vault(HttpExchange exchange, String method, String path, String query, Map<String, Object> request) throws IOException {
        String[] action = path.split(":");
        String target = action[0];
        String[] segments = target.substring(1).split("/");
        boolean collection = segments.length % 2 == 0;
        String kind = collection ? segments[segments.length - 1] : segments[segments.length - 2];
        if (action.length > 1) {
            if (!objects.containsKey(target)) {
                sendJson(exchange, 404, error(404, "No such " + kind + ": " + target));
                return;
            }
            Map<String, Object> object = objects.get(target);
            switch (action[1]) {
                case "close":
                case "undelete":
                    object.put("state", "CLOSED");
                    break;
                case "reopen":
                    object.put("state", "OPEN");
                    break;
                case "removeHeldAccounts":
                    List<?> removed = (List<?>) request.get("accountIds");
                    ((List<Map<String, Object>>) object.get("accounts")).removeIf(account -> removed.contains(account.get("accountId")));
                    sendJson(exchange, 200, Map.of("statuses", removed.stream().map(id -> Map.of("code", 0)).toArray()));
                    return;
                default:
                    sendJson(exchange, 400, error(400, "Unknown action " + action[1]));
                    return;
            }
            sendJson(exchange, 200, action[1].equals("close") || action[1].equals("reopen") ? Map.of("matter", object) : object);
        } else if (collection && method.equals("GET")) {
            String state = query.matches(".*state=([A-Z_]+).*") ? query.replaceAll(".*state=([A-Z_]+).*", "$1") : null;
            List<Map<String, Object>> values = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : objects.entrySet()) {
                if (entry.getKey().startsWith(target + "/") && entry.getKey().indexOf('/', target.length() + 1) < 0
                        && (state == null || state.equals(entry.getValue().get("state")))) {
                    values.add(read(entry.getValue()));
                }
            }
            // Lists come back as one page with no nextPageToken, and pageSize and pageToken are
            // not read.
            sendJson(exchange, 200, Map.of(kind, values));
        } else if (collection && method.equals("POST")) {
            sendJson(exchange, 200, create(target, kind, request));
        } else if (!objects.containsKey(target)) {
            sendJson(exchange, 404, error(404, "No such " + kind + ": " + target));
        } else if (method.equals("DELETE")) {
            if (kind.equals("matters")) {
                // Any matter is deleted here, whatever its state; Vault deletes only a closed
                // matter.
                objects.get(target).put("state", "DELETED");
                sendJson(exchange, 200, objects.get(target));
            } else {
                objects.remove(target);
                sendJson(exchange, 200, Map.of());
            }
        } else {
            sendJson(exchange, 200, read(objects.get(target)));
        }
    }

    private Map<String, Object> create(String collection, String kind, Map<String, Object> request) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> object = new LinkedHashMap<>(request);
        object.put("createTime", Instant.now().toString());
        switch (kind) {
            case "matters":
                object.put("matterId", id);
                object.put("state", "OPEN");
                break;
            case "holds":
                object.put("holdId", id);
                object.put("updateTime", Instant.now().toString());
                for (Map<String, Object> account : (List<Map<String, Object>>) object.getOrDefault("accounts", List.of())) {
                    accounts.add((String) account.get("email"));
                    account.put("accountId", ((String) account.get("email")).replaceAll("\\W", ""));
                    account.put("holdTime", Instant.now().toString());
                }
                break;
            case "savedQueries":
                object.put("savedQueryId", id);
                break;
            default:
                object.put("id", id);
                object.put("status", "IN_PROGRESS");
                object.put("files", exportFiles(id, object));
        }
        object.put("matterId", kind.equals("matters") ? id : collection.split("/")[3]);
        objects.put(collection + "/" + id, object);
        return read(object);
    }

    /** An export's files: a ZIP with one entry per account of its query, holding the query's terms. */
    private List<Map<String, Object>> exportFiles(String id, Map<String, Object> export) throws IOException {
        Map<String, Object> query = (Map<String, Object>) export.getOrDefault("query", Map.of());
        List<String> emails = (List<String>) ((Map<String, Object>) query.getOrDefault("accountInfo", Map.of())).getOrDefault("emails", List.of());
        accounts.addAll(emails);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String email : emails) {
                zip.putNextEntry(new ZipEntry(email + ".txt"));
                zip.write((query.get("corpus") + " of " + email + ": " + query.getOrDefault("terms", "")).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        String objectName = id + "/" + export.getOrDefault("name", "export") + "-1.zip";
        storage.put(objectName, bytes.toByteArray());
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("bucketName", BUCKET);
        file.put("objectName", objectName);
        file.put("size", String.valueOf(bytes.size()));
        export.put("artifacts", String.valueOf(emails.size()));
        return List.of(file);
    }

    /** The object as read; an export in progress has completed once it is read again. */
    private Map<String, Object> read(Map<String, Object> object) {
        Map<String, Object> view = new LinkedHashMap<>(object);
        if (object.containsKey("files")) {
            view.remove("files");
            view.remove("artifacts");
            if ("IN_PROGRESS".equals(object.get("status")) && object.containsKey("read")) {
                object.put("status", "COMPLETED");
            }
            object.put("read", true);
            view.remove("read");
            view.put("status", object.get("status"));
            if ("COMPLETED".equals(object.get("status"))) {
                List<Map<String, Object>> files = (List<Map<String, Object>>) object.get("files");
                view.put("cloudStorageSink", Map.of("files", files));
                view.put("stats", Map.of("exportedArtifactCount", object.get("artifacts"), "totalArtifactCount", object.get("artifacts"),
                        "sizeInBytes", files.get(0).get("size")));
            }
        }
        return view;
    }

    private static Map<String, Object> error(int code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, json.writeValueAsBytes(value), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String contentType) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
