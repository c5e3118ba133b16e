package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.UserTriggeredScriptErrorException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LinkLog;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperationImplementation;
import com.ralravia.automate.workflow.core.execution.workflow.Engine;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.general.ReflectionUtils;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs within script operation so should manage it's own state
 */
public class ScriptWorkflowExecution {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptWorkflowExecution.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    WorkflowExecution workflowExecution;
    ScriptOperationImplementation operation;
    WorkflowExecutionAutomateRestClient restRampiva;
    Map<String, FileLibraryFile> libraryFiles;

    /**
     * @param workflowExecution workflow execution API
     * @param restRampiva REST client used for locks and file library files
     * @param operation execution of operation
     * @param libraryFiles file library files already available, may be null
     */
    public ScriptWorkflowExecution(WorkflowExecution workflowExecution, WorkflowExecutionAutomateRestClient restRampiva, ScriptOperationImplementation operation, Map<String, FileLibraryFile> libraryFiles) {
        this.restRampiva = restRampiva;
        this.workflowExecution = workflowExecution;
        this.operation = operation;
        // The given map is copied, so files downloaded later are added to this copy and not to the
        // caller's map; null gives an empty map.
        this.libraryFiles = new HashMap<>();
        if (libraryFiles != null) {
            this.libraryFiles.putAll(libraryFiles);
        }
    }

    /**
     * For use outside of script
     *
     * @param workflowExecution workflow execution API
     */
    public ScriptWorkflowExecution(WorkflowExecution workflowExecution) {
        // Only workflowExecution is set; operation, restRampiva and libraryFiles stay null, so
        // methods that use them fail, while log and logWarning fall back to the workflow log.
        this.workflowExecution = workflowExecution;
    }

    /**
     * Does nothing.
     */
    public void clearStickyParameters() {

    }

    /**
     * Same as {@link #clearStickyParameters()}.
     */
    public void clearPersistentParameters() {
        clearStickyParameters();
    }

    /**
     * Logs a message to output of this script operation
     *
     * @param message to be displayed
     */
    public void log(String message) {
        if (operation != null) {
            // If operation is specified, we can then the message to be shown
            // in operation's log output
            operation.addExecutionLog(message);
        } else {
            // If running workflow from API, log message within general
            // workflow log output
            workflowExecution.log(message);
        }
    }

    /**
     * Logs an info message to the workflow log output
     *
     * @param message to be displayed
     */
    public void logInfo(String message) {
        workflowExecution.log(message, LogLevel.INFO);
    }

    /**
     * Log link with URL
     * @param linkUrl Log link
     */
    public void addLink(String linkUrl) {
        workflowExecution.addLink(new LinkLog(linkUrl));
    }

    /**
     * Log link with name and URL
     * @param linkName Name to display for link
     * @param linkUrl Log link
     */
    public void addLink(String linkName, String linkUrl) {
        workflowExecution.addLink(new LinkLog(linkName, linkUrl));
    }

    /**
     * Add link with prefix log message, name, URL
     * @param prefix Log message to add before link
     * @param linkName Name to display for link
     * @param linkUrl Log link
     */
    public void addLink(String prefix, String linkName, String linkUrl) {
        workflowExecution.addLink(new LinkLog(prefix, linkName, linkUrl));
    }

    /**
     * Add link with prefix, name, URL, and suffix
     * @param prefix Log message to add before link
     * @param linkName Name to display for link
     * @param linkUrl Log link
     * @param suffix Log message to add after link
     */
    public void addLink(String prefix, String linkName, String linkUrl, String suffix) {
        workflowExecution.addLink(new LinkLog(prefix, linkName, linkUrl, suffix));
    }

    /**
     * Logs a message to output of this script operation. Adds a warning if
     * within a script operation
     *
     * @param message to be displayed
     */
    public void logWarning(String message) {
        if (operation != null) {
            operation.addWarning(message);
        } else {
            workflowExecution.log(message, LogLevel.WARNING);
        }
    }

