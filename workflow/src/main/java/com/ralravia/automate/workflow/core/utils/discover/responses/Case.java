package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * A Discover case as read by the case queries (id name active).
 */
public class Case {

	/**
	 * Held as int, so ids beyond the int range cannot be read.
	 */
	private int id;
	private String name;
	private boolean active;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean getActive() {
		return active;
	}
}
