package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BooleanConditionOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.CriteriaOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DocumentField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValueType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchDetails;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchScope;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchSortField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * Relativity REST v1 client built on the base client's callApi and gson. It covers Object Manager
 * queries and the Keyword Search Manager and Search Container Manager services.
 */
public abstract class RelativityRestV1Client extends RelativityClient{
	
	/**
	 * Page size used both for document paging and for the single-page field query. The field query
	 * never pages, so any fields past this count are not returned.
	 */
	private static int PAGE_SIZE = 10000;
	
	private String queryWorkspaceDocumentsObjectManager(Long workspaceArtifactId, int start, int length) throws IOException{
		Map<String,Object> payload = new HashMap<>();
		
		Map<String,Object> request = new HashMap<>();
		payload.put("request", request);
		
		Map<String,Object> objectType = new HashMap<>();
		request.put("ObjectType", objectType);
		objectType.put("Name", "Document");

		List<Object> fields = new ArrayList<>();
		request.put("Fields", fields);
		
		Map<String,Object> field = new HashMap<>();
		fields.add(field);
		field.put("Name", "Relativity Text Identifier");
		
		// The condition is sent as an explicit null so the query covers every document in the
		// workspace.
		request.put("Condition", null);

		payload.put("start", start);
		payload.put("length", length);

		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/"+workspaceArtifactId+"/object/query","POST",payload, new GenericType<String>() {});
	}
	
	@Override
	public Set<String> getWorkspaceDocumentIds(Long workspaceArtifactId) throws IOException {
		Set<String> documentIdNames = new HashSet<>();
		int start = 1;
		int receivedResults = 0;
		
		while(true){
			// Query Relativity
			String response = queryWorkspaceDocumentsObjectManager(workspaceArtifactId, start, PAGE_SIZE);
			JsonObject results = gson.fromJson(response, JsonObject.class);
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			
			// Process results set
			for(JsonElement element : objectsArray) {
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
				// Only one field is requested, so index 0 of FieldValues holds the Relativity Text
				// Identifier. The result is a set, so duplicate identifiers collapse into one
				// entry.
				documentIdNames.add(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
			}
			
			// Check to see if we've received all the results (so we can leave the while-true loop if done)
			receivedResults = receivedResults + objectsArray.size();
			// Stops once the running count reaches the server's TotalCount. If a page came back
			// empty before that point, start would not advance and the loop would repeat the same
			// request forever.
			if(receivedResults >= resultsTotalCount) {
				break;
			} else {
				// Object Manager paging is 1-based. For example, after a first page of 10000
				// objects the next request begins at start 10001.
				start = start + objectsArray.size();
			}
		}
		
		return documentIdNames;
	}

	@Override
	public List<EligibleObject> querySearchesForWorkspace(Long workspaceArtifactId) throws IOException {
		ObjectManagerQuery query = 
				new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(15L)
				.addFields("Name")
				.build();
		return queryEligibleObjects(query);
	}

	@Override
	public SavedSearchDetails readSavedSearchNoCondition(Long workspaceArtifactId, Long savedSearchArtifactId) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("searchArtifactID", savedSearchArtifactId);
		SavedSearchDetails details = new SavedSearchDetails();
		
		String response = callApi("/Relativity.REST/api/Relativity.Services.Search.ISearchModule/Keyword%20Search%20Manager/ReadSingleAsync","POST",payload, new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
		String name = object.get("Name").getAsString();
		details.setName(name);
		
		List<String> fields = new ArrayList<>();
		JsonArray jsonFieldsArray = object.get("Fields").getAsJsonArray();
		
		jsonFieldsArray.forEach((field) -> {
			JsonObject fieldObject = field.getAsJsonObject();
			String fieldName = fieldObject.get("Name").getAsString();
			// The field name comes back as "FileIcon" but is recorded with a space. This matches
			// the "File Icon" default used in createSavedSearch.
			if (fieldName.equals("FileIcon")) {
				fieldName = "File Icon";
			}
			fields.add(fieldName);
		});
		details.setFieldNames(fields);
		
		List<String> sorts = new ArrayList<>();
		JsonArray jsonSorts = object.get("Sorts").getAsJsonArray();
		jsonSorts.forEach((sort) -> {
			JsonObject sortObject = sort.getAsJsonObject();
			String sortDirection = sortObject.get("Direction").getAsString();
			JsonObject fieldIdentifierObject = sortObject.get("FieldIdentifier").getAsJsonObject();
			String fieldName = fieldIdentifierObject.get("Name").getAsString();
			// Each sort is formatted as "<field> [<direction>]", for example "Control Number
			// [Ascending]".
			sorts.add(fieldName + " [" + sortDirection + "]");
		});
		details.setSortingFields(sorts);
		
		return details;
	}

	@Override
	public SavedSearchDetails readSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId,  Map<Long, String> absoluteContainerPaths, boolean generateQuery) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("searchArtifactID", savedSearchArtifactId);
		SavedSearchDetails details = new SavedSearchDetails();
		
