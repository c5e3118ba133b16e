package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.ThirdPartyServiceOperation;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.SerializerFactory;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/** A job's workflow run as the Engine program runs it. */
final class EngineWorkflowRun {

    /**
     * Holds only the static run method; it is never instantiated.
     */
    private EngineWorkflowRun() {
    }

    /**
     * Runs a workflow of the operations (saved as a workflow file is saved) unattended in the context: beforeInitialized
     * runs as the workflow is initialized, each operation of a third-party service is handed the job's services before
     * it starts, and the run is awaited for up to a minute.
     */
    static WorkflowExecution run(ExecutionContext executionContext, Runnable beforeInitialized, Map<String, ThirdPartyService> services,
            Operation... operations) throws Exception {
        WorkflowExecution execution = new WorkflowExecution(executionContext);
        Workflow workflow = new Workflow("Test");
        workflow.getOperations().addAll(List.of(operations));
        // A dynamic proxy lets the run react to just two listener callbacks without implementing
        // the rest. Every other callback is answered with null.
        execution.addWorkflowExecutionListener((WorkflowExecutionListener) Proxy.newProxyInstance(WorkflowExecutionListener.class.getClassLoader(),
                new Class<?>[] {WorkflowExecutionListener.class}, (listener, method, args) -> {
                    if (method.getName().equals("beforeWorkflowExecutionInitialized")) {
                        beforeInitialized.run();
                    }
                    // args[1] is the operation about to start. Its services are set here, so they
                    // are in place before it runs.
                    if (method.getName().equals("beforeOperationStart") && args[1] instanceof ThirdPartyServiceOperation) {
                        ((ThirdPartyServiceOperation) args[1]).setThirdPartyServices(services);
                    }
                    return null;
                }));
        // The workflow is opened from its serialized form, so the operations go through the same
        // save-and-load path as a workflow file.
        execution.openWorkflow(SerializerFactory.getSerializer().serialize(workflow));
        execution.runWorkflow(true);
        // The run waits at most 60000 ms, polling every 50 ms. On timeout the execution is
        // returned still running, and callers see that in its state.
        long deadline = System.currentTimeMillis() + 60000;
        while (execution.isWorkflowRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return execution;
    }
}
