package com.ralravia.automate.workflow.core.execution.operations;

/**
 * Has no behavior of its own; execution uses the inherited settings.
 */
public class ConfigurationOperationImplementation extends ConfigurationOperation {
}
