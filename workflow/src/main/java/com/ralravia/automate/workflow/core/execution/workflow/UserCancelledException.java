package com.ralravia.automate.workflow.core.execution.workflow;

/**
 * Checked, so callers of the prompt methods must handle cancellation.
 */
public class UserCancelledException extends Exception {

    /**
     * This exception should be thrown when the user cancels the current operation.
     *
     * @param message Message to be displayed to the user about why the operation was cancelled.
     */
    public UserCancelledException(String message) {
        super(message);
    }
}
