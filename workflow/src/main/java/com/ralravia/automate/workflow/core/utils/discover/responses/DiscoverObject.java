package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * A named object of a case (saved search, production or binder).
 */
public class DiscoverObject {

	/**
	 * One type serves saved searches, productions and binders alike.
	 */
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
