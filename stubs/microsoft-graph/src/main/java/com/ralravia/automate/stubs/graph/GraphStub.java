/*
 * Stand-in for Microsoft Graph eDiscovery and the Microsoft sign-in token endpoint, served over
 * HTTPS on this machine (a certificate for 127.0.0.1 ships in graph-stub.p12). Not the service:
 * it keeps in memory what it is sent and answers from it, for the calls the project makes only:
 * the sign-in discovery document and token endpoint (a plain sign-in stand-in: any grant gets a
 * new opaque token, and there are no signing keys; an access token and its refresh token keep the
 * user of the authorization code they were obtained with, see authorizationCode), /me and createdBy
 * (the user of the token), /users (the users signed in), mail sent as /me (kept as the
 * MIME message it was sent in), and under /security/cases/ediscoveryCases the cases, their
 * settings, custodians and their sources, non-custodial sources, searches, review sets and their
 * queries, legal holds and long-running operations (one poll after they start, they have
 * succeeded). A search finds one item per data source in its scope; its text is the search query.
 * Exports are ZIP files in the layout of a Purview export (Export_Loadfile.csv and the natives).
 *
 * Start: java -cp "stubs/microsoft-graph/target/microsoft-graph-1.0.0-SNAPSHOT.jar:stubs/microsoft-graph/target/lib/*"
 *        com.ralravia.automate.stubs.graph.GraphStub [port]
 */