		String response = callApi("/Relativity.REST/api/Relativity.Services.Search.ISearchModule/Keyword%20Search%20Manager/ReadSingleAsync","POST",payload, new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
		String name = object.get("Name").getAsString();
		details.setName(name);

		JsonObject container = object.get("SearchContainer").getAsJsonObject();
		Long folderArtifactId = container.get("ArtifactID").getAsLong();
		// If the container ID is not present in absoluteContainerPaths, the folder is set to null.
		details.setFolder(absoluteContainerPaths.get(folderArtifactId));
	    // The query defaults to an empty string, so it stays empty when generateQuery is false.
	    details.setSavedSearchQuery("");

		if (generateQuery) {
			JsonObject searchCriteria = object.get("SearchCriteria").getAsJsonObject();
			StringBuilder savedSearchQuery = new StringBuilder();
			JsonArray conditions = searchCriteria.get("Conditions").getAsJsonArray();
			handleConditions(conditions, savedSearchQuery);
			details.setSavedSearchQuery(savedSearchQuery.toString());
		}
		
		List<String> fields = new ArrayList<>();
		JsonArray jsonFieldsArray = object.get("Fields").getAsJsonArray();
		
		jsonFieldsArray.forEach((field) -> {
			JsonObject fieldObject = field.getAsJsonObject();
			String fieldName = fieldObject.get("Name").getAsString();
			if (fieldName.equals("FileIcon")) {
				fieldName = "File Icon";
			}
			fields.add(fieldName);
		});
		
		details.setFieldNames(fields);
		
		List<String> sorts = new ArrayList<>();
		JsonArray jsonSorts = object.get("Sorts").getAsJsonArray();
		jsonSorts.forEach((sort) -> {
			JsonObject sortObject = sort.getAsJsonObject();
			String sortDirection = sortObject.get("Direction").getAsString();
			JsonObject fieldIdentifierObject = sortObject.get("FieldIdentifier").getAsJsonObject();
			String fieldName = fieldIdentifierObject.get("Name").getAsString();
			sorts.add(fieldName + " [" + sortDirection + "]");
		});
		details.setSortingFields(sorts);
		
		String scope = object.get("Scope").getAsString();
		if (scope.equals("Folders")) {
			details.setScope(SavedSearchScope.FOLDER);
		} else if (scope.equals("Subfolders")) {
			details.setScope(SavedSearchScope.SUB_FOLDERS);
		} else {
			// Any scope other than Folders or Subfolders is treated as the whole workspace. This
			// mirrors the "EntireCase" value written by createSavedSearch.
			details.setScope(SavedSearchScope.WORKSPACE);
		}
		
		if (details.getScope() == SavedSearchScope.FOLDER ||
				details.getScope() == SavedSearchScope.SUB_FOLDERS) {
			List<Long> folderArtifactIds = new ArrayList<>();
			// SearchFolders is only read for folder scopes. For those scopes it must be present,
			// or forEach fails on null.
			JsonArray  searchFolders = object.getAsJsonArray("SearchFolders");
			searchFolders.forEach(item -> {
				folderArtifactIds.add(item.getAsJsonObject().get("ArtifactID").getAsLong());
			});
			List<String> scopeFolderPaths = getFolderPaths(workspaceArtifactId, folderArtifactIds);
			details.setScopeFolders(scopeFolderPaths);
		} else {
			// There is no scope to look at so leave this list empty
			details.setScopeFolders(new ArrayList<String>());
		}
		
		return details;
	}
	
