package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;

import java.io.File;
import java.nio.file.Path;

import nuix.Case;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaseOperationsTest {

    @Test
    void useCaseCreatesACaseInItsFolder(@TempDir Path temp) throws Exception {
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            File created = temp.resolve("created").toFile();
            support.run("<useCase><caseLocation>" + created + "</caseLocation><method>CREATE</method>"
                    + "<caseType>SIMPLE</caseType><caseBackend>CLASSIC</caseBackend><predefined>true</predefined></useCase>");
            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            Case nuixCase = support.engine.getUtilities().getCaseFactory().open(created);
            assertEquals("created", nuixCase.getName());
        }
    }
}
