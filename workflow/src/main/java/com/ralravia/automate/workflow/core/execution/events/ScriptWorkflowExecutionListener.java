/*
 * Bridges workflow execution events to a user script in Python, JavaScript or Ruby, with the
 * engine chosen by file extension. The constructor exposes version strings, script parameters and
 * a script-facing wrapper of the workflow execution as engine-scope variables, routes the script's
 * output and error streams into the workflow log, then compiles and evaluates the file once.
 * Afterwards, state changes, progress and operation finishes go through triggerCallback, which
 * resolves the affected operation and calls a named top-level function in the script if it defines
 * one. All other listener events have empty bodies.
 */
package com.ralravia.automate.workflow.core.execution.events;

import com.google.common.io.Files;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptParameters;
import com.ralravia.automate.workflow.core.execution.script.ScriptWorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.UserCancelledException;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.LineOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptWorkflowExecutionListener implements WorkflowExecutionListener {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionListener.class);
    private ExecutionContext executionContext;
    private ScriptContext simpleScriptContext;
    private ScriptEngine scriptEngine;
    private ScriptWorkflowExecution scriptWorkflowExecution;
    /**
     * Assigned only after the script has been compiled and evaluated; triggerCallback checks it
     * for null before invoking anything.
     */
    private Invocable invocable;

    /**
     * Names of top-level functions the script may define; a script can define any subset, because
     * a missing function is skipped.
     */
    private final String WORKFLOW_EXECUTION_PROGRESS = "onWorkflowExecutionProgress";
    private final String OPERATION_FINISHED = "onOperationFinished";
    private final String WORKFLOW_EXECUTION_STATE_CHANGED = "onWorkflowExecutionStateChanged";

    /**
     * Instantiates a new Script Workflow Execution listener
     *
     * @param execScriptLocation The location of the script file.
     * @param executionContext The {@link ExecutionContext} used to contain values and information for the Automate application instance.
     */
    public ScriptWorkflowExecutionListener(String execScriptLocation, ExecutionContext executionContext) {
        this.executionContext = executionContext;
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        String fileExtension = Files.getFileExtension(execScriptLocation).toLowerCase();

        // The match ignores case, so run.PY selects the same engine as run.py; any other
        // extension, or none, throws before the context is touched.
        switch (Files.getFileExtension(execScriptLocation).toLowerCase()) {
            case "py":
                this.scriptEngine = scriptEngineManager.getEngineByName("python");
                break;
            case "js":
                this.scriptEngine = scriptEngineManager.getEngineByName("ECMAScript");
                break;
            case "rb":
                this.scriptEngine = scriptEngineManager.getEngineByName("ruby");
                break;
            default:
                throw new IllegalArgumentException("Cannot initialize Workflow Execution script. Unsupported script file extension " + fileExtension);
        }

        // The engine's own default context is modified, so the attributes and writers set below
        // are visible to every later eval and invokeFunction call on this engine.
        this.simpleScriptContext = this.scriptEngine.getContext();
        this.simpleScriptContext.setAttribute("AUTOMATE_VERSION", executionContext.getVersion(), ScriptContext.ENGINE_SCOPE);
        // NUIX_VERSION is bound only when the context carries a version, so a script reading it
        // must allow for it being absent.
        if(executionContext.nuixVersion != null) {
            this.simpleScriptContext.setAttribute("NUIX_VERSION", executionContext.nuixVersion.toString(), ScriptContext.ENGINE_SCOPE);
        }
        ScriptParameters scriptParameters = new ScriptParameters(executionContext, null);
        // The same parameters object is bound with and without a leading dollar sign, so a script
        // can use either spelling.
        this.simpleScriptContext.setAttribute("parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);
        this.simpleScriptContext.setAttribute("$parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);

        this.scriptWorkflowExecution = new ScriptWorkflowExecution(executionContext.workflowExecution);
        // The wrapper is bound under four names and is also placed in every progress event, so the
        // script always sees one shared object.
        this.simpleScriptContext.setAttribute("workflowExecution", this.scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
        this.simpleScriptContext.setAttribute("$workflowExecution", this.scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
        this.simpleScriptContext.setAttribute("workflow_execution", this.scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
        this.simpleScriptContext.setAttribute("$workflow_execution", this.scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);

        LineOutputStream lineOutputStream = new LineOutputStream();
        // Each line the script writes to standard output goes to the application log and to the
        // workflow log with a marker, e.g. a line done is logged as "> done".
        lineOutputStream.addListener(line -> {
            LOGGER.info(line);
            executionContext.workflowExecution.log("> " + line);
        });
        // Autoflush makes println push each completed line through to the stream without waiting
        // for close.
        this.simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));
        LineOutputStream lineErrorOutputStream = new LineOutputStream();
        // Error output goes only to the workflow log, at WARNING level and without the marker.
        lineErrorOutputStream.addListener(line -> executionContext.workflowExecution.log(line, LogLevel.WARNING));
        this.simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

        File file = new File(execScriptLocation);
        String filename = file.getAbsolutePath();
        // Gives the engine the absolute path as the script's file name, which engines may use in
        // error messages.
        this.simpleScriptContext.setAttribute(ScriptEngine.FILENAME, filename, ScriptContext.ENGINE_SCOPE);
        try {
            LOGGER.info("Initializing execution script");
            Compilable compilable = (Compilable) this.scriptEngine;
            CompiledScript compiledCode = compilable.compile(FileUtils.readFileWithAutodetectEncoding(new File(execScriptLocation)));
            // Evaluating once runs the file's top level, which defines the callback functions that
            // invokeFunction later looks up by name; any other top-level code also runs now,
            // during construction.
            compiledCode.eval();
            this.invocable = (Invocable) this.scriptEngine;
            LOGGER.info("Script initialized successfully");
        } catch (ScriptException | IOException se) {
            // Read or compile failures are logged and rethrown as IllegalArgumentException, so
            // construction fails and no listener is created.
            LOGGER.error("Cannot register script", se);
            throw new IllegalArgumentException(se);
        }
    }

    @Override
    public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

    }

    @Override
    public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

    }

    @Override
    public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {
        // Stays -1 when the position cannot be read; triggerCallback then fails its lookup and
        // falls back to the current position.
        int executionPosition = -1;
        try {
            executionPosition = this.executionContext.workflowExecution.getWorkflowExecutionPosition();
        } catch (Exception e) {

        }

        this.triggerCallback(executionPosition, WORKFLOW_EXECUTION_STATE_CHANGED);
    }

    @Override
    public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {
        // Passes the reporting operation's position straight through, so the progress callback
        // gets that operation rather than the current one when the two differ.
        this.triggerCallback(operationWithProgressPosition, WORKFLOW_EXECUTION_PROGRESS);
    }

    @Override
    public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception e) {

    }

    @Override
    public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {

    }

    @Override
    public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast) {
        // For each finished operation the script sees onWorkflowExecutionProgress first and
        // onOperationFinished second, both for the current execution position.
        this.triggerCallback(this.executionContext.workflowExecution.getWorkflowExecutionPosition(), WORKFLOW_EXECUTION_PROGRESS);
        this.triggerCallback(this.executionContext.workflowExecution.getWorkflowExecutionPosition(), OPERATION_FINISHED);
    }

    @Override
    public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String message) {

    }

    @Override
    public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext executionContext, Operation operation) throws UserCancelledException {

    }

    /**
     * Triggers the callback in the Workflow Execution script.
     *
     * @param operationWithProgressPosition The operation position which triggered the callback
     * @param callbackName The job/callback name to be triggered
     */
    void triggerCallback(int operationWithProgressPosition, String callbackName) {
        com.ralravia.automate.workflow.core.execution.operations.Operation operation = null;
        try {
            // Any exception from this lookup is swallowed and leaves the operation null, e.g. for
            // the -1 passed when the position could not be read.
            operation = this.executionContext.workflowExecution.getWorkflow().getOperations().get(operationWithProgressPosition);
        } catch (Exception e) {

        }

        if (operation == null) {
            try {
                // Falls back to the operation at the current execution position; if that also
                // fails, the event carries a null operation.
                operation = this.executionContext.workflowExecution.getWorkflow().getOperations().get(this.executionContext.workflowExecution.getWorkflowExecutionPosition());
            } catch (Exception e) {

            }
        }

        // The script wrapper serves as both the event source and the event's workflow execution.
        WorkflowExecutionProgressEvent workflowExecutionProgressEvent = new WorkflowExecutionProgressEvent(this.scriptWorkflowExecution, operation, this.scriptWorkflowExecution);

        // Guarded so the event's string form is built only when debug logging is enabled.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Calling script workflowExecutionProgress " + workflowExecutionProgressEvent);
        }

        if (this.invocable != null) {
            try {
                // The event is the only argument passed to the script function.
                this.invocable.invokeFunction(callbackName, workflowExecutionProgressEvent);
            } catch (ScriptException se) {
                // Script errors are logged and not rethrown to the listener's caller; a function
                // the script never defined raises NoSuchMethodException, which is ignored without
                // logging.
                LOGGER.error("Cannot call Workflow Execution script function " + callbackName, se);
            } catch (NoSuchMethodException ne) {
                /* Ignore callbacks not found */
            }
        }
    }

}
