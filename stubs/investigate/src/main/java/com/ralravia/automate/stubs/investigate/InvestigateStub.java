/*
 * Stand-in for the Investigate service (svc/...), over HTTP on this machine. Not the service: it
 * keeps in memory what it is sent and answers from it, for the calls the project makes only: the
 * signed-in user (svc/authenticatedUser), the groups (svc/groups) and adding groups to a case
 * (svc/caseGroups/{case GUID}/add). The groups are the names given when it starts.
 *
 * Start: java -cp "stubs/investigate/target/investigate-1.0.0-SNAPSHOT.jar:stubs/investigate/target/lib/*"
 *        com.ralravia.automate.stubs.investigate.InvestigateStub [port [group name ...]]
 */
package com.ralravia.automate.stubs.investigate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InvestigateStub implements AutoCloseable {
    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final List<Map<String, Object>> groups = new ArrayList<>();
    /** Group ids by case GUID. */
    private final Map<String, Set<Integer>> caseGroups = new ConcurrentHashMap<>();

    public InvestigateStub(int port, String... groupNames) throws IOException {
        for (String groupName : groupNames) {
            groups.add(Map.of("groupId", groups.size() + 1, "name", groupName));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/svc/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        InvestigateStub stub = new InvestigateStub(args.length > 0 ? Integer.parseInt(args[0]) : 8093,
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("Investigate stand-in at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The ids of the groups added to the case. */
    public Set<Integer> caseGroups(String caseGuid) {
        return caseGroups.getOrDefault(caseGuid, Set.of());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/svc/authenticatedUser")) {
            send(exchange, 200, Map.of("username", "investigate"));
        } else if (path.equals("/svc/groups")) {
            send(exchange, 200, groups);
        } else if (path.matches("/svc/caseGroups/[^/]+/add") && exchange.getRequestMethod().equals("POST")) {
            String caseGuid = path.split("/")[3];
            for (Object groupId : (List<?>) json.readValue(body, Map.class).get("groupIds")) {
                caseGroups.computeIfAbsent(caseGuid, k -> ConcurrentHashMap.newKeySet()).add(((Number) groupId).intValue());
            }
            send(exchange, 200, Map.of("caseGuid", caseGuid, "groupIds", caseGroups.get(caseGuid)));
        } else {
            send(exchange, 404, Map.of("error", "No such resource: " + path));
        }
    }

    private void send(HttpExchange exchange, int status, Object value) throws IOException {
        byte[] bytes = json.writeValueAsBytes(value);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
