/*
 * Stand-in for the Veritone aiWARE edge API (/edge/v1), over HTTP on this machine. Not the
 * service: it has no speech model. It keeps the jobs it is sent and answers from them, for the
 * calls the project makes only: engines, organizations, job creation, status, outputs and
 * cancelling. A job fetches its media from the URL of its first task's payload; it is running when
 * first polled and complete when polled again, and its transcript is made of the words of the
 * media read as UTF-8 text, one second per word.
 *
 * Start: java -cp "stubs/veritone/target/veritone-1.0.0-SNAPSHOT.jar:stubs/veritone/target/lib/*"
 *        com.ralravia.automate.stubs.veritone.VeritoneStub [port]
 */
package com.ralravia.automate.stubs.veritone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class VeritoneStub implements AutoCloseable {
    private static final String API = "/edge/v1";

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final HttpClient http = HttpClient.newHttpClient();
    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();

    public VeritoneStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VeritoneStub stub = new VeritoneStub(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Veritone stand-in at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The tasks of each job it was sent, as they were sent. */
    public List<Object> tasks() {
        return jobs.values().stream().map(job -> job.get("tasks")).collect(Collectors.toList());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(API.length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, Object> request = body.length == 0 ? Map.of() : json.readValue(body, Map.class);
            String[] segments = path.split("/");
            if (path.equals("/admin/engines")) {
                send(exchange, 200, Map.of("result", List.of(Map.of("engineID", "stand-in-transcription",
                        "engineName", "Stand-in transcription (text media)", "engineCategoryID", "transcription"))));
            } else if (path.equals("/admin/organizations")) {
                send(exchange, 200, Map.of("result", List.of(Map.of("organizationID", "1", "name", "Stand-in"))));
            } else if (path.equals("/proc/job/create")) {
                List<String> ids = new ArrayList<>();
                for (Map<String, Object> job : (List<Map<String, Object>>) request.get("jobs")) {
                    String id = UUID.randomUUID().toString();
                    Map<String, Object> payload = json.readValue((String) ((List<Map<String, Object>>) job.get("tasks")).get(0).get("taskPayloadJSON"), Map.class);
                    jobs.put(id, new ConcurrentHashMap<>(Map.of("id", id, "status", "pending", "url", payload.get("url"), "tasks", job.get("tasks"))));
                    ids.add(id);
                }
                send(exchange, 200, Map.of("internalJobIds", ids));
            } else if (path.equals("/proc/jobs/cancel")) {
                List<Object> cancelled = new ArrayList<>();
                Map<String, Object> job = jobs.get(String.valueOf(request.get("jobID")));
                if (job != null && !"complete".equals(job.get("status"))) {
                    job.put("status", "cancelled");
                    cancelled.add(Map.of("internalJobID", job.get("id"), "jobStatus", "cancelled"));
                }
                send(exchange, 200, Map.of("result", cancelled));
            } else if (segments.length >= 5 && segments[1].equals("proc") && jobs.containsKey(segments[3])) {
                Map<String, Object> job = jobs.get(segments[3]);
                if (segments[4].equals("status")) {
                    poll(job);
                    send(exchange, 200, Map.of("job", Map.of("internalJobID", job.get("id"), "jobStatus", job.get("status"))));
                } else if (segments[4].equals("outputs")) {
                    send(exchange, 200, Map.of("outputs", Map.of("internalJobID", job.get("id"), "outputs", outputs(job))));
                } else {
                    send(exchange, 200, Map.of("output", outputs(job).stream().filter(output -> output.get("name").equals(segments[5])).findFirst().orElseThrow()));
                }
            } else {
                send(exchange, 404, Map.of("error", "No such resource: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, Map.of("error", e.toString()));
        }
    }

    /** Pending jobs start running; running ones fetch their media and complete with its transcript. */
    private void poll(Map<String, Object> job) throws IOException, InterruptedException {
        if ("pending".equals(job.get("status"))) {
            job.put("status", "running");
        } else if ("running".equals(job.get("status"))) {
            HttpResponse<String> media = http.send(HttpRequest.newBuilder(URI.create((String) job.get("url"))).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (media.statusCode() != 200) {
                job.put("status", "failed");
                return;
            }
            List<Map<String, Object>> series = new ArrayList<>();
            for (String word : media.body().trim().split("\\s+")) {
                long start = series.size() * 1000L;
                series.add(Map.of("startTimeMs", start, "stopTimeMs", start + 1000,
                        "words", List.of(Map.of("word", word, "confidence", 1.0, "bestPath", true))));
            }
            String contents = json.writeValueAsString(Map.of("vendor", Map.of("languageWordDelimiter", " "), "series", series));
            Map<String, Object> output = new LinkedHashMap<>();
            output.put("name", "transcript.json");
            output.put("created", System.currentTimeMillis());
            output.put("size", contents.length());
            output.put("contents", contents);
            output.put("contentsValid", true);
            job.put("outputs", List.of(output));
            job.put("status", "complete");
        }
    }

    private static List<Map<String, Object>> outputs(Map<String, Object> job) {
        return (List<Map<String, Object>>) job.getOrDefault("outputs", List.of());
    }

    private void send(HttpExchange exchange, int status, Object value) throws IOException {
        byte[] bytes = json.writeValueAsBytes(value);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