	@Override
	public SavedSearchDetails readSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId,  Map<Long, String> absoluteContainerPaths) throws IOException {
		return readSavedSearch(workspaceArtifactId, savedSearchArtifactId, absoluteContainerPaths, true);
	}
	
	/**
	 * Walks the criteria tree depth-first. Leaf entries carry a "Condition", while groups carry
	 * nested "Conditions" and are wrapped in parentheses. Each entry's BooleanOperator is appended
	 * after it unless it is NONE, so the last entry in a group is expected to carry NONE to avoid
	 * a dangling operator.
	 */
	private void handleConditions(JsonArray conditions, StringBuilder query) {
		for (int i = 0; i < conditions.size(); i++) {
			JsonObject condition = conditions.get(i).getAsJsonObject();
			boolean isCondition = condition.has("Condition");
			if (isCondition) {
				handleCondition(condition.getAsJsonObject("Condition"), query);
			} else {
				query.append("(");
				handleConditions(condition.getAsJsonArray("Conditions"), query);
				query.append(")");
			}
			BooleanConditionOperator operator =
					BooleanConditionOperator.fromRelativityName(condition.get("BooleanOperator").getAsString());
			if (operator != BooleanConditionOperator.NONE) {
				query.append(" ").append(operator.getOperator()).append(" ");
			}
		}
	}
	
	private void handleCondition(JsonObject condition, StringBuilder query) {
		CriteriaOperator operator = CriteriaOperator.fromRelativityName(condition.get("Operator").getAsString());
		String fieldName = condition.get("FieldIdentifier").getAsJsonObject().get("Name").getAsString();
		boolean notOperator = condition.get("NotOperator").getAsBoolean();
		// The parenthesised saved-search field name is shown without parentheses.
		// getDocumentSavedSearchFields registers both spellings so either one resolves.
		if (fieldName.equals("(Saved Search)")) {
			fieldName = "Saved Search";
		}
		query.append("[").append(fieldName).append("] ").append(CriteriaOperator.toQueryString(operator, notOperator));
		if (condition.get("Value").isJsonArray()) {
			JsonArray values = condition.getAsJsonArray("Value");
			if (operator == CriteriaOperator.BETWEEN) {
				// BETWEEN expects exactly two values and renders them as "a - b", for example
				// "[Date] between 2020-01-01 - 2020-12-31".
				query.append(" ").append(values.get(0).getAsString())
					.append(" - ").append(values.get(1).getAsString());
			} else if (operator == CriteriaOperator.IS && 
					condition.get("ConditionType").getAsString().equals("CriteriaDate")) {
				// Keeps only the date part of an ISO timestamp, so "2021-03-04T00:00:00" becomes
				// "2021-03-04".
				String date = values.get(0).getAsString().split("T")[0];
				query.append(" ").append(date);
			} else {
				String[] arr = new String[values.size()];
				for (int i = 0; i < values.size(); i++) {
					arr[i] = values.get(i).getAsString();
				}
				// Any other list value is rendered as a bracketed comma list, for example "[A,B]".
				query.append(" [").append(String.join(",", arr)).append("]");
			}
		} else if (condition.get("Value").isJsonObject()) {
			// An object value holds a nested criteria set, which is rendered inside braces. An
			// object without "Conditions" adds nothing after the operator.
			if (condition.get("Value").getAsJsonObject().has("Conditions")) {
				query.append(" ").append("{");
				handleConditions(condition.get("Value").getAsJsonObject().getAsJsonArray("Conditions"), query);
				query.append("}");
			}
		} else {
			// IS_SET takes no value, so the value is forced empty and nothing is appended for
			// non-date conditions. Reading Value in that case could fail.
			String value = operator == CriteriaOperator.IS_SET ? "" : condition.get("Value").getAsString();
			if (condition.get("ConditionType").getAsString().equals("CriteriaDate")) {
				// Relative date keywords are turned into readable phrases. MonthOf is replaced by
				// the condition's Month entry, and any other value passes through unchanged.
				switch (value) {
					case "MonthOf": { value = condition.get("Month").getAsString();
						break;
					}
					case "ThisWeek": { value = "this week";
						break;
					}
					case "ThisMonth": { value = "this month";
						break;
					}
					case "NextWeek": { value = "next week";
						break;
					}
					case "LastWeek": { value = "last week";
						break;
					}
					case "Last30Days": { value = "the last 30 days";
						break;
					}
					case "Last7Days": { value = "the last 7 days";
						break;
					}
				}
				query.append(" ").append(value);
			} else {
				// Non-empty text values are wrapped in double quotes. No escaping is done, so a
				// quote inside the value is carried through as is.
				if (!value.equals("")) {
					query.append(" \"").append(value).append("\"");
				}
			}
		}
	}

	private String queryFieldsForObject(String objectTypeName,	Long workspaceArtifactId) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		
		Map<String,Object> request = new HashMap<>();
		payload.put("request", request);
		
		Map<String,Object> objectType = new HashMap<>();
		request.put("ObjectType", objectType);
		// Queries artifact type 14, filtered to fields whose Object Type matches the given name.
		// The name is inserted between single quotes in the condition string without escaping.
		objectType.put("ArtifactTypeID", 14L);

		List<Object> fields = new ArrayList<>();
		request.put("Fields", fields);
		
		fields.add(addField("Name"));
		fields.add(addField("Field Type"));
		fields.add(addField("ArtifactID"));
		// Only one page is fetched, starting at 1 with up to PAGE_SIZE results.
		request.put("Condition", "((('Object Type' IN ['" + objectTypeName + "'])))");
		payload.put("start", 1);
		payload.put("length", RelativityRestV1Client.PAGE_SIZE);

		// A null workspace is queried as workspace -1
		String workspaceArtifact = workspaceArtifactId == null ? "-1" : String.valueOf(workspaceArtifactId);

		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifact + "/object/query","POST",payload, new GenericType<String>() {});
	}
	
	public Object addField(String field) {
		Map<String,Object> fieldObject = new HashMap<>();
		fieldObject.put("Name", field);

		return fieldObject;
	}
	
	/**
	 * Order is the position in the caller's sort list, which starts at 0.
	 */
	public Object addSorts(SavedSearchSortField sortField, int index) {
		Map<String,Object> sortObject = new HashMap<>();
		sortObject.put("Order", index);
		sortObject.put("Direction", sortField.getDirection());
		Map<String,Object> fieldIdentifier = new HashMap<>();
		fieldIdentifier.put("Name", sortField.getName());
		sortObject.put("FieldIdentifier", fieldIdentifier);
		
		return sortObject;
	}

	@Override
	public Map<String, DocumentField> getDocumentSavedSearchFields(Long workspaceArtifactId) throws IOException {
		String response = queryFieldsForObject("Document", workspaceArtifactId);

		Map<String, DocumentField> documentFieldMap = new HashMap<>();

		JsonObject results = gson.fromJson(response, JsonObject.class);
		JsonArray objectsArray = results.getAsJsonArray("Objects");

		for(JsonElement element : objectsArray) {
			JsonObject arrayObject = element.getAsJsonObject();
			JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
			DocumentField documentField = new DocumentField();
			
			fieldValuesArray.forEach((field) -> {
				String fieldName = field.getAsJsonObject().get("Field").getAsJsonObject().get("Name").getAsString();
				if (fieldName.equals("Name")) {
					documentField.setName(field.getAsJsonObject().get("Value").getAsString());
				} else if (fieldName.equals("Field Type")) {
					String fieldType = field.getAsJsonObject().get("Value").getAsString();
					// Spaces, hyphens and slashes are stripped before the enum lookup, so "Single
					// Choice" becomes "SingleChoice".
					fieldType = fieldType.replace(" ", "").replace("-", "").replace("/", "");
					documentField.setFieldType(RelativityFieldValueType.fromRelativityName(fieldType));
				} else if (fieldName.equals("Artifact ID")) {
					Long artifactId = field.getAsJsonObject().get("Value").getAsLong();
					documentField.setArtifactId(artifactId);
				}
			});
			// The map is keyed by field name, so a later field with the same name replaces an
			// earlier one.
			documentFieldMap.put(documentField.getName(), documentField);
		}

		// Add Saved Search entries to the search fields, with artifact ID 0.
		documentFieldMap.put("Saved Search", new DocumentField("Saved Search",  0L, RelativityFieldValueType.SAVED_SEARCH));
		documentFieldMap.put("(Saved Search)", new DocumentField("(Saved Search)",  0L, RelativityFieldValueType.SAVED_SEARCH));

		return documentFieldMap;
	}

	@Override
	public Long createSavedSearch(Long workspaceArtifactId, CriteriaCollection searchCriteria, SavedSearchRequest search)
			throws IOException {
		Map<String,Object> payload = new HashMap<>();

		payload.put("workspaceArtifactId", workspaceArtifactId);

		Map<String,Object> searchDto = new HashMap<>();
		payload.put("searchDTO", searchDto);
		// Sets artifact type 10 on the saved search being created.
		searchDto.put("ArtifactTypeID", 10);
		searchDto.put("Name", search.getName());

		// Submit generated saved search criteria to be used here
		searchDto.put("SearchCriteria", searchCriteria);

		// Specify saved search scope
		if (search.getScope() == SavedSearchScope.FOLDER) {
			searchDto.put("Scope", "Folders");
		} else if (search.getScope() == SavedSearchScope.SUB_FOLDERS) {
			searchDto.put("Scope", "Subfolders");
		} else {
			searchDto.put("Scope", "EntireCase");
		}

		List<Object> fields = new ArrayList<>();
		for (String fieldName : search.getFields()) {
			// Saved Search entries are not sent as fields
			if (fieldName.equals("Saved Search") || fieldName.equals("(Saved Search)")) {
				continue;
			}
			fields.add(addField(fieldName));
		}
		// Guard against empty fields being sent in by using defaults
		if (fields.size() == 0) {
			fields.add(addField("Edit"));
			fields.add(addField("File Icon"));
			fields.add(addField("Control Number"));
		}
		searchDto.put("Fields", fields);

		// Add fields needed for sorting
		if (search.getSortingFields() != null && search.getSortingFields().size() > 0) {
			List<Object> sorts = new ArrayList<>();
			for (int i = 0; i < search.getSortingFields().size(); i++) {
				sorts.add(addSorts(search.getSortingFields().get(i), i));
			}
			searchDto.put("Sorts", sorts);
		}

		if (search.getScopeFolderArtifactIds() != null && search.getScopeFolderArtifactIds().size() > 0) {
			List<Object> artifactIds = new ArrayList<>();
			searchDto.put("SearchFolders", artifactIds);
			for (Long artifactId : search.getScopeFolderArtifactIds()) {
				Map<String,Object> scope = new HashMap<String, Object>();
				scope.put("ArtifactID",artifactId);
				artifactIds.add(scope);
			}
		}

		// The payload is serialized here, unlike in the other calls, and sent through the callApi
		// overload with the extra true flag.
		String serializedPayload = gson.toJson(payload);

		String response = callApi("/Relativity.REST/api/Relativity.Services.Search.ISearchModule/Keyword%20Search%20Manager/CreateSingleAsync","POST", serializedPayload, new GenericType<String>() {},true);

		// The response body is expected to be the bare numeric artifact ID of the new search. Any
		// other content makes parseLong throw NumberFormatException.
		return Long.parseLong(response);
	}

	@Override
	public List<EligibleObject> querySearchContainersForWorkspace(Long workspaceArtifactId) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		// Requests the container tree with node 0 expanded. Only the items returned at the top
		// level are turned into results.
		payload.put("expandedNodes", new ArrayList<Integer>() {{add(0);}} );

		String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetSearchContainerTreeAsync","POST",payload, new GenericType<String>() {});

		// Parse response into container details
		List<EligibleObject> containers = new ArrayList<>();
		JsonObject object = gson.fromJson(response, JsonObject.class);
		JsonArray array = object.getAsJsonArray("SearchContainerItems");
		for (JsonElement element : array) {
			JsonObject searchContainer = element.getAsJsonObject().get("SearchContainer").getAsJsonObject();

			EligibleObject eligibleObject = new EligibleObject();
			eligibleObject.setName(searchContainer.get("Name").getAsString());
			eligibleObject.setArtifactId(searchContainer.get("ArtifactID").getAsLong());
			containers.add(eligibleObject);
		}

		return containers;
	}

	@Override
	public void moveSavedSearch(Long workspaceArtifactId, Long folderArtifactId, Long savedSearchArtifactId)
			throws IOException {
		Map<String,Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", savedSearchArtifactId);
		payload.put("destinationContainerID", folderArtifactId);

		callApi("/Relativity.REST/api/Relativity.Services.Search.ISearchModule/Keyword%20Search%20Manager/MoveAsync","POST",payload, new GenericType<String>() {});
	}

}
