package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationOperationTest {

    @Test
    void aConfigurationOperationOfAWorkflowFileEndsAndTheWorkflowGoesOn(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "The quarterly budget", "lunch.txt", "Lunch")) {
            // The configuration element ends FINISHED as operation 0 and does not stop the tag
            // operation after it, which tags only memo.txt.
            support.run("<configuration><promptAtExecution>false</promptAtExecution></configuration>"
                    + "<tagItems><scope>budget</scope><tagName>Reviewed</tagName></tagItems>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertEquals(ExecutionState.FINISHED, support.execution.getWorkflow().getOperations().get(0).executionState);
            assertEquals(List.of("memo.txt"), support.names("tag:Reviewed"));
        }
    }
}
