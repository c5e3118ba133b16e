package com.ralravia.automate.stubs.brainspace;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Brainspace analytics API (not the product: no analytics or classifiers): under
 * /rest, behind the "APIKey" authorization it was started with, it keeps groups and datasets (with
 * their ingest config, groups, field map, documents, tags and notebooks) and answers the calls our
 * client makes from them. A JSON archive upload adds its documents, keyed by the field that the
 * dataset's ingest config names as "idField"; submitting a build completes it at once; a search
 * answers the asked fields and tag choices of the documents ("*:*" finds all, "notebook:" those of a
 * notebook). It starts with the group "Reviewers" and the dataset "Template" (ingest config
 * idField as given, "Nuix GUID" by default). It needs Gson on the class path:
 * {@code java BrainspaceStandIn <port> <api key> [id field]}.
 */
public class BrainspaceStandIn implements AutoCloseable {
    /** Reads and writes JSON (numbers are read as Long or Double). */
    private static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final HttpServer server;
    private final String apiKey;
    private final List<Map<String, Object>> groups = new ArrayList<>();
    private final List<Map<String, Object>> datasets = new ArrayList<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException {
        BrainspaceStandIn brainspace = new BrainspaceStandIn(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "Nuix GUID");
        System.out.println("Brainspace stand-in at " + brainspace.url());
    }

