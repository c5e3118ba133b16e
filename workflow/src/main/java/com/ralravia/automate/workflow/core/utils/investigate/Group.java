package com.ralravia.automate.workflow.core.utils.investigate;

/**
 * A group of the Investigate Service.
 */
public class Group {
	/**
	 * Both fields start as null and nothing in this class assigns them.
	 */
	private Integer groupId;
	private String name;

	public Integer getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}
}
