/*
 * Holds a list of DiscoverError entries under the JSON key "errors". DiscoverRestException reads
 * this list to build its message, joining several entries with commas.
 */
package com.ralravia.automate.workflow.core.utils.discover;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DiscoverErrors {

	@SerializedName("errors")
	private List<DiscoverError> errors;
	
	/**
	 * Leaves errors null, which DiscoverRestException treats the same as an empty list.
	 */
	public DiscoverErrors() {
	}
	
	/**
	 * Starts a new mutable list holding just the given entry, so more entries can be added later
	 * through getErrors.
	 */
	public DiscoverErrors(DiscoverError discoverError) {
		this.errors = new ArrayList<DiscoverError>();
		this.errors.add(discoverError);
	}
	
	public List<DiscoverError> getErrors() {
		return errors;
	}

	public void setErrors(List<DiscoverError> errors) {
		this.errors = errors;
	}	
}
