package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Index of case folders, rebuilt from case custom metadata in the constructor. The folder name and
 * its group IDs live under separate keys that share the folder ID suffix.
 */
public class CaseFolders {
	/*
	 * Prefix of the custom metadata key used for case folder names,
	 * followed by the folder ID
	 */
	public static final String METADATA_FOLDER_NAME_PREFIX = "security_name_";

	/*
	 * Prefix of the custom metadata key used for user group IDs
	 * assigned to the folder, followed by the folder ID
	 */
	public static final String METADATA_FOLDER_GROUPS_PREFIX = "security_list_";

	/*
	 * Prefix of the custom metadata key used for item folder assignments
	 */
	public static final String METADATA_FOLDER_ITEM_ASSIGNMENT_PREFIX = "folder_security_";

	private final Map<String, Folder> foldersById = new HashMap<>();
	private final Map<String, Folder> foldersByName = new HashMap<>();
	private final ExecutionContext executionContext;

	public CaseFolders(ExecutionContext executionContext) {
		this.executionContext = executionContext;

		// Iterate over custom metadata to collect existing case folders
		for (Map.Entry<String, Object> entry : executionContext.nuixCase.getCustomMetadata().entrySet()) {
			// Collect folder names
			if (entry.getKey().startsWith(METADATA_FOLDER_NAME_PREFIX)) {
				// Example: key "security_name_abc" with value "Legal" gives folder ID "abc" named
				// "Legal".
				String folderName = entry.getValue().toString();
				String folderId = entry.getKey().substring(METADATA_FOLDER_NAME_PREFIX.length());

				// Case folder may have already been detected from groups
				Folder caseFolder = getFolderWithId(folderId);
				if (caseFolder == null) {
					// The name and group keys can come in any order, so either one may create the
					// folder first.
					trackExistingFolder(new Folder(folderId, folderName));
				} else {
					// Update folder name
					foldersByName.remove(caseFolder.getName(), caseFolder);
					caseFolder.setName(folderName);
					foldersByName.put(folderName, caseFolder);
				}
			}

			// Gather user group IDs for each folder
			if (entry.getKey().startsWith(METADATA_FOLDER_GROUPS_PREFIX)) {
				String groupIdsJson = entry.getValue().toString();
				String folderId = entry.getKey().substring(METADATA_FOLDER_GROUPS_PREFIX.length());
				Integer[] groupIds = SerializationUtils.fromJson(groupIdsJson, Integer[].class);

				// Case folder may have already been detected from names
				Folder caseFolder = getFolderWithId(folderId);
				if (caseFolder == null) {
					// Created before its name key is read, so it is first indexed under a null
					// name. The folder is re-indexed in foldersByName when its name key is read.
					caseFolder = new Folder(folderId, null);
					trackExistingFolder(caseFolder);
				}

				// Replaces the group IDs instead of appending, so the stored JSON list is the full
				// set.
				caseFolder.getGroupIds().clear();
				caseFolder.getGroupIds().addAll(Arrays.asList(groupIds));
			}
		}
	}

	/**
	 * Find case folder by ID
	 *
	 * @param id Folder ID
	 */
	public Folder getFolderWithId(String id) {
		return foldersById.get(id);
	}

	public Folder getFolderWithName(String name) {
		return foldersByName.get(name);
	}

	/**
	 * A folder with a duplicate name or ID replaces the earlier entry in that map.
	 */
	public void trackExistingFolder(Folder folder) {
		// Cache the folder
		foldersByName.put(folder.getName(), folder);
		foldersById.put(folder.getId(), folder);
	}

	/**
	 * Rejects a name already tracked, then stores the name under a fresh random ID before caching
	 * the folder.
	 */
	public Folder createFolder(String folderName) {
		if (foldersByName.containsKey(folderName)) {
			throw new IllegalArgumentException("Case folder " + folderName + " already exists");
		}

		Folder folder = new Folder(UidUtils.getRandom(), folderName);
		executionContext.nuixCase.getCustomMetadata().put(CaseFolders.METADATA_FOLDER_NAME_PREFIX + folder.getId(),
				folder.getName(), "text", "api", null);
		trackExistingFolder(folder);
		return folder;
	}
}
