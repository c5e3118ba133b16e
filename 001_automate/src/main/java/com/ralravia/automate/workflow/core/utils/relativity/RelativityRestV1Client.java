package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleSearchResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValue;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.Workspace;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

public abstract class RelativityRestV1Client extends RelativityClient
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRestV1Client.class);
	/**
	 * Number of objects requested per page in every paged query in this class.
	 */
	private static int PAGE_SIZE = 10000;

	protected RelativityRestV1Client(RelativityService relativityService, RelativityUserCredential userCredential,
			String clientName, LogChannel logChannel, Set<String> whitelistedCertFingerprints)
					throws GeneralSecurityException
	{
		super(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);
	}

	/**
	 * Builds an Object Manager condition that matches the identifier by artifact ID, by exact name
	 * or by LIKE pattern. The identifier is passed through encodeForQuery before it is wrapped in
	 * quotes. Returns null, meaning no filter, when either argument is null or the type has no
	 * case here.
	 */
	protected String getConditionFromIdentifier(RelativityIdentifierType identifierType, String identifier)
	{
		if (identifierType != null && identifier != null)
		{
			switch (identifierType) {
				case ARTIFACT_ID:
					return "'ArtifactId' == '" + encodeForQuery(identifier) + "'";
				case NAME:
					return "'Name' == '" + encodeForQuery(identifier) + "'";
				case NAME_LIKE:
					return "'Name' LIKE '" + encodeForQuery(identifier) + "'";
			}
		}
		return null;
	}

	protected Set<RelativityFieldObject> queryObjectFields(long objectArtifactTypeId, Long workspaceArtifactId)
			throws IOException
	{
		Map<String, Object> payload = new HashMap<String, Object>();
		Map<String, Object> request = new HashMap<String, Object>();
		payload.put("request", request);

		Map<String, Object> objectType = new HashMap<String, Object>();
		request.put("ObjectType", objectType);
		objectType.put("ArtifactTypeID", objectArtifactTypeId);

		List<Object> fields = new ArrayList<Object>();
		request.put("Fields", fields);
		Map<String, Object> field = new HashMap<String, Object>();
		fields.add(field);
		// The wildcard field name asks for every field of the object type, so one object's
		// FieldValues lists all field definitions.
		field.put("Name", "*");

		request.put("Condition", null);

		// start and length are both 1: a single object is enough to learn the field definitions.
		payload.put("start", 1);
		payload.put("length", 1);

		// When no workspace is given, the query goes to workspace -1, which every method in this
		// class uses for queries outside a workspace.
		String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : workspaceArtifactId + "";
		String response = callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactIdString
				+ "/object/query", "POST", payload, new GenericType<String>()
				{
		});

		Set<RelativityFieldObject> relativityFields = new HashSet<>();
		JsonObject object = gson.fromJson(response, JsonObject.class);

		// Only the first returned object is read, and the field definitions come from its
		// FieldValues. If the query returns no objects, get(0) throws instead of returning an
		// empty set.
		JsonArray array = object.getAsJsonArray("Objects").get(0).getAsJsonObject().getAsJsonArray("FieldValues");
		array.forEach(item ->
		{
			JsonObject itemObject = item.getAsJsonObject();
			RelativityFieldObject itemField = gson.fromJson(itemObject.getAsJsonObject("Field").toString(), RelativityFieldObject.class);
			relativityFields.add(itemField);
		});

		return relativityFields;
	}

	protected String queryObjectManager(long objectArtifactTypeId, Long workspaceArtifactId, String condition, int start,
			int length, List<String> fieldNames) throws IOException
	{
		Map<String, Object> payload = new HashMap<String, Object>();
		Map<String, Object> request = new HashMap<String, Object>();
		payload.put("request", request);

		Map<String, Object> objectType = new HashMap<String, Object>();
		request.put("ObjectType", objectType);
		objectType.put("ArtifactTypeID", objectArtifactTypeId);

		List<Object> fields = new ArrayList<Object>();
		request.put("Fields", fields);
		// With no field list, only "Name" is requested.
		if (fieldNames == null)
		{
			fields.add(addField("Name"));
		}
		else
		{
			for (String field : fieldNames)
			{
				fields.add(addField(field));
			}
		}

		// Condition is always sent, either as null or as the given condition, so the key is
		// present in the payload either way.
		request.put("Condition", null);
		if (condition != null)
		{
			request.put("Condition", condition);
		}

		payload.put("start", start);
		payload.put("length", length);

		String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : workspaceArtifactId + "";
		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactIdString
				+ "/object/query", "POST", payload, new GenericType<String>()
				{
		});
	}

	/**
	 * Executes an object query against the workspace with the given ID
	 * @param request query request with workspace ID
	 * @return query results
	 * @throws IOException
	 */
	public String queryObjectManager(ObjectManagerQueryRequest request) throws IOException
	{
		String workspaceArtifactIdString = (request.getRequest().getWorkspaceArtifactId() == null) ? "-1" : request.getRequest().getWorkspaceArtifactId() + "";
		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactIdString + "/object/query", "POST", request, new GenericType<String>(){});
	}

	/**
	 * Same as queryObjectManager, but sends the request to the queryslim endpoint
	 * @param request the query request
	 * @return raw API response
	 * @throws IOException
	 */
	@Override
	public String queryObjectManagerSlim(ObjectManagerQueryRequest request) throws IOException {
		String workspaceArtifactIdString = (request.getRequest().getWorkspaceArtifactId() == null) ? "-1" : request.getRequest().getWorkspaceArtifactId() + "";
		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactIdString + "/object/queryslim", "POST", request, new GenericType<String>(){});
	}

	public List<EligibleObject> queryEligibleObjects(ObjectManagerQuery query) throws IOException
	{
		List<EligibleObject> eligibleObjects = new ArrayList<>();
		int receivedResults = 0;
		ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE);
		while (true)
		{
			String response = this.queryObjectManager(request);
			JsonObject results = gson.fromJson(response, JsonObject.class);

			long resultsTotalCount = results.get("TotalCount").getAsLong();

			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray)
			{
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");

				EligibleObject eligibleObject = new EligibleObject();
				// The object's name is taken from the first entry in FieldValues. This relies on
				// the query asking for the "Name" field first, as every builder in this class does
				// with addFields("Name").
				eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());

				eligibleObjects.add(eligibleObject);
			}

			receivedResults += objectsArray.size();
			// Paging stops once the running count reaches the server's TotalCount. If a page comes
			// back empty before that count is reached, the count never grows and the loop repeats
			// the same request forever.
			if (receivedResults >= resultsTotalCount)
			{
				break;
			}
			// Advances the request by the number of objects actually received rather than by
			// PAGE_SIZE, so a short page does not skip records.
			request.setNextPage(objectsArray.size());
		}

		return eligibleObjects;
	}

	/**
	 * Queries the objects of the given sub-type that are associated with a resource pool,
	 * requesting Name and ArtifactID. subType is inserted into the URL path as given.
	 */
	public String queryResourcePoolAssociatedObject(Long resourcePoolId, String subType, int start, int length)
			throws IOException
	{
		Map<String, Object> payload = new HashMap<String, Object>();
		Map<String, Object> request = new HashMap<String, Object>();
		payload.put("request", request);

		List<Object> fields = new ArrayList<Object>();
		request.put("Fields", fields);
		Map<String, Object> fieldName = new HashMap<String, Object>();
		fields.add(fieldName);
		fieldName.put("Name", "Name");
		Map<String, Object> fieldArtifactId = new HashMap<String, Object>();
		fields.add(fieldArtifactId);
		fieldArtifactId.put("Name", "ArtifactID");

		request.put("Condition", null);

		payload.put("start", start);
		payload.put("length", length);

		return callApi(
				"/Relativity.Rest/API/Relativity.ResourcePools/workspace/-1/resource-pools/" + resourcePoolId
				+ "/" + subType + "/query-associated",
				"POST", payload, new GenericType<String>()
				{
		});
	}

	@Override
	public String getProperty(String propertyName, String workspaceArtifactId) throws IOException
	{
		Map<String, Object> responseJson = callApi(
				"/Relativity.REST/API/relativity-environment/v1/workspace/" + workspaceArtifactId,
				"GET", new GenericType<Map<String, Object>>() {});
		// A missing property fails with a message listing the property names the workspace
		// response does contain.
		if(!responseJson.containsKey(propertyName)){
			throw new IOException("Invalid property name " + propertyName + ", use one of " + String.join(", ", responseJson.keySet()));
		}
		return getProperty(propertyName, responseJson);
	}

	@Override
	public String getFieldId(String name, String workspaceArtifactId) throws IOException
	{
		throw new IOException("Cannot get ArtifactId for the field with named " + name + ": Method not implemented");
	}

	@Override
	public String getFieldName(String id, String workspaceArtifactId, boolean isIdentifier) throws IOException
	{
		String responseJsonString = callApi("/Relativity.REST/api/Relativity-Object-Model/v1/workspaces/" + workspaceArtifactId + "/fields/" + id, "GET", new GenericType<String>() {});
		Map responseJson = SerializationUtils.fromJson(responseJsonString, Map.class);
		Map<String, Object> objectIdentifier = (Map)responseJson.get("ObjectIdentifier");
		String fieldName = (String)objectIdentifier.get("Name");

		if(isIdentifier)
		{
			// Unboxing throws a NullPointerException if the response has no IsIdentifier value.
			// That check only runs when the caller asks for an identifier field.
			boolean fieldIsIdentifier = (Boolean)responseJson.get("IsIdentifier");
			if (!fieldIsIdentifier)
			{
				throw new IOException("Field " + fieldName + " with artifact ID " + id + " is not an identifier field");
			}
		}
		return fieldName;
	}

	@Override
	public String getVersion() throws IOException
	{
		String version = callApi(
				"/relativity.rest/api/Relativity.Services.InstanceDetails.IInstanceDetailsModule/InstanceDetailsService/GetRelativityVersionAsync",
				"POST", new HashMap<String, Object>(), new GenericType<String>() {});
		// The response body is a JSON string literal, so it is parsed to remove the quotes.
		return gson.fromJson(version, String.class);
	}

	@Override
	public String getInstanceId() throws IOException
	{
		// Recomputes the instance ID on every call and caches it in computedInstanceId.
		computedInstanceId = getGenericInstanceId();
		return computedInstanceId;
	}

	@Override
	public long getWorkspaceArtifactId(String workspaceName) throws IOException
	{
		// Artifact type 8 is queried at workspace -1 with an exact name match. Only the first page
		// of up to PAGE_SIZE results is fetched, which is enough because the TotalCount checks
		// below reject anything other than exactly one match.
		String response = queryObjectManager(
				8L, null,
				"'Name' == '" + encodeForQuery(workspaceName) + "'", 1, PAGE_SIZE, null);

		SearchResult searchResult = gson.fromJson(response, SearchResult.class);
		if (searchResult.getTotalCount() == 0) {
			throw new IOException("No workspaces match the name provided");
		}
		if (searchResult.getTotalCount() > 1) {
			throw new IOException("More than 1 workspace matches the name provided");
		}
		RelativityObject workspace = searchResult.getObjects().get(0);
		// The field loop only logs the matched name. The return value is the object's artifact ID.
		for (RelativityFieldValue relativityFieldValue : workspace.fieldValues) {
			if (relativityFieldValue.getField().getName().equalsIgnoreCase("name")) {
				LOGGER.info("Matched workspace: " + relativityFieldValue.getValue());
			}
		}

		return workspace.artifactID;
	}

	@Override
	public String getWorkspaceName(Long workspaceArtifactId) throws IOException
	{
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		String response = callApi(
				"/Relativity.REST/API/relativity-environment/v1/workspace/" + workspaceArtifactId,
				"GET", new GenericType<String>() {});

		Workspace workspace = (Workspace) gson.fromJson(response, Workspace.class);
		LOGGER.info("Matched workspace: " + workspace.getName());
		return workspace.getName();
	}

	@Override
	public List<String> getWorkspaceFields(long workspaceArtifactId) throws IOException
	{
		throw new IOException("Not Implemented");
	}

	@Override
	public List<EligibleObject> queryEligibleScripts(long workspaceArtifactId) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(28L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	@Override
	public List<EligibleObject> queryEligibleApplications(long workspaceArtifactId) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(1000011L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	@Override
	public List<EligibleObject> queryEligibleScriptsNoWorkspace() throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setObjectTypeId(28L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	@Override
	public Long importLibraryScript(Long workspaceArtifactId, Long libraryScriptArtifactId, Long applicationArtifactId) throws IOException
	{
		Map<String, Object> payload = new HashMap<String, Object>();
		Map<String, Object> scriptImportRequest = new HashMap<String, Object>();
		payload.put("ScriptImportRequest", scriptImportRequest);

		Map<String, Object> libraryScript = new HashMap<String, Object>();
		scriptImportRequest.put("LibraryScript", libraryScript);
		libraryScript.put("ArtifactID", libraryScriptArtifactId);

		// RelativityApplications is sent as an explicit null unless an application ID is given. In
		// that case it becomes a one-element list holding that ID.
		scriptImportRequest.put("RelativityApplications", null);
		if (applicationArtifactId != null) {
			List<Object> applications = new ArrayList<Object>();
			Map<String, Object> relativityApplications = new HashMap<String, Object>();
			scriptImportRequest.put("RelativityApplications", applications);
			relativityApplications.put("ArtifactID", applicationArtifactId);
			applications.add(relativityApplications);
		}

		String response = callApi(
				"/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/import",
				"POST", payload, new GenericType<String>()
				{
		});

		// The response body is expected to be the bare numeric artifact ID of the imported script.
		// Anything else makes parseLong throw NumberFormatException.
		return Long.parseLong(response);
	}

	@Override
	public List<EligibleObject> queryEligibleClients(RelativityIdentifierType identifierType,
			String identifier) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(getConditionFromIdentifier(identifierType, identifier)).setObjectTypeId(5L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	@Override
	public List<EligibleObject> queryEligibleWorkspaces(RelativityIdentifierType identifierType,
			String identifier) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(getConditionFromIdentifier(identifierType, identifier)).setObjectTypeId(8L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	@Override
	public List<EligibleObject> queryEligibleGroups(Long clientArtifactID) throws IOException
	{
		// A null client ID leaves the query unfiltered, so all groups are returned.
		String condition = clientArtifactID != null ? "'Client' == "+clientArtifactID : null;
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(condition).setObjectTypeId(3L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	@Override
	public List<EligibleObject> queryEligibleMattersNoWorkspace(RelativityIdentifierType identifierType,
			String identifier) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(getConditionFromIdentifier(identifierType, identifier)).setObjectTypeId(6L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	@Override
	public List<EligibleObject> queryEligibleGroupClients() throws IOException
	{
		int start = 1;
		int receivedResults = 0;
		List<EligibleObject> eligibleObjects = new ArrayList<>();
		while (true)
		{
			Map<String, Object> payload = new HashMap<String, Object>();
			Map<String, Object> request = new HashMap<String, Object>();
			payload.put("request", request);

			Map<String, Object> objectType = new HashMap<String, Object>();
			request.put("ObjectType", objectType);
			objectType.put("ArtifactTypeID", 5);

			List<Object> fields = new ArrayList<Object>();
			request.put("Fields", fields);
			Map<String, Object> field = new HashMap<String, Object>();
			fields.add(field);
			field.put("Name", "Name");

			request.put("Condition", null);

			payload.put("start", start);
			payload.put("length", PAGE_SIZE);

			String response = callApi(
					"/Relativity.Rest/API/Relativity.Groups/workspace/-1/Groups/query-eligible-clients", "POST",
					payload, new GenericType<String>()
					{
			});

			JsonObject results = gson.fromJson(response, JsonObject.class);

			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray)
			{
				JsonObject arrayObject = element.getAsJsonObject();
				// This endpoint returns plain values under "Values" instead of FieldValues
				// objects, so the name is read directly as the first value.
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("Values");

				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setName(fieldValuesArray.get(0).getAsString());
				eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());

				eligibleObjects.add(eligibleObject);
			}

			// Same stopping rule as queryEligibleObjects: an empty page before TotalCount is
			// reached repeats the request forever.
			receivedResults += objectsArray.size();
			if (receivedResults >= resultsTotalCount)
			{
				break;
			}
			// start is 1-based and moves forward by the number of objects received. For example,
			// 10000 results on the first page make the next start 10001.
			start += objectsArray.size();
		}

		return eligibleObjects;
	}

	@Override
	public List<EligibleObject> queryEligibleMatters(RelativityIdentifierType identifierType, String identifier)
			throws IOException
	{
		int start = 1;
		int receivedResults = 0;
		List<EligibleObject> eligibleObjects = new ArrayList<>();
		while (true)
		{
			Map<String, Object> payload = new HashMap<String, Object>();
			Map<String, Object> request = new HashMap<String, Object>();
			payload.put("request", request);

			List<Object> fields = new ArrayList<Object>();
			request.put("Fields", fields);
			Map<String, Object> field = new HashMap<String, Object>();
			fields.add(field);
			field.put("Name", "Name");

			request.put("Condition", getConditionFromIdentifier(identifierType, identifier));

			payload.put("start", start);
			payload.put("length", PAGE_SIZE);

			String response = callApi(
					"/Relativity.Rest/API/relativity-environment/v1/workspace/query-eligible-matters",
					"POST", payload, new GenericType<String>()
					{
			});

			EligibleSearchResult results = gson.fromJson(response, EligibleSearchResult.class);

			long resultsTotalCount = results.getTotalCount();
			for (EligibleResult result : results.getResults())
			{
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(result.getArtifactId());
				eligibleObject.setName((String) result.getFieldValues().get("Name"));

				eligibleObjects.add(eligibleObject);
			}

			// Progress is counted with the server-reported ResultCount, not the size of the
			// results list.
			receivedResults += results.getResultCount();
			if (receivedResults >= resultsTotalCount)
			{
				break;
			}
			start += results.getResultCount();
		}

		return eligibleObjects;
	}

	@Override
	public List<EligibleObject> queryEligibleWorkspaceTemplates(RelativityIdentifierType identifierType,
			String identifier) throws IOException
	{
		int start = 1;
		int receivedResults = 0;
		List<EligibleObject> eligibleObjects = new ArrayList<>();
		while (true)
		{
			Map<String, Object> payload = new HashMap<String, Object>();
			Map<String, Object> request = new HashMap<String, Object>();
			payload.put("request", request);

			List<Object> fields = new ArrayList<Object>();
			request.put("Fields", fields);
			Map<String, Object> field = new HashMap<String, Object>();
			fields.add(field);
			field.put("Name", "Name");

			request.put("Condition", getConditionFromIdentifier(identifierType, identifier));

			payload.put("start", start);
			payload.put("length", PAGE_SIZE);

			String response = callApi(
					"/Relativity.Rest/API/relativity-environment/v1/workspace/query-eligible-templates",
					"POST", payload, new GenericType<String>()
					{
			});

			EligibleSearchResult results = gson.fromJson(response, EligibleSearchResult.class);

			for (EligibleResult result : results.getResults())
			{
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(result.getArtifactId());
				eligibleObject.setName((String) result.getFieldValues().get("Name"));

				eligibleObjects.add(eligibleObject);
			}

			// Progress here counts the size of the results list, but start moves forward by
			// ResultCount. Both figures must agree for paging to stay aligned.
			receivedResults += results.getResults().size();
			if (receivedResults >= results.getTotalCount())
			{
				break;
			}
			start += results.getResultCount();
		}

		return eligibleObjects;
	}

}
