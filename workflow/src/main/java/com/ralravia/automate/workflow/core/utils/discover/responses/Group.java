package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * A user group of a Discover case.
 */
public class Group {

	/**
	 * Read together with its case through CaseGroups.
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
