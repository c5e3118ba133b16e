package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * A case read with its groups.
 */
public class CaseGroups {

	/**
	 * Only the groups are read; the case's id and name are not kept.
	 */
	private List<Group> groups;

	public List<Group> getGroups() {
		return groups;
	}
}
