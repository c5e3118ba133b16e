package com.ralravia.automate.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.job.JobRequiredProfile;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureNuixOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.RelativityRunScriptOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenerateDuplicateFieldsOperation;
import com.ralravia.automate.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.SerializerFactory;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WorkflowTest {
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private static final String WORKFLOW_FILE = "<workflow>\n"
            + "  <name>Intake</name>\n"
            + "  <description>Sets the matter</description>\n"
            + "  <operations>\n"
            + "    <configureParameters>\n"
            + "      <notes>first step</notes>\n"
            + "      <staticParameters>\n"
            + "        <parameter>\n"
            + "          <name>{matter_id}</name>\n"
            + "          <value>M-100</value>\n"
            + "        </parameter>\n"
            + "      </staticParameters>\n"
            + "    </configureParameters>\n"
            + "  </operations>\n"
            + "</workflow>\n";

    @Test
    void workflowFileIsReadAndWrittenBack() throws Exception {
        Workflow workflow = Workflow.fromXml(WORKFLOW_FILE);
        assertWorkflow(workflow);

        Workflow reread = Workflow.fromXml(workflow.toXml());
        assertWorkflow(reread);
    }

    @Test
    void aRelativityScriptWithoutALegacyExportPathWritesNoReport() throws Exception {
        Workflow workflow = Workflow.fromXml("<workflow><name>Script</name><operations><relativityRunScript>"
                + "<scriptIdentifier>Count Documents</scriptIdentifier></relativityRunScript></operations></workflow>");
        RelativityRunScriptOperation operation = assertInstanceOf(RelativityRunScriptOperation.class, workflow.getOperations().get(0));
        assertFalse(operation.writeOutput);
        assertEquals("", operation.outputLocation);
    }

    @Test
    void duplicateFieldsAndPrintedImagesRequireTheirProfilesByType() {
        ConfigureNuixOperation configure = new ConfigureNuixOperation();
        configure.requireFilesInExecutionProfile = true;
        GenerateDuplicateFieldsOperation duplicates = new GenerateDuplicateFieldsOperation();
        duplicates.fieldMetadataProfileName = "Fields";
        GeneratePrintedImagesOperation images = new GeneratePrintedImagesOperation();
        images.imagingProfile = "Images";
        Workflow workflow = new Workflow("Profiles");
        workflow.getOperations().addAll(List.of(configure, duplicates, images));

        List<JobRequiredProfile> profiles = workflow.getRequiredNuixProfiles();
        assertTrue(profiles.contains(new JobRequiredProfile("Fields", LibraryNuixFileType.METADATA_PROFILE)), String.valueOf(profiles));
        assertTrue(profiles.contains(new JobRequiredProfile("Images", LibraryNuixFileType.IMAGING_PROFILE)), String.valueOf(profiles));
    }

    /** A workflow execution with no case, as the Engine program makes one before a job opens its case, behind the licence. */
    private static WorkflowExecution execution() {
        ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, new Parameters(), null);
        executionContext.licenceInfo = new LicenceInfo();
        executionContext.licenceInfo.setEditions(new HashSet<>());
        executionContext.licenceInfo.setModules(new HashSet<>(Set.of("WORKFLOW_ENGINE")));
        return new WorkflowExecution(executionContext);
    }

    private static ScriptOperation script(String code) {
        ScriptOperation script = new ScriptOperation();
        script.scriptCode = code;
        return script;
    }

    private static void runToTheEnd(WorkflowExecution execution) throws Exception {
        execution.runWorkflow(true);
        long deadline = System.currentTimeMillis() + 60000;
        while (execution.isWorkflowRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    void aWorkflowPausedInItsFirstOperationResumesAfterIt() throws Exception {
        Workflow workflow = new Workflow("Paused");
        workflow.getOperations().addAll(List.of(script("workflowExecution.pause()"), script("'second'")));
        WorkflowExecution paused = execution();
        paused.openWorkflow(SerializerFactory.getSerializer().serialize(workflow));
        runToTheEnd(paused);
        assertEquals(ExecutionState.PAUSED, paused.getExecutionState(), paused.getExecutionLog());

        WorkflowExecution resumed = execution();
        resumed.openWorkflowSavedSate(paused.saveState());
        runToTheEnd(resumed);

        assertEquals(ExecutionState.FINISHED, resumed.getExecutionState(), resumed.getExecutionLog());
        // Run as a resume (which reopens a case the workflow had open), not as a fresh start
        assertTrue(resumed.getExecutionLog().contains(iu.getString("WorkflowExecution.Log.VerifyingResumePrerequisites")), resumed.getExecutionLog());
    }

    @Test
    void aWorkflowNotYetRunCanBePaused() throws Exception {
        WorkflowExecution execution = execution();
        execution.openWorkflow(WORKFLOW_FILE);
        execution.pauseWorkflow();
        assertEquals(ExecutionState.PAUSED, execution.getExecutionState());
    }

    private static void assertWorkflow(Workflow workflow) throws Exception {
        assertEquals("Intake", workflow.getName());
        assertEquals("Sets the matter", workflow.getDescription());
        assertEquals(1, workflow.getOperations().size());
        ConfigureParametersOperation operation = assertInstanceOf(ConfigureParametersOperation.class, workflow.getOperations().get(0));
        assertEquals("first step", operation.notes);
        assertEquals(1, operation.staticParameters.size());
        assertEquals("{matter_id}", operation.staticParameters.get(0).getName());
        assertEquals("M-100", operation.staticParameters.get(0).getValue());
    }

    @Test
    void aLockThatCannotBeTakenIsNotReportedAsHeld() throws Exception {
        HttpServer scheduler = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the lock is busy when tried, and has passed to this job when its place in line is given up
        scheduler.createContext("/", exchange -> {
            byte[] answer = String.valueOf(exchange.getRequestMethod().equals("DELETE")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        scheduler.start();
        try {
            Workflow workflow = new Workflow("Lock");
            workflow.getOperations().add(script("restAutomate.setBaseUrl('http://127.0.0.1:" + scheduler.getAddress().getPort()
                    + "'); restAutomate.setBearerToken('token'); 'held ' + workflowExecution.tryAcquireLock('Intake')"));
            WorkflowExecution execution = execution();
            execution.openWorkflow(SerializerFactory.getSerializer().serialize(workflow));
            runToTheEnd(execution);

            assertTrue(execution.getExecutionLog().contains(iu.getFormattedString("ScriptOperation.Log.ScriptReturnValue", "held false")), execution.getExecutionLog());
        } finally {
            scheduler.stop(0);
        }
    }
}
