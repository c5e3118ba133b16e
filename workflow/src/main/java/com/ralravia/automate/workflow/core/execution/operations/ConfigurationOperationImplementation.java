package com.ralravia.automate.workflow.core.execution.operations;

/**
 * Has no behavior of its own; execution uses the inherited settings. A workflow file may still
 * hold one (normalization moves its settings out), so it ends at once when started.
 */
public class ConfigurationOperationImplementation extends ConfigurationOperation {
    @Override
    protected void startTriggered() throws Exception {
        trackFinished();
    }
}
