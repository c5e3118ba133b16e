package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationTextsTest {

    @Test
    void prerequisitesNameTheMissingPrecedingOperationsAndExportsTheirStage(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            // All three modules are licensed, so the only errors left are the missing preceding
            // operations.
            support.licenceInfo.setModules(Set.of("WORKFLOW_ENGINE", "RELATIVITY_REVIEW", "DISCOVER_ADVANCED", "ELASTICSEARCH"));
            support.run("<createRelativityFolders/><discoverRetrieveMetadata/><esExport/>");
            List<Operation> operations = support.execution.getWorkflow().getOperations();
            assertEquals("Missing configure Relativity connection operation, Missing Relativity set workspace operation",
                    operations.get(0).getErrorMessage());
            // startsWith, because more text may follow the two names.
            assertTrue(operations.get(1).getErrorMessage().startsWith("Missing configure Discover connection operation, Missing use Discover case operation"),
                    operations.get(1).getErrorMessage());
            assertEquals("Missing Elastic Search configure operation", operations.get(2).getErrorMessage());

            // The licence drops to the engine alone. The same support and case are reused for a
            // second run.
            support.licenceInfo.setModules(Set.of("WORKFLOW_ENGINE"));
            support.run("<exportItems><scope>name:memo.txt</scope><exportFolder>" + temp.resolve("out") + "</exportFolder></exportItems>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            String runningLog = support.runningLog(0);
            // The running log names the item by its evidence path.
            assertTrue(runningLog.contains("Exporting: Evidence 1/evidence/memo.txt"), runningLog);
        }
    }
}
