package com.ralravia.automate.stubs.aws;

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
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the AWS EC2 service (Query API over HTTP, XML answers), holding in memory the
 * instances it is asked to run. It answers only the calls AwsResourcePoolWorker makes:
 * DescribeAccountAttributes, RunInstances, DescribeInstances, DescribeInstanceStatus,
 * StartInstances, StopInstances and TerminateInstances. Requests are not authenticated.
 * Start: {@code java -cp stubs/aws/target/classes com.ralravia.automate.stubs.aws.Ec2StandIn [port]}.
 */
public class Ec2StandIn implements AutoCloseable {
    private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";

    /** An instance: its id, state code/name (0 pending, 16 running, 48 terminated, 80 stopped) and tags. */
    public static final class Instance {
        public final String id;
        public final String launchTemplateId;
        public final Map<String, String> tags = new LinkedHashMap<>();
        public volatile int code = 16;

        Instance(String id, String launchTemplateId) {
            this.id = id;
            this.launchTemplateId = launchTemplateId;
        }

        public String state() {
            switch (code) {
                case 0: return "pending";
                case 48: return "terminated";
                case 64: return "stopping";
                case 80: return "stopped";
                default: return "running";
            }
        }
    }

    public final Map<String, Instance> instances = new LinkedHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final HttpServer http;

    public Ec2StandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Ec2StandIn ec2 = new Ec2StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("EC2 stand-in at " + ec2.endpoint());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getRawQuery() != null) {
            query = exchange.getRequestURI().getRawQuery() + "&" + query;
        }
        Map<String, String> p = new TreeMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                p.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String action = p.getOrDefault("Action", "");
        StringBuilder body = new StringBuilder();
        int status = 200;
        switch (action) {
            case "DescribeAccountAttributes":
                body.append("<accountAttributeSet><item><attributeName>supported-platforms</attributeName>"
                        + "<attributeValueSet><item><attributeValue>VPC</attributeValue></item></attributeValueSet></item></accountAttributeSet>");
                break;
            case "RunInstances": {
                int count = Integer.parseInt(p.getOrDefault("MaxCount", "1"));
                body.append("<reservationId>r-").append(counter.incrementAndGet()).append("</reservationId><ownerId>0</ownerId><instancesSet>");
                for (int i = 0; i < count; i++) {
                    Instance instance = new Instance(String.format("i-%017d", counter.incrementAndGet()), p.get("LaunchTemplate.LaunchTemplateId"));
                    for (int t = 1; p.containsKey("TagSpecification.1.Tag." + t + ".Key"); t++) {
                        instance.tags.put(p.get("TagSpecification.1.Tag." + t + ".Key"), p.get("TagSpecification.1.Tag." + t + ".Value"));
                    }
                    instances.put(instance.id, instance);
                    instanceXml(body, instance);
                }
                body.append("</instancesSet>");
                break;
            }
            case "DescribeInstances":
                body.append("<reservationSet>");
                for (Instance instance : selected(p)) {
                    body.append("<item><reservationId>r-0</reservationId><ownerId>0</ownerId><instancesSet>");
                    instanceXml(body, instance);
                    body.append("</instancesSet></item>");
                }
                body.append("</reservationSet>");
                break;
            case "DescribeInstanceStatus":
                body.append("<instanceStatusSet>");
                for (Instance instance : selected(p)) {
                    body.append("<item><instanceId>").append(instance.id).append("</instanceId>");
                    stateXml(body, "instanceState", instance);
                    body.append("</item>");
                }
                body.append("</instanceStatusSet>");
                break;
            case "StartInstances":
            case "StopInstances":
            case "TerminateInstances": {
                body.append("<instancesSet>");
                for (Instance instance : selected(p)) {
                    body.append("<item><instanceId>").append(instance.id).append("</instanceId>");
                    stateXml(body, "previousState", instance);
                    instance.code = action.equals("StartInstances") ? 16 : action.equals("StopInstances") ? 80 : 48;
                    stateXml(body, "currentState", instance);
                    body.append("</item>");
                }
                body.append("</instancesSet>");
                break;
            }
            default:
                status = 400;
                body.append("<Errors><Error><Code>InvalidAction</Code><Message>").append(action).append(" is not answered here</Message></Error></Errors>");
        }
        String xml = status == 200
                ? "<" + action + "Response xmlns=\"" + NS + "\"><requestId>" + counter.incrementAndGet() + "</requestId>" + body + "</" + action + "Response>"
                : "<Response>" + body + "<RequestID>0</RequestID></Response>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The instances named by InstanceId.N, or matching every Filter.N (tag:key = one of Value.M), or all. */
    private List<Instance> selected(Map<String, String> p) {
        List<Instance> result = new ArrayList<>();
        for (Instance instance : instances.values()) {
            boolean named = !p.containsKey("InstanceId.1");
            for (int i = 1; p.containsKey("InstanceId." + i); i++) {
                named |= p.get("InstanceId." + i).equals(instance.id);
            }
            boolean filtered = true;
            for (int f = 1; p.containsKey("Filter." + f + ".Name"); f++) {
                String name = p.get("Filter." + f + ".Name");
                String value = name.startsWith("tag:") ? instance.tags.get(name.substring(4)) : null;
                boolean any = false;
                for (int v = 1; p.containsKey("Filter." + f + ".Value." + v); v++) {
                    any |= p.get("Filter." + f + ".Value." + v).equals(value);
                }
                filtered &= any;
            }
            if (named && filtered) {
                result.add(instance);
            }
        }
        return result;
    }

    private static void instanceXml(StringBuilder body, Instance instance) {
        body.append("<item><instanceId>").append(instance.id).append("</instanceId>");
        stateXml(body, "instanceState", instance);
        body.append("<privateDnsName>127.0.0.1</privateDnsName><privateIpAddress>127.0.0.1</privateIpAddress>"
                + "<dnsName>localhost</dnsName><ipAddress>127.0.0.1</ipAddress><tagSet>");
        instance.tags.forEach((key, value) -> body.append("<item><key>").append(key).append("</key><value>").append(value).append("</value></item>"));
        body.append("</tagSet></item>");
    }

    private static void stateXml(StringBuilder body, String element, Instance instance) {
        body.append("<").append(element).append("><code>").append(instance.code).append("</code><name>")
                .append(instance.state()).append("</name></").append(element).append(">");
    }
}