    /** A stand-in whose dataset "Template" takes the document id from the field idField. */
    public BrainspaceStandIn(int port, String apiKey, String idField) throws IOException {
        this.apiKey = apiKey;
        groups.add(map("id", nextId++, "name", "Reviewers"));
        Map<String, Object> template = dataset("Template", List.of(groups.get(0).get("id")), map("autoDeploy", false, "autoRunModelsInfo", null));
        template.put("ingestConfig", map("idField", idField, "encoding", "UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", this::handle);
        server.start();
    }

    /** The URL the operations take as API URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The datasets held, with their documents ("docs", by id) and tags. */
    public synchronized List<Map<String, Object>> datasets() {
        return datasets;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("APIKey " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, map("message", "Invalid API key"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring("/rest".length()), query(exchange.getRequestURI().getRawQuery()), body);
            send(exchange, answer == null ? 404 : 200, answer == null ? map("message", "Not found") : answer);
        } catch (RuntimeException e) {
            send(exchange, 400, map("message", String.valueOf(e)));
        }
    }

    private Object answer(String method, String path, Map<String, String> query, String body) {
        String call = method + " " + path.replaceAll("/dataset/\\d+/doc/[^/]+", "/dataset/0/doc/0").replaceAll("/\\d+(?=/|$)", "/{id}");
        List<Long> ids = new ArrayList<>();
        for (Matcher m = Pattern.compile("/(\\d+)(?=/|$)").matcher(path); m.find(); ) {
            ids.add(Long.valueOf(m.group(1)));
        }
        boolean inDataset = path.startsWith("/dataset/") && !ids.isEmpty();
        Map<String, Object> dataset = inDataset ? find(datasets, ids.get(0)) : null;
        if (inDataset && dataset == null) {
            return null;
        }
        Map<String, Object> request = body.isBlank() || !body.trim().startsWith("{") ? null : (Map<String, Object>) JSON.fromJson(body, Object.class);
        switch (call) {
            case "GET /system/compound-version":
                return map("marketingVersion", "6.6.0-stand-in");
            case "GET /group":
                return page(groups, query);
            case "GET /group/{id}":
                return find(groups, ids.get(0));
            case "GET /dataset/adminview":
                return page(view(datasets), query);
            case "POST /dataset":
                return view(dataset((String) request.get("name"), (List<Object>) request.get("groups"), request));
            case "GET /dataset/{id}":
                return view(dataset);
            case "PUT /dataset/{id}":
                dataset.put("name", request.get("name"));
                dataset.put("groups", request.get("groups"));
                dataset.put("autoDeploy", request.get("autoDeploy"));
                dataset.put("autoRunModelsInfo", request.get("autoRunModelsInfo"));
                return view(dataset);
            case "GET /dataset/{id}/ingest/config":
                return dataset.get("ingestConfig");
            case "PUT /dataset/{id}/ingest/config":
                dataset.put("ingestConfig", request);
                return map();
            case "GET /dataset/{id}/group":
                List<Object> datasetGroups = new ArrayList<>();
                for (Object groupId : (List<?>) dataset.get("groups")) {
                    datasetGroups.add(map("groupId", groupId, "name", find(groups, ((Number) groupId).longValue()).get("name")));
                }
                return datasetGroups;
            case "PUT /dataset/{id}/ingest/fieldmap":
                dataset.put("fieldmap", request);
                return map();
            case "PUT /dataset/{id}/archive/json":
                // one multipart part, the JSON file {"docs": [...]}
                Map<String, Object> archive = (Map<String, Object>) JSON.fromJson(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1), Object.class);
                String idField = (String) ((Map<?, ?>) dataset.get("ingestConfig")).get("idField");
                for (Map<String, Object> doc : (List<Map<String, Object>>) archive.get("docs")) {
                    ((Map<String, Object>) dataset.get("docs")).put(String.valueOf(doc.get(idField)), doc);
                }
                dataset.put("buildState", "INGESTION_COMPLETED");
                return map("count", ((List<?>) archive.get("docs")).size());
            case "POST /dataset/{id}/submit":
                dataset.put("buildState", "COMPLETED");
                return map();
            case "GET /dataset/{id}/notebook":
                return page((List<Map<String, Object>>) dataset.get("notebooks"), query);
            case "GET /dataset/{id}/notebook/{id}":
                return find((List<Map<String, Object>>) dataset.get("notebooks"), ids.get(1));
            case "GET /dataset/{id}/tag":
                return page((List<Map<String, Object>>) dataset.get("tags"), query);
            case "POST /dataset/{id}/tag": {
                List<Object> choices = new ArrayList<>();
                for (Object value : (List<?>) request.get("choiceValues")) {
                    choices.add(map("id", nextId++, "value", value));
                }
                Map<String, Object> tag = map("id", nextId++, "name", request.get("name"), "type", request.get("type"), "choices", choices);
                ((List<Object>) dataset.get("tags")).add(tag);
                return tag;
            }
            case "PUT /dataset/{id}/tag/{id}": {
                Map<String, Object> tag = find((List<Map<String, Object>>) dataset.get("tags"), ids.get(1));
                List<Object> choices = new ArrayList<>();
                for (Map<String, Object> choice : (List<Map<String, Object>>) request.get("choices")) {
                    choices.add(map("id", choice.get("choiceId") != null ? choice.get("choiceId") : nextId++, "value", choice.get("choiceValue")));
                }
                tag.put("name", request.get("name"));
                tag.put("choices", choices);
                return tag;
            }
            case "PUT /dataset/{id}/doc/{id}/tag":
            case "GET /dataset/{id}/doc/{id}/tag": {
                String docId = path.split("/")[4];
                Map<String, Object> doc = (Map<String, Object>) ((Map<?, ?>) dataset.get("docs")).get(docId);
                if (doc == null) {
                    return null;
                }
                List<Object> choiceIds = (List<Object>) ((Map<String, Object>) dataset.get("docTags")).computeIfAbsent(docId, id -> new ArrayList<>());
                if (method.equals("PUT")) {
                    choiceIds.add(request.get("tagChoiceId"));
                    return map();
                }
                return page(tagChoices(dataset, docId), query);
            }
            case "POST /dataset/{id}/search": {
                String lucene = (String) ((Map<?, ?>) request.get("query")).get("query");
                Matcher notebook = Pattern.compile("notebook:\"(\\d+)\"").matcher(lucene);
                List<Object> notebookDocs = notebook.find() ? (List<Object>) find((List<Map<String, Object>>) dataset.get("notebooks"), Long.parseLong(notebook.group(1))).get("docs") : null;
                if (notebookDocs == null && !lucene.contains("*:*")) {
                    throw new IllegalArgumentException("Only *:* and notebook: queries are stood in");
                }
                List<Map<String, Object>> results = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> doc : ((Map<String, Map<String, Object>>) dataset.get("docs")).entrySet()) {
                    if (notebookDocs != null && !notebookDocs.contains(doc.getKey())) {
                        continue;
                    }
                    Map<String, Object> fields = new LinkedHashMap<>();
                    for (Object field : (List<?>) request.get("fields")) {
                        if (doc.getValue().containsKey(field)) {
                            fields.put((String) field, doc.getValue().get(field));
                        }
                    }
                    List<Map<String, Object>> choices = tagChoices(dataset, doc.getKey());
                    results.add(map("id", doc.getKey(), "fields", fields, "tagChoiceSummaries", map("count", choices.size(), "totalResults", choices.size(), "results", choices)));
                }
                return page(results, Map.of("start", String.valueOf(request.get("start")), "count", String.valueOf(request.get("count"))));
            }
            default:
                return null;
        }
    }

    private Map<String, Object> dataset(String name, List<Object> groupIds, Map<String, Object> settings) {
        Map<String, Object> dataset = map("id", nextId++, "name", name, "buildState", "CREATED", "autoDeploy", settings.get("autoDeploy"),
                "autoRunModelsInfo", settings.get("autoRunModelsInfo"), "groups", new ArrayList<>(groupIds), "ingestConfig", map(),
                "fieldmap", null, "docs", new LinkedHashMap<>(), "tags", new ArrayList<>(), "docTags", new LinkedHashMap<>(), "notebooks", new ArrayList<>());
        datasets.add(dataset);
        return dataset;
    }

    /** A dataset as the API shows it: its settings and the fields of its field map as facets. */
    private static Map<String, Object> view(Map<String, Object> dataset) {
        List<Object> facets = new ArrayList<>();
        Map<?, ?> fieldmap = (Map<?, ?>) dataset.get("fieldmap");
        for (Object field : fieldmap == null ? List.of() : (List<?>) fieldmap.get("fields")) {
            facets.add(map("name", ((Map<?, ?>) field).get("name"), "type", "StringField"));
        }
        return map("id", dataset.get("id"), "name", dataset.get("name"), "buildState", dataset.get("buildState"), "autoDeploy", dataset.get("autoDeploy"),
                "autoRunModelsInfo", dataset.get("autoRunModelsInfo"), "facets", facets);
    }

    private static List<Map<String, Object>> view(List<Map<String, Object>> datasets) {
        List<Map<String, Object>> views = new ArrayList<>();
        datasets.forEach(dataset -> views.add(view(dataset)));
        return views;
    }

    private static List<Map<String, Object>> tagChoices(Map<String, Object> dataset, String docId) {
        List<Map<String, Object>> choices = new ArrayList<>();
        for (Object choiceId : ((Map<String, List<Object>>) dataset.get("docTags")).getOrDefault(docId, List.of())) {
            for (Map<String, Object> tag : (List<Map<String, Object>>) dataset.get("tags")) {
                for (Map<String, Object> choice : (List<Map<String, Object>>) tag.get("choices")) {
                    if (((Number) choice.get("id")).longValue() == ((Number) choiceId).longValue()) {
                        choices.add(map("tagId", tag.get("id"), "tagName", tag.get("name"), "choiceId", choice.get("id"), "choiceValue", choice.get("value")));
                    }
                }
            }
        }
        return choices;
    }

    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> query) {
        int start = Math.min(all.size(), Integer.parseInt(query.getOrDefault("start", "0")));
        List<Map<String, Object>> results = all.subList(start, Math.min(all.size(), start + Integer.parseInt(query.getOrDefault("count", "1000"))));
        return map("start", start, "count", results.size(), "totalResults", all.size(), "results", new ArrayList<>(results));
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, long id) {
        return list.stream().filter(element -> ((Number) element.get("id")).longValue() == id).findFirst().orElse(null);
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = JSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
