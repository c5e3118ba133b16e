/*
 * Declares a Boolean query and a no-argument marker method for script files.
 */
package com.ralravia.automate.workflow.core.execution.operations;

public interface ScriptFileOperation {
    Boolean getOperationHasScriptFiles();
    void setOperationHasScriptFiles();
}
