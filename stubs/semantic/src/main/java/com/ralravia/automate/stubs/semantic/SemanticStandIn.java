package com.ralravia.automate.stubs.semantic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the semantic search service (not the product, and no embedding model): it answers
 * GET /ping, the one call our code makes, with the status of the models it was started with. It
 * needs the JDK alone: {@code java SemanticStandIn.java <port> [model ...]}.
 */
public class SemanticStandIn implements AutoCloseable {
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        String[] models = java.util.Arrays.copyOfRange(args, 1, args.length);
        SemanticStandIn semantic = new SemanticStandIn(Integer.parseInt(args[0]), models.length > 0 ? models : new String[] {"text-embeddings"});
        System.out.println("Semantic stand-in at " + semantic.url());
    }

    public SemanticStandIn(int port, String... models) throws IOException {
        StringBuilder status = new StringBuilder("{");
        for (String model : models) {
            status.append(status.length() > 1 ? "," : "").append('"').append(model.replace("\"", "")).append("\":{\"status\":\"ready\"}");
        }
        byte[] ping = status.append('}').toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/ping");
            byte[] answer = found ? ping : "{\"detail\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
