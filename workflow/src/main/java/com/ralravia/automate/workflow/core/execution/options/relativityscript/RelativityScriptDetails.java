package com.ralravia.automate.workflow.core.execution.options.relativityscript;

/**
 * The outcome of a script run: its status, its error message (empty when none) and, where the
 * results were exported, the exported output text.
 */
public class RelativityScriptDetails {
	private String status;
	private String errorMessage;
	/**
	 * This is null unless the results were exported. It is independent of status and error
	 * message.
	 */
	private String responseOutput;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getResponseOutput() {
		return responseOutput;
	}

	public void setResponseOutput(String responseOutput) {
		this.responseOutput = responseOutput;
	}
}
