/*
 * Checked exception without added state; its constructors pass an optional message and cause to
 * Exception, so callers must catch or declare it.
 */
package com.ralravia.automate.workflow.core.utils.brainspace;

public class BrainspaceNotebookDoesNotExistException extends Exception {
    public BrainspaceNotebookDoesNotExistException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public BrainspaceNotebookDoesNotExistException(String s) {
        super(s);
    }

    public BrainspaceNotebookDoesNotExistException() {
    }
}
