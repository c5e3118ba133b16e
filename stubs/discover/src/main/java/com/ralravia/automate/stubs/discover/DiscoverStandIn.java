package com.ralravia.automate.stubs.discover;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Discover review platform's API (not the product): GET /health/test and the
 * GraphQL endpoint POST /api/query, with cases, import jobs, processing jobs and search runs held
 * in memory. Queries are read by a small GraphQL reader and answered from the held objects: a
 * field with arguments keeps the list elements whose entries equal the arguments. It needs Gson on
 * the class path: {@code java DiscoverStandIn <port>} starts it.
 */
public class DiscoverStandIn implements AutoCloseable {
    private static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Map<String, Object>> cases = new ArrayList<>();
    private final List<Map<String, Object>> importJobs = new ArrayList<>();
    private final List<Map<String, Object>> jobs = new ArrayList<>();
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        DiscoverStandIn discover = new DiscoverStandIn(Integer.parseInt(args[0]));
        System.out.println("Discover stand-in at http://127.0.0.1:" + discover.port() + "/api/query");
    }

    public DiscoverStandIn(int port) throws IOException {
        root.put("cases", cases);
        root.put("organizations", new ArrayList<>(List.of(map("id", nextId++, "name", "Org"))));
        root.put("me", map("id", nextId++));
        root.put("rpf", map("jobs", jobs));
        Map<String, Object> template = newCase("Template");
        ((List<Object>) template.get("groups")).add(map("id", nextId++, "name", "Reviewers"));
        ((List<Object>) template.get("savedSearches")).add(map("id", nextId++, "name", "Hot"));
        ((List<Object>) template.get("productions")).add(map("id", nextId++, "name", "Prod 1"));
        ((List<Object>) template.get("binders")).add(map("id", nextId++, "name", "Binder 1", "type", "Shared"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/health/test", exchange -> send(exchange, 200, map("ServiceVersion", "12.0.0-stand-in")));
        server.createContext("/api/query", this::query);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The held cases, with their documents, users and search runs. */
    public synchronized List<Map<String, Object>> cases() {
        return cases;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void query(HttpExchange exchange) throws IOException {
        try {
            Map<?, ?> body = (Map<?, ?>) new Reader(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            // Only "query" is read from the request body. The "variables" and "operationName"
            // entries, which a GraphQL server over HTTP honours, are ignored, so an operation that
            // uses $variables gets an error here.
            Reader reader = new Reader((String) body.get("query"));
            boolean mutation = reader.word().equals("mutation");
            if (!reader.peek('{')) {
                reader.word();
            }
            Map<String, Object> data = new LinkedHashMap<>();
            for (Field field : reader.selections()) {
                Object value = mutation ? mutate(field) : resolve(root, field);
                data.put(field.name, project(value, field.selections));
            }
            send(exchange, 200, map("data", data));
        } catch (RuntimeException e) {
            // Any failure drops all data and answers 400, whether it comes from reading the query
            // or from a resolver, such as a case that is not held. A GraphQL server instead
            // reports a resolver failure beside the data and sets that field to null.
            send(exchange, 400, map("errors", List.of(map("message", String.valueOf(e.getMessage())))));
        }
    }

    private Object mutate(Field field) {
        Map<String, Object> input = (Map<String, Object>) field.args.get("input");
        Object caseId = field.args.get("caseId");
        switch (field.name) {
            case "caseClone": {
                Map<String, Object> source = one(cases, "id", input.get("sourceCaseId"), "source case");
                Map<String, Object> clone = newCase((String) input.get("caseName"));
                for (String list : List.of("groups", "savedSearches", "productions", "binders")) {
                    ((List<Object>) clone.get(list)).addAll((List<Object>) source.get(list));
                }
                clone.put("description", input.get("description"));
                clone.put("organizationId", input.get("organizationId"));
                return map("case", clone);
            }
            case "userCaseAssign":
            case "userGroupAssign": {
                Map<String, Object> c = one(cases, "id", input.get("caseId"), "case");
                ((List<Object>) c.get("users")).add(input);
                return map("errorCount", 0);
            }
            case "importJobCreate": {
                Map<String, Object> job = map("rdxJobId", nextId++, "caseId", caseId, "input", input, "documents", new ArrayList<>(),
                        "conversations", new ArrayList<>(), "messageEvents", new ArrayList<>());
                importJobs.add(job);
                return job;
            }
            case "importJobAddDocuments":
            case "importJobAddConversations":
            case "importJobAddMessageEvents": {
                String list = field.name.substring("importJobAdd".length(), "importJobAdd".length() + 1).toLowerCase() + field.name.substring("importJobAdd".length() + 1);
                Map<String, Object> job = one(importJobs, "rdxJobId", input.get("rdxJobId"), "import job");
                List<Object> held = (List<Object>) job.get(list);
                held.addAll((List<Object>) input.get(list));
                return map(list.substring(0, list.length() - 1) + "Count", ((List<?>) input.get(list)).size());
            }
            case "importJobSubmit": {
                Map<String, Object> job = one(importJobs, "rdxJobId", input.get("rdxJobId"), "import job");
                Map<String, Object> c = one(cases, "id", caseId, "case");
                for (Map<String, Object> sent : (List<Map<String, Object>>) job.get("documents")) {
                    List<Object> fields = new ArrayList<>();
                    String title = null;
                    for (Map<String, Object> mainField : (List<Map<String, Object>>) sent.getOrDefault("mainfields", List.of())) {
                        fields.add(map("name", mainField.get("name"), "values", List.of(map("value", mainField.get("value")))));
                        title = "DocumentTitle".equals(mainField.get("name")) ? (String) mainField.get("value") : title;
                    }
                    for (Map<String, Object> sentField : (List<Map<String, Object>>) sent.getOrDefault("fields", List.of())) {
                        List<Object> values = new ArrayList<>();
                        Object sentValues = sentField.get("values");
                        for (Object value : sentValues instanceof List ? (List<?>) sentValues : List.of(sentValues)) {
                            values.add(map("value", value));
                        }
                        fields.add(map("name", sentField.get("name"), "values", values));
                    }
                    ((List<Object>) c.get("documents")).add(map("id", nextId++, "documentId", sent.get("documentId"), "title", title,
                            "fields", fields, "contentfiles", sent.get("contentfiles")));
                }
                Map<String, Object> rpfJob = map("id", nextId++, "status", "Succeeded", "dateFinished", Instant.now().toString(), "stages", List.of());
                jobs.add(rpfJob);
                return map("rpfJobId", rpfJob.get("id"));
            }
            case "searchRun": {
                Map<String, Object> c = one(cases, "id", caseId, "case");
                Map<String, Object> single = (Map<String, Object>) input.get("singleQuery");
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> document : (List<Map<String, Object>>) c.get("documents")) {
                    if (matches(document, single)) {
                        found.add(document);
                    }
                }
                Map<String, Object> run = map("id", nextId++, "count", found.size(), "documents", found);
                ((List<Object>) c.get("searchResults")).add(run);
                return run;
            }
            default:
                throw new IllegalArgumentException("Cannot query field \"" + field.name + "\" on type \"Mutation\"");
        }
    }

    /** A document matches "Document ID HasValue", or a field Equal to a value. */
    private static boolean matches(Map<String, Object> document, Map<String, Object> single) {
        if ("Document ID".equals(single.get("field"))) {
            return document.get("documentId") != null && ("HasValue".equals(single.get("operator")) || document.get("documentId").equals(single.get("value")));
        }
        for (Map<String, Object> field : (List<Map<String, Object>>) document.get("fields")) {
            if (field.get("name").equals(single.get("field"))) {
                return "HasValue".equals(single.get("operator")) || ((List<Map<String, Object>>) field.get("values")).stream().anyMatch(v -> v.get("value").equals(single.get("value")));
            }
        }
        return false;
    }

    private Map<String, Object> newCase(String name) {
        Map<String, Object> c = map("id", nextId++, "name", name, "active", true, "decommissionStatus", "Live",
                "groups", new ArrayList<>(), "savedSearches", new ArrayList<>(), "productions", new ArrayList<>(), "binders", new ArrayList<>(),
                "documents", new ArrayList<>(), "searchResults", new ArrayList<>(), "users", new ArrayList<>());
        c.put("dataModels", List.of(map("entities", List.of(map("id", 1, "name", "Document")))));
        c.put("fields", List.of(map("name", "DocumentTitle", "entityId", 1), map("name", "DocumentDate", "entityId", 1),
                map("name", "DocumentType", "entityId", 1)));
        cases.add(c);
        return c;
    }

    /** The value of a field of a held object: its list elements whose entries equal the arguments. */
    private static Object resolve(Object parent, Field field) {
        Object value = parent instanceof Map ? ((Map<?, ?>) parent).get(field.name) : null;
        if (!(value instanceof List) || field.args.isEmpty()) {
            return value;
        }
        List<Object> kept = new ArrayList<>();
        for (Object element : (List<?>) value) {
            boolean keep = true;
            for (Map.Entry<String, Object> arg : field.args.entrySet()) {
                Map<?, ?> entries = (Map<?, ?>) element;
                if (arg.getValue() instanceof List) {
                    keep &= ((List<?>) arg.getValue()).stream().anyMatch(wanted -> ((Map<?, ?>) wanted).entrySet().stream()
                            .allMatch(e -> e.getValue().equals(entries.get(e.getKey()))));
                } else if (entries.containsKey(arg.getKey())) {
                    keep &= arg.getValue().equals(entries.get(arg.getKey()));
                }
            }
            if (keep) {
                kept.add(element);
            }
        }
        Map<?, ?> scroll = (Map<?, ?>) field.args.get("scroll");
        if (scroll != null) {
            int start = Math.min(kept.size(), (Integer) scroll.get("start"));
            return kept.subList(start, Math.min(kept.size(), start + (Integer) scroll.get("limit")));
        }
        return kept;
    }

    /** The value cut down to the selected fields. */
    private static Object project(Object value, List<Field> selections) {
        if (selections == null || value == null) {
            return value;
        }
        if (value instanceof List) {
            List<Object> projected = new ArrayList<>();
            for (Object element : (List<?>) value) {
                projected.add(project(element, selections));
            }
            return projected;
        }
        Map<String, Object> projected = new LinkedHashMap<>();
        for (Field field : selections) {
            projected.put(field.name, project(resolve(value, field), field.selections));
        }
        return projected;
    }

    /** The element of the list whose entry under the key equals the value. */
    private static Map<String, Object> one(List<Map<String, Object>> list, String key, Object value, String what) {
        return list.stream().filter(element -> element.get(key).equals(value)).findFirst().orElseThrow(() -> new IllegalArgumentException("No such " + what));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = JSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A selected field: name, arguments (strings, integers, booleans, enum names, lists, objects) and selections. */
    private static final class Field {
        String name;
        Map<String, Object> args = new LinkedHashMap<>();
        List<Field> selections;
    }

    /** Reads the GraphQL text the client sends (no variables, fragments or aliases), and JSON. */
    private static final class Reader {
        private final String text;
        private int at;

        Reader(String text) {
            this.text = text;
        }

        boolean peek(char c) {
            while (at < text.length() && (Character.isWhitespace(text.charAt(at)) || text.charAt(at) == ',')) {
                at++;
            }
            return at < text.length() && text.charAt(at) == c;
        }

        void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("Syntax Error: expected " + c + " at " + at);
            }
            at++;
        }

        String word() {
            peek(' ');
            int start = at;
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_' || text.charAt(at) == '-' || text.charAt(at) == '.')) {
                at++;
            }
            return text.substring(start, at);
        }

        List<Field> selections() {
            expect('{');
            List<Field> fields = new ArrayList<>();
            while (!peek('}')) {
                Field field = new Field();
                field.name = word();
                if (peek('(')) {
                    at++;
                    while (!peek(')')) {
                        String name = word();
                        expect(':');
                        field.args.put(name, value());
                    }
                    at++;
                }
                if (peek('{')) {
                    field.selections = selections();
                }
                fields.add(field);
            }
            at++;
            return fields;
        }

        Object value() {
            if (peek('"')) {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char c = text.charAt(at);
                    if (c == '\\') {
                        c = text.charAt(++at);
                        // Escapes other than n, t, r and u stand for their own character, so \b
                        // and \f give the letters b and f. GraphQL and JSON read them as backspace
                        // and form feed.
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'u' ? (char) Integer.parseInt(text.substring(at + 1, (at += 4) + 1), 16) : c;
                    }
                    s.append(c);
                }
                at++;
                return s.toString();
            }
            if (peek('[')) {
                at++;
                List<Object> list = new ArrayList<>();
                while (!peek(']')) {
                    list.add(value());
                }
                at++;
                return list;
            }
            if (peek('{')) {
                at++;
                Map<String, Object> object = new LinkedHashMap<>();
                while (!peek('}')) {
                    String name = peek('"') ? (String) value() : word();
                    expect(':');
                    object.put(name, value());
                }
                at++;
                return object;
            }
            String word = word();
            // Only whole numbers become Integer. A literal such as 1.5 comes back as the string
            // "1.5", unlike a GraphQL Float or a JSON number.
            if (word.matches("-?\\d+")) {
                return Integer.valueOf(word);
            }
            return word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word.equals("null") ? null : word;
        }
    }
}
