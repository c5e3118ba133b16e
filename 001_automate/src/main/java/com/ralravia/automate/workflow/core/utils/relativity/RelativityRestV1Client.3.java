package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DtSearchIndex;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValueType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * This class provides an interface to the Relativity REST services of a server instance.
 */
public abstract class RelativityRestV1Client extends RelativityClient
{
	// Number of results requested per page when paging through query results
	private static int PAGE_SIZE = 10000;

	/**
	 * This method retrieves dtSearch index artifact IDs and names for a given workspace.
	 * @param workspaceArtifactId The artifact identifier of the Relativity workspace from which eligible objects should be queried.
	 * @param forceCondition Whether the query should be restricted to indexes of type dtSearch.
	 * @return List<EligibleObject> The names and associated artifact identifiers returned from Relativity.
	 * @throws IOException If there is an issue querying dtSearch indexes.
	 */
	@Override
	public List<EligibleObject> getDtSearchIndexes(Long workspaceArtifactId, boolean forceCondition) throws IOException {
		String queryCondition = null;
		// When forceCondition is false no condition is set, so the query is not limited to indexes
		// of type dtSearch.
		if (forceCondition) {
			queryCondition = "'Type' == 'dtSearch'";
		}
		// Query the ObjectManager API to retrieve dtSearch indexes
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setCondition(queryCondition).setObjectTypeId(29L)
				.addFields("Name").build();
		return this.queryEligibleObjects(query);
	}
	
	/**
	 * This method updates a dtSearch index from the provided workspace.
	 * @param workspaceArtifactId The artifact identifier of the Relativity workspace from which dtSearch indexees should be updated.
	 * @param searchProviderArtifactId The artifact identifier of the dtSearch index whose properties should be updated.
	 * @param data The JSON representation of the data to update the index with.
	 * @throws IOException If there is an issue updating dtSearch indexees.
	 */
	@Override
	public void updateDtSearchIndex(Long workspaceArtifactId, Long searchProviderArtifactId, String data) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		
		DtSearchIndex dtSearchIndexRequest = gson.fromJson(data, DtSearchIndex.class);
		// The request JSON may hold only the properties to change. The current index is read first
		// and the request is merged over it, so the PUT sends a complete index rather than one
		// with unset properties.
		DtSearchIndex mergedDtSearchIndex = mergeDtSearchSettingWithOriginalIndex(workspaceArtifactId, searchProviderArtifactId, dtSearchIndexRequest);
		
