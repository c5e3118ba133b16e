/*
 * Stand-in for the Enterprise Collection Center API (/api/ecc/v2), over HTTP on this machine. Not
 * the service: it keeps in memory what it is sent and answers from it, for the calls the project
 * makes only: cases (list, get, create or update, delete), collections of a case, collections by
 * configuration or by path, configurations, computers and jobs (filtered by the "where" clauses
 * the project sends). The computers are the agents named when it starts (agents are deployed by
 * Windows remoting, which is not rebuilt here), and it has one configuration, "Collect files".
 * A collection gives one job per computer, running when first read and finished when read again.
 *
 * Start: java -cp "stubs/ecc/target/ecc-1.0.0-SNAPSHOT.jar:stubs/ecc/target/lib/*"
 *        com.ralravia.automate.stubs.ecc.EccStub [port [computer name ...]]
 */
package com.ralravia.automate.stubs.ecc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EccStub implements AutoCloseable {
    private static final String API = "/api/ecc/v2";

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger ids = new AtomicInteger(100);
    private final Map<Integer, Map<String, Object>> cases = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, Object>> collections = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> computers = new ArrayList<>();
    private final Map<String, Object> configuration = new LinkedHashMap<>();

    public EccStub(int port, String... computerNames) throws IOException {
        for (String computerName : computerNames) {
            Map<String, Object> computer = new LinkedHashMap<>();
            computer.put("id", ids.incrementAndGet());
            computer.put("name", computerName);
            computer.put("fullName", computerName);
            computer.put("UUID", java.util.UUID.nameUUIDFromBytes(computerName.getBytes()).toString());
            computer.put("presence", "ONLINE");
            computer.put("purpose", "Client");
            computer.put("pairingState", "Paired");
            computers.add(computer);
        }
        configuration.put("id", 1);
        configuration.put("name", "Collect files");
        configuration.put("tasks", List.of(Map.of("taskNum", 1, "label", "Collect files", "taskType", "Collect")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EccStub stub = new EccStub(args.length > 0 ? Integer.parseInt(args[0]) : 8092,
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("ECC stand-in at " + stub.url());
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
            String path = exchange.getRequestURI().getPath().substring(API.length());
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, Object> request = body.length == 0 ? new LinkedHashMap<>() : json.readValue(body, Map.class);
            if (path.equals("/cases") && method.equals("POST")) {
                int id = request.get("id") instanceof Number given && given.intValue() > 0 ? given.intValue() : ids.incrementAndGet();
                Map<String, Object> eccCase = cases.computeIfAbsent(id, k -> new LinkedHashMap<>(Map.of("status", "Open")));
                eccCase.putAll(request);
                eccCase.put("id", id);
                send(exchange, 200, Map.of("id", id));
            } else if (path.equals("/cases")) {
                send(exchange, 200, Map.of("cases", new ArrayList<>(cases.values())));
            } else if (path.startsWith("/cases/")) {
                Map<String, Object> eccCase = cases.get(Integer.parseInt(path.substring("/cases/".length())));
                if (eccCase == null) {
                    send(exchange, 404, Map.of("error", "No case " + path));
                } else if (method.equals("DELETE")) {
                    cases.values().remove(eccCase);
                    send(exchange, 200, Map.of());
                } else {
                    send(exchange, 200, Map.of("cases", List.of(eccCase)));
                }
            } else if (path.equals("/collections")) {
                List<Object> caseCollections = new ArrayList<>();
                for (Map<String, Object> collection : collections.values()) {
                    if (query.equals("caseId=" + collection.get("caseId"))) {
                        caseCollections.add(collection);
                    }
                }
                send(exchange, 200, Map.of("collections", caseCollections));
            } else if (path.startsWith("/collectionsBy")) {
                send(exchange, 200, collect(request));
            } else if (path.equals("/configurations")) {
                boolean all = query.isEmpty() || query.equals("id=" + configuration.get("id"));
                send(exchange, 200, Map.of("configurations", all ? List.of(configuration) : List.of()));
            } else if (path.equals("/computers")) {
                List<Object> found = new ArrayList<>();
                List<String> names = matches("Name = '((?:[^']|'')*)'", (String) request.get("where"));
                for (Map<String, Object> computer : computers) {
                    if (names.isEmpty() || names.contains(((String) computer.get("name")).replace("'", "''"))) {
                        found.add(computer);
                    }
                }
                send(exchange, 200, Map.of("computers", found));
            } else if (path.equals("/jobs")) {
                List<String> collectionIds = matches("CollectionID\\s*=\\s*'?(\\d+)", (String) request.get("where"));
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> job : jobs.values()) {
                    if (collectionIds.contains(String.valueOf(job.get("collectionId")))) {
                        found.add(read(job));
                    }
                }
                send(exchange, 200, Map.of("jobs", found));
            } else {
                send(exchange, 404, Map.of("error", "No such resource: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, Map.of("error", e.toString()));
        }
    }

    /** A collection of the case on the computer: one collecting job. */
    private Map<String, Object> collect(Map<String, Object> request) {
        if (!cases.containsKey(((Number) request.get("caseId")).intValue())) {
            throw new IllegalArgumentException("No case " + request.get("caseId"));
        }
        int collectionId = ids.incrementAndGet();
        Map<String, Object> collection = new LinkedHashMap<>(request);
        collection.put("id", collectionId);
        collections.put(collectionId, collection);
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("id", ids.incrementAndGet());
        job.put("collectionId", collectionId);
        job.put("status", "Ready");
        job.put("taskType", "Collect");
        job.put("bytesCollected", 0);
        job.put("bytesToCollect", 1024);
        jobs.put((Integer) job.get("id"), job);
        String computerName = computers.stream().filter(computer -> String.valueOf(computer.get("id")).equals(String.valueOf(request.get("computerId"))))
                .map(computer -> (String) computer.get("name")).findFirst().orElse(null);
        Map<String, Object> computer = new LinkedHashMap<>();
        computer.put("computerName", computerName);
        computer.put("computerId", String.valueOf(request.get("computerId")));
        computer.put("jobs", List.of(Map.of("id", job.get("id"))));
        return Map.of("collectionId", collectionId, "computers", List.of(computer));
    }

    /** A job runs once it is read and has finished when it is read again. */
    private Map<String, Object> read(Map<String, Object> job) {
        if ("Ready".equals(job.get("status"))) {
            job.put("status", "Running");
            job.put("bytesCollected", 512);
        } else {
            job.put("status", "Finished");
            job.put("bytesCollected", 1024);
        }
        Map<String, Object> view = new LinkedHashMap<>(job);
        view.remove("collectionId");
        return view;
    }

    private static List<String> matches(String regex, String where) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(where == null ? "" : where);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private void send(HttpExchange exchange, int status, Object value) throws IOException {
        byte[] bytes = json.writeValueAsBytes(value);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
