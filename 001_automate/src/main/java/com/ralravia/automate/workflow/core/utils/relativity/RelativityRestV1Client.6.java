package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GenericRelativityApiCallResponse;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GroupPermission;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionInfo;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityItemLevelSecurity;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceObjectType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

public abstract class RelativityRestV1Client extends RelativityClient {

	private static int PAGE_SIZE = 10000;
	
	
	
	
	@Override
	public List<WorkspaceObjectType> queryObjectTypes(Long workspaceArtifactId) throws IOException {
		List<WorkspaceObjectType> objectTypes = new ArrayList<WorkspaceObjectType>();
		// Paging is 1-based. Each round moves start forward by the number of objects actually
		// returned, so a page shorter than PAGE_SIZE still lines up with the next one.
		int start = 1;
		int receivedResults = 0;

		List<String> fields = new ArrayList<>();
		fields.add("Name"); fields.add("Artifact Type ID");
		
		while(true) {
			String response = queryObjectManager(25, workspaceArtifactId, null, start, PAGE_SIZE, fields);
			JsonObject results = gson.fromJson(response, JsonObject.class);
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			
			for(JsonElement element : objectsArray) {
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
				WorkspaceObjectType objectType = new WorkspaceObjectType();
				objectType.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				objectType.setArtifactTypeId(fieldValuesArray.get(1).getAsJsonObject().get("Value").getAsLong());
				// FieldValues come back in the order the fields were requested, so index 0 is
				// "Name" and index 1 is "Artifact Type ID"; reordering the fields list breaks
				// these reads.
				objectType.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
				
				objectTypes.add(objectType);
			}
			
			// The loop ends once the running count reaches TotalCount. For example, a TotalCount
			// of 25000 with PAGE_SIZE 10000 takes three calls, starting at 1, 10001 and 20001. A
			// TotalCount of 0 ends after the first call.
			receivedResults += objectsArray.size();
			if(receivedResults >= resultsTotalCount)
				break;
			
			start += objectsArray.size();
		}
		return objectTypes;
	}
	
	/**
	 * Returns map where key is artifact id and value is ItemLevelPermissionObject
	 */
	@Override
	public Map<Long, ItemLevelPermissionObject> getItemLevelObjectsForObjectType(Long artifactTypeId,
			Long workspaceArtifactId) throws IOException {

			String field = "Name";
			
			// Artifact type 10 is queried by its Control Number field
			if(artifactTypeId == 10) {
				field = "Control Number";
			}
			
			ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
					.setWorkspaceArtifactId(workspaceArtifactId)
					.setObjectTypeId(artifactTypeId)
					.addFields(field)
					.build();
			
			return queryItemLevelPermissionObjects(query);
	}

	
	private Map<Long, ItemLevelPermissionObject> queryItemLevelPermissionObjects(ObjectManagerQuery query) throws IOException
	{
		Map<Long, ItemLevelPermissionObject> itemLevelObjectPermissions = new HashMap<Long, ItemLevelPermissionObject>();
		
		int receivedResults = 0;
		
		ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE);

		while(true) {
			String response = queryObjectManager(request);
			JsonObject results = gson.fromJson(response, JsonObject.class);
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			
			for(JsonElement element : objectsArray) {
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
				ItemLevelPermissionObject item = new ItemLevelPermissionObject();
				// Only one field is requested, so index 0 is that field ("Name" or "Control
				// Number"), stored as the item name.
				item.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				item.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
				// Keyed by artifact id, so an object returned twice across pages is kept once,
				// with the later copy winning.
				itemLevelObjectPermissions.put(item.getArtifactId(), item);
			}
			
			receivedResults += objectsArray.size();
			if(receivedResults >= resultsTotalCount)
				break;
			
			// Moves the request's start forward by the count just received, the same way
			// queryObjectTypes advances start.
			request.setNextPage(objectsArray.size());
		}
		
