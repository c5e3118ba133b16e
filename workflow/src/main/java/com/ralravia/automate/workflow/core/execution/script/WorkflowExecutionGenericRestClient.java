/*
 * Adapts GenericRestClient to a running workflow so that a basic-auth password supplied by a
 * script is resolved as a protected workflow parameter before it is stored. Only the password is
 * evaluated; the username is kept exactly as given.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperationImplementation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

/**
 * Wrapper class for GenericRestClient that handles protected workflow parameters like the password
 */
public class WorkflowExecutionGenericRestClient extends GenericRestClient {
	private WorkflowExecution workflowExecution;
	private ScriptOperationImplementation operation;
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionGenericRestClient.class);

	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	public WorkflowExecutionGenericRestClient(
			WorkflowExecution workflowExecution,
			ScriptOperationImplementation operation
	) {
		super("WorkflowExecutionGenericRestClient");
		this.workflowExecution = workflowExecution;
		this.operation = operation;
	}

	@Override
	public void setBasicAuth(String username, String password) throws ParameterException {
		this.username = username;
		this.password = workflowExecution.getExecutionContext().evalProtectedParameter(password);
	}
}
