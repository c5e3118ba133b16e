package com.ralravia.automate.stubs.genai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a generative AI service (not a model: none can be had here), one per protocol the
 * GenAI clients speak: OpenAI-compatible chat completions, Azure OpenAI deployments, Ollama chat
 * and Bedrock (Anthropic invoke and Converse). It keeps the requests it gets and answers each from
 * its messages, by rule: an entity extraction gets the entities of the asked types that
 * plain patterns find in the document; a message with images gets what each image is; any other
 * message gets its document's word count and first line. It needs Gson on the class path:
 * {@code java GenAiStandIn <openai|azure|ollama|bedrock> <port> [key]}.
 */
public class GenAiStandIn implements AutoCloseable {
    /** Reads and writes JSON (numbers are read as Long or Double). */
    private static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /** The protocols stood in for. */
    public enum Protocol { OPENAI, AZURE, OLLAMA, BEDROCK }

    private static final Map<String, Pattern> ENTITIES = Map.of(
            "Email Address", Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"),
            "IP Address", Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"),
            "Date", Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b"),
            "Monetary Value", Pattern.compile("\\$\\d[\\d,]*(\\.\\d+)?"),
            "URL", Pattern.compile("https?://\\S+"));
    private static final Pattern DOCUMENT = Pattern.compile("<\\|doc_start\\|>\n(.*?)<\\|doc_end\\|>", Pattern.DOTALL);
    private final Protocol protocol;
    private final String key;
    private final HttpServer server;
    private final List<Map<String, Object>> requests = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        GenAiStandIn genAi = new GenAiStandIn(Protocol.valueOf(args[0].toUpperCase()), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("GenAI " + args[0] + " stand-in at http://127.0.0.1:" + genAi.port());
    }

