package com.ralravia.automate.workflow.core.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureDiscoverConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DiscoverGenAiOperationsTest {

    @Test
    void configureConnectionReadsTheServiceVersionAndChecksTheTokenUser() throws Exception {
        Map<String, String> answers = Map.of(
                "/health/test", "{\"ServiceVersion\":\"5.1\"}",
                "/api/query", "{\"data\":{\"me\":{\"id\":7}}}");
        try (OperationTestSupport.RecordingService discover = new OperationTestSupport.RecordingService(answers)) {
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(("{\"apiUrl\":\"http://" + discover.address() + "/api/query\"}").getBytes(StandardCharsets.UTF_8)) + ".unsigned";
            ConfigureDiscoverConnectionOperation connect = new ConfigureDiscoverConnectionOperation();
            connect.useDiscoverService = false;
            connect.hostname = discover.address();
            connect.apiToken = token;
            ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false);

            Operation operation = OperationTestSupport.run(executionContext, connect);

            assertEquals(ExecutionState.FINISHED, operation.executionState, operation.getErrorMessage());
            assertEquals("5.1", executionContext.evalProtectedParameter("{discover_version}"));
            OperationTestSupport.Request me = discover.requests.get(1);
            assertEquals("POST /api/query", me.method + " " + me.path);
            assertEquals("Bearer " + token, me.header("Authorization"));
        }
    }
}
