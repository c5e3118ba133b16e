package com.ralravia.automate.workflow.core.utils.discover;

import java.io.IOException;

// Discover REST error that may carry several messages
public class DiscoverRestException extends IOException {
	/**
	 * May be null; getMessage copes with null holder, null list and empty list alike.
	 */
	DiscoverErrors discoverErrors;
	
	public DiscoverRestException(DiscoverErrors discoverErrors) {
		this.discoverErrors = discoverErrors;
	}
	
	public DiscoverErrors getDiscoverErrors() {
		return discoverErrors;
	}
	
	/**
	 * Joins messages so an IOException handler still sees every error text from the response.
	 */
	@Override
	public String getMessage() {
		// If there are no errors, return empty string
		if (this.discoverErrors == null || this.discoverErrors.getErrors() == null || this.discoverErrors.getErrors().size() == 0)
			return "";
		// Return the message of a single error
		else if (this.discoverErrors.getErrors().size() == 1)
			return discoverErrors.getErrors().get(0).getMessage();
		// On multiple errors add all message comma separated
		else {
			// Two errors with messages "a" and "b" give "a, b"; the separator is added only after
			// the first entry.
			StringBuilder sb = new StringBuilder();
			for (DiscoverError discoverError : this.discoverErrors.getErrors()) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(discoverError.getMessage());
			}
			return sb.toString();
		}
	}
	
}