		return itemLevelObjectPermissions;
	}
	
	private Map<Long, Boolean> getItemLevelSecurityMap(Long workspaceArtifactId, Set<Long> artifactIds) throws IOException{
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactIDs", artifactIds);
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetItemLevelSecurityListAsync", "POST", payload, new GenericType<String>() {});
		
		JsonObject itemLevelObjectSecurityList = gson.fromJson(response, JsonObject.class);
		
		Map<Long, Boolean> itemLevelSecurityMap = new HashMap<Long, Boolean>();
		
		// Only the ids passed in are looked up, by their decimal string form, in the response
		// object.
		for(Long artifactId : artifactIds) {
			String key = String.valueOf(artifactId);
			// Ids whose entry is JSON null are skipped, so the returned map can hold fewer keys
			// than artifactIds.
			if(itemLevelObjectSecurityList.get(key).isJsonNull())
				continue;
				
			Boolean isItemLevelSecurityEnabled = itemLevelObjectSecurityList.getAsJsonObject(key).get("Enabled").getAsBoolean();
			itemLevelSecurityMap.put(artifactId, isItemLevelSecurityEnabled);
		}
		
		return itemLevelSecurityMap;
	}
	
	@Override
	/**
	 * Returns map where key is artifact id and value is boolean (if security is enabled or not).
	 * Only artifact ids passed in will be returned.
	 */
	public Map<Long, Boolean> getItemLevelSecurity(Long workspaceArtifactId, Set<Long> artifactIds) throws IOException {
		// Large id sets are sent in batches of 500. For example, 1203 ids become calls of 500, 500
		// and 203, and the results are merged. Sets of 500 or fewer, or null, go through a single
		// call unchanged.
		if(artifactIds != null && artifactIds.size() > 500) {
			Map<Long, Boolean> results = new HashMap<Long, Boolean>();
			Set<Long> subSet = new HashSet<Long>();
			for(Long artifactId : artifactIds) {
				subSet.add(artifactId);
				// The batch is sent and cleared as soon as it reaches 500, so no single request
				// carries more than 500 ids.
				if(subSet.size() >= 500) {
					results.putAll(getItemLevelSecurityMap(workspaceArtifactId, subSet));
					subSet.clear();
				}
			}
			// Sends the remainder that did not fill a full batch.
			if(subSet.size() > 0) {
				results.putAll(getItemLevelSecurityMap(workspaceArtifactId, subSet));
			}
			return results;
		}else {
			return getItemLevelSecurityMap(workspaceArtifactId, artifactIds);
		}
	}
	
	@Override
	public RelativityItemLevelSecurity getItemLevelSecurity(Long artifactId, Long workspaceArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("ArtifactID", artifactId);
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetItemLevelSecurityAsync", "POST", payload, new GenericType<String>() {});
		RelativityItemLevelSecurity itemLevelSecurity = (RelativityItemLevelSecurity)gson.fromJson(response, RelativityItemLevelSecurity.class);
		return itemLevelSecurity;
	}
	
	@Override
	public void setItemLevelSecurity(Long artifactId, Long workspaceArtifactId, boolean enabled) throws IOException {
		// The current settings are read first and sent back with only Enabled changed, so the
		// other fields of the fetched object go back as they were read.
		RelativityItemLevelSecurity itemLevelSecurity = getItemLevelSecurity(artifactId, workspaceArtifactId);
		// Nothing is written when no settings come back.
		if(itemLevelSecurity == null) {
			return;
		}
		// Skips the write call when the flag already has the requested value.
		if(itemLevelSecurity != null && itemLevelSecurity.isEnabled() == enabled) {
			return;
		}
		
		itemLevelSecurity.setEnabled(enabled);
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("itemLevelSecurity", itemLevelSecurity);
		
		callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/SetItemLevelSecurityAsync", "POST", payload, new GenericType<String>() {});
	}
	
	@Override
	public WorkspaceGroupPermissions getItemPermissions(Long artifactId, Long groupArtifactId, Long workspaceArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("ArtifactID", artifactId);
		Map<String, Object> group = new HashMap<String, Object>();
		payload.put("group", group);
		group.put("ArtifactID", groupArtifactId);
		
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetItemGroupPermissionsAsync", "POST", payload, new GenericType<String>() {});
		WorkspaceGroupPermissions workspaceGroupPermissions = gson.fromJson(response, WorkspaceGroupPermissions.class);
		return workspaceGroupPermissions;
	}
	
	@Override
	public void setItemPermissions(Long artifactId, Long workspaceArtifactId, WorkspaceGroupPermissions permissions) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", artifactId);
		payload.put("groupPermissions", permissions);
		callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/SetItemGroupPermissionsAsync", "POST", payload, new GenericType<String>() {});
	}
	
	@Override
	public Map<Long, ItemLevelPermissionObject> getObjectsForTypeWithPermissions(String typeName, Long workspaceArtifactId,
			Long groupArtifactId) throws IOException{
		
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeName(typeName)
				.addFields("Name")
				.build();
		
		return handleObjectsForType(query, workspaceArtifactId, groupArtifactId);
		
	}
	
	@Override
	public Map<Long, ItemLevelPermissionObject> getObjectsForTypeWithPermissions(Long typeId, Long workspaceArtifactId,
			Long groupArtifactId) throws IOException{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(typeId)
				.addFields("Name")
				.build();
		
		return handleObjectsForType(query, workspaceArtifactId, groupArtifactId);
	}

	@Override
	public Map<Long, ItemLevelPermissionInfo> getItemLevelPermissionInfo(Long workspaceArtifactId, Long typeId, String typeName) throws IOException {
		
		String field = "Name";
		
		// Artifact type 10 is queried by its Control Number field
		if(typeId == 10) {
			field = "Control Number";
		}
		
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(typeId)
				.setObjectTypeName(typeName)
				.addFields(field)
				.build();
		
		Map<Long, ItemLevelPermissionObject> result = queryItemLevelPermissionObjects(query);
		Map<Long, Boolean> itemLevelSecurity = getItemLevelSecurity(workspaceArtifactId, result.keySet());
		
		Map<Long, ItemLevelPermissionInfo> infos = new HashMap<Long, ItemLevelPermissionInfo>();
		
		// Only items that have an item-level security entry appear in the result. Objects whose
		// entry came back null are left out.
		for(Map.Entry<Long, Boolean> entry : itemLevelSecurity.entrySet()) {
			ItemLevelPermissionObject itemObject = result.get(entry.getKey());
			// Ids returned by the security lookup are matched against the queried objects, and
			// unmatched ids are ignored.
			if(itemObject != null) {
				infos.put(itemObject.getArtifactId(), new ItemLevelPermissionInfo(itemObject, entry.getValue()));
			}
		}
		
		return infos;
	}
	
	private Map<Long, ItemLevelPermissionObject> handleObjectsForType(ObjectManagerQuery query, Long workspaceArtifactId, Long groupArtifactId) throws IOException{
		Map<Long, ItemLevelPermissionObject> result = queryItemLevelPermissionObjects(query);
		Map<Long, Boolean> itemLevelSecurity = getItemLevelSecurity(workspaceArtifactId, result.keySet());

		// Group lookups are done only for items that have a security entry, at one getItemGroups
		// call per item. Items without one keep an empty group permission list.
		for(Map.Entry<Long, Boolean> itemSecurity : itemLevelSecurity.entrySet()) {
			// Only enabled groups are listed for each item.
			WorkspaceGroups itemGroups = getItemGroups(itemSecurity.getKey(), workspaceArtifactId, true);
			for(WorkspaceGroup group : itemGroups.getWorkspaceGroups()) {
				GroupPermission groupPermission = new GroupPermission();
				result.get(itemSecurity.getKey()).getGroupPermissions().add(groupPermission);
				groupPermission.setGroupId(group.getArtifactId());
				groupPermission.setGroupName(group.getName());
				// Overwritten permissions are fetched only when item-level security is on for the
				// item. Otherwise they stay null.
				if(itemSecurity.getValue()) {
					// A failed permission lookup is recorded as null for that group instead of
					// stopping the whole listing.
					try {
						WorkspaceGroupPermissions itemPermissions = getItemPermissions(itemSecurity.getKey(), groupArtifactId, workspaceArtifactId);
						groupPermission.setOverwrittenPermissions(itemPermissions);
					}catch(Exception e) {
						groupPermission.setOverwrittenPermissions(null);
					}
				}else {
					groupPermission.setOverwrittenPermissions(null);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public WorkspaceGroups getItemGroups(Long itemArtifactId, Long workspaceArtifactId, boolean onlyShowEnabledGroups) throws IOException{
		
		WorkspaceGroups groups = new WorkspaceGroups();
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", itemArtifactId);
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetItemGroupSelectorAsync", "POST", payload, new GenericType<String>() {});
		JsonObject obj = gson.fromJson(response, JsonObject.class);
		
		// LastModified is kept on the result so setItemGroups can send it back with the changed
		// selection.
		String lastModified = obj.get("LastModified").getAsString();
		groups.setLastModified(lastModified);
		
		// Disabled groups are listed before enabled ones, and only when onlyShowEnabledGroups is
		// false. Each group carries its enabled flag so setItemGroups can sort it back.
		if(!onlyShowEnabledGroups) {
			JsonArray disabledGroups = obj.getAsJsonArray("DisabledGroups");
			disabledGroups.forEach(item ->{
				JsonObject group = item.getAsJsonObject();
				Long artifactId = group.get("ArtifactID").getAsLong();
				String name = group.get("Name").getAsString();
				groups.getWorkspaceGroups().add(new WorkspaceGroup(name, artifactId, false));
			});
		}
		
		JsonArray enabledGroups = obj.getAsJsonArray("EnabledGroups");
		enabledGroups.forEach(item ->{
			JsonObject group = item.getAsJsonObject();
			Long artifactId = group.get("ArtifactID").getAsLong();
			String name = group.get("Name").getAsString();
			groups.getWorkspaceGroups().add(new WorkspaceGroup(name, artifactId, true));
		});
		
		return groups;
	}
	
	@Override
	public void setItemGroups(Long itemArtifactId, Long workspaceArtifactId, WorkspaceGroups groups) throws IOException{
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", itemArtifactId);
		Map<String, Object> groupSelector = new HashMap<String, Object>();
		payload.put("groupSelector", groupSelector);
		
		// Sends back the LastModified value that getItemGroups read, so the groups passed in
		// should come from that call.
		groupSelector.put("LastModified", groups.getLastModified());
		List<Map<String, Object>> disabledGroups = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> enabledGroups = new ArrayList<Map<String, Object>>();
		groupSelector.put("DisabledGroups", disabledGroups);
		groupSelector.put("EnabledGroups", enabledGroups);
		
		// Each group goes into EnabledGroups or DisabledGroups by its flag. Only the artifact id
		// is sent, not the name.
		for(WorkspaceGroup workspaceGroup : groups.getWorkspaceGroups()) {
			Map<String, Object> artifactIdObject = new HashMap<String, Object>();
			artifactIdObject.put("ArtifactID", workspaceGroup.getArtifactId());
			
			if(workspaceGroup.getEnabled()) {
				enabledGroups.add(artifactIdObject);
			}else {
				disabledGroups.add(artifactIdObject);
			}
		}
		
		callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/AddRemoveItemGroupsAsync", "POST", payload, new GenericType<String>() {});
	}

	@Override
	public boolean workspaceContainsGroup(Long workspaceArtifactId, RelativityIdentifierType identifierType,
			String identifier) throws IOException {
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(3L)
				.addFields("*")
				.build();
		// All matching groups are loaded first and then filtered locally by identifier and
		// identifier type.
		List<EligibleObject> eligibleGroups = queryEligibleObjects(query);
		EligibleObject group = RelativityUtils.getInstance().filterEligibleObject(identifier, identifierType, eligibleGroups, RelativityFieldType.GROUP);
		// True only when a group matches the identifier.
		return group != null;
	}
	
	@Override
	public GenericRelativityApiCallResponse callGenericApi(String location, Verb verb, Object payload) throws IOException {
		// Only POST and PUT send a body. For every other verb the payload is not sent.
		if(verb == Verb.POST || verb == Verb.PUT) {
			return callApi(location, verb.name(), payload, new GenericType<GenericRelativityApiCallResponse>() {});
		}else {
			return callApi(location, verb.name(), new GenericType<GenericRelativityApiCallResponse>() {});
		}
	}
	
	@Override
	public GenericRelativityApiCallResponse callGenericApiEncoded(String location, Verb verb, String payload) throws IOException {
		// Same split as callGenericApi, but the payload is passed as an already encoded string,
		// with the extra true flag on the call.
		if(verb == Verb.POST || verb == Verb.PUT) {
			return callApi(location, verb.name(), payload, new GenericType<GenericRelativityApiCallResponse>() {}, true);
		}else {
			return callApi(location, verb.name(), new GenericType<GenericRelativityApiCallResponse>() {});
		}
	}
	
	@Override
	public void deleteSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId) throws IOException{
		Map<String, Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("searchArtifactID", savedSearchArtifactId);
		callApi("/Relativity.REST/api/Relativity.Services.Search.ISearchModule/Keyword%20Search%20Manager/DeleteSingleAsync", "POST", payload, new GenericType<String>() {});
	}

	// =====================================
	// = IMAGING                           =
	// =====================================
	
	@Override
	public List<EligibleObject> queryImagingSets(Long workspaceArtifactId, RelativityIdentifierType identifierType,
			String identifier) throws IOException {
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeName("Imaging Set")
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);
	}
	
	@Override
	public ImagingSetStatus getImagingSetStatus(Long workspaceArtifactId, Long imagingSetArtifactId) throws IOException {
		String response = callApi("/Relativity.Rest/API/relativity-imaging/v1/workspaces/" + workspaceArtifactId + "/imaging-sets/" + imagingSetArtifactId + "/status", "GET", new GenericType<String>() {});
		return gson.fromJson(response, ImagingSetStatus.class);
	}
	
	@Override
	public Long runImagingSet(Long workspaceArtifactId, Long imagingSetArtifactId, boolean qcEnabled) throws IOException {
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> imagingSetRequest = new HashMap<>();
		payload.put("imagingSetRequest", imagingSetRequest);
		// QC is chosen per run through the QcEnabled flag of the request.
		imagingSetRequest.put("QcEnabled", qcEnabled);
		
		String response = callApi("/Relativity.Rest/API/relativity-imaging/v1/workspaces/" + workspaceArtifactId + "/imaging-sets/" + imagingSetArtifactId + "/run", "POST", payload, new GenericType<String>() {});
		JsonObject o = gson.fromJson(response, JsonObject.class);
		// Returns the imaging job id from the run response, not the imaging set id.
		return o.get("ImagingJobID").getAsLong();
	}
	
	@Override
	public void deleteRelativityIndex(Long workspaceArtifactId, Long indexArtifactId,
			RelativityIndexType indexType) throws IOException{
		// dtSearch indexes use their own endpoint path. Other index types build the path from the
		// index type's Relativity name.
		if(indexType == RelativityIndexType.DT_SEARCH) {
			callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + indexArtifactId + "/delete-index", "DELETE", new GenericType<String>() {});
		}else {
			callApi("/Relativity.REST/API/" + indexType.getRelativityType() + "/v1/workspaces/" + workspaceArtifactId + "/indexes/" + indexArtifactId, "DELETE", new GenericType<String>() {});
		}
	}
	
}
