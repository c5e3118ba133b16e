package com.ralravia.automate.workflow.core.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureRelativityConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelativityOperationsTest {

    private static final String VERSION_PATH = "/relativity.rest/api/Relativity.Services.InstanceDetails.IInstanceDetailsModule/InstanceDetailsService/GetRelativityVersionAsync";

    @Test
    void configureConnectionAsksTheInstanceForItsVersionWithTheGivenCredentials() throws Exception {
        try (OperationTestSupport.RecordingService relativity = new OperationTestSupport.RecordingService(Map.of(VERSION_PATH, "\"12.3.1\""))) {
            ConfigureRelativityConnectionOperation connect = new ConfigureRelativityConnectionOperation();
            connect.useRelativityService = false;
            connect.hostname = relativity.address();
            connect.endpointType = EndpointType.HTTP;
            connect.relativityRestVersion = RelativityRestVersion.REST_V1;
            connect.username = "svc@example.com";
            connect.password = "secret";
            ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false);

            Operation operation = OperationTestSupport.run(executionContext, connect);

            assertEquals(ExecutionState.FINISHED, operation.executionState, operation.getErrorMessage());
            OperationTestSupport.Request request = relativity.requests.get(0);
            assertEquals("POST " + VERSION_PATH, request.method + " " + request.path);
            assertEquals("Basic " + Base64.getEncoder().encodeToString("svc@example.com:secret".getBytes(StandardCharsets.UTF_8)),
                    request.header("Authorization"));
            assertEquals(relativity.address(), executionContext.evalProtectedParameter("{wfn_relativity_hostname}"));
            assertEquals("REST_V1", executionContext.evalProtectedParameter("{wfn_relativity_rest_version}"));
        }
    }
}
