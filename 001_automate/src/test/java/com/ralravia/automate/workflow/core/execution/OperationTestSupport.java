package com.ralravia.automate.workflow.core.execution;

import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.ThirdPartyServiceOperation;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.ReflectionUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs an operation inside a workflow execution, and records the HTTP requests an operation sends
 * to a service.
 */
final class OperationTestSupport {

    private OperationTestSupport() {
    }

    /**
     * Opens a workflow holding the operation in a workflow execution and starts its implementation
     * the way the execution does once the workflow's prerequisites (the product licence among them)
     * are met, then waits for it to end.
     */
    static Operation run(ExecutionContext executionContext, Operation operation) throws Exception {
        return run(executionContext, operation, Map.of());
    }

    /**
     * As {@link #run(ExecutionContext, Operation)}, handing the operation the outside services the
     * execution would get from the Scheduler.
     */
    static Operation run(ExecutionContext executionContext, Operation operation,
                         Map<String, ThirdPartyService> thirdPartyServices) throws Exception {
        WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
        Workflow workflow = new Workflow("test");
        workflow.getOperations().add(operation);
        workflowExecution.openWorkflow(workflow);
        workflowExecution.setNextWorkflowExecutionPosition(0);
        Operation implementation = ReflectionUtils.getOperationImplementation(operation);
        workflow.getOperations().set(0, implementation);
        if (implementation instanceof ThirdPartyServiceOperation) {
            ((ThirdPartyServiceOperation) implementation).setThirdPartyServices(thirdPartyServices);
        }
        implementation.beforeStart(executionContext, 1, 1);
        implementation.start(executionContext, 1, 1);
        long deadline = System.currentTimeMillis() + 30000;
        while (!implementation.finishedRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return implementation;
    }

    /** A request as the service received it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, List<String>> headers;
        final String body;

        Request(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /**
     * A local HTTP service that records every request and answers each path with the given JSON
     * (404 for other paths).
     */
    static final class RecordingService implements AutoCloseable {
        final List<Request> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        RecordingService(Map<String, String> answers) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders(), body));
                String answer = answers.get(exchange.getRequestURI().getPath());
                byte[] bytes = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        /** host:port of the service. */
        String address() {
            return "127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
