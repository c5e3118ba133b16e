/*
 * Checked exception without added state; its constructors pass an optional message and cause to
 * Exception, so callers must catch or declare it.
 */
package com.ralravia.automate.workflow.core.utils.brainspace;

public class BrainspaceDatasetDoesNotExistException extends Exception {
    public BrainspaceDatasetDoesNotExistException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public BrainspaceDatasetDoesNotExistException(String s) {
        super(s);
    }

    public BrainspaceDatasetDoesNotExistException() {
    }
}
