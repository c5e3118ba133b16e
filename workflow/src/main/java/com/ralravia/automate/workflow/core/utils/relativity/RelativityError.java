package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the Relativity REST services.
 */
public class RelativityError {

	/**
	 * Gson fills these fields from the ErrorType and Message members of the error body, using the
	 * capitalized names in the annotations.
	 */
	@SerializedName("ErrorType")
	private String errorType;

	@SerializedName("Message")
	private String message;

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