package com.ralravia.automate.stubs.graph;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphStub implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String CASES = "/security/cases/ediscoverycases";
    private static final Set<String> ACTIONS = Set.of("close", "reopen", "activate", "release", "applyhold", "removehold",
            "estimatestatistics", "exportresult", "addtoreviewset", "export");

    private final ObjectMapper json = new ObjectMapper();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String fingerprint;
    /** Objects by lower-case path, e.g. /security/cases/ediscoverycases/{id}/custodians/{id}. */
    private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
    /** Paths of the objects that a collection refers to ($ref, @odata.bind). */
    private final Map<String, List<String>> refs = new ConcurrentHashMap<>();
    /** Export files by download path. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Items of the review sets by review set path. */
    private final Map<String, List<Map<String, Object>>> reviewSetItems = new ConcurrentHashMap<>();
    /** Mails sent as /me, as MIME messages. */
    private final List<String> mails = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** User principal names by the authorization codes issued for them. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Users by the access and refresh tokens that their grants obtained. */
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();

    public GraphStub(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = GraphStub.class.getResourceAsStream("/graph-stub.p12")) {
            keyStore.load(in, PASSWORD);
        }
        // The JDK's own TLS, whatever provider the hosting program put first (HttpsServer needs its engine)
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Builds the JDK's TLS tables now, before a program hosting the stand-in puts another provider first
        ssl.createSSLEngine();
        fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("stub").getEncoded()));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        GraphStub stub = new GraphStub(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Microsoft Graph stand-in at " + stub.url() + " (certificate SHA-256 " + stub.fingerprint() + ")");
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** SHA-256 fingerprint of the certificate, to whitelist in the clients. */
    public String fingerprint() {
        return fingerprint;
    }

    /** The mails sent as /me, as MIME messages, in the order they were sent. */
    public List<String> mails() {
        return mails;
    }

    /** An authorization code for the user, as the sign-in page hands it to the browser once the user signed in. */
    public String authorizationCode(String userPrincipalName) {
        String code = UUID.randomUUID().toString();
        codes.put(code, userPrincipalName);
        return code;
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
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (files.containsKey(path)) {
                send(exchange, 200, files.get(path), "application/octet-stream");
            } else if (path.endsWith("/oauth2/v2.0/token") && method.equals("POST")) {
                sendJson(exchange, 200, token(new String(body, StandardCharsets.UTF_8)));
            } else if (path.endsWith("/.well-known/openid-configuration")) {
                String tenant = url() + "/" + path.split("/")[1];
                sendJson(exchange, 200, Map.of("issuer", tenant + "/v2.0", "authorization_endpoint", tenant + "/oauth2/v2.0/authorize",
                        "token_endpoint", tenant + "/oauth2/v2.0/token", "end_session_endpoint", tenant + "/oauth2/v2.0/logout",
                        "jwks_uri", tenant + "/discovery/v2.0/keys"));
            } else if (path.endsWith("/me/sendMail") && method.equals("POST")) {
                // The message comes as Base64 of its MIME text
                mails.add(new String(java.util.Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8));
                send(exchange, 202, new byte[0], null);
            } else if (path.endsWith("/discovery/v2.0/keys")) {
                // Its tokens are not signed: no keys
                sendJson(exchange, 200, Map.of("keys", List.of()));
            } else {
                String query = exchange.getRequestURI().getQuery();
                String version = path.startsWith("/beta") ? "beta" : "v1.0";
                String graphPath = toPath(path);
                Map<String, Object> request = body.length == 0 ? new LinkedHashMap<>() : json.readValue(body, Map.class);
                graph(exchange, method, version, graphPath, query == null ? "" : query, request);
            }
        } catch (Exception e) {
            sendJson(exchange, 500, error("internalServerError", e.toString()));
        }
    }

    /** Sign-in: any grant gets a new access token (and keeps its refresh token), both kept with the user of the code or refresh token. */
    private Map<String, Object> token(String form) {
        // The client id, secret, redirect URI and grant type are never checked, unlike the
        // Microsoft sign-in endpoint, which rejects a grant whose client does not match.
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String accessToken = UUID.randomUUID().toString();
        // A refresh grant gets back the refresh token it sent, and the token never lapses here;
        // the Microsoft sign-in endpoint hands out a new refresh token and rejects an expired one.
        String refreshToken = values.getOrDefault("refresh_token", UUID.randomUUID().toString());
        // A code that was never issued, or was already used, still gets a token, just with no user
        // kept for it. The Microsoft sign-in endpoint answers such a grant with an invalid_grant
        // error.
        String userPrincipalName = codes.remove(values.getOrDefault("code", ""));
        Map<String, Object> user = userPrincipalName != null ? user(userPrincipalName) : users.get(refreshToken);
        if (user != null) {
            users.put(accessToken, user);
            users.put(refreshToken, user);
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("token_type", "Bearer");
        token.put("access_token", accessToken);
        token.put("refresh_token", refreshToken);
        token.put("expires_in", 3600);
        token.put("scope", values.getOrDefault("scope", ""));
        return token;
    }

    private void graph(HttpExchange exchange, String method, String version, String path, String query, Map<String, Object> request) throws IOException {
        String base = url() + "/" + version;
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> user = users.get(authorization.replaceFirst("^Bearer ", ""));
        if (path.equals("/me")) {
            sendJson(exchange, user == null ? 401 : 200, user == null ? error("InvalidAuthenticationToken", "No signed-in user") : user);
            return;
        }
        if (path.equals("/users")) {
            sendJson(exchange, 200, Map.of("value", new java.util.LinkedHashSet<>(users.values())));
            return;
        }
        // Only /me needs a known token. Every other path answers with or without one, where Graph
        // returns 401 for a missing or unknown bearer token.
        if (!path.startsWith(CASES)) {
            sendJson(exchange, 404, error("notFound", "No such resource: " + path));
            return;
        }
        String[] segments = path.substring(1).split("/");
        String last = segments[segments.length - 1];
        String parent = path.substring(0, path.lastIndexOf('/'));
        // Collections stand at odd positions below security/cases (ediscoverycases/{id}/searches/{id}/...)
        boolean collection = segments.length % 2 == 1;
        if (last.equals("$ref") && method.equals("POST")) {
            refs.computeIfAbsent(parent, k -> new ArrayList<>()).add(toPath((String) request.get("@odata.id")));
            send(exchange, 204, new byte[0], null);
        } else if (last.equals("settings")) {
            Map<String, Object> settings = objects.computeIfAbsent(path, k -> new LinkedHashMap<>());
            if (method.equals("PATCH")) {
                settings.putAll(request);
                send(exchange, 204, new byte[0], null);
            } else {
                sendJson(exchange, 200, settings);
            }
        } else if (method.equals("POST") && ACTIONS.contains(last)) {
            action(exchange, base, parent, last, request);
        } else if (collection && method.equals("GET")) {
            sendJson(exchange, 200, list(base, path, query));
        } else if (collection && method.equals("POST")) {
            sendJson(exchange, 201, create(base, path, request, user));
        } else if (!objects.containsKey(path)) {
            sendJson(exchange, 404, error("notFound", "No " + segments[segments.length - 2] + " with id " + last));
        } else if (method.equals("GET")) {
            sendJson(exchange, 200, get(base, path));
        } else if (method.equals("PATCH")) {
            request.keySet().removeIf(key -> key.equals("id") || key.contains("@"));
            objects.get(path).putAll(request);
            send(exchange, 204, new byte[0], null);
        } else if (method.equals("DELETE")) {
            objects.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
            send(exchange, 204, new byte[0], null);
        } else {
            sendJson(exchange, 405, error("methodNotAllowed", method + " " + path));
        }
    }

    private static Map<String, Object> user(String userPrincipalName) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", UUID.nameUUIDFromBytes(userPrincipalName.getBytes(StandardCharsets.UTF_8)).toString());
        user.put("displayName", userPrincipalName);
        user.put("userPrincipalName", userPrincipalName);
        user.put("mail", userPrincipalName);
        return user;
    }

    private Map<String, Object> create(String base, String collection, Map<String, Object> request, Map<String, Object> user) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> object = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : request.entrySet()) {
            if (entry.getKey().endsWith("@odata.bind")) {
                List<String> bound = new ArrayList<>();
                for (Object odataId : (List<?>) entry.getValue()) {
                    bound.add(toPath((String) odataId));
                }
                refs.put(collection + "/" + id + "/" + entry.getKey().replace("@odata.bind", "").toLowerCase(), bound);
            } else if (!entry.getKey().startsWith("@")) {
                object.put(entry.getKey(), entry.getValue());
            }
        }
        object.put("id", id);
        object.put("createdDateTime", Instant.now().toString());
        if (user != null) {
            object.put("createdBy", Map.of("user", Map.of("displayName", user.get("displayName"), "userPrincipalName", user.get("userPrincipalName"))));
        }
        if (collection.equals(CASES)) {
            object.put("status", "active");
        } else if (collection.endsWith("/custodians") || collection.endsWith("sources")) {
            object.putIfAbsent("status", "active");
            object.put("holdStatus", "notApplied");
        }
        objects.put(collection + "/" + id, object);
        return get(base, collection + "/" + id);
    }

    private Map<String, Object> get(String base, String path) {
        if (path.contains("/operations/")) {
            poll(objects.get(path));
        }
        Map<String, Object> object = new LinkedHashMap<>(objects.get(path));
        object.remove("finishedExportFileMetadata");
        String collection = odata(path.substring(0, path.lastIndexOf('/')));
        object.put("@odata.context", base + "/$metadata#" + collection + "/$entity");
        object.put("@odata.id", base + "/" + collection + "('" + object.get("id") + "')");
        return object;
    }

    /** A long-running operation runs once it is read and has succeeded when it is read again. */
    private void poll(Map<String, Object> operation) {
        if ("notStarted".equals(operation.get("status"))) {
            operation.put("status", "running");
            operation.put("percentProgress", 50);
        } else if ("running".equals(operation.get("status"))) {
            operation.put("status", "succeeded");
            operation.put("percentProgress", 100);
            operation.put("completedDateTime", Instant.now().toString());
            operation.put("exportFileMetadata", operation.remove("finishedExportFileMetadata"));
        }
    }

    private Map<String, Object> list(String base, String collection, String query) {
        List<Map<String, Object>> values = new ArrayList<>();
        // Of the query, only a status eq '...' filter is heeded. $top, $select and any other
        // filter are ignored. Every match comes in one page with no @odata.nextLink, unlike Graph,
        // which pages large results.
        String filter = URLDecoder.decode(query, StandardCharsets.UTF_8);
        String status = filter.matches("(?s).*status eq '([^']*)'.*") ? filter.replaceAll("(?s).*status eq '([^']*)'.*", "$1") : null;
        for (Map.Entry<String, Map<String, Object>> entry : new ArrayList<>(objects.entrySet())) {
            String key = entry.getKey();
            if (key.startsWith(collection + "/") && key.indexOf('/', collection.length() + 1) < 0
                    && (status == null || status.equals(entry.getValue().get("status")))) {
                values.add(get(base, key));
            }
        }
        for (String ref : refs.getOrDefault(collection, List.of())) {
            if (objects.containsKey(ref)) {
                values.add(get(base, ref));
            }
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("@odata.context", base + "/$metadata#" + odata(collection));
        page.put("value", values);
        return page;
    }

    private void action(HttpExchange exchange, String base, String target, String action, Map<String, Object> request) throws IOException {
        if (!objects.containsKey(target) && !target.endsWith("/custodians") && !target.endsWith("/noncustodialdatasources")) {
            sendJson(exchange, 404, error("notFound", "No such object: " + target));
            return;
        }
        String casePath = casePath(target);
        switch (action) {
            case "close":
            case "reopen":
            case "activate":
                objects.get(target).put("status", action.equals("close") ? "closed" : "active");
                send(exchange, 204, new byte[0], null);
                return;
            case "release":
                objects.get(target).put("status", "released");
                send(exchange, target.contains("/noncustodialdatasources/") ? 202 : 204, new byte[0], null);
                return;
            default:
        }
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("id", UUID.randomUUID().toString().replace("-", ""));
        operation.put("createdDateTime", Instant.now().toString());
        operation.put("status", "notStarted");
        operation.put("percentProgress", 0);
        if (action.equals("applyhold") || action.equals("removehold")) {
            operation.put("action", "holdUpdate");
            for (Object id : (List<?>) request.get("ids")) {
                hold(target + "/" + id, action.equals("applyhold") ? "applied" : "notApplied");
            }
        } else if (action.equals("estimatestatistics")) {
            operation.put("action", "estimateStatistics");
            List<Map<String, Object>> items = searchItems(target);
            operation.put("indexedItemCount", items.size());
            operation.put("indexedItemsSize", items.stream().mapToLong(item -> ((byte[]) item.get("content")).length).sum());
            operation.put("unindexedItemCount", 0);
            operation.put("unindexedItemsSize", 0);
            operation.put("mailboxCount", items.stream().filter(item -> item.get("email") != null).count());
            operation.put("siteCount", items.stream().filter(item -> item.get("email") == null).count());
        } else if (action.equals("addtoreviewset")) {
            operation.put("action", "addToReviewSet");
            String search = casePath + "/searches/" + ((Map<?, ?>) request.get("search")).get("id");
            reviewSetItems.computeIfAbsent(target, k -> new ArrayList<>()).addAll(searchItems(search));
        } else {
            boolean reviewSetExport = action.equals("export");
            operation.put("action", reviewSetExport ? "contentExport" : "exportResult");
            operation.putAll(request);
            List<Map<String, Object>> items = reviewSetExport ? reviewSetItems.getOrDefault(target, List.of()) : searchItems(target);
            String fileName = request.getOrDefault("outputName", "Export") + "_1of1.zip";
            String downloadPath = "/exports/" + operation.get("id") + "/" + fileName;
            byte[] zip = exportZip(items);
            files.put(downloadPath, zip);
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("fileName", fileName);
            file.put("downloadUrl", url() + downloadPath);
            file.put("size", zip.length);
            operation.put("finishedExportFileMetadata", List.of(file));
        }
        String operationPath = casePath + "/operations/" + operation.get("id");
        objects.put(operationPath, operation);
        exchange.getResponseHeaders().add("Location", base + operationPath.replace(CASES, "/security/cases/ediscoveryCases"));
        send(exchange, 202, new byte[0], null);
    }

    private void hold(String path, String holdStatus) {
        if (objects.containsKey(path)) {
            objects.get(path).put("holdStatus", holdStatus);
            for (Map.Entry<String, Map<String, Object>> source : objects.entrySet()) {
                if (source.getKey().startsWith(path + "/")) {
                    source.getValue().put("holdStatus", holdStatus);
                }
            }
        }
    }

    /** One item for each data source of the search (given, or all of the case's): its text is the search's query. */
    private List<Map<String, Object>> searchItems(String searchPath) {
        Map<String, Object> search = objects.get(searchPath);
        List<Map<String, Object>> items = new ArrayList<>();
        List<String> sources = new ArrayList<>(refs.getOrDefault(searchPath + "/custodiansources", List.of()));
        sources.addAll(refs.getOrDefault(searchPath + "/noncustodialsources", List.of()));
        String scopes = String.valueOf(search.get("dataSourceScopes"));
        String casePath = casePath(searchPath);
        for (String path : objects.keySet()) {
            if (scopes.contains("allCaseCustodians") && path.matches(casePath + "/custodians/[^/]+/\\w+sources/[^/]+")
                    || scopes.contains("allCaseNoncustodialDataSources") && path.matches(casePath + "/noncustodialdatasources/[^/]+")) {
                sources.add(path);
            }
        }
        for (String sourcePath : sources) {
            Map<String, Object> source = objects.get(sourcePath);
            if (source == null) {
                continue;
            }
            Map<String, Object> dataSource = source.get("dataSource") instanceof Map ? (Map<String, Object>) source.get("dataSource") : source;
            Object email = dataSource.get("email");
            Object location = email != null ? email : ((Map<?, ?>) dataSource.getOrDefault("site", Map.of())).get("webUrl");
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", UUID.randomUUID().toString());
            item.put("email", email);
            item.put("location", String.valueOf(location));
            item.put("content", (search.get("displayName") + "\n" + search.getOrDefault("contentQuery", "") + "\n" + location).getBytes(StandardCharsets.UTF_8));
            items.add(item);
        }
        return items;
    }

    /** A Purview export: Export_Loadfile.csv and one native (.txt) per item. */
    private byte[] exportZip(List<Map<String, Object>> items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            StringBuilder loadfile = new StringBuilder("File_ID,Family_ID,Compound_path,File_class,Export_native_path,Location\r\n");
            for (Map<String, Object> item : items) {
                String nativePath = "Natives/" + item.get("id") + ".txt";
                loadfile.append(String.join(",", (String) item.get("id"), (String) item.get("id"),
                        "\"" + item.get("location") + "/" + item.get("id") + ".txt\"", "Attachment", nativePath,
                        "\"" + item.get("location") + "\"")).append("\r\n");
                zip.putNextEntry(new ZipEntry(nativePath));
                zip.write((byte[]) item.get("content"));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("Export_Loadfile.csv"));
            zip.write(loadfile.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A URL, OData id or path as a lower-case path without version: .../ediscoveryCases('x')/custodians -> .../ediscoverycases/x/custodians. */
    private static String toPath(String url) {
        return url.replaceFirst("^https?://[^/]+", "").replaceFirst("^/(v1\\.0|beta)(?=/|$)", "")
                .replaceAll("\\('([^']*)'\\)", "/$1").toLowerCase();
    }

    /** The path of the case that the path stands under: .../ediscoverycases/{case id} (a UUID, 36 characters). */
    private static String casePath(String path) {
        return path.substring(0, CASES.length() + 1 + 36);
    }

    /** A path in OData form: .../ediscoverycases/x/custodians -> security/cases/ediscoverycases('x')/custodians. */
    private static String odata(String path) {
        String[] segments = path.substring(1).split("/");
        StringBuilder odata = new StringBuilder("security/cases");
        for (int i = 2; i < segments.length; i++) {
            odata.append(i % 2 == 0 ? "/" + segments[i] : "('" + segments[i] + "')");
        }
        return odata.toString();
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, json.writeValueAsBytes(value), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
