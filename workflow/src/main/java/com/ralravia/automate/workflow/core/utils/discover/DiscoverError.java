package com.ralravia.automate.workflow.core.utils.discover;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "errors" list of a Discover response.
 */
public class DiscoverError {

	/**
	 * Gson fills this from the JSON key "message", whatever the field is named.
	 */
	@SerializedName("message")
	private String message;

	public DiscoverError() {
	}

	public DiscoverError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
