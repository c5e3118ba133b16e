// Stand-in for the EC2 service that AWS cloud resource pools command (AwsResourcePoolWorker). It is
// not a cloud: it holds the instances it is asked to launch and answers, in the EC2 Query API form
// the SDK reads, only the calls the worker makes: DescribeAccountAttributes, RunInstances,
// DescribeInstances, DescribeInstanceStatus, StartInstances, StopInstances, TerminateInstances.
// Launched instances run at once, stop and start when told; no machine is started.
package com.ralravia.automate.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Ec2Stub {

    private static final int RUNNING = 16, TERMINATED = 48, STOPPED = 80;

    private static class Instance {
        String id;
        String reservationId;
        String launchTemplateId;
        /**
         * New instances are running at once; EC2 reports a launched instance as pending first.
         */
        int state = RUNNING;
        Map<String, String> tags = new LinkedHashMap<>();
    }

    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private int lastId;

    /** Starts the stand-in on 127.0.0.1 at the port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        Ec2Stub stub = new Ec2Stub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5890);
        System.out.println("EC2 stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * No request signature is checked, unlike EC2, which rejects unsigned calls.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query == null ? body : query + "&" + body);
        String action = params.getOrDefault("Action", "");
        int status = 200;
        String xml;
        synchronized (this) {
            try {
                xml = answer(action, params);
            } catch (IllegalArgumentException e) {
                status = 400;
                String[] codeAndMessage = e.getMessage().split(": ", 2);
                xml = "<Response><Errors><Error><Code>" + codeAndMessage[0] + "</Code><Message>" + escape(codeAndMessage[1])
                        + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
            }
        }
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String action, Map<String, String> params) {
        StringBuilder xml = new StringBuilder();
        switch (action) {
            case "DescribeAccountAttributes":
                // No account limits are held: the set is empty.
                xml.append("<accountAttributeSet/>");
                break;
            case "RunInstances":
                xml.append(runInstances(params));
                break;
            case "DescribeInstances":
                xml.append("<reservationSet>");
                for (Instance instance : select(params)) {
                    // One reservation item is written per instance, even for instances of one
                    // reservation; EC2 groups them under a single item.
                    xml.append("<item><reservationId>").append(instance.reservationId).append("</reservationId><instancesSet>")
                            .append(describe(instance)).append("</instancesSet></item>");
                }
                xml.append("</reservationSet>");
                break;
            case "DescribeInstanceStatus":
                xml.append("<instanceStatusSet>");
                for (Instance instance : select(params)) {
                    if (instance.state == RUNNING || "true".equals(params.get("IncludeAllInstances"))) {
                        xml.append("<item><instanceId>").append(instance.id).append("</instanceId>")
                                .append(state("instanceState", instance.state)).append("</item>");
                    }
                }
                xml.append("</instanceStatusSet>");
                break;
            case "StartInstances":
                xml.append(change(params, STOPPED, RUNNING));
                break;
            case "StopInstances":
                xml.append(change(params, RUNNING, STOPPED));
                break;
            case "TerminateInstances":
                xml.append(change(params, -1, TERMINATED));
                break;
            default:
                throw new IllegalArgumentException("InvalidAction: The action " + action + " is not valid for this web service.");
        }
        return "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>" + UUID.randomUUID()
                + "</requestId>" + xml + "</" + action + "Response>";
    }

    private String runInstances(Map<String, String> params) {
        // Exactly MaxCount instances are launched and MinCount is ignored, where EC2 may launch
        // any number between the two.
        int count = Integer.parseInt(params.getOrDefault("MaxCount", "1"));
        String reservationId = String.format("r-%017x", ++lastId);
        StringBuilder xml = new StringBuilder("<reservationId>" + reservationId + "</reservationId><instancesSet>");
        for (int i = 0; i < count; i++) {
            Instance instance = new Instance();
            instance.id = String.format("i-%017x", ++lastId);
            instance.reservationId = reservationId;
            instance.launchTemplateId = params.get("LaunchTemplate.LaunchTemplateId");
            for (int s = 1; params.containsKey("TagSpecification." + s + ".ResourceType"); s++) {
                if (!"instance".equals(params.get("TagSpecification." + s + ".ResourceType"))) continue;
                for (int t = 1; params.containsKey("TagSpecification." + s + ".Tag." + t + ".Key"); t++) {
                    instance.tags.put(params.get("TagSpecification." + s + ".Tag." + t + ".Key"),
                            params.getOrDefault("TagSpecification." + s + ".Tag." + t + ".Value", ""));
                }
            }
            instances.put(instance.id, instance);
            xml.append(describe(instance));
        }
        return xml.append("</instancesSet>").toString();
    }

    /** The instances named by InstanceId.N (each must be known), else all, kept if they match every Filter.N. */
    private List<Instance> select(Map<String, String> params) {
        List<Instance> selected = new ArrayList<>();
        for (int n = 1; params.containsKey("InstanceId." + n); n++) {
            Instance instance = instances.get(params.get("InstanceId." + n));
            if (instance == null) {
                throw new IllegalArgumentException("InvalidInstanceID.NotFound: The instance ID '" + params.get("InstanceId." + n) + "' does not exist");
            }
            selected.add(instance);
        }
        if (!params.containsKey("InstanceId.1")) selected.addAll(instances.values());
        for (int f = 1; params.containsKey("Filter." + f + ".Name"); f++) {
            String name = params.get("Filter." + f + ".Name");
            List<String> values = new ArrayList<>();
            for (int v = 1; params.containsKey("Filter." + f + ".Value." + v); v++) values.add(params.get("Filter." + f + ".Value." + v));
            selected.removeIf(instance -> !values.contains(filterValue(instance, name)));
        }
        return selected;
    }

    private String filterValue(Instance instance, String filterName) {
        if (filterName.startsWith("tag:")) return instance.tags.get(filterName.substring(4));
        if (filterName.equals("instance-id")) return instance.id;
        if (filterName.equals("instance-state-name")) return stateName(instance.state);
        throw new IllegalArgumentException("InvalidParameterValue: The filter '" + filterName + "' is invalid");
    }

    private String change(Map<String, String> params, int from, int to) {
        StringBuilder xml = new StringBuilder("<instancesSet>");
        for (Instance instance : select(params)) {
            int previous = instance.state;
            if (previous != to) {
                if (previous == TERMINATED || (from >= 0 && previous != from)) {
                    throw new IllegalArgumentException("IncorrectInstanceState: The instance '" + instance.id + "' is not in a state from which it can be "
                            + stateName(to) + ".");
                }
                // The state changes at once; EC2 passes through stopping, pending or shutting-down
                // first.
                instance.state = to;
            }
            xml.append("<item><instanceId>").append(instance.id).append("</instanceId>").append(state("currentState", instance.state))
                    .append(state("previousState", previous)).append("</item>");
        }
        return xml.append("</instancesSet>").toString();
    }

    private String describe(Instance instance) {
        StringBuilder xml = new StringBuilder("<item><instanceId>" + instance.id + "</instanceId>" + state("instanceState", instance.state));
        if (instance.launchTemplateId != null) {
            xml.append("<launchTemplateId>").append(escape(instance.launchTemplateId)).append("</launchTemplateId>");
        }
        xml.append("<tagSet>");
        for (Map.Entry<String, String> tag : instance.tags.entrySet()) {
            xml.append("<item><key>").append(escape(tag.getKey())).append("</key><value>").append(escape(tag.getValue())).append("</value></item>");
        }
        return xml.append("</tagSet></item>").toString();
    }

    private static String state(String element, int code) {
        return "<" + element + "><code>" + code + "</code><name>" + stateName(code) + "</name></" + element + ">";
    }

    private static String stateName(int code) {
        switch (code) {
            case RUNNING: return "running";
            case TERMINATED: return "terminated";
            default: return "stopped";
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            params.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
