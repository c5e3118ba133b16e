package com.ralravia.automate.workflow.core.utils.nuix;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A case folder, stored in the case custom metadata: its ID, its name and the IDs of the user
 * groups it is assigned to. The group IDs are a set, so assigning a group twice stores it once.
 */
public class Folder {
	private final String id;
	private String name;
	/**
	 * Insertion order is kept, so group IDs come back in the order they were added.
	 */
	private final Set<Integer> groupIds = new LinkedHashSet<>();

	public Folder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The live set is returned; CaseFolders clears and refills it in place.
	 */
	public Set<Integer> getGroupIds() {
		return groupIds;
	}
}
