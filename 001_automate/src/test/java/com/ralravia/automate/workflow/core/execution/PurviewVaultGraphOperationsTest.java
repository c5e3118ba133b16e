package com.ralravia.automate.workflow.core.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.models.api.thirdparty.PurviewService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PurviewVaultGraphOperationsTest {

    @Test
    void configureConnectionReachesPurviewThroughTheSchedulerProxyOfItsService() throws Exception {
        // The proxy answers every call with an empty list: no signed-in user details, no cases.
        try (OperationTestSupport.RecordingService scheduler = new OperationTestSupport.RecordingService(
                Map.of("/api/v1/scheduler/resources/thirdPartyService/purview-1/apiProxy", "[]"))) {
            Parameters session = new Parameters();
            session.put(new StaticParameter("{scheduler_url}", "http://" + scheduler.address()));
            session.put(new StaticParameter("{job_bearer_token_protected}", "job-token"));
            ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, session);
            PurviewConfigureConnectionOperation connect = new PurviewConfigureConnectionOperation();
            connect.purviewServiceId = "purview-1";

            Operation operation = OperationTestSupport.run(executionContext, connect, Map.of("purview-1", new PurviewService()));

            assertEquals(ExecutionState.FINISHED, operation.executionState, operation.getErrorMessage());
            OperationTestSupport.Request request = scheduler.requests.get(0);
            assertEquals("POST /api/v1/scheduler/resources/thirdPartyService/purview-1/apiProxy", request.method + " " + request.path);
            assertEquals("Bearer job-token", request.header("Authorization"));
            assertTrue(request.body.contains("/me"), request.body);
            assertEquals("purview-1", executionContext.evalProtectedParameter("{purview_service_id}"));
        }
    }
}