    /**
     * Manual trigger for error
     *
     * @param message error message
     * @throws Exception exception
     */
    public void triggerError(String message) throws Exception {
        // Requires an operation; this throws NullPointerException when built with the
        // single-argument constructor. Soft fail applies only when softFail is exactly TRUE, so
        // null counts as false.
        operation.setErrorMessage(message, Boolean.TRUE.equals(operation.softFail));
        // The error is recorded on the operation before throwing so the message survives even if
        // the script catches this exception.
        throw new UserTriggeredScriptErrorException(message);
    }

    /**
     * Requests the workflow to stop
     */
    public void stop() {
        workflowExecution.stopWorkflow();
    }

    /**
     * Pause workflow as a normal pause
     */
    public void pause() {
        workflowExecution.log("Pausing execution");
        workflowExecution.pauseWorkflow();
        // The workflow is marked paused first; telling the engine is a best effort and any failure
        // is only logged so the pause still holds.
        try {
            Engine engine = workflowExecution.getExecutionContext().getEngine();
            if (engine != null) {
                engine.pause();
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot send pause information to engine", t);
        }
    }

    /**
     * Appends the operations of another workflow file on disk to the end of
     * the current workflow execution. The workflow is marked as modified.
     *
     * @param filename file path and name of the workflow file
     * @throws IOException if operation fails
     */
    public void appendWorkflow(String filename) throws IOException {
        workflowExecution.log("Append workflow file " + filename);
        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromFile(filename);
        // Normalization, file download and weight splitting all happen before any operation is
        // added, so the added operations already carry their split weights when they join the
        // list.
        openedWorkflow.normalize(new StringBuilder(), new HashSet<>());
        getFileLibraryFiles(openedWorkflow.getOperations());
        splitWeight(openedWorkflow.getOperations());
        for (com.ralravia.automate.workflow.core.execution.operations.Operation operation : openedWorkflow.getOperations()) {
            // The number logged is the 1-based position the operation takes, computed before add,
            // so it equals the new list size.
            int i = currentWorkflow.getOperations().size() + 1;
            workflowExecution.log("Appended new operation #" + i + " " + operation);
            currentWorkflow.getOperations().add(getOperationImplementation(operation));
        }
        currentWorkflow.setModified();
    }

    /**
     * Appends the operations of another workflow given as an XML string to
     * the end of the current workflow execution. The workflow is marked as
     * modified.
     *
     * @param workflowXml text of operations to converts to xml
     * @throws IOException if operation fails
     */
    public void appendWorkflowXml(String workflowXml) throws IOException {
        workflowExecution.log("Append workflow XML content");
        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromXml(workflowXml);
        openedWorkflow.normalize(new StringBuilder(), new HashSet<>());
        getFileLibraryFiles(openedWorkflow.getOperations());
        splitWeight(openedWorkflow.getOperations());
        for (com.ralravia.automate.workflow.core.execution.operations.Operation operation : openedWorkflow.getOperations()) {
            int i = currentWorkflow.getOperations().size() + 1;
            workflowExecution.log("Appended new operation #" + i + " " + operation);
            currentWorkflow.getOperations().add(getOperationImplementation(operation));
        }
        currentWorkflow.setModified();
    }

    /**
     * When the operation class cannot be resolved or converted, the generic operation is kept so
     * the append or insert still completes, with a warning added.
     */
    private com.ralravia.automate.workflow.core.execution.operations.Operation getOperationImplementation(com.ralravia.automate.workflow.core.execution.operations.Operation operation) {
        try {
            return ReflectionUtils.getOperationImplementation(operation);
        } catch (CannotResolveClassException | ConversionException e) {
            logWarning("Cannot cast operation " + operation.getOperationName() + " to implementation, " + e.getClass().getName());
            LOGGER.error("Cannot cast to implementation", e);
            return operation;
        }
    }

    /**
     * Inserts the operations of another workflow file on disk right after the
     * current operation.
     *
     * @param filename file path and name of the workflow file
     * @throws IOException if operation fails
     */
    public void insertWorkflow(String filename) throws IOException {
        workflowExecution.log("Insert workflow file " + filename);
        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromFile(filename);
        openedWorkflow.normalize(new StringBuilder(), new HashSet<>());

        // The execution position is 0-based, so position + 1 is the list index directly after the
        // current operation; each insert shifts i so the inserted operations keep their file
        // order.
        int i = workflowExecution.getWorkflowExecutionPosition() + 1;

        getFileLibraryFiles(openedWorkflow.getOperations());
        splitWeight(openedWorkflow.getOperations());

        for (com.ralravia.automate.workflow.core.execution.operations.Operation operation : openedWorkflow.getOperations()) {
            workflowExecution.log("Inserted new operation #" + i + " " + operation);
            currentWorkflow.getOperations().add(i, getOperationImplementation(operation));
            i++;
        }
        currentWorkflow.setModified();
    }

    /**
     * Inserts the operations of another workflow given as an XML string right
     * after the current operation.
     *
     * @param workflowXml workflow XML content
     * @throws IOException if operation fails
     */
    public void insertWorkflowXml(String workflowXml) throws IOException {
        // This logs the same message as appendWorkflowXml even though the operations are inserted,
        // not appended.
        workflowExecution.log("Append workflow XML content");
        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromXml(workflowXml);
        openedWorkflow.normalize(new StringBuilder(), new HashSet<>());
        getFileLibraryFiles(openedWorkflow.getOperations());
        splitWeight(openedWorkflow.getOperations());

        // Inserted operations go directly after the current one, so they run next unless execution
        // is redirected.
        int i = workflowExecution.getWorkflowExecutionPosition() + 1;
        for (com.ralravia.automate.workflow.core.execution.operations.Operation operation : openedWorkflow.getOperations()) {
            workflowExecution.log("Inserted new operation #" + i + " " + operation);
            currentWorkflow.getOperations().add(i, getOperationImplementation(operation));
            i++;
        }
        currentWorkflow.setModified();
    }

    private void getFileLibraryFiles(List<com.ralravia.automate.workflow.core.execution.operations.Operation> operations) {
        Set<String> fileLibraryIds = new HashSet<>();
        for (com.ralravia.automate.workflow.core.execution.operations.Operation operation : operations) {
            if (operation instanceof ConfigureParametersOperation) {
                for (StaticParameter parameter : ((ConfigureParametersOperation) operation).userParameters) {
                    if (ParameterType.LIBRARY_FILE.equals(parameter.getParameterType())) {
                        fileLibraryIds.add(parameter.getValue());
                        // Only user parameters are reported back as updated parameters; static
                        // parameters of type library file add their id for download but are not
                        // reported.
                        this.operation.addUpdatedParameter(new Parameter(parameter));
                    }
                }
                for (StaticParameter parameter : ((ConfigureParametersOperation) operation).staticParameters) {
                    if (ParameterType.LIBRARY_FILE.equals(parameter.getParameterType())) {
                        fileLibraryIds.add(parameter.getValue());
                    }
                }
            }
        }
        // A download is attempted only when some referenced id is not already held in
        // libraryFiles; ids already held are removed first so only missing files are fetched.
        if (!libraryFiles.keySet().containsAll(fileLibraryIds) && !fileLibraryIds.isEmpty()) {
            fileLibraryIds.removeAll(libraryFiles.keySet());
            try {
                Map<String, FileLibraryFile> files = new HashMap<>();
                // All libraries are listed and their files merged into one map keyed by file id,
                // so a referenced id is looked up across every library; ids not found are skipped
                // silently.
                List<FileLibrary> fileLibraries = restRampiva.getFileLibraries();
                for (FileLibrary fileLibrary : fileLibraries) {
                    files.putAll(fileLibrary.getFiles());
                }

                for (String fileId : fileLibraryIds) {
                    // Each file is fetched on its own so one failed download does not stop the
                    // others; failures are only logged and the append or insert still goes ahead.
                    try {
                        FileLibraryFile file = files.get(fileId);
                        if (file != null) {
                            file.setData(restRampiva.downloadLibraryFile(file.getFileLibraryId(), file.getId()));
                            this.operation.updateFileLibraryFile(file);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Unable to retrieve file " + fileId, e);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Unable to retrieve file library files", e);
            }
        }
    }

    private void splitWeight(List<com.ralravia.automate.workflow.core.execution.operations.Operation> addedOperations) {
        // The current operation's weight is shared between the added operations and itself, in
        // proportion to their own weights, with the current operation counting as weight 1.
        // Example: current weight 6, two added operations weighted 1 and 4: total 1+4+1 = 6, so
        // they get 1, 4 and 1, and the sum stays 6.
        double availableWeight = this.operation.progressWeight;
        LOGGER.info("Splitting weight " + availableWeight + " between " + addedOperations.size() + " added operation(s) and the current operation");
        double totalWeight = 0;
        for (com.ralravia.automate.workflow.core.execution.operations.Operation operation : addedOperations) {
            totalWeight += operation.progressWeight;
        }
        // Adding 1 reserves the current operation's share and keeps the divisor above zero when
        // the list is empty or all added weights are zero; with no added operations the current
        // operation keeps its full weight.
        totalWeight += 1;
        for (com.ralravia.automate.workflow.core.execution.operations.Operation operation : addedOperations) {
            double splitWeight = (operation.progressWeight / totalWeight) * availableWeight;
            LOGGER.info("Operation " + operation.getOperationName() + " with original weight " + operation.progressWeight + ", added with split weight " + splitWeight);
            operation.progressWeight = splitWeight;
            operation.normalize();
        }
        // Computed after the loop but from the same total, so the shares of the added operations
        // and of the current operation always sum to the original available weight.
        double splitWeight = (1 / totalWeight) * availableWeight;
        LOGGER.info("Operation  " + this.operation.getOperationName() + " original weight " + this.operation.progressWeight + ", added with split weight " + splitWeight);
        this.operation.progressWeight = splitWeight;
        this.operation.normalize();
    }

    /**
     * Gets the first operation with note that is an exact match of the
     * noteText. Operation ID is set with its 1-based index.
     *
     * @param noteText note for the operation to get
     * @return an operation with the noteText
     */
    public Operation getOperationWithNoteExact(String noteText) {
        List<com.ralravia.automate.workflow.core.execution.operations.Operation> executionOperations = workflowExecution.getWorkflow().getOperations();
        com.ralravia.automate.workflow.core.execution.operations.Operation operation;
        for (int i = 0; i < executionOperations.size(); i++) {
            operation = executionOperations.get(i);
            // A null notes value on any operation before the match would throw here, as notes is
            // dereferenced directly.
            if (operation.notes.equals(noteText)) {
                return new Operation(operation, i + 1);
            }
        }
        throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithExactNote", noteText));
    }

    /**
     * Gets the first operation with note containing within the note the text
     * noteText. Operation ID is set with its 1-based index.
     *
     * @param noteText note for the operation to get
     * @return an operation with the noteText
     */
    public Operation getOperationWithNoteContaining(String noteText) {
        List<com.ralravia.automate.workflow.core.execution.operations.Operation> executionOperations = workflowExecution.getWorkflow().getOperations();
        com.ralravia.automate.workflow.core.execution.operations.Operation operation;
        for (int i = 0; i < executionOperations.size(); i++) {
            operation = executionOperations.get(i);
            if (operation.notes.contains(noteText)) {
                return new Operation(operation, i + 1);
            }
        }
        throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteContaining", noteText));
    }

    /**
     * Gets the first operation with note starting with noteText. Operation ID
     * is set with its 1-based index.
     *
     * @param noteText note for the operation to get
     * @return an operation with the noteText
     */
    public Operation getOperationWithNoteStartingWith(String noteText) {
        List<com.ralravia.automate.workflow.core.execution.operations.Operation> executionOperations = workflowExecution.getWorkflow().getOperations();
        com.ralravia.automate.workflow.core.execution.operations.Operation operation;
        for (int i = 0; i < executionOperations.size(); i++) {
            operation = executionOperations.get(i);
            if (operation.notes.startsWith(noteText)) {
                return new Operation(operation, i + 1);
            }
        }
        throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteStartingWith", noteText));
    }

    /**
     * Change execution flow to first occurrence of operation with an exact
     * match of noteText within the operations' notes.
     *
     * @param noteText note for the operation to get
     * @throws java.lang.Exception Unable to go to operation of note
     */
    public void goToOperationWithNoteExact(String noteText) throws Exception {
        List<String> matchingOperationIds = new ArrayList<>();
        Integer firstMatchingOperationId = null;
        int operationId = 1;
        // Ids are 1-based positions; all matches are collected so a warning can list duplicates,
        // but the jump always goes to the first.
        for (com.ralravia.automate.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().getOperations()) {
            if (o.notes.equals(noteText)) {
                if (firstMatchingOperationId == null) {
                    firstMatchingOperationId = operationId;
                }
                matchingOperationIds.add("#" + operationId);
            }
            operationId++;
        }

        // Output warning to execution log if multiple operations match
        if (matchingOperationIds.size() > 1) {
            operation.addWarning(iu.getFormattedString("ScriptWorkflowExecution.MultipleOperationsWithExactNote", noteText, String.join(", ", matchingOperationIds)));
        }

        if (firstMatchingOperationId != null) {
            goToOperation(firstMatchingOperationId);
        } else {
            throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithExactNote", noteText));
        }
    }

    /**
     * Change execution flow to first occurrence of operation with note
     * containing the text noteText.
     *
     * @param noteText note for the operation to get
     * @throws java.lang.Exception Unable to go to operation of note
     */
    public void goToOperationWithNoteContaining(String noteText) throws Exception {
        List<String> matchingOperationIds = new ArrayList<>();
        Integer firstMatchingOperationId = null;
        int operationId = 1;
        for (com.ralravia.automate.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().getOperations()) {
            if (o.notes.contains(noteText)) {
                if (firstMatchingOperationId == null) {
                    firstMatchingOperationId = operationId;
                }
                matchingOperationIds.add("#" + operationId);
            }
            operationId++;
        }

        // Output warning to execution log if multiple operations match
        if (matchingOperationIds.size() > 1) {
            operation.addWarning(iu.getFormattedString("ScriptWorkflowExecution.MultipleOperationsWithNoteContaining", noteText, String.join(", ", matchingOperationIds)));
        }

        if (firstMatchingOperationId != null) {
            goToOperation(firstMatchingOperationId);
        } else {
            throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteContaining", noteText));
        }
    }

    /**
     * Change execution flow to first occurrence of operation with note starting
     * with the text noteText.
     *
     * @param noteText note for the operation to get
     * @throws java.lang.Exception Unable to go to operation of note
     */
    public void goToOperationWithNoteStartingWith(String noteText) throws Exception {
        List<String> matchingOperationIds = new ArrayList<>();
        Integer firstMatchingOperationId = null;
        int operationId = 1;
        for (com.ralravia.automate.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().getOperations()) {
            if (o.notes.startsWith(noteText)) {
                if (firstMatchingOperationId == null) {
                    firstMatchingOperationId = operationId;
                }
                matchingOperationIds.add("#" + operationId);
            }
            operationId++;
        }

        // Output warning to execution log if multiple operations match
        if (matchingOperationIds.size() > 1) {
            operation.addWarning(iu.getFormattedString("ScriptWorkflowExecution.MultipleOperationsWithNoteStartingWith", noteText, String.join(", ", matchingOperationIds)));
        }

        if (firstMatchingOperationId != null) {
            goToOperation(firstMatchingOperationId);
        } else {
            throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteStartingWith", noteText));
        }
    }

    /**
     * Gets an collection of all operations within this workflow. Note that
     * operations execute in this order.
     *
     * @return a list of all operations
     */
    public Collection<Operation> getOperations() {
        List<Operation> operations = new ArrayList<>();
        List<com.ralravia.automate.workflow.core.execution.operations.Operation> executionOperations = workflowExecution.getWorkflow().getOperations();
        com.ralravia.automate.workflow.core.execution.operations.Operation operation;
        for (int i = 0; i < executionOperations.size(); i++) {
            operation = executionOperations.get(i);
            operations.add(new Operation(operation, i + 1));
        }
        return operations;
    }

    /**
     * Gets a list of all operations with warnings
     *
     * @return a list of all operations with warnings
     */
    public Collection<Operation> getOperationsWithWarnings() {
        List<Operation> operations = new ArrayList<>();
        List<com.ralravia.automate.workflow.core.execution.operations.Operation> executionOperations = workflowExecution.getWorkflow().getOperations();
        com.ralravia.automate.workflow.core.execution.operations.Operation operation;
        for (int i = 0; i < executionOperations.size(); i++) {
            operation = executionOperations.get(i);
            if (operation.getEncounteredWarnings()) {
                operations.add(new Operation(operation, i + 1));
            }
        }
        return operations;
    }

    /**
     * Gets a list of operations that encountered errors
     *
     * @return a list of operations with errors
     */
    public Collection<Operation> getOperationsWithErrors() {
        List<Operation> operations = new ArrayList<>();
        List<com.ralravia.automate.workflow.core.execution.operations.Operation> executionOperations = workflowExecution.getWorkflow().getOperations();
        com.ralravia.automate.workflow.core.execution.operations.Operation operation;
        for (int i = 0; i < executionOperations.size(); i++) {
            operation = executionOperations.get(i);
            if (operation.getEncounteredError()) {
                operations.add(new Operation(operation, i + 1));
            }
        }
        return operations;
    }

    /**
     * Gets a list of operations that has the executionState status
     *
     * @param executionState status to check
     * @return a list of operations with the executionState
     */
    public Collection<Operation> getOperationsWithExecutionState(ExecutionState executionState) {
        List<Operation> operations = new ArrayList<>();
        List<com.ralravia.automate.workflow.core.execution.operations.Operation> executionOperations = workflowExecution.getWorkflow().getOperations();
        com.ralravia.automate.workflow.core.execution.operations.Operation operation;
        for (int i = 0; i < executionOperations.size(); i++) {
            operation = executionOperations.get(i);
            if (operation.executionState == executionState) {
                operations.add(new Operation(operation, i + 1));
            }
        }
        return operations;
    }

    /**
     * Get an operation by its 1-based index
     *
     * @param id 1-based index of operation
     * @return Operation selected
     */
    public Operation getOperation(int id) {
        // Ids are 1-based and must lie within 1 to size, otherwise a RuntimeException is thrown.
        if (id > 0 && id <= workflowExecution.getWorkflow().getOperations().size()) {
            return new Operation(workflowExecution.getWorkflow().getOperations().get(id - 1), id);
        }
        throw new RuntimeException("Cannot get warnings for operation #" + id + ". Current workflow has " + workflowExecution.getWorkflow().getOperations().size() + " operations.");
    }

    /**
     * Jump execution to the operation chosen
     *
     * @param id 1-based index of operation
     * @throws java.lang.Exception Unable to go to operation
     */
    public void goToOperation(int id) throws Exception {
        // The upper bound is size + 1, one past the last operation, so a jump can target the end
        // of the workflow; getOperation allows only up to size.
        if (id > 0 && id <= workflowExecution.getWorkflow().getOperations().size() + 1) {
            workflowExecution.log(iu.getFormattedString("ScriptWorkflowExecution.JumpToOperationNumber", id));
            // Only the next position is set; the jump takes effect when the current operation
            // returns, not immediately.
            workflowExecution.setNextWorkflowExecutionPosition(id);
            return;
        }
        throw new RuntimeException("Cannot go to operation #" + id + ". Current workflow has " + workflowExecution.getWorkflow().getOperations().size() + " operations.");
    }

    public int getCurrentOperationId() throws Exception {
        // Execution position is 0-based while operation ids shown to scripts are 1-based, hence
        // the + 1.
        return workflowExecution.getWorkflowExecutionPosition() + 1;
    }

    public int getOperationsCount() throws Exception {
        return workflowExecution.getWorkflow().getOperations().size();
    }

    /**
     * Jump execution to the nth operation of the given type
     *
     * @param n 1 based index of the operation type
     * @param type operation type name
     * @throws java.lang.Exception Unable to go to operation of type
     */
    public void goToNthOperationOfType(int n, String type) throws Exception {
        int i = 0;
        int operationId = 1;
        for (com.ralravia.automate.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().getOperations()) {
            if (o.getOperationName().equalsIgnoreCase(type)) {
                // Matches are counted case-insensitively; n of 0 or below never matches and the
                // error reports i, the number of operations of that type found.
                if (++i == n) {
                    goToOperation(operationId);
                    return;
                }
            }
            operationId++;
        }
        throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindNthOperation", n, type, i));
    }

    /**
     * Get workflow progress percentage if it is set by any operations
     *
     * @return percentage complete 0-1
     */
    public double getPercentageComplete() {
        // The execution reports 0 to 100, converted here to the 0 to 1 range scripts use.
        return workflowExecution.getPercentageComplete() / 100.0;
    }

    /**
     * Set current script progress 0-1
     *
     * @param progress percentage complete 0-1
     */
    public void setProgress(double progress) {
        operation.setPercentageComplete(progress);
    }

    /**
     * Tracks items processed by this operation.
     * @param itemsProcessed Number of items this operation has processed.
     */
    public void setItemsProcessed(long itemsProcessed) {
        operation.setItemsProcessed(itemsProcessed);
    }

    /**
     * Set the name of the current task that is running for status label
     *
     * @param taskName Name of task
     */
    public void setTaskName(String taskName) {
        operation.setTaskName(taskName);
    }

    /**
     * Tries to acquire the lock once without waiting; if that fails, the job's
     * place in the lock queue is given up and false is returned
     *
     * @param lockName name of lock to acquire
     * @return true can acquire or locked by caller already
     * @throws ParameterException if id invalid
     * @throws IOException if cannot read as JSON
     */
    public boolean tryAcquireLock(String lockName) throws ParameterException, IOException {
        // The job id comes from evaluating the {job_id} placeholder against this operation, so
        // locks are owned per job.
        String jobId = workflowExecution.getExecutionContext().evalParameters("{job_id}", operation);
        boolean lockAcquired = false;
        try {
            lockAcquired = restRampiva.tryAcquireLock(jobId, lockName);
        } catch (Exception e) {
            LOGGER.warn("Cannot acquire lock", e);
        }
        // If the lock is not acquired, releaseLock takes the job out of the lock queue; the job
        // does not hold the lock, so false is returned whatever the release answers.
        if (!lockAcquired) {
            try {
                restRampiva.releaseLock(jobId, lockName);
            } catch (Exception e) {
                LOGGER.warn("Cannot release lock", e);
            }
        }
        return lockAcquired;
    }

    private boolean acquireLockIfAvailable(String lockName) throws ParameterException, IOException {
        String jobId = workflowExecution.getExecutionContext().evalParameters("{job_id}", operation);
        boolean lockAcquired = false;
        try {
            lockAcquired = restRampiva.tryAcquireLock(jobId, lockName);
        } catch (Exception e) {
            LOGGER.warn("Cannot acquire lock", e);
        }
        return lockAcquired;
    }

    /**
     * Acquires the lock or will keep trying until lock is free depending on
     * stop requested for the operation being set.
     *
     * @param lockName name of lock to acquire
     * @throws ParameterException if id invalid
     * @throws IOException if cannot read as JSON
     */
    public void acquireLock(String lockName) throws ParameterException, IOException {
        operation.addExecutionLog(iu.getFormattedString("Lock.AcquiringLock", lockName));
        boolean lockAcquired;
        // Polls once a second until the lock is taken; the stop check runs after each attempt, so
        // a stop request throws even between retries.
        do {
            lockAcquired = acquireLockIfAvailable(lockName);
            if (!lockAcquired) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for lock");
                }
            }
            if (operation.getStopRequested()) {
                throw new IllegalStateException("Execution stop requested");
            }
        } while (!lockAcquired);
        if (lockAcquired) {
            operation.addExecutionLog(iu.getString("Lock.AcquiredLock"));
        }
    }

    /**
     * Release the current job's lock
     *
     * @param lockName name of lock to release
     * @return true if the lock was released
     * @throws ParameterException if id invalid
     * @throws IOException if cannot read as JSON
     */
    public boolean releaseLock(String lockName) throws ParameterException, IOException {
        String jobId = workflowExecution.getExecutionContext().evalParameters("{job_id}", operation);
        // Failures are turned into a warning and false rather than thrown, so a script continues
        // after a failed release.
        try {
            boolean result = restRampiva.releaseLock(jobId, lockName);
            if (result) {
                operation.addExecutionLog(iu.getFormattedString("Lock.ReleasedLock", lockName));
            }
            return result;
        } catch (Exception e) {
            operation.addWarning(iu.getFormattedString("Lock.CannotReleaseLock", FormattingUtils.getExceptionPrintableMessage(e)));
            LOGGER.warn("Cannot release lock", e);
            return false;
        }
    }

}
