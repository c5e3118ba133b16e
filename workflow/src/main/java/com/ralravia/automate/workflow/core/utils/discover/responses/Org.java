package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * A Discover organization.
 */
public class Org {

	/**
	 * Listed under data.organizations through OrgResponse, with only id and name.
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
