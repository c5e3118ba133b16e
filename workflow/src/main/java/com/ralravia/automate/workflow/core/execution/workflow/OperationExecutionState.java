package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.util.Set;

import org.joda.time.DateTimeZone;

/**
 * Snapshot of an operation's run state with times held as UTC epoch milliseconds, so it can be
 * stored without Joda types.
 */
public class OperationExecutionState {
    private Operation operation;
    private ExecutionState executionState;
    private Long startDateTime;
    private Long finishedDateTime;
    private Set<String> warningsMessages;
    private String errorMessage;
    private String originalState;

    /**
     * No-argument constructor left for reflective creation, such as JSON deserialization.
     */
    public OperationExecutionState() {
    }

    /**
     * Operation must not be null; a null start or finish time leaves the matching field null.
     */
    public OperationExecutionState(Operation operation) {
        this.operation = operation;
        this.executionState = operation.executionState;

        if (operation.startDateTime != null) {
            // withZone keeps the instant, so the millis are the same in any zone; the UTC
            // conversion only makes that explicit.
            this.startDateTime = operation.startDateTime.withZone(DateTimeZone.UTC).getMillis();
        }

        if (operation.finishedDateTime != null) {
            this.finishedDateTime = operation.finishedDateTime.withZone(DateTimeZone.UTC).getMillis();
        }

        // The warning set is kept by reference, so later warnings added to the operation may show
        // up here.
        warningsMessages = operation.getWarningMessages();
        errorMessage = operation.getErrorMessage();
        originalState = operation.getOriginalState();
    }

    /**
     * Gets the value of operation
     *
     * @return Value of operation.
     */
    public Operation getOperation() {
        return operation;
    }

    /**
     * Sets the value of operation
     *
     * @param operation Value to assign to operation.
     */
    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Gets the value of executionState
     *
     * @return Value of executionState.
     */
    public ExecutionState getExecutionState() {
        return executionState;
    }

    /**
     * Sets the value of executionState
     *
     * @param executionState Value to assign to executionState.
     */
    public void setExecutionState(ExecutionState executionState) {
        this.executionState = executionState;
    }

    /**
     * Gets the value of startDateTime
     *
     * @return Value of startDateTime.
     */
    public Long getStartDateTime() {
        return startDateTime;
    }

    /**
     * Sets the value of startDateTime
     *
     * @param startDateTime Value to assign to startDateTime.
     */
    public void setStartDateTime(Long startDateTime) {
        this.startDateTime = startDateTime;
    }

    /**
     * Gets the value of finishedDateTime
     *
     * @return Value of finishedDateTime
     */
    public Long getFinishedDateTime() {
        return finishedDateTime;
    }

    /**
     * Sets the value of finishedDateTime
     *
     * @param finishedDateTime Value to assign to finishedDateTime.
     */
    public void setFinishedDateTime(Long finishedDateTime) {
        this.finishedDateTime = finishedDateTime;
    }

    /**
     * Gets the value of warningsMessages
     *
     * @return Value of warningsMessages.
     */
    public Set<String> getWarningsMessages() {
        return warningsMessages;
    }

    /**
     * Sets the value of warningsMessages
     *
     * @param warningsMessages Value to assign to warningsMessages.
     */
    public void setWarningsMessages(Set<String> warningsMessages) {
        this.warningsMessages = warningsMessages;
    }

    /**
     * Gets the value of errorMessage
     *
     * @return Value of errorMessage.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the value of errorMessage
     *
     * @param errorMessage Value to assign to errorMessage.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Gets the value of originalState
     *
     * @return Value of originalState.
     */
    public String getOriginalState() {
        return originalState;
    }

    /**
     * Sets the value of originalState
     *
     * @param originalState Value to assign to originalState.
     */
    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }
}