    /** A stand-in that asks for the key (bearer token, api-key header, or access key id of the signature) when one is given. */
    public GenAiStandIn(Protocol protocol, int port, String key) throws IOException {
        this.protocol = protocol;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL the service setting takes for this protocol (Azure: of the given deployment). */
    public String url(String deployment) {
        String base = "http://127.0.0.1:" + port();
        switch (protocol) {
            case OPENAI: return base + "/v1";
            case AZURE: return base + "/openai/deployments/" + deployment + "/chat/completions";
            case OLLAMA: return base + "/api/chat";
            default: return base;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\":{\"message\":" + JSON.toJson(String.valueOf(e)) + "}}");
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (key != null && !authorized(exchange)) {
            send(exchange, 401, "{\"error\":{\"message\":\"Incorrect API key provided\",\"type\":\"invalid_request_error\",\"code\":\"invalid_api_key\"}}");
            return;
        }
        boolean post = exchange.getRequestMethod().equals("POST");
        String model = null;
        Matcher bedrock = Pattern.compile("/model/([^/]+)/(invoke|converse)").matcher(path);
        // The query string is never read, so the api-version parameter that Azure OpenAI requires
        // is not checked.
        if (protocol == Protocol.OPENAI && post && path.endsWith("/chat/completions")
                || protocol == Protocol.AZURE && post && path.matches("/openai/deployments/[^/]+/chat/completions")
                || protocol == Protocol.OLLAMA && post && path.equals("/api/chat")
                || protocol == Protocol.BEDROCK && post && bedrock.matches()) {
            Map<String, Object> request = (Map<String, Object>) JSON.fromJson(body, Object.class);
            requests.add(request);
            model = protocol == Protocol.AZURE ? path.split("/")[3] : protocol == Protocol.BEDROCK ? bedrock.group(1) : (String) request.get("model");
            String answer = answer(request);
            // Usage here counts whitespace-separated words of the whole request body, JSON keys
            // included, not the tokens the services count.
            int in = words(body);
            int out = words(answer);
            switch (protocol) {
                case OLLAMA:
                    // The answer is always one finished object, with the stream flag ignored;
                    // Ollama streams /api/chat in chunks unless the request sets stream to false.
                    send(exchange, 200, JSON.toJson(map("model", model, "created_at", Instant.now().toString(), "message", map("role", "assistant", "content", answer),
                            "done", true, "prompt_eval_count", in, "eval_count", out)));
                    break;
                case BEDROCK:
                    send(exchange, 200, JSON.toJson(bedrock.group(2).equals("invoke")
                            ? map("id", "msg-" + requests.size(), "type", "message", "role", "assistant", "model", model,
                                    "content", List.of(map("type", "text", "text", answer)), "stop_reason", "end_turn",
                                    "usage", map("input_tokens", in, "output_tokens", out))
                            : map("output", map("message", map("role", "assistant", "content", List.of(map("text", answer)))), "stopReason", "end_turn",
                                    "usage", map("inputTokens", in, "outputTokens", out, "totalTokens", in + out))));
                    break;
                default:
                    send(exchange, 200, JSON.toJson(map("id", "chatcmpl-" + requests.size(), "object", "chat.completion", "created", Instant.now().getEpochSecond(),
                            "model", model, "choices", List.of(map("index", 0, "message", map("role", "assistant", "content", answer), "finish_reason", "stop")),
                            "usage", map("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out))));
            }
        } else if (!post && protocol == Protocol.OPENAI && path.endsWith("/models")) {
            send(exchange, 200, JSON.toJson(map("object", "list", "data", List.of(map("id", "stand-in", "object", "model", "owned_by", "stand-in")))));
        } else if (!post && protocol == Protocol.OLLAMA && path.equals("/api/tags")) {
            send(exchange, 200, JSON.toJson(map("models", List.of(map("name", "stand-in", "model", "stand-in")))));
        } else if (!post && protocol == Protocol.BEDROCK && (path.equals("/foundation-models") || path.equals("/custom-models"))) {
            send(exchange, 200, JSON.toJson(map("modelSummaries", path.equals("/custom-models") ? List.of()
                    : List.of(map("modelId", "stand-in", "modelName", "stand-in", "inputModalities", List.of("TEXT", "IMAGE"), "outputModalities", List.of("TEXT"))))));
        } else {
            send(exchange, 404, "{\"error\":{\"message\":\"" + exchange.getRequestMethod() + " " + path + " is not stood in\"}}");
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        switch (protocol) {
            case AZURE: return key.equals(exchange.getRequestHeaders().getFirst("api-key"));
            // Bedrock verifies the whole SigV4 signature; this stub compares only the access key
            // id in the Credential field and ignores the signature.
            case BEDROCK: return authorization != null && (authorization.equals("Bearer " + key)
                    || authorization.startsWith("AWS4-HMAC-SHA256 Credential=" + key + "/"));
            default: return ("Bearer " + key).equals(authorization);
        }
    }

    /** The answer to the messages of the request (the documents in them, if marked), by the rules above. */
    static String answer(Map<String, Object> request) {
        StringBuilder text = new StringBuilder();
        List<String> images = new ArrayList<>();
        List<Map<String, Object>> messages = (List<Map<String, Object>>) request.get("messages");
        for (Map<String, Object> message : messages) {
            Object content = message.get("content");
            for (Object part : content instanceof List ? (List<?>) content : List.of(content)) {
                if (part instanceof String) {
                    text.append(part).append('\n');
                    continue;
                }
                Map<String, Object> block = (Map<String, Object>) part;
                text.append(block.get("text") != null ? block.get("text") + "\n" : "");
                // OpenAI image_url data URL, Anthropic base64 source, Converse image bytes
                Object image = block.get("image_url") != null ? ((Map<?, ?>) block.get("image_url")).get("url")
                        : block.get("source") != null ? ((Map<?, ?>) block.get("source")).get("data")
                        : block.get("image") != null ? ((Map<?, ?>) ((Map<?, ?>) block.get("image")).get("source")).get("bytes") : null;
                if (image != null) {
                    images.add((String) image);
                }
            }
            if (message.get("images") != null) {
                images.addAll((List<String>) message.get("images"));
            }
        }
        String prompt = text.toString();
        StringBuilder documents = new StringBuilder();
        for (Matcher m = DOCUMENT.matcher(prompt); m.find(); ) {
            documents.append(m.group(1).trim()).append('\n');
        }
        String document = (documents.length() > 0 ? documents.toString() : prompt).trim();
        int asked = prompt.indexOf("Extract entities of the following types");
        if (asked >= 0) {
            List<Object> found = new ArrayList<>();
            for (String type : prompt.substring(asked).split("\n")) {
                Pattern pattern = ENTITIES.get(type.trim());
                for (Matcher m = pattern == null ? null : pattern.matcher(document); m != null && m.find(); ) {
                    found.add(map("type", type.trim(), "value", m.group()));
                }
            }
            return JSON.toJson(found);
        }
        if (!images.isEmpty()) {
            StringBuilder described = new StringBuilder();
            for (String image : images) {
                String data = image.startsWith("data:") ? image.substring(image.indexOf(',') + 1) : image;
                String type = image.startsWith("data:") ? image.substring(5, image.indexOf(';')) : "image";
                described.append(described.length() > 0 ? "\n" : "").append(type).append(" of ").append(Base64.getDecoder().decode(data).length).append(" bytes");
            }
            return described.toString();
        }
        return words(document) + " words. First line: " + document.split("\n", 2)[0];
    }

    private static int words(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
