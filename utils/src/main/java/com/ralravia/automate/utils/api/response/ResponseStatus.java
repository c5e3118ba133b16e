/*
 * Carries a numeric code, title, message and optional redirect URL for an API response, and
 * renders the first three as one line of text. The argument constructors end a non-empty message
 * with a period, while the setters store values exactly as given.
 */
package com.ralravia.automate.utils.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class ResponseStatus implements Serializable {

	@Schema(description = "Response Code", example = "400")
	private int code;

	@Schema(description = "Response Message", example = "Sample error response message")
	private String message;

	@Schema(description = "Response Title", example = "errorMessageId")
	private String title;

	@Schema(description = "Redirect URL", example = "https://example.com/logout")
	private String redirectUrl;
	
	public ResponseStatus() {
		
	}

	public ResponseStatus(int code, String message) {
		// Passes an empty title, so toString leaves the title out; for example (400, "Bad input")
		// stores the message "Bad input.".
		this(code, "", message);
	}

	public ResponseStatus(int code, String title, String message) {
		this.code = code;
		this.message = message;
		if (this.message != null && this.message.length() > 0 && !this.message.endsWith(".")) {
			this.message += ".";
		}
		this.title = title;
	}
	
	@JsonProperty
	public String getTitle() {
		return title;
	}

	@JsonProperty
	public int getCode() {
		return code;
	}

	@JsonProperty
	public String getMessage() {
		return message;
	}

	@JsonProperty
	public String getRedirectUrl() {
		return redirectUrl;
	}

	@JsonProperty
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
	
	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		String response = "";
		
		// Parts are joined with ", ", and each part is left out when empty; a code of 0 or below
		// is left out as well. For example (404, "notFound", "Missing") gives "Code 404, notFound,
		// Missing.", and redirectUrl never appears.
		if (code > 0) {
			response = "Code " + code;
		}
		
		if (title != null && title.length() > 0) {
			if (response.length() > 0) {
				response += ", ";
			}
			response += title;
		}
		
		if (message != null && message.length() > 0) {
			if (response.length() > 0) {
				response += ", ";
			}
			response += message;
		}
		
		return response;
	}
	
}