		payload.put("dtSearchIndexRequest", mergedDtSearchIndex);
		callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + searchProviderArtifactId, "PUT", payload, new GenericType <String>() {});
	}
	
	/**
	 * Retrieves the existing dtSearch index properties from Relativity and merges the values provided in
	 * updatedIndex into a copy of them.
	 * @param workspaceArtifactId The artifact identifier of the Relativity workspace from which dtSearch indexees should be updated.
	 * @param dtSearchIndexArtifactId The artifact identifier of the dtSearch index whose properties should be updated.
	 * @param updatedIndex The DtSearchIndex object containg the user-provided values to update in Relativity.
	 * @return DtSearchIndex object containing properties of the dtSearch index from Relativity merged with properties used to update the index.
	 * @throws IOException If there is an issue querying the dtSearch index.
	 */
	private DtSearchIndex mergeDtSearchSettingWithOriginalIndex(Long workspaceArtifactId, Long dtSearchIndexArtifactId, DtSearchIndex updatedIndex) throws IOException {
		String response = callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + dtSearchIndexArtifactId, "GET", new GenericType <String>() {});
		DtSearchIndex dtSearchIndex = gson.fromJson(response, DtSearchIndex.class);
		// The merge is applied to a copy built from the fetched index, not to the parsed response
		// object itself.
		DtSearchIndex mergedSearchIndex = new DtSearchIndex(dtSearchIndex);
		mergedSearchIndex.merge(updatedIndex);
		return mergedSearchIndex;
	}
	
	/**
	 * This method retrieves meta properties of a given dtSearch index, like whether it needs to be built or if it's already running
	 * @param workspaceArtifactId The artifact identifier of Relativity workspace from which to query dtSearch index meta data
	 * @param searchProviderArtifactId The artifact identifier of a dtSearch index from which to query meta data
	 * @return IndexBuildProgress the progress (meta data) of a dtSearch index
	 * @throws IOException If there is an issue querying the progress for a dtSearch index
	 */
	@Override
	public IndexBuildProgress getIndexBuildProgress(Long workspaceArtifactId, Long searchProviderArtifactId) throws IOException {
		String response = callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + searchProviderArtifactId + "/index-job-progress", "GET", new GenericType<String>() {});
		return (IndexBuildProgress) gson.fromJson(response, IndexBuildProgress.class);
	}
	
	/**
	 * This queries a Relativity server to find the status of a Relativity Script run job
	 * @param workspaceArtifactId The workspace from which this script was invoked
	 * @param runJobId The job id of a script invoked using Relativity REST
	 * @return String the status of the script
	 * @throws IOException If there is an issue querying for the status of the script
	 */
	@Override
	public String getScriptStatus(Long workspaceArtifactId, String runJobId) throws IOException {
		String scriptDetails = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId, "GET", new GenericType<String>() {});
		JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
		// The run-job response must contain a Status member. If it is missing, get returns null
		// and this line throws NullPointerException.
		return scriptInfo.get("Status").getAsString();
	}
	
	/**
	 * This method retrieves all Relativity workspace groups.
	 * @param workspaceArtifactId The artifact identifier of the Relativity workspace from which Relativity workspace groups should be queried.
	 * @return WorkspaceGroups The workspace groups returned from Relativity.
	 * @throws IOException If there is an issue querying Relativity workspace groups.
	 */
	@Override
	public WorkspaceGroups getWorkspaceGroups(Long workspaceArtifactId) throws IOException {
		WorkspaceGroups groups = new WorkspaceGroups();
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetWorkspaceGroupSelectorAsync", "POST", payload, new GenericType <String>() {});
		JsonObject obj = gson.fromJson(response, JsonObject.class);
		// This line expects a LastModified member in the response. If it is absent, get returns
		// null and the call throws NullPointerException.
		String lastModified = obj.get("LastModified").getAsString();
		groups.setLastModified(lastModified);
		
		JsonArray disabledGroups = (JsonArray) obj.getAsJsonArray("DisabledGroups");
		// Disabled groups are added before enabled ones, and each is tagged with its state. This
		// lets setWorkspaceGroups rebuild the two lists from the single combined list.
		disabledGroups.forEach(item -> {
			JsonObject group = item.getAsJsonObject();
			Long artifactId = group.get("ArtifactID").getAsLong();
			String name = group.get("Name").getAsString();
			groups.getWorkspaceGroups().add(new WorkspaceGroup(name, artifactId, false));
		});
		
		JsonArray enabledGroups = (JsonArray) obj.getAsJsonArray("EnabledGroups");
		enabledGroups.forEach(item -> {
			JsonObject group = item.getAsJsonObject();
			Long artifactId = group.get("ArtifactID").getAsLong();
			String name = group.get("Name").getAsString();
			groups.getWorkspaceGroups().add(new WorkspaceGroup(name, artifactId, true));
		});
		
		return groups;
	}
	
	/**
	 * This method sets the provided Relativity workspace groups as enabled or disabled for the specified workspace.
	 * @param workspaceArtifactId The artifact identifier of the Relativity workspace from which Relativity workspace enabled groups should be set.
	 * @param groups The groups to enable or disable for this workspace.
	 * @throws IOException If there is an issue updating Relativity workspace enabled groups.
	 */
	@Override
	public void setWorkspaceGroups(Long workspaceArtifactId, WorkspaceGroups groups) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		
		Map<String, Object> groupSelector = new HashMap<String, Object>();
		payload.put("groupSelector", groupSelector);
		// LastModified is sent back exactly as it was received. The groups passed in are expected
		// to come from getWorkspaceGroups, which sets this value.
		groupSelector.put("LastModified", groups.getLastModified());
		
		List<Map<String, Object>> disabledGroups = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> enabledGroups = new ArrayList<Map<String, Object>>();
		groupSelector.put("DisabledGroups", disabledGroups);
		groupSelector.put("EnabledGroups", enabledGroups);
		
		// Each group goes into exactly one of the two lists, chosen by its enabled flag. A group
		// missing from the input appears in neither list.
		for (WorkspaceGroup workspaceGroup : groups.getWorkspaceGroups()) {
			Map<String, Object> artifactIdObject = new HashMap<String, Object>();
			artifactIdObject.put("ArtifactID", workspaceGroup.getArtifactId());
			if (workspaceGroup.getEnabled()) {
				enabledGroups.add(artifactIdObject);
			} else {
				disabledGroups.add(artifactIdObject);
			}
		}
		
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/AddRemoveWorkspaceGroupsAsync", "POST", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method queries users from Relativity
	 * @return List<RelativityBasicUser> containing basic user information
	 * @throws IOException If there is an issue querying basic user information
	 */
	@Override
	public List<RelativityBasicUser> queryUsers() throws IOException {
		String response = callApi("/Relativity.Rest/API/Relativity.Users/workspace/-1/users/retrieveall", "GET", new GenericType <String>() {});
		List<RelativityBasicUser> relativityBasicUserList = new ArrayList<RelativityBasicUser>();
		
		// The retrieveall response is parsed as a top-level JSON array. Each element must have
		// FullName, Email and ArtifactID, or the getter on the missing member throws
		// NullPointerException.
		JsonArray basicUsers = (JsonArray) gson.fromJson(response, JsonArray.class);
		
		basicUsers.forEach(user -> {
			JsonObject obj = user.getAsJsonObject();
			RelativityBasicUser basicUser = new RelativityBasicUser();
			basicUser.setFullName(obj.get("FullName").getAsString());
			basicUser.setEmail(obj.get("Email").getAsString());
			basicUser.setArtifactId(obj.get("ArtifactID").getAsLong());
			relativityBasicUserList.add(basicUser);
		});
		
		return relativityBasicUserList;
	}
	
	/**
	 * This method will retrieve a user from Relativity by the user's artifact ID.
	 * @param userId The artifact ID of the user to look up
	 * @return The user object
	 * @throws IOException If there is a Relativity error looking up the user
	 */
	@Override
	public RelativityUser getRelativityUserProperties(Long userId) throws IOException {
		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + userId, "GET", new GenericType <String>() {});
		RelativityUser user = gson.fromJson(response, RelativityUser.class);
		return user;
	}
	
	/**
	 * This method will create a new Relativity user
	 * @param relativityUser a {@link RelativityUser} This object must contain a value for all required properties, except that field values are not required.
	 * @return The user object representing the user
	 * @throws IOException If there is an issue creating the user
	 */
	@Override
	public RelativityUser createUser(RelativityUser relativityUser) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		// The user is wrapped under UserRequest, and the created user is read back from the
		// response, so the returned object reflects the server's values.
		payload.put("UserRequest", relativityUser);
		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users", "POST", payload, new GenericType <String>() {});
		RelativityUser createdUser = gson.fromJson(response, RelativityUser.class);
		return createdUser;
	}
	
	/**
	 * This method will delete a Relativity user
	 * @param userArtifactId The artifact ID of the user to delete
	 * @throws IOException If there is an issue deleting the user
	 */
	@Override
	public void deleteUser(Long userArtifactId) throws IOException {
		callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + userArtifactId, "DELETE", new GenericType<String>() {});
	}
	
	/**
	 * This method will enable a Relativity user
	 * @param relativityUser a {@link RelativityUser} This object must contain a value for all required properties.
	 * @throws IOException If there is an issue updating the user
	 */
	@Override
	public void enableUser(RelativityUser relativityUser) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		// Enabling sends the whole user object under UserRequest. The state sent is whatever the
		// passed object holds, and it is addressed by its own artifact ID.
		payload.put("UserRequest", relativityUser);
		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + relativityUser.getArtifactId(), "PUT", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method will disable a Relativity user
	 * @param relativityUser a {@link RelativityUser} This object must contain a value for all required properties.
	 * @throws IOException If there is an issue updating the user
	 */
	@Override
	public void disableUser(RelativityUser relativityUser) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		// Disabling uses the same PUT and body shape as enableUser. Only the contents of the
		// passed object decide the result.
		payload.put("UserRequest", relativityUser);
		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + relativityUser.getArtifactId(), "PUT", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method uses the group artifact ID and the artifact IDs of the provided {@link RelativityBasicUser} objects
	 * to add a list of users to a Relativity group.
	 * @param groupArtifactId The artifact ID of the group
	 * @param userObjects The users to add to the group
	 * @throws IOException If there is an issue adding the users
	 */
	@Override
	public void addUsersToGroup(Long groupArtifactId, List<RelativityBasicUser> userObjects) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		List<Object> users = new ArrayList<>();
		payload.put("users", users);
		
		// Only the artifact ID of each user is sent. An empty list sends an empty users array.
		for (RelativityBasicUser user : userObjects) {
			Map<String, Object> userArtifactId = new HashMap<String, Object>();
			userArtifactId.put("ArtifactID", user.getArtifactId());
			users.add(userArtifactId);
		}
		
		callApi("/Relativity.REST/api/Relativity-Identity/v1/groups/" + groupArtifactId + "/members", "POST", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method uses the group artifact ID and the artifact IDs of the provided {@link RelativityBasicUser} objects
	 * to remove a list of users from a Relativity group.
	 * @param groupArtifactId The artifact ID of the group
	 * @param userObjects The users to remove from the group
	 * @throws IOException If there is an issue removing the users
	 */
	@Override
	public void removeUsersFromGroup(Long groupArtifactId, List<RelativityBasicUser> userObjects) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		List<Object> users = new ArrayList<>();
		payload.put("users", users);
		
		// As in addUsersToGroup, each user is reduced to an ArtifactID entry, and the list is sent
		// as the body of a DELETE request.
		for (RelativityBasicUser user : userObjects) {
			Map<String, Object> userArtifactId = new HashMap<String, Object>();
			userArtifactId.put("ArtifactID", user.getArtifactId());
			users.add(userArtifactId);
		}
		
		callApi("/Relativity.REST/api/Relativity-Identity/v1/groups/" + groupArtifactId + "/members", "DELETE", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method queries group members of a particular Relativity group and returns a list of users
	 * @param groupArtifactId the artifact identifier of the Relativity group
	 * @return List<EligibleObject> members of the group
	 * @throws IOException If there is an issue querying the group members
	 */
	@Override
	public List<EligibleObject> queryGroupMembers(Long groupArtifactId) throws IOException {
		List<EligibleObject> eligibleObjects = new ArrayList<EligibleObject>();
		Map<String, Object> payload = new HashMap<String, Object>();
		
		Map<String, Object> request = new HashMap<String, Object>();
		payload.put("request", request);
		List<Object> fields = new ArrayList<Object>();
		request.put("Fields", fields);
		
		Map<String, Object> field = new HashMap<String, Object>();
		fields.add(field);
		// This is the single field requested per member. Its value ends up at index 0 of each
		// returned Values array.
		field.put("Name", "E-mail Address");
		
		request.put("Condition", null);
		
		payload.put("length", PAGE_SIZE);
		
		// Result positions start at 1, and each pass moves start forward by the number of objects
		// just received. For example, with 25000 members and a page size of 10000, the requests
		// use start 1, 10001 and 20001.
		int start = 1;
		int receivedResults = 0;
		
		while (true) {
			// The same payload map is reused across pages, and only start changes between
			// requests.
			payload.put("start", start);
			String response = callApi("Relativity.REST/api/Relativity-Identity/v1/groups/" + groupArtifactId + "/query-members", "POST", payload, new GenericType <String>() {});
			JsonObject results = gson.fromJson(response, JsonObject.class);
			
			// Get the total number of results
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray) {
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("Values");
				EligibleObject eligibleObject = new EligibleObject();
				// Only one field, E-mail Address, is requested, so the first entry in Values holds
				// it and becomes the object's name.
				eligibleObject.setName(fieldValuesArray.get(0).getAsString());
				eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
				eligibleObjects.add(eligibleObject);
			}
			receivedResults += objectsArray.size();
			// The loop ends once the running count reaches the server's TotalCount. A group with
			// no members returns after the first request with an empty list.
			if (receivedResults >= resultsTotalCount) {
				return eligibleObjects;
			}
			start += objectsArray.size();
		}
	}
	
	/**
	 * Retrieves workspace group permissions for the given group in the given workspace.
	 * @param workspaceArtifactId The artifact ID of the workspace to query.
	 * @param groupArtifactId The artifact ID of the group to query permissions for.
	 * @return A WorkspaceGroupPermissions object containing group permissions identified by the given group and workspace artifact IDs.
	 * @throws IOException If there is an issue querying information for this group.
	 */
	@Override
	public WorkspaceGroupPermissions getWorkspaceGroupPermissions(Long workspaceArtifactId, Long groupArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		Map<String, Object> group = new HashMap<String, Object>();
		// The group is sent as an object holding its ArtifactID, not as a bare number.
		payload.put("group", group);
		group.put("ArtifactID", groupArtifactId);
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetWorkspaceGroupPermissionsAsync", "POST", payload, new GenericType <String>() {});
		
		WorkspaceGroupPermissions workspaceGroupPermissions = gson.fromJson(response, WorkspaceGroupPermissions.class);
		return workspaceGroupPermissions;
	}
	
	/**
	 * Given a Workspace Group Artifact ID and the Artifact ID of a workspace, this method will retrieve the ID of a group
	 * @param workspaceArtifactId The artifact ID of the workspace
	 * @param groupArtifactId The artifact ID of the group
	 * @return The group ID from the workspace group permissions
	 * @throws IOException If there is an issue querying the group permissions
	 */
	@Override
	public Long getWorkspaceGroupId(Long workspaceArtifactId, Long groupArtifactId) throws IOException {
		WorkspaceGroupPermissions workspaceGroupPermissions = this.getWorkspaceGroupPermissions(workspaceArtifactId, groupArtifactId);
		return (long) workspaceGroupPermissions.getGroupID().intValue();
	}
	
	/**
	 * Sets workspace group permissions for the given workspace.
	 * @param workspaceArtifactId The artifact ID of the workspace to update.
	 * @param permissions The WorkspaceGroupPermissions object containing all the permissions to set, matching permissions already in the workspace group.
	 * @throws IOException If there is an issue setting this group.
	 */
	@Override
	public void setWorkspaceGroupPermissions(Long workspaceArtifactId, WorkspaceGroupPermissions permissions) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		// The permissions object is serialized as given. It should match the permissions already
		// on the workspace group, as described above.
		payload.put("groupPermissions", permissions);
		callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/SetWorkspaceGroupPermissionsAsync", "POST", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method retrieves the Relativity field value types for all fields in a provided workspace for fields under the provided artifact type.
	 * @param objectTypeArtifactId The object type to which the requested field types belong
	 * @param workspaceArtifactId The workspace from which to query the field types
	 * @return Map<String, RelativityFieldValueType> the value types of the desired fields
	 * @throws IOException If there is an error retrieving the field value types
	 */
	@Override
	public Map<String, RelativityFieldValueType> getFieldValueTypeIdentifiers(Long objectTypeArtifactId, Long workspaceArtifactId) throws IOException {
		Set<RelativityFieldObject> fields = queryObjectFields(objectTypeArtifactId, workspaceArtifactId);
		Map<String, RelativityFieldValueType> fieldTypeMap = new HashMap<String, RelativityFieldValueType>();
		for (RelativityFieldObject field : fields) {
			// Fields are keyed by name, so if two fields share a name the later one replaces the
			// earlier one in the map.
			fieldTypeMap.put(field.getName(), RelativityFieldValueType.fromRelativityName(field.getFieldType()));
		}
		return fieldTypeMap;
	}
	
	/**
	 * This method retrieves all the fields of the provided object type, keyed by field name.
	 * @param objectTypeArtifactId The object type to which the requested fields belong
	 * @param workspaceArtifactId The workspace from which to query the fields
	 * @return Map<String, RelativityFieldObject> the fields of the object type in the desired workspace, keyed by name.
	 * @throws IOException If there is an error retrieving the fields.
	 */
	@Override
	public Map<String, RelativityFieldObject> getFieldIdentifiers(Long objectTypeArtifactId, Long workspaceArtifactId) throws IOException {
		Set<RelativityFieldObject> fields = queryObjectFields(objectTypeArtifactId, workspaceArtifactId);
		Map<String, RelativityFieldObject> fieldTypeMap = new HashMap<String, RelativityFieldObject>();
		for (RelativityFieldObject field : fields) {
			// A duplicate field name keeps only the last field read from the set.
			fieldTypeMap.put(field.getName(), field);
		}
		return fieldTypeMap;
	}
	
	/**
	 * This method retrieves all the choice values of a Relativity field specified by its name.
	 * @param workspaceArtifactId The workspace from which to query the field values
	 * @param fieldName the name of the field from which to query the choice values
	 * @return Map<String, EligibleObject> The names of the field choices and their associated artifact identifiers returned from Relativity.
	 * @throws IOException If there is an error retrieving the field choice values
	 */
	@Override
	public Map<String, EligibleObject> queryChoiceValues(Long workspaceArtifactId, String fieldName) throws IOException {
		// The condition limits the results to the choices that belong to the named field.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setCondition("'Field' IN ['" + fieldName + "']").setObjectTypeId(7L)
				.addFields("Name").build();
		Map<String, EligibleObject> eligibleObjectsMap = new HashMap<String, EligibleObject>();
		List<EligibleObject> eligibleObjects = this.queryEligibleObjects(query);
		for (EligibleObject eligibleObject : eligibleObjects) {
			// Choice names become map keys, and a repeated name keeps the last choice returned.
			eligibleObjectsMap.put(eligibleObject.getName(), eligibleObject);
		}
		return eligibleObjectsMap;
	}
	
	/**
	 * Retrieves the artifact type ID of the associative object type of the given field identified by its artifact ID, in the given workspace. 
	 * @param workspaceArtifactId The artifact ID of the workspace in which the field can be located.
	 * @param fieldArtifactId The artifact ID of the field to query.
	 * @return The artifact type ID of the associative object type for this field.
	 * @throws IOException If there is an error obtaining the object type.
	 */
	@Override
	public Long retrieveFieldArtifactTypeId(Long workspaceArtifactId, Long fieldArtifactId) throws IOException {
		String response = callApi("/relativity.rest/api/Relativity-Object-Model/v1/workspaces/" + workspaceArtifactId + "/fields/" + fieldArtifactId, "GET", new GenericType <String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
		// The field must have an AssociativeObjectType with a Value object. For a field without
		// one, getAsJsonObject returns null and the next call throws NullPointerException.
		JsonObject objectType = object.getAsJsonObject("AssociativeObjectType").getAsJsonObject("Value");
		Long artifactTypeId = objectType.get("ArtifactTypeID").getAsLong();
		return artifactTypeId;
	}
	
	/**
	 * This method retrieves all the values of a Relativity object specified by its artifact type.
	 * @param workspaceArtifactId the workspace in which to query the object values
	 * @param artifactTypeId the object type from which all values are retrieved
	 * @return Map<String, EligibleObject> The names of the objects and their associated artifact identifiers returned from Relativity.
	 * @throws IOException If there is an error retrieving the object values
	 */
	@Override
	public Map<String, EligibleObject> queryObjectValues(Long workspaceArtifactId, Long artifactTypeId) throws IOException {
		Map<String, EligibleObject> eligibleObjects = new HashMap<String, EligibleObject>();
		int start = 1;
		int receivedResults = 0;
		
		while (true) {
			// This uses the same 1-based paging as queryGroupMembers. Each pass asks for up to
			// PAGE_SIZE objects starting at start, and the loop stops when the received count
			// reaches TotalCount.
			String response = queryObjectManager(artifactTypeId, workspaceArtifactId, null, start, PAGE_SIZE, null);
			JsonObject results = gson.fromJson(response, JsonObject.class);
			
			// Get the total number of results
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray) {
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
				// Set EligibleObject name to the Name of the item or the ArtifactID of the item if there is no name field
				try {
					eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				} catch (NullPointerException e) {
					eligibleObject.setName("" + eligibleObject.getArtifactId());
				}
				// The map is keyed by name, so objects with the same name overwrite each other and
				// only the last one read is kept. Objects named by their artifact ID cannot
				// collide with one another this way.
				eligibleObjects.put(eligibleObject.getName(), eligibleObject);
			}
			receivedResults += objectsArray.size();
			if (receivedResults >= resultsTotalCount) {
				return eligibleObjects;
			}
			start += objectsArray.size();
		}
	}
	
	/**
	 * This method uses the Mass Create API to create a mass amount of new dynamic objects of the correct type in a provided workspace.
	 * @param artifactTypeId The artifact identifier of the object type for which objects should be created.
	 * @param workspaceArtifactTypeId The artifact identifier of the Relativity workspace for which objects should be created.
	 * @param headers The header names of the object fields to create.
	 * @param values The values for each object.
	 * @return true if the objects were created.
	 * @throws IOException If there is an error creating Relativity objects.
	 */
	@Override
	public boolean massCreateDynamicObjects(Long artifactTypeId, Long workspaceArtifactTypeId, String[] headers, List<Object[]> values) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		Map<String, Object> request = new HashMap<String, Object>();
		payload.put("massRequest", request);
		
		Map<String, Object> objectType = new HashMap<String, Object>();
		request.put("ObjectType", objectType);
		objectType.put("ArtifactTypeID", artifactTypeId);
		
		List<Object> fields = new ArrayList<Object>();
		request.put("Fields", fields);
		
		// Field names are sent in the order given by headers, and that order must match the column
		// order inside every value row.
		for (String header : headers) {
			Map<String, Object> identifier = new HashMap<String, Object>();
			identifier.put("Name", header);
			fields.add(identifier);
		}
		
		// Each Object[] in values is one new object. Its entries follow the order of headers,
		// because the Fields list above is built in that same order.
		request.put("ValueLists", values);
		String response = callApi("/Relativity.Rest/API/Relativity.Objects/workspace/" + workspaceArtifactTypeId + "/object/create", "POST", payload, new GenericType <String>() {});
		
		JsonObject responseObject = gson.fromJson(response, JsonObject.class);
		boolean createdObjects = responseObject.get("Success").getAsBoolean();
		// The method either returns true or throws. When Success is false, the server's Message
		// text becomes the IOException message.
		if (createdObjects == true) {
			return true;
		} else {
			String message = responseObject.get("Message").getAsString();
			throw new IOException(message);
		}
	}
	
	/**
	 * Retrieves basic object type information for the object types in the given workspace matching the given identifier.
	 * @param identifier The string identifier (either name or GUID) identifying the type we're looking for
	 * @param identifierType The enum value specifying whether the identity string specified is a name or GUID
	 * @param workspaceArtifactId The workspace in which to find the object types.
	 * @return List of object type basic information objects.
	 * @throws IOException Problem querying object types.
	 */
	@Override
	public List<EligibleObject> queryObjectTypes(String identifier, RelativityIdentifierType identifierType, Long workspaceArtifactId) throws IOException {
		// The condition is built from the identifier and its type, so a name or a GUID can select
		// the object types.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setCondition(getConditionFromIdentifier(identifierType, identifier)).setObjectTypeId(25L)
				.addFields("Name").build();
		return this.queryEligibleObjects(query);
	}
	
	/**
	 * This method retrieves the artifactTypeId of an object type from its artifactId and the workspace in which it exists
	 * @param workspaceArtifactId the workspace in which the object type resides
	 * @param objectTypeArtifactId the artifact identifier of the object type whose artifactTypeId should be returned
	 * @return Long the corresponding artifactTypeId value
	 * @throws IOException If there is an error querying the object type
	 */
	@Override
	public Long queryObjectTypeArtifactIdFromArtifactId(Long workspaceArtifactId, Long objectTypeArtifactId) throws IOException {
		String response = callApi("/Relativity.Rest/api/relativity-object-model/v1/workspaces/" + workspaceArtifactId + "/object-types/" + objectTypeArtifactId, "GET", new GenericType <String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
		// This returns the ArtifactTypeID from the object-type record, not the artifact ID used to
		// look it up.
		Long artifactTypeId = object.get("ArtifactTypeID").getAsLong();
		return artifactTypeId;
	}
	
}
