/*
 * Stand-in for the Derby Control service, over HTTP on this machine. Not the service (which opens
 * a case's database for simultaneous access): it keeps the cases it is sent
 * (POST svc/derbyServers {caseId, casePath}, answered 201), the only call the project makes.
 *
 * Start: java -cp "stubs/derby-control/target/derby-control-1.0.0-SNAPSHOT.jar:stubs/derby-control/target/lib/*"
 *        com.ralravia.automate.stubs.derbycontrol.DerbyControlStub [port]
 */
package com.ralravia.automate.stubs.derbycontrol;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DerbyControlStub implements AutoCloseable {
    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final List<Map<String, Object>> derbyServers = new CopyOnWriteArrayList<>();

    public DerbyControlStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/svc/derbyServers", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DerbyControlStub stub = new DerbyControlStub(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
        System.out.println("Derby Control stand-in at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The cases sent, as {caseId, casePath}. */
    public List<Map<String, Object>> derbyServers() {
        return derbyServers;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, Object> caseInfo = json.readValue(exchange.getRequestBody(), Map.class);
            derbyServers.add(caseInfo);
            status = 201;
            answer = json.writeValueAsBytes(caseInfo);
        } else {
            status = 405;
            answer = json.writeValueAsBytes(Map.of("error", "Only POST"));
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
