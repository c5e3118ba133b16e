package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.CallApiOperation;
import com.ralravia.automate.workflow.core.execution.options.callapi.AuthType;
import com.ralravia.automate.workflow.core.execution.options.callapi.BodyType;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallApiWorkflowTest {

    @Test
    void callApiKeepsTheAnswerOfTheServerInItsParameters(@TempDir Path temp) throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers /echo with what it was sent, and its Authorization header; other paths are missing
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body).getBytes(StandardCharsets.UTF_8);
            // The body length must be sent before the body itself. Any path but /echo answers 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/echo") ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().add("WORKFLOW_NATIVE");
            CallApiOperation missing = new CallApiOperation();
            missing.verb = Verb.GET;
            missing.url = url + "/missing";
            // The 404 from "/missing" would stop the workflow without softFail. The log is checked
            // for it below.
            missing.softFail = true;
            // No verb is set here, and the assertion expects POST.
            CallApiOperation echo = new CallApiOperation();
            echo.url = url + "/echo";
            // The row holds name, value and an empty third field. The assertion expects
            // {case_name} to become "case".
            echo.parameters.add(new Object[] {"case", "{case_name}", ""});
            echo.authType = AuthType.BEARER_TOKEN;
            echo.bearerToken = "t1";
            echo.bodyRaw = "{\"memo\":\"budget\"}";

            support.run(missing, echo);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertTrue(support.execution.getExecutionLog().contains("API responded with HTTP/404"), support.execution.getExecutionLog());
            ExecutionContext context = support.execution.getExecutionContext();
            // The response code is read as a plain parameter, while the body is read only as a
            // protected one.
            assertEquals(List.of("200", "POST /echo?case=case Bearer t1 {\"memo\":\"budget\"}"),
                    List.of(context.evalParameters("{call_api_response_code}", null),
                            context.evalProtectedParameter("{call_api_response_body}")));
        } finally {
            // stop(0) closes the server at once, even if the test failed.
            server.stop(0);
        }
    }

    @Test
    void callApiSendsABinaryFileAsItsBytes(@TempDir Path temp) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with the bytes it was sent, written in hex
        server.createContext("/", exchange -> {
            byte[] answer = HexFormat.of().formatHex(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The bytes include 0, 0xFF and a lone 0x80. Decoding them as text would change them, and
        // the echoed hex would then differ.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF, (byte) 0xD8, (byte) 0x80};
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().add("WORKFLOW_NATIVE");
            CallApiOperation upload = new CallApiOperation();
            upload.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            upload.bodyType = BodyType.BINARY;
            upload.bodyFilelocation = Files.write(temp.resolve("image.png"), image).toString();

            support.run(upload);

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(HexFormat.of().formatHex(image), support.execution.getExecutionContext().evalProtectedParameter("{call_api_response_body}"));
        } finally {
            server.stop(0);
        }
    }
}
