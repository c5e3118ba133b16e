/*
 * Implements the REST side of a Relativity client. Each public method builds a JSON request from
 * nested HashMaps or model objects, sends it through the inherited callApi, and turns the reply
 * into text, model objects or lists of EligibleObject with the inherited gson instance. Many list
 * lookups go through queryEligibleObjects or a local copy of its loop. That loop asks for pages of
 * PAGE_SIZE items starting at position 1 and stops once the running count of received items
 * reaches the TotalCount the server reports. State shared across calls lives in the superclass:
 * cachedObjects holds client and matter lookups keyed by their artifact id text, plus
 * allowed-value lists keyed by a filter key, and getInstanceId writes computedInstanceId. Several
 * writes depend on an earlier read: dtSearch index updates merge into the server's stored copy,
 * item-level security is read before it is toggled, and group selector updates send back the
 * LastModified value from the matching get call.
 */
package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.utils.workflow.RelativityConditionType;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.operations.RelativityView;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AnalyticIndexRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AssociatedResourcePoolType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BooleanConditionOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.CriteriaOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DocumentField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DtSearchIndex;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleSearchResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExportMetadataType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GenericRelativityApiCallResponse;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GroupPermission;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingJobStopResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionInfo;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetStopJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityClientObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValue;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValueType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityItemLevelSecurity;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityLoginProfile;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityMatterObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityScriptParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchDetails;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchScope;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchSortField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchContainer;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportRunType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.Workspace;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceObjectType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmArchive;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmRestore;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.CreateProductionSetRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetDataSource;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RunProductionSetActionType;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * This class provides an interface to the Relativity REST services of a server instance.
 */
public abstract class RelativityRestV1Client extends RelativityClient
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRestV1Client.class);
	/**
	 * Page length sent as length in the paged requests. The loops stop when the sum of page sizes
	 * reaches the server's TotalCount, so a query matching 25000 items takes three requests
	 * returning 10000, 10000 and 5000. queryObjectFields and queryTotalMetadataTypeObjects ask for
	 * smaller pages instead.
	 */
	private static int PAGE_SIZE = 10000;

	/**
	 * Passes the service, credential, client name, log channel and accepted certificate
	 * fingerprints straight to RelativityClient. Any GeneralSecurityException raised by that
	 * constructor propagates to the caller.
	 */
	protected RelativityRestV1Client(RelativityService relativityService, RelativityUserCredential userCredential,
			String clientName, LogChannel logChannel, Set<String> whitelistedCertFingerprints)
					throws GeneralSecurityException
	{
		super(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);
	}

	/**
	 * Turns an identifier into an Object Manager condition string, escaping the value with
	 * encodeForQuery. Assuming encodeForQuery leaves the value unchanged, ARTIFACT_ID with 123
	 * gives 'ArtifactId' == '123', NAME with Smith gives 'Name' == 'Smith', and NAME_LIKE writes
	 * LIKE instead of ==. A null type, a null identifier or any other enum value yields null, and
	 * the callers pass that null on as the query condition.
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

	/**
	 * Discovers the field definitions of an object type by fetching a single object of that type
	 * with every field selected and copying the Field descriptor out of each of its FieldValues.
	 * The result depends on at least one object of the type existing: with an empty Objects array
	 * the get(0) call throws. A null workspace id queries workspace -1.
	 * getFieldValueTypeIdentifiers and getFieldIdentifiers build their name-keyed maps from this
	 * set.
	 */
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
		// The wildcard field name asks for all fields, so the one returned object carries one
		// FieldValues entry per field of the type.
		field.put("Name", "*");

		request.put("Condition", null);

		// One object is enough because only the field descriptors are read, not the values. start
		// is 1-based, as in the other paged queries here.
		payload.put("start", 1);
		payload.put("length", 1);

		String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : workspaceArtifactId + "";
		String response = callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactIdString
				+ "/object/query", "POST", payload, new GenericType<String>()
				{
		});

		Set<RelativityFieldObject> relativityFields = new HashSet<>();
		JsonObject object = gson.fromJson(response, JsonObject.class);

		// Path read: Objects[0].FieldValues, where each entry holds a Field descriptor next to its
		// Value.
		JsonArray array = object.getAsJsonArray("Objects").get(0).getAsJsonObject().getAsJsonArray("FieldValues");
		array.forEach(item ->
		{
			JsonObject itemObject = item.getAsJsonObject();
			// The Field sub-object is serialised back to text and parsed again so Gson maps it
			// onto RelativityFieldObject.
			RelativityFieldObject itemField = gson.fromJson(itemObject.getAsJsonObject("Field").toString(), RelativityFieldObject.class);
			relativityFields.add(itemField);
		});

		return relativityFields;
	}

	/**
	 * Low-level Object Manager query that returns the raw JSON text. Fields are sent in the order
	 * of fieldNames, or as the single field Name when fieldNames is null. Callers read FieldValues
	 * by position, so queryObjectTypes(Long) passes Name then Artifact Type ID and reads indexes 0
	 * and 1. condition may be null for no filter; start is 1-based and length caps the page size.
	 */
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

		// Condition is always present as a key in the request map and stays null unless a
		// condition string is given.
		request.put("Condition", null);
		if (condition != null)
		{
			request.put("Condition", condition);
		}

		payload.put("start", start);
		payload.put("length", length);

		// A null workspace id is sent as the -1 segment, the same value the instance-wide calls in
		// this class put in their paths.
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
		// The whole request object is posted as the body, so its start and length decide which
		// page comes back. A null workspace id in the wrapped query becomes -1 in the path.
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
		// Same routing as queryObjectManager(request). Replies from this endpoint are read
		// elsewhere through a positional Values array per object (see
		// queryMetadataTypeObjectsPaged) rather than through FieldValues entries.
		String workspaceArtifactIdString = (request.getRequest().getWorkspaceArtifactId() == null) ? "-1" : request.getRequest().getWorkspaceArtifactId() + "";
		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactIdString + "/object/queryslim", "POST", request, new GenericType<String>(){});
	}

	/**
	 * Runs an ObjectManagerQuery to exhaustion and returns one EligibleObject per returned object,
	 * named from its first FieldValue and carrying its ArtifactID. The request starts at position
	 * 1 with PAGE_SIZE items, and the loop ends once the received count reaches TotalCount. For
	 * example, TotalCount 12000 gives one page of 10000 and then one of 2000. The query's first
	 * field must hold a string value, since every name is read from index 0.
	 */
	public List<EligibleObject> queryEligibleObjects(ObjectManagerQuery query) throws IOException
	{
		List<EligibleObject> eligibleObjects = new ArrayList<>();
		int receivedResults = 0;
		ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE);
		while (true)
		{
			String response = this.queryObjectManager(request);
			JsonObject results = gson.fromJson(response, JsonObject.class);

			// TotalCount is re-read on each page. The loop relies on each page before the last
			// being non-empty, because an empty page leaves receivedResults unchanged.
			long resultsTotalCount = results.get("TotalCount").getAsLong();

			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray)
			{
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");

				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());

				eligibleObjects.add(eligibleObject);
			}

			receivedResults += objectsArray.size();
			if (receivedResults >= resultsTotalCount)
			{
				break;
			}
			// setNextPage receives the size of the page just read; that is what moves the request
			// on to the following items.
			request.setNextPage(objectsArray.size());
		}

		return eligibleObjects;
	}

	/**
	 * Posts a query-associated request for the resource pool's sub-collection named by subType,
	 * asking for Name and ArtifactID in that order. queryAssociatedResourcePoolObject relies on
	 * that order when it reads Values[0] as the name and Values[1] as the id. start and length
	 * pass through unchanged, and the raw JSON text is returned.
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

	/**
	 * Reads one property of a workspace by fetching the whole environment workspace record as a
	 * map. A name that is not a top-level key of that record raises an IOException listing every
	 * available key, so a misspelt property is reported together with its alternatives. A present
	 * key is handed to the inherited getProperty(String, Map) overload, which produces the
	 * returned string.
	 */
	@Override
	public String getProperty(String propertyName, String workspaceArtifactId) throws IOException
	{
		Map<String, Object> responseJson = callApi(
				"/Relativity.REST/API/relativity-environment/v1/workspace/" + workspaceArtifactId,
				"GET", new GenericType<Map<String, Object>>() {});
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

	/**
	 * Looks up a field by artifact id and returns the Name of its ObjectIdentifier. When
	 * isIdentifier is true, the field's IsIdentifier flag must also be true, otherwise an
	 * IOException names the field and id. When isIdentifier is false the flag is not read at all.
	 */
	@Override
	public String getFieldName(String id, String workspaceArtifactId, boolean isIdentifier) throws IOException
	{
		String responseJsonString = callApi("/Relativity.REST/api/Relativity-Object-Model/v1/workspaces/" + workspaceArtifactId + "/fields/" + id, "GET", new GenericType<String>() {});
		Map responseJson = SerializationUtils.fromJson(responseJsonString, Map.class);
		Map<String, Object> objectIdentifier = (Map)responseJson.get("ObjectIdentifier");
		String fieldName = (String)objectIdentifier.get("Name");

		if(isIdentifier)
		{
			boolean fieldIsIdentifier = (Boolean)responseJson.get("IsIdentifier");
			if (!fieldIsIdentifier)
			{
				throw new IOException("Field " + fieldName + " with artifact ID " + id + " is not an identifier field");
			}
		}
		return fieldName;
	}

	/**
	 * The service replies with a JSON string literal, so parsing it into String strips the
	 * surrounding quotes and decodes escapes: a reply of "x" becomes x. An empty map is posted
	 * because the endpoint is called with POST.
	 */
	@Override
	public String getVersion() throws IOException
	{
		String version = callApi(
				"/relativity.rest/api/Relativity.Services.InstanceDetails.IInstanceDetailsModule/InstanceDetailsService/GetRelativityVersionAsync",
				"POST", new HashMap<String, Object>(), new GenericType<String>() {});
		return gson.fromJson(version, String.class);
	}

	/**
	 * Recomputes the id on every call through getGenericInstanceId and stores it in the inherited
	 * computedInstanceId field before returning it, so superclass code reading that field sees the
	 * latest value.
	 */
	@Override
	public String getInstanceId() throws IOException
	{
		computedInstanceId = getGenericInstanceId();
		return computedInstanceId;
	}

	/**
	 * Resolves a workspace name to its artifact id with an exact 'Name' == condition over objects
	 * of type 8, passing null as the workspace so the -1 path is used. Zero matches and more than
	 * one match both raise IOException, so the returned id comes from a single unambiguous result.
	 * The match count is taken from TotalCount, not from the number of objects on the page.
	 */
	@Override
	public long getWorkspaceArtifactId(String workspaceName) throws IOException
	{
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
		// Only logs the matched name; the returned id does not depend on this loop.
		for (RelativityFieldValue relativityFieldValue : workspace.fieldValues) {
			if (relativityFieldValue.getField().getName().equalsIgnoreCase("name")) {
				LOGGER.info("Matched workspace: " + relativityFieldValue.getValue());
			}
		}

		return workspace.artifactID;
	}

	/**
	 * Fetches the environment workspace record by id with a GET, logs its Name as the match and
	 * returns that Name.
	 */
	@Override
	public String getWorkspaceName(Long workspaceArtifactId) throws IOException
	{
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		String response = callApi(
				"/Relativity.REST/API/relativity-environment/v1/workspace/" + workspaceArtifactId,
				"GET", new GenericType<String>() {});

		Workspace workspace = gson.fromJson(response, Workspace.class);
		LOGGER.info("Matched workspace: " + workspace.getName());
		return workspace.getName();
	}

	@Override
	public List<String> getWorkspaceFields(long workspaceArtifactId) throws IOException
	{
		throw new IOException("Not Implemented");
	}

	/**
	 * Lists the objects of type 28 in the given workspace by name, through the shared paging loop
	 * in queryEligibleObjects.
	 */
	@Override
	public List<EligibleObject> queryEligibleScripts(long workspaceArtifactId) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(28L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	/**
	 * Same lookup as queryEligibleScripts, but for objects of type 1000011 in the workspace.
	 */
	@Override
	public List<EligibleObject> queryEligibleApplications(long workspaceArtifactId) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(1000011L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	/**
	 * Builds the query without a workspace id. If the builder leaves that id null,
	 * queryObjectManager(request) turns it into the -1 path segment.
	 */
	@Override
	public List<EligibleObject> queryEligibleScriptsNoWorkspace() throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setObjectTypeId(28L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	/**
	 * Imports a library script into a workspace and returns the new artifact id, parsed from the
	 * plain numeric reply; a non-numeric reply throws NumberFormatException.
	 * RelativityApplications is sent as null when no application is given, otherwise as a
	 * one-element list holding that application's ArtifactID.
	 */
	@Override
	public Long importLibraryScript(Long workspaceArtifactId, Long libraryScriptArtifactId, Long applicationArtifactId) throws IOException
	{
		Map<String, Object> payload = new HashMap<String, Object>();
		Map<String, Object> scriptImportRequest = new HashMap<String, Object>();
		payload.put("ScriptImportRequest", scriptImportRequest);

		Map<String, Object> libraryScript = new HashMap<String, Object>();
		scriptImportRequest.put("LibraryScript", libraryScript);
		libraryScript.put("ArtifactID", libraryScriptArtifactId);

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

		return Long.parseLong(response);
	}

	/**
	 * Matches objects of type 5 against the identifier. A null type or identifier leaves the
	 * condition null through getConditionFromIdentifier, which lists every object of the type.
	 */
	@Override
	public List<EligibleObject> queryEligibleClients(RelativityIdentifierType identifierType,
			String identifier) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(getConditionFromIdentifier(identifierType, identifier)).setObjectTypeId(5L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	/**
	 * Matches objects of type 8 against the identifier condition, paged through
	 * queryEligibleObjects.
	 */
	@Override
	public List<EligibleObject> queryEligibleWorkspaces(RelativityIdentifierType identifierType,
			String identifier) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(getConditionFromIdentifier(identifierType, identifier)).setObjectTypeId(8L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	/**
	 * Lists objects of type 3, restricted to one client when clientArtifactID is given. The id is
	 * a number, so it is written into the condition without quotes or escaping, e.g. 55 gives
	 * 'Client' == 55.
	 */
	@Override
	public List<EligibleObject> queryEligibleGroups(Long clientArtifactID) throws IOException
	{
		String condition = clientArtifactID != null ? "'Client' == "+clientArtifactID : null;
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(condition).setObjectTypeId(3L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	/**
	 * Matches objects of type 6 against the identifier, with no workspace id on the query.
	 */
	@Override
	public List<EligibleObject> queryEligibleMattersNoWorkspace(RelativityIdentifierType identifierType,
			String identifier) throws IOException
	{
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setCondition(getConditionFromIdentifier(identifierType, identifier)).setObjectTypeId(6L).addFields("Name").build();
		return queryEligibleObjects(query);
	}

	/**
	 * Pages through the Groups query-eligible-clients endpoint. That endpoint returns each object
	 * with a positional Values array rather than FieldValues, and Values[0] is the Name requested
	 * in Fields. The payload is rebuilt on every iteration with the new start, which advances by
	 * the number of objects received until their total reaches TotalCount.
	 */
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
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("Values");

				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setName(fieldValuesArray.get(0).getAsString());
				eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());

				eligibleObjects.add(eligibleObject);
			}

			receivedResults += objectsArray.size();
			if (receivedResults >= resultsTotalCount)
			{
				break;
			}
			start += objectsArray.size();
		}

		return eligibleObjects;
	}

	/**
	 * Pages through query-eligible-matters, sending the identifier condition with every page.
	 * Progress is counted with the server's ResultCount field rather than the list size. Each name
	 * comes from the Name entry of the result's field-value map, so a result without that entry
	 * gets a null name.
	 */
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
				eligibleObject.setName(result.getFieldValues().get("Name"));

				eligibleObjects.add(eligibleObject);
			}

			receivedResults += results.getResultCount();
			if (receivedResults >= resultsTotalCount)
			{
				break;
			}
			start += results.getResultCount();
		}

		return eligibleObjects;
	}

	/**
	 * Pages through query-eligible-templates with the identifier condition. Names come from the
	 * Name entry of each result's field-value map, and the loop ends once the collected results
	 * reach TotalCount.
	 */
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
				eligibleObject.setName(result.getFieldValues().get("Name"));

				eligibleObjects.add(eligibleObject);
			}

			receivedResults += results.getResults().size();
			if (receivedResults >= results.getTotalCount())
			{
				break;
			}
			start += results.getResultCount();
		}

		return eligibleObjects;
	}

	/**
	 * Returns the resource pools offered by the environment service. An empty array is treated as
	 * an error, so this method does not return an empty list. Each array element must carry
	 * ArtifactID and Name.
	 */
	@Override
	public List<EligibleObject> queryEligibleResourcePools() throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		if (array.size()==0) {
			throw new IOException("No resource pools available");
		} else {
			List<EligibleObject> eligibleObjects = new ArrayList<>();
			array.forEach(ele -> {
				JsonObject object = ele.getAsJsonObject();
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
				eligibleObject.setName(object.get("Name").getAsString());
				eligibleObjects.add(eligibleObject);
			});
			return eligibleObjects;
		}
	}

	/**
	 * Eligible SQL servers for the given resource pool, with the same conversion and the same
	 * IOException on an empty array as queryEligibleResourcePools.
	 */
	@Override
	public List<EligibleObject> queryEligibleSQLServers(long resourcePoolArtifactId) throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools/" + resourcePoolArtifactId + "/eligible-sql-servers", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		if (array.size()==0) {
			throw new IOException("No SQL servers available");
		} else {
			List<EligibleObject> eligibleObjects = new ArrayList<>();
			array.forEach(ele -> {
				JsonObject object = ele.getAsJsonObject();
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
				eligibleObject.setName(object.get("Name").getAsString());
				eligibleObjects.add(eligibleObject);
			});
			return eligibleObjects;
		}
	}

	/**
	 * Eligible file repositories for the resource pool; an empty reply raises IOException, as in
	 * the other eligible lists.
	 */
	@Override
	public List<EligibleObject> queryEligibleFileRepositories(long resourcePoolArtifactId) throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools/" + resourcePoolArtifactId + "/eligible-file-repositories", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		if (array.size()==0) {
			throw new IOException("No file repositories available");
		} else {
			List<EligibleObject> eligibleObjects = new ArrayList<>();
			array.forEach(ele -> {
				JsonObject object = ele.getAsJsonObject();
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
				eligibleObject.setName(object.get("Name").getAsString());
				eligibleObjects.add(eligibleObject);
			});
			return eligibleObjects;
		}
	}

	/**
	 * Eligible cache locations for the resource pool, converted like the other eligible lists.
	 */
	@Override
	public List<EligibleObject> queryEligibleCacheLocations(long resourcePoolArtifactId) throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools/" + resourcePoolArtifactId + "/eligible-cache-locations", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		if (array.size()==0) {
			throw new IOException("No cache locations available");
		} else {
			List<EligibleObject> eligibleObjects = new ArrayList<>();
			array.forEach(ele -> {
				JsonObject object = ele.getAsJsonObject();
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
				eligibleObject.setName(object.get("Name").getAsString());
				eligibleObjects.add(eligibleObject);
			});
			return eligibleObjects;
		}
	}

	/**
	 * Workspace status choices; an empty reply raises IOException.
	 */
	@Override
	public List<EligibleObject> queryEligibleStatusesWorkspaces() throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-statuses", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		if (array.size()==0) {
			throw new IOException("No statuses available");
		} else {
			List<EligibleObject> eligibleObjects = new ArrayList<>();
			array.forEach(ele -> {
				JsonObject object = ele.getAsJsonObject();
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
				eligibleObject.setName(object.get("Name").getAsString());
				eligibleObjects.add(eligibleObject);
			});
			return eligibleObjects;
		}
	}

	/**
	 * Reads the Languages list from the reply. Gson maps JSON numbers inside an untyped Map to
	 * Double, so each ID is parsed as a double and truncated to long: an ID of 7 arrives as 7.0
	 * and is stored as 7. Unlike the neighbouring lookups, an empty list is returned as is.
	 */
	@Override
	public List<EligibleObject> queryEligibleSqlLanguages() throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-sql-full-text-languages", "GET", new GenericType<String>() {});
		Map responseMap = gson.fromJson(response, Map.class);
		ArrayList<Map<String,Object>> languages = (ArrayList)responseMap.get("Languages");

		List<EligibleObject> eligibleObjects = new ArrayList<>();

		languages.forEach(ele -> {
			EligibleObject eligibleObject = new EligibleObject();
			eligibleObject.setArtifactId((long)Double.parseDouble(ele.get("ID").toString()));
			eligibleObject.setName((String) ele.get("Name"));
			eligibleObjects.add(eligibleObject);
		});
		return eligibleObjects;
	}

	/**
	 * Client status choices from the identity service; an empty reply raises IOException.
	 */
	@Override
	public List<EligibleObject> queryEligibleStatusesClients() throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-identity/v1/workspaces/-1/clients/eligible-statuses", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		if (array.size()==0) {
			throw new IOException("No statuses available");
		} else {
			List<EligibleObject> eligibleObjects = new ArrayList<>();
			array.forEach(ele -> {
				JsonObject object = ele.getAsJsonObject();
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
				eligibleObject.setName(object.get("Name").getAsString());
				eligibleObjects.add(eligibleObject);
			});
			return eligibleObjects;
		}
	}

	/**
	 * Matter status choices, converted like the other eligible lists and rejecting an empty reply.
	 */
	@Override
	public List<EligibleObject> queryEligibleStatusesMatters() throws IOException{

		String response = callApi("/Relativity.rest/api/relativity-environment/v1/workspaces/-1/matters/eligible-statuses", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		if (array.size() == 0){
			throw new IOException("No statuses available");
		} else {
			List<EligibleObject> eligibleObjects = new ArrayList<>();
			array.forEach(ele ->
			{
				JsonObject object = ele.getAsJsonObject();
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
				eligibleObject.setName(object.get("Name").getAsString());
				eligibleObjects.add(eligibleObject);
			});
			return eligibleObjects;
		}
	}

	/**
	 * The reply is a JSON string, so every double quote is removed with a plain text replace:
	 * "/handler" becomes /handler. A null reply is returned unchanged.
	 */
	@Override
	public String queryDefaultDownloadHandlerUrl() throws IOException{

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/default-download-handler-url", "GET", new GenericType<String>() {});
		if (response != null){
			response = response.replace("\"","");
		}
		return response;
	}

	/**
	 * Creates a workspace and returns a map holding its artifactId (as text) and name. The default
	 * download handler URL is fetched first with a separate request, so a failure there stops
	 * creation before anything is posted. Matter, template, resource pool, file repository, SQL
	 * server and cache location are wrapped by createRequestField as {Secured: false, Value:
	 * {ArtifactID}}. Status is sent as a bare {ArtifactID}, and the full-text language as a plain
	 * number.
	 */
	@Override
	public Map<String,Object> createRelativityWorkspace(String workspaceName,
	                                                    long matterArtifactId,
	                                                    long templateArtifactId,
	                                                    long resourcePoolArtifactId,
	                                                    long fileRepositoryArtifactId,
	                                                    long sqlServerArtifactId,
	                                                    long cacheLocationArtifactId,
	                                                    long workspaceStatusArtifactId,
	                                                    long sqlFullTextLanguage
                                                        ) throws IOException {

		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> workspaceRequest = new HashMap<>();

		workspaceRequest.put("DownloadHandlerUrl", queryDefaultDownloadHandlerUrl());
		workspaceRequest.put("Name", workspaceName);

		Map<String,Object> matter = createRequestField(matterArtifactId);
		workspaceRequest.put("Matter", matter);

		Map<String,Object> template = createRequestField(templateArtifactId);
		workspaceRequest.put("Template", template);

		Map<String,Object> resourcePool = createRequestField(resourcePoolArtifactId);
		workspaceRequest.put("ResourcePool", resourcePool);

		Map<String,Object> defaultFileRepository = createRequestField(fileRepositoryArtifactId);
		workspaceRequest.put("DefaultFileRepository", defaultFileRepository);

		Map<String,Object> sqlServer = createRequestField(sqlServerArtifactId);
		workspaceRequest.put("SqlServer", sqlServer);

		Map<String,Object> defaultCacheLocation = createRequestField(cacheLocationArtifactId);
		workspaceRequest.put("DefaultCacheLocation", defaultCacheLocation);

		Map<String,Object> status = new HashMap<>();
		status.put("ArtifactID", workspaceStatusArtifactId);
		workspaceRequest.put("Status", status);

		workspaceRequest.put("SqlFullTextLanguage", sqlFullTextLanguage);

		payload.put("workspaceRequest", workspaceRequest);

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace", "POST", payload, new GenericType<String>() {});
		JsonObject workspace = gson.fromJson(response, JsonObject.class);

		Map<String,Object> workspaceMap = new HashMap<>();
		workspaceMap.put("artifactId",workspace.get("ArtifactID").getAsString());
		workspaceMap.put("name", workspace.get("Name").getAsString());
		return workspaceMap;
	}

	/**
	 * Uploads script source into the workspace with no applications attached and returns the new
	 * script id, parsed from the numeric reply.
	 */
	@Override
	public long uploadCustomScript(long workspaceArtifactId, String scriptCode) throws IOException {

		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> scriptRequest = new HashMap<>();
		payload.put("ScriptRequest", scriptRequest);

		scriptRequest.put("RelativityApplications", null);
		scriptRequest.put("ScriptBody", scriptCode);

		String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts", "POST", payload, new GenericType<String>() {});
        return Long.parseLong(response);
	}

	/**
	 * Queues a script run and returns its RunJobID. Inputs is an empty list when parameters is
	 * empty, otherwise one {Identifier, Value} entry per map entry; TimeZoneOffset is fixed at 0.
	 * On failure, the server message is split into CRLF-separated lines and rebuilt before being
	 * rethrown.
	 */
	@Override
	public String queueScript(long workspaceArtifactId, long scriptId, Map<String, Object> parameters) throws IOException {

		Map<String,Object> payload = new HashMap<>();

		payload.put("Inputs", new ArrayList<>());

		if (parameters.size() > 0) {
			payload.put("Inputs", buildScriptParameters(parameters));
		}
		payload.put("TimeZoneOffset", 0);

		try {
			String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptId + "/run", "POST", payload, new GenericType<String>() {});
			JsonObject responseObject = gson.fromJson(response, JsonObject.class);
			return responseObject.get("RunJobID").getAsString();
		} catch (IOException e){
			String message = e.getMessage();

			String[] invalidInputs = message.split("\r\n");

			// Append the expected parameter description to each line naming an invalid input
			if (invalidInputs.length > 1){
				// The script's declared parameters are fetched only for multi-line messages. If
				// that lookup fails, its IOException propagates in place of the rewritten one.
				List<RelativityScriptParameter> existingParameters = getRelativityScriptParameters(workspaceArtifactId, scriptId);
				for (int i = 0; i < invalidInputs.length; i++) {
					String invalidField = invalidInputs[i];

					// Lines starting with "Cannot query Relativity API" are left as they are.
					// Example: with a parameter whose identifier is Start, the line Invalid value
					// for 'Start' gains the display text of Start.
					if (!invalidField.startsWith("Cannot query Relativity API")) {
						for(RelativityScriptParameter parameter : existingParameters){
							if (invalidField.contains("'" + parameter.getIdentifier() + "'")){
								invalidInputs[i] = invalidField + " " + parameter.toDisplayValue();
							}
						}
					}
				}

				message = String.join("\r\n", invalidInputs);
			}

			// A single-line message keeps its text and is rethrown as a new IOException.
			throw new IOException(message);
		}
	}

	/**
	 * Returns the script's declared parameters in reply order. Arrays.asList gives a fixed-size
	 * list, so callers cannot add or remove entries.
	 */
	protected List<RelativityScriptParameter> getRelativityScriptParameters(Long workspaceArtifactId,
					                                                                Long scriptArtifactId) throws IOException {
		String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptArtifactId + "/parameters", "GET", new GenericType<String>() {});
		RelativityScriptParameter[] parameters = gson.fromJson(response, RelativityScriptParameter[].class);
		List<RelativityScriptParameter> parametersList = Arrays.asList(parameters);
		return parametersList;
	}

	/**
	 * Converts each map entry into an {Identifier, Value} object, following the map's own
	 * iteration order.
	 */
	protected List<Object> buildScriptParameters(Map<String,Object> values) {
		List<Object> parameterValues = new ArrayList<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Map<String,Object> parameter = new HashMap<>();
			parameter.put("Identifier", entry.getKey());
			parameter.put("Value", entry.getValue());
			parameterValues.add(parameter);
		}
		return parameterValues;
	}

	/**
	 * Reads the run job's status and error message, then requests an export of the results of
	 * action 0 with every column, and stores the raw reply text as the output. The export request
	 * is made whatever status the first reply reports.
	 */
	@Override
	public RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String runJobId) throws IOException{
		RelativityScriptDetails details = new RelativityScriptDetails();
		String scriptDetails = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId, "GET", new GenericType<String>() {});

		JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);

		details.setStatus(scriptInfo.get("Status").getAsString());
		// The run status and error message are read before export; an absent Status makes the
		// getAsString call fail, and a missing or null ErrorMessage is stored as null.
		details.setErrorMessage(scriptInfo.has("ErrorMessage") && !scriptInfo.get("ErrorMessage").isJsonNull() ? scriptInfo.get("ErrorMessage").getAsString() : null);

		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> actionExportRequest = new HashMap<>();
		payload.put("ActionExportRequest", actionExportRequest);

		Map<String,Object> queryRequest = new HashMap<>();
		actionExportRequest.put("QueryRequest", queryRequest);

		queryRequest.put("Condition", null);
		queryRequest.put("Sorts", null);

		List<String> cNames = new ArrayList<>();

		// Get all columns
		cNames.add("*");

		// ColumnNames holds only the wildcard, and Condition and Sorts are null, so this request
		// neither filters nor sorts the exported rows.
		queryRequest.put("ColumnNames", cNames);

		String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId + "/actions/0/export-results", "POST", payload, new GenericType<String>() {});
		details.setResponseOutput(response);

		return details;
	}

	/**
	 * Saves a script run's report to exportLocation and returns its absolute path. Missing parent
	 * folders are created first; a bare file name has no parent and is written relative to the
	 * working directory. The report type is sent as the enum constant's name, and the reply text
	 * is written as UTF-8, replacing any existing file at that path.
	 */
	@Override
	public String exportScript(long workspaceArtifactId, String runJobId, RelativityScriptExportType exportType, String exportLocation) throws IOException{
		Path exportPath = Paths.get(exportLocation);
		Path parentFolderPath = exportPath.getParent();

		if (parentFolderPath != null && !Files.exists(parentFolderPath)) {
			Files.createDirectories(parentFolderPath);
		}

		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> scriptRequest = new HashMap<>();
		payload.put("ScriptExportRequest", scriptRequest);

		scriptRequest.put("FileType", exportType.name());

		String readResponse = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId + "/export-report", "POST", payload, new GenericType<String>() {});

		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(exportPath.toFile()))) {
			outputStream.write(readResponse.getBytes(StandardCharsets.UTF_8));
		}

		return exportPath.toAbsolutePath().toString();
	}

	/**
	 * Creates a client and returns the ArtifactID from the reply. Status is a bare {ArtifactID}
	 * object, unlike the Secured/Value wrappers createMatter uses.
	 */
	@Override
	public Long createClient(String clientName, String clientNumber, String keywords, String notes, Long statusArtifactId) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> clientRequest = new HashMap<>();
		payload.put("clientRequest", clientRequest);
		clientRequest.put("Name", clientName);
		clientRequest.put("Number", clientNumber);
		clientRequest.put("Keywords", keywords);
		clientRequest.put("Notes", notes);
		Map<String,Object> status = new HashMap<>();
		clientRequest.put("Status", status);
		status.put("ArtifactID", statusArtifactId);

		String response = callApi("/Relativity.Rest/API/relativity-identity/v1/workspaces/-1/clients", "POST", payload, new GenericType<String>() {});
		JsonObject responseObject = gson.fromJson(response, JsonObject.class);
		return responseObject.get("ArtifactID").getAsLong();
	}

	/**
	 * Creates a group owned by the client and returns its ArtifactID. The client reference is
	 * wrapped as {Value: {ArtifactID}} without a Secured flag.
	 */
	@Override
	public Long createGroup(String groupName, Long clientArtifactId, String keywords, String notes) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> groupRequest = new HashMap<>();
		payload.put("groupRequest", groupRequest);
		groupRequest.put("Name", groupName);
		groupRequest.put("Keywords", keywords);
		groupRequest.put("Notes", notes);
		Map<String,Object> client = new HashMap<>();
		groupRequest.put("Client", client);
		Map<String,Object> clientSecured = new HashMap<>();
		client.put("Value", clientSecured);
		clientSecured.put("ArtifactID", clientArtifactId);

		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/groups/", "POST", payload, new GenericType<String>() {});
		JsonObject responseObject = gson.fromJson(response, JsonObject.class);
		return responseObject.get("ArtifactID").getAsLong();
	}

	/**
	 * Creates a matter under a client and returns its id, parsed from the plain numeric reply.
	 * Status carries Secured false plus the Value wrapper, while Client carries only the Value
	 * wrapper. The raw reply is also written to the log.
	 */
	@Override
	public Long createMatter(String matterName, String matterNumber, String keywords, String notes, Long clientArtifactId, Long statusArtifactId) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> matterRequest = new HashMap<>();
		payload.put("MatterRequest", matterRequest);
		matterRequest.put("Name", matterName);
		matterRequest.put("Number", matterNumber);
		matterRequest.put("Keywords", keywords);
		matterRequest.put("Notes", notes);
		Map<String,Object> status = new HashMap<>();
		matterRequest.put("Status", status);
		status.put("Secured", false);
		Map<String,Object> statusSecured = new HashMap<>();
		status.put("Value", statusSecured);
		statusSecured.put("ArtifactID", statusArtifactId);
		Map<String,Object> client = new HashMap<>();
		matterRequest.put("Client", client);
		Map<String,Object> clientSecured = new HashMap<>();
		client.put("Value", clientSecured);
		clientSecured.put("ArtifactID", clientArtifactId);

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspaces/-1/matters", "POST", payload, new GenericType<String>() {});
		LOGGER.error("Response: " + response);
		return Long.parseLong(response);
	}

	/**
	 * Builds the reference shape used for the related objects of the workspace request: id 42
	 * becomes {Secured: false, Value: {ArtifactID: 42}}.
	 */
	private Map<String,Object> createRequestField(long artifactId){
		Map<String,Object> requestField = new HashMap<>();
		requestField.put("Secured", false);
		Map<String,Object> artifact = new HashMap<>();
		artifact.put("ArtifactID", artifactId);
		requestField.put("Value", artifact);

		return requestField;
	}

	@Override
	public void deleteScript(Long workspaceArtifactId, Long scriptArtifactId) throws IOException {
		callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptArtifactId, "DELETE", new GenericType<String>() {});
	}

	/**
	 * Maps the action to a dtSearch endpoint suffix and posts to it. ACTIVATE and DEACTIVATE post
	 * an empty object; INCREMENTAL, COMPRESS and the default branch post isActive true. Any action
	 * not named in the switch falls to the full build. For example, DEACTIVATE on index 7 in
	 * workspace 5 posts {} to .../workspaces/5/dtsearch-indexes/7/deactivate-index.
	 */
	@Override
	public void runDtSearchIndexAction(Long workspaceArtifactId, Long searchProviderArtifactId, RelativityDtSearchIndexAction action) throws IOException {

		String dtSearchUrlSuffix = "";

		Map<String,Object> payload = new HashMap<>();

		switch (action){
			case ACTIVATE:
				dtSearchUrlSuffix = "activate-index";
				break;
			case DEACTIVATE:
				dtSearchUrlSuffix = "deactivate-index";
				break;
			case INCREMENTAL:
				payload.put("isActive", true);
				dtSearchUrlSuffix = "incremental-build-index";
				break;
			case COMPRESS:
				payload.put("isActive", true);
				dtSearchUrlSuffix = "compress-index";
				break;
			default:
				payload.put("isActive", true);
				dtSearchUrlSuffix = "full-build-index";
		}

		String dtSearchUrl = "/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + searchProviderArtifactId + "/" + dtSearchUrlSuffix;
		callApi(dtSearchUrl,"POST", payload, new GenericType<String>() {});
	}

	/**
	 * This method retrieves dtSearch index artifact IDs and names for a given workspace.
	 * @param workspaceArtifactId The artifact identifier of the Relativity workspace from which eligible objects should be queried.
	 * @param forceCondition Whether the query should be restricted to indexes of type dtSearch.
	 * @return List<EligibleObject> The names and associated artifact identifiers returned from Relativity.
	 * @throws IOException If there is an issue querying dtSearch indexes.
	 */
	@Override
	public List<EligibleObject> getDtSearchIndexes(Long workspaceArtifactId, boolean forceCondition) throws IOException {
		// With forceCondition false no condition is set, so every object of type 29 in the
		// workspace is returned, not only those of Type dtSearch.
		String queryCondition = null;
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
		
		// The caller's JSON is parsed first, then combined with the index as currently stored. The
		// PUT body carries the merged object rather than the partial input, so the GET in
		// mergeDtSearchSettingWithOriginalIndex always runs before the update.
		DtSearchIndex dtSearchIndexRequest = gson.fromJson(data, DtSearchIndex.class);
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
		// A failure of this read aborts the update before anything is written.
		String response = callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + dtSearchIndexArtifactId, "GET", new GenericType <String>() {});
		DtSearchIndex dtSearchIndex = gson.fromJson(response, DtSearchIndex.class);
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
		return gson.fromJson(response, IndexBuildProgress.class);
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
		// Uses the same run-jobs endpoint as readScriptOutput but keeps only Status. A reply
		// without Status makes get return null, and the getAsString call then fails.
		String scriptDetails = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId, "GET", new GenericType<String>() {});
		JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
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
		// Builds WorkspaceGroups from the group selector reply. Disabled groups are added first
		// with enabled false, then enabled groups with enabled true, and LastModified is kept so
		// setWorkspaceGroups can send it back.
		WorkspaceGroups groups = new WorkspaceGroups();
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetWorkspaceGroupSelectorAsync", "POST", payload, new GenericType <String>() {});
		JsonObject obj = gson.fromJson(response, JsonObject.class);
		String lastModified = obj.get("LastModified").getAsString();
		groups.setLastModified(lastModified);
		
		JsonArray disabledGroups = obj.getAsJsonArray("DisabledGroups");
		disabledGroups.forEach(item -> {
			JsonObject group = item.getAsJsonObject();
			Long artifactId = group.get("ArtifactID").getAsLong();
			String name = group.get("Name").getAsString();
			groups.getWorkspaceGroups().add(new WorkspaceGroup(name, artifactId, false));
		});
		
		JsonArray enabledGroups = obj.getAsJsonArray("EnabledGroups");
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
		// Writes a group selector for the workspace. Each group goes to EnabledGroups or
		// DisabledGroups by its enabled flag, and only ArtifactIDs are sent. LastModified is
		// copied from the WorkspaceGroups object, which getWorkspaceGroups fills from the server,
		// so a change follows the sequence read, edit the flags, write.
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		
		Map<String, Object> groupSelector = new HashMap<String, Object>();
		payload.put("groupSelector", groupSelector);
		groupSelector.put("LastModified", groups.getLastModified());
		
		List<Map<String, Object>> disabledGroups = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> enabledGroups = new ArrayList<Map<String, Object>>();
		groupSelector.put("DisabledGroups", disabledGroups);
		groupSelector.put("EnabledGroups", enabledGroups);
		
		for (WorkspaceGroup workspaceGroup : groups.getWorkspaceGroups()) {
			Map<String, Object> artifactIdObject = new HashMap<String, Object>();
			artifactIdObject.put("ArtifactID", workspaceGroup.getArtifactId());
			if (workspaceGroup.getEnabled()) {
				enabledGroups.add(artifactIdObject);
			} else {
				disabledGroups.add(artifactIdObject);
			}
		}
		
		callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/AddRemoveWorkspaceGroupsAsync", "POST", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method queries users from Relativity
	 * @return List<RelativityBasicUser> containing basic user information
	 * @throws IOException If there is an issue querying basic user information
	 */
	@Override
	public List<RelativityBasicUser> queryUsers() throws IOException {
		// Reads every user in one retrieveall request and keeps FullName, Email and ArtifactID;
		// each array element must hold all three.
		String response = callApi("/Relativity.Rest/API/Relativity.Users/workspace/-1/users/retrieveall", "GET", new GenericType <String>() {});
		List<RelativityBasicUser> relativityBasicUserList = new ArrayList<RelativityBasicUser>();
		
		JsonArray basicUsers = gson.fromJson(response, JsonArray.class);
		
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
		// Wraps the user under UserRequest and returns the user parsed from the reply rather than
		// the argument.
		Map<String, Object> payload = new HashMap<String, Object>();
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
		// Sends the user object unchanged as a PUT to its artifact id. This method sets no enabled
		// state itself, so the object must already carry the state to store.
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("UserRequest", relativityUser);
		callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + relativityUser.getArtifactId(), "PUT", payload, new GenericType <String>() {});
	}
	
	/**
	 * This method will disable a Relativity user
	 * @param relativityUser a {@link RelativityUser} This object must contain a value for all required properties.
	 * @throws IOException If there is an issue updating the user
	 */
	@Override
	public void disableUser(RelativityUser relativityUser) throws IOException {
		// Sends the same request as enableUser; the state written is whatever relativityUser
		// carries.
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("UserRequest", relativityUser);
		callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + relativityUser.getArtifactId(), "PUT", payload, new GenericType <String>() {});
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
		// Adds the users to the group by posting only their ArtifactIDs; the other fields of
		// RelativityBasicUser are not sent.
		Map<String, Object> payload = new HashMap<String, Object>();
		List<Object> users = new ArrayList<>();
		payload.put("users", users);
		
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
		// Removes members with a DELETE whose body lists the users' ArtifactIDs, in the same shape
		// addUsersToGroup posts.
		Map<String, Object> payload = new HashMap<String, Object>();
		List<Object> users = new ArrayList<>();
		payload.put("users", users);
		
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
		// Pages through the group's query-members endpoint requesting only E-mail Address, so each
		// returned name is the member's e-mail address, read from Values[0]. The same payload map
		// is reused: start is replaced on each pass and advances by the page size until TotalCount
		// is reached.
		List<EligibleObject> eligibleObjects = new ArrayList<EligibleObject>();
		Map<String, Object> payload = new HashMap<String, Object>();
		
		Map<String, Object> request = new HashMap<String, Object>();
		payload.put("request", request);
		List<Object> fields = new ArrayList<Object>();
		request.put("Fields", fields);
		
		Map<String, Object> field = new HashMap<String, Object>();
		fields.add(field);
		field.put("Name", "E-mail Address");
		
		request.put("Condition", null);
		
		payload.put("length", PAGE_SIZE);
		
		int start = 1;
		int receivedResults = 0;
		
		while (true) {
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
				eligibleObject.setName(fieldValuesArray.get(0).getAsString());
				eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
				eligibleObjects.add(eligibleObject);
			}
			receivedResults += objectsArray.size();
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
		// Posts the workspace id with a {ArtifactID} group reference and maps the reply onto
		// WorkspaceGroupPermissions, the same type setWorkspaceGroupPermissions sends back.
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		Map<String, Object> group = new HashMap<String, Object>();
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
		// Reads the GroupID from the group's workspace permissions as an int and widens it to
		// long. getWorkspaceGroupsWithArtifactIds uses the same value to pair workspace groups
		// with instance groups.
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
		// Posts the whole permissions object as groupPermissions; nothing is merged here, so the
		// object is stored exactly as passed.
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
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
		// Maps each field name to the value type that RelativityFieldValueType.fromRelativityName
		// derives from the field's FieldType. All fields come from one queryObjectFields request;
		// if two fields share a name, only one survives.
		Set<RelativityFieldObject> fields = queryObjectFields(objectTypeArtifactId, workspaceArtifactId);
		Map<String, RelativityFieldValueType> fieldTypeMap = new HashMap<String, RelativityFieldValueType>();
		for (RelativityFieldObject field : fields) {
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
		// Keys every field descriptor of the type by name, from the same single queryObjectFields
		// request.
		Set<RelativityFieldObject> fields = queryObjectFields(objectTypeArtifactId, workspaceArtifactId);
		Map<String, RelativityFieldObject> fieldTypeMap = new HashMap<String, RelativityFieldObject>();
		for (RelativityFieldObject field : fields) {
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
		// Lists objects of type 7 whose Field is the named field; the name is placed between
		// single quotes in the IN list as given. Results are keyed by name, so entries sharing a
		// name keep only the one read last.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder().setWorkspaceArtifactId(workspaceArtifactId)
				.setCondition("'Field' IN ['" + fieldName + "']").setObjectTypeId(7L)
				.addFields("Name").build();
		Map<String, EligibleObject> eligibleObjectsMap = new HashMap<String, EligibleObject>();
		List<EligibleObject> eligibleObjects = this.queryEligibleObjects(query);
		for (EligibleObject eligibleObject : eligibleObjects) {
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
		// Follows AssociativeObjectType.Value.ArtifactTypeID in the field definition; a field
		// without that path makes the call fail.
		String response = callApi("/relativity.rest/api/Relativity-Object-Model/v1/workspaces/" + workspaceArtifactId + "/fields/" + fieldArtifactId, "GET", new GenericType <String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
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
		// Pages through every object of the type with the low-level queryObjectManager, which
		// requests only Name. Objects are keyed by name, so objects sharing a name collapse to one
		// entry, while objects without a name value are keyed by their artifact id text.
		Map<String, EligibleObject> eligibleObjects = new HashMap<String, EligibleObject>();
		int start = 1;
		int receivedResults = 0;
		
		while (true) {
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
		// Creates many objects in one request. headers become the Fields list and values is sent
		// as ValueLists, so each row must hold its values in header order: headers [Name, Code] go
		// with a row such as [a, 1]. A reply with Success false raises IOException carrying the
		// reply's Message, so the method returns true or throws. The workspaceArtifactTypeId
		// argument fills the workspace segment of the path.
		Map<String, Object> payload = new HashMap<String, Object>();
		Map<String, Object> request = new HashMap<String, Object>();
		payload.put("massRequest", request);
		
		Map<String, Object> objectType = new HashMap<String, Object>();
		request.put("ObjectType", objectType);
		objectType.put("ArtifactTypeID", artifactTypeId);
		
		List<Object> fields = new ArrayList<Object>();
		request.put("Fields", fields);
		
		for (String header : headers) {
			Map<String, Object> identifier = new HashMap<String, Object>();
			identifier.put("Name", header);
			fields.add(identifier);
		}
		
		request.put("ValueLists", values);
		String response = callApi("/Relativity.Rest/API/Relativity.Objects/workspace/" + workspaceArtifactTypeId + "/object/create", "POST", payload, new GenericType <String>() {});
		
		JsonObject responseObject = gson.fromJson(response, JsonObject.class);
		boolean createdObjects = responseObject.get("Success").getAsBoolean();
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
		// Matches objects of type 25 in the workspace against the identifier;
		// queryObjectTypes(Long) is the variant that also returns each entry's Artifact Type ID.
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
		// Reads ArtifactTypeID from the object-model description of the object type.
		String response = callApi("/Relativity.Rest/api/relativity-object-model/v1/workspaces/" + workspaceArtifactId + "/object-types/" + objectTypeArtifactId, "GET", new GenericType <String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
		Long artifactTypeId = object.get("ArtifactTypeID").getAsLong();
		return artifactTypeId;
	}

	/**
	 * Scans every object of type 34 in workspace -1, page by page, and returns true at the first
	 * one whose first field value equals ARM ignoring case. It returns false only after all
	 * TotalCount objects have been checked.
	 */
	@Override
	public boolean instanceContainsArmApplication() throws IOException {
		int start = 1 ;
		int receivedResults = 0 ;

		while (true) {
			String response = queryObjectManager(34, -1L, null, start, PAGE_SIZE, null);
			JsonObject results = gson.fromJson(response, JsonObject.class) ;
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray){
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
				String applicationName = fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString();
				if (applicationName.equalsIgnoreCase("ARM")) {
					return true ;
				}
			}

			receivedResults += objectsArray.size() ;
			if (receivedResults >= resultsTotalCount) {
				//if the application was not found return false
				return false;
			} else {
				start += objectsArray.size();
			}
		}
	}

	/**
	 * Posts the archive definition wrapped under request and returns the job id parsed from the
	 * numeric reply; runArmJob, getArmJobStatus and getArmArchivePath take that id.
	 */
	@Override
	public Long createArmArchive(Long workspaceArtifactId, ArmArchive archive) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("request", archive);
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/archive-jobs", "POST", payload, new GenericType<String>() {});
		return Long.parseLong(response);
	}

	@Override
	public ArmJobStatus getArmJobStatus(Long jobArtifactId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/jobs/" + jobArtifactId + "/status", "GET", new GenericType<String>() {});
		return gson.fromJson(response, ArmJobStatus.class) ;
	}

	/**
	 * Starts the job with an empty JSON object as the body.
	 */
	@Override
	public void runArmJob(Long jobArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		callApi("/Relativity.REST/api/relativity-arm/v1/jobs/" + jobArtifactId + "/run", "POST", payload, new GenericType<String>() {});
	}

	/**
	 * Reads ArchivePath from the archive job record.
	 */
	@Override
	public String getArmArchivePath(Long jobArtifactId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/archive-jobs/" + jobArtifactId, "GET", new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class) ;
		String path = object.get("ArchivePath").getAsString();
		return path;
	}

	/**
	 * Pages through the resource pool's associated objects of the given kind, whose string form
	 * becomes the URL sub-path. Each object's Values array follows the Fields order set in
	 * queryResourcePoolAssociatedObject: index 0 is the name and index 1 the artifact id.
	 */
	@Override
	public List<EligibleObject> queryAssociatedResourcePoolObject(Long resourcePoolId, AssociatedResourcePoolType associatedResourcePoolType) throws IOException {
		List<EligibleObject> eligibleObjects = new ArrayList<EligibleObject>() ;
		int start = 0 ;
		int receivedResults = 0 ;

		while (true) {
			String response = queryResourcePoolAssociatedObject(resourcePoolId, associatedResourcePoolType.toString(), start, PAGE_SIZE);
			JsonObject results = gson.fromJson(response, JsonObject.class) ;
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray){
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("Values");

				EligibleObject eligibleObject = new EligibleObject() ;
				eligibleObject.setName(fieldValuesArray.get(0).getAsString());
				eligibleObject.setArtifactId(fieldValuesArray.get(1).getAsLong());
				eligibleObjects.add(eligibleObject);
			}

			receivedResults += objectsArray.size() ;
			if (receivedResults >= resultsTotalCount) {
				return eligibleObjects;
			} else {
				start += objectsArray.size();
			}
		}
	}

	/**
	 * Loads a client's name and number and caches it in the shared cachedObjects map under its
	 * artifact id as text, so later calls for the same id make no request. A null id returns null.
	 * Matter entries use the same kind of key, so the cast relies on the entry under this id being
	 * a client.
	 */
	private RelativityClientObject getClient(Long clientArtifactId) throws IOException {
		if (clientArtifactId == null) {
			return null ;
		}
		RelativityClientObject client = (RelativityClientObject) cachedObjects.get(String.valueOf(clientArtifactId)) ;
		if (client != null) {
			return client ;
		}
		client = new RelativityClientObject() ;
		String response = callApi("/Relativity.rest/api/relativity-identity/v1/workspaces/-1/clients/" + clientArtifactId,"GET", new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class) ;
		client.setArtifactId(clientArtifactId);
		client.setName(object.get("Name").getAsString());
		client.setNumber(object.get("Number").getAsString());
		cachedObjects.put(String.valueOf(clientArtifactId), client) ;
		return client ;
	}

	/**
	 * Loads a matter's name, number and owning client id, cached under the matter id's text like
	 * getClient. The client id read from Client.Value.ArtifactID becomes the parent filter in
	 * filterObjectWithForCondition.
	 */
	private RelativityMatterObject getMatter(Long matterArtifactId) throws IOException {
		if (matterArtifactId == null) {
			return null ;
		}

		RelativityMatterObject matter = (RelativityMatterObject) cachedObjects.get(String.valueOf(matterArtifactId)) ;
		if (matter != null) {
			return matter ;
		}

		matter = new RelativityMatterObject() ;
		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspaces/-1/matters/" + matterArtifactId,"GET", new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class) ;
		matter.setArtifactId(matterArtifactId);
		matter.setName(object.get("Name").getAsString());
		matter.setNumber(object.get("Number").getAsString());
		matter.setClientArtifactId(object.getAsJsonObject("Client").getAsJsonObject("Value").get("ArtifactID").getAsLong());
		cachedObjects.put(String.valueOf(matterArtifactId), matter) ;
		return matter ;
	}

	/**
	 * Queries the Relativity Object Manager page by page for the objects matching the query
	 * @param query - {@link ObjectManagerQuery} query parameters
	 * @return the matching objects as allowed value items, cached under the query's cache key if it has one
	 * @throws IOException - if a request fails
	 */
	public List<AllowedValueItem> queryAllowedValueItems(ObjectManagerQuery query) throws IOException {
		List<AllowedValueItem> allowedValueItems = new ArrayList<AllowedValueItem>() ;

		int receivedResults = 0 ;
		ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE) ;

		while (true) {
			String response = queryObjectManager(request);
			JsonObject results = gson.fromJson(response, JsonObject.class) ;
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray){
				JsonObject arrayObject = element.getAsJsonObject();
				JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");

				// When the query names a parent, objects whose ParentObject id differs are dropped
				// here, after the server has answered. Dropped objects still count toward
				// receivedResults, so paging still ends at TotalCount. Example: parent 100 and a
				// page with parents 100, 200, 100 yields two items.
				if (query.getParentArtifactId() != null) {
					Long parentArtifactId = arrayObject.getAsJsonObject("ParentObject").get("ArtifactID").getAsLong();
					if (!query.getParentArtifactId().equals(parentArtifactId)) {
						continue;
					}
				}

				AllowedValueItem allowedValueItem = new AllowedValueItem() ;
				allowedValueItem.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				// The value is the artifact id as text, e.g. 1234 becomes "1234".
				allowedValueItem.setValue(String.valueOf(arrayObject.get("ArtifactID").getAsLong()));
				allowedValueItems.add(allowedValueItem);
			}

			receivedResults += objectsArray.size() ;
			if (receivedResults >= resultsTotalCount) {
				// The list is cached only after the last page, so a partial list is never stored;
				// filterObjectWithForCondition reads the entry back for workspace lookups.
				if (query.getCacheKey() != null) {
					cachedObjects.put(query.getCacheKey(), allowedValueItems) ;
				}
				return allowedValueItems;
			} else {
				request.setNextPage(objectsArray.size());
			}
		}
	}

	/**
	 * Get a list of the objects of the given type as per the provided condition and parameters
	 *
	 * @param condition - {@link RelativityCondition}
	 * @param type - {@link ParameterType}
	 * @param filterParameterValue - {@link String} parent object identifier value
	 * @return a list of the objects as per the provided condition and parameters
	 * @throws IOException - if an error occurs
	 */
	@Override
	public List<AllowedValueItem> filterRelativityObjects(RelativityCondition condition, ParameterType type, String filterParameterValue) throws IOException {
		// A condition that filters on another parameter but has no value for it yields an empty
		// list rather than an unfiltered query. Otherwise the parameter type selects the artifact
		// kind to list, and types not handled also give an empty list.
		if (condition.getFilterType() != null && condition.getFilterParameter() != null && (filterParameterValue == null || filterParameterValue.equals(""))) {
			return new ArrayList<AllowedValueItem>() ;
		}

		switch (type) {
			case RELATIVITY_WORKSPACE:
				return filterObjectWithForCondition(RelativityArtifactIdType.WORKSPACE, condition, filterParameterValue) ;
			case RELATIVITY_CLIENT:
				return filterObjectWithForCondition(RelativityArtifactIdType.CLIENT, condition, filterParameterValue) ;
			case RELATIVITY_MATTER:
				return filterObjectWithForCondition(RelativityArtifactIdType.MATTER, condition, filterParameterValue) ;
			case RELATIVITY_DT_SEARCH:
				return filterObjectWithForCondition(RelativityArtifactIdType.SEARCH_INDEX, condition, filterParameterValue) ;
			case RELATIVITY_WORKSPACE_FIELD:
				return filterObjectWithForCondition(RelativityArtifactIdType.FIELD, condition, filterParameterValue) ;
			case RELATIVITY_VIEW:
				return filterObjectWithForCondition(RelativityArtifactIdType.VIEW, condition, filterParameterValue) ;
			case RELATIVITY_FOLDER:
				return filterObjectWithForCondition(RelativityArtifactIdType.FOLDER, condition, filterParameterValue) ;
			case RELATIVITY_SAVED_SEARCH:
				return filterObjectWithForCondition(RelativityArtifactIdType.SEARCH, condition, filterParameterValue) ;
			default:
				return new ArrayList<AllowedValueItem>() ;
		}
	}

	/**
	 * Builds and runs the allowed-value query for one artifact kind. For SEARCH_INDEX, SEARCH,
	 * FOLDER, VIEW and FIELD, filterParameterValue is parsed as the workspace to search in. For
	 * MATTER it becomes a 'Client' == OBJECT condition. For WORKSPACE it is a client or matter id
	 * whose name and number form the condition and whose client id becomes the parent filter. Only
	 * the WORKSPACE branch sets a cache key, so only those results are cached. Non-numeric values
	 * throw NumberFormatException from Long.parseLong.
	 */
	private List<AllowedValueItem> filterObjectWithForCondition(RelativityArtifactIdType relativityArtifactIdType, RelativityCondition condition, String filterParameterValue) throws IOException {
		String queryCondition = null ;
		Long workspaceArtifactId = null ;
		Long parentArtifactId = null ;
		String cacheKey = null ;

		switch (relativityArtifactIdType) {
			case MATTER:
				if (filterParameterValue != null) {
					queryCondition = "'Client' == OBJECT " + encodeForQuery(filterParameterValue);
				}
				break;
			case WORKSPACE:
				// The key joins the string forms of the filter type and filter parameter with the
				// value: type T, parameter P and value 55 give "TP55". The same filter then reuses
				// the stored list without a request.
				cacheKey = String.valueOf(condition.getFilterType()) + String.valueOf(condition.getFilterParameter()) + filterParameterValue ;
				List<AllowedValueItem> allowedValues = (List<AllowedValueItem>) cachedObjects.get(cacheKey) ;
				if (allowedValues != null) {
					return allowedValues ;
				}

				// A value combined with a filter type other than client or matter leaves
				// parentArtifactId null, and the method returns null rather than an empty list. A
				// null value skips this block and lists workspaces without a condition.
				if (filterParameterValue != null) {
					if (condition.getFilterType() == RelativityConditionType.RELATIVITY_CLIENT) {
						RelativityClientObject client = getClient(Long.parseLong(filterParameterValue)) ;
						if (client == null) {
							return null ;
						}
						parentArtifactId = client.getArtifactId() ;
						queryCondition = "('Client Name' == '" + encodeForQuery(client.getName()) + "') AND ('Client Number' == '" + encodeForQuery(client.getNumber()) + "')";
					} else if (condition.getFilterType() == RelativityConditionType.RELATIVITY_MATTER) {
						RelativityMatterObject matter = getMatter(Long.parseLong(filterParameterValue)) ;
						if (matter == null) {
							return null ;
						}

						// Workspaces are filtered by the matter's client as parent, while the
						// condition narrows them to the matter's name and number.
						parentArtifactId = matter.getClientArtifactId() ;
						queryCondition = "('Matter Name' == '" + encodeForQuery(matter.getName()) + "') AND ('Matter Number' == '" + encodeForQuery(matter.getNumber()) + "')";
					}

					if (parentArtifactId == null) {
						return null ;
					}
				}
				break;
			case SEARCH_INDEX:
				if (filterParameterValue != null) {
					workspaceArtifactId = Long.parseLong(filterParameterValue);
				}
				// The dtSearch type condition applies even when no workspace id was given.
				queryCondition = "'Type' == 'dtSearch'";
				break;
			case SEARCH:
				if (filterParameterValue != null) {
					workspaceArtifactId = Long.parseLong(filterParameterValue);
				}
				break;
			case FOLDER:
				if (filterParameterValue != null) {
					workspaceArtifactId = Long.parseLong(filterParameterValue);
				}
				break ;
			case VIEW:
				if (filterParameterValue != null) {
					workspaceArtifactId = Long.parseLong(filterParameterValue);
				}
				break ;
			case FIELD:
				if (filterParameterValue != null) {
					workspaceArtifactId = Long.parseLong(filterParameterValue);
				}
				break ;
		}

		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setParentArtifactId(parentArtifactId)
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectType(relativityArtifactIdType)
				.setCondition(queryCondition)
				.setCacheKey(cacheKey)
				.addFields("Name")
				.build();

		return queryAllowedValueItems(query);
	}

	/**
	 * Queries the Relativity Object Manager to find available resource pools
	 * @return the available resource pools
	 * @throws IOException - if a request fails
	 */
	@Override
	public List<EligibleObject> queryResourcePools() throws IOException {
		// Lists objects of type 31, queried without a workspace id.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setObjectTypeId(31L)
				.addFields("Name")
				.build();
		return queryEligibleObjects(query);
	}

	/**
	 * Posts the restore definition wrapped under request and returns the job id parsed from the
	 * numeric reply, which the ARM job methods accept.
	 */
	@Override
	public Long createArmRestore(ArmRestore restore) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("request", restore);
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/restore-jobs", "POST", payload, new GenericType<String>() {});
		return Long.parseLong(response);
	}

	@Override
	public void deleteWorkspace(Long workspaceArtifactId) throws IOException {
		callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/" + workspaceArtifactId, "DELETE", new GenericType<String>() {});
	}

	@Override
	public RelativityLoginProfile getUserLoginProfile(Long userArtifactId) throws IOException {
		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + userArtifactId + "/login-profile", "GET", new GenericType<String>() {});
		return gson.fromJson(response, RelativityLoginProfile.class) ;
	}

	/**
	 * Stores the login profile with a POST wrapped under profile, at the same endpoint
	 * getUserLoginProfile reads.
	 */
	@Override
	public void setUserLoginProfile(RelativityLoginProfile loginProfile, Long userArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("profile", loginProfile);
		callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + userArtifactId + "/login-profile", "POST", payload, new GenericType<String>() {});
	}

	/**
	 * Sends invitations to all given users in one request. A successful reply returns null rather
	 * than an empty map; otherwise each Errors entry maps its UserID to its Exception text.
	 * Callers must therefore treat null as success.
	 */
	@Override
	public Map<Long, String> sendEmailInvitationLink(Set<Long> userArtifactIds) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("userIDList", userArtifactIds);
		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/bulk-invitation", "POST", payload, new GenericType<String>() {});

		JsonObject object = gson.fromJson(response, JsonObject.class) ;
		boolean successful = object.get("Success").getAsBoolean() ;
		if (successful) {
			return null ;
		}

		Map<Long, String> artifactIdErrorMap = new HashMap<Long, String>() ;
		JsonArray array = object.getAsJsonArray("Errors") ;
		array.forEach(error -> {
			JsonObject errorObject = error.getAsJsonObject() ;
			Long userArtifactId = errorObject.get("UserID").getAsLong() ;
			String exception = errorObject.get("Exception").getAsString() ;
			artifactIdErrorMap.put(userArtifactId, exception) ;
		});

		return artifactIdErrorMap ;
	}

	/**
	 * Lists objects of type 1000006 in the workspace that match the identifier condition.
	 */
	@Override
	public List<EligibleObject> querySearchTermReports(String identifier, RelativityIdentifierType identifierType, Long workspaceArtifactId) throws IOException {
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setObjectTypeId(1000006L)
				.addFields("Name")
				.build();
		return queryEligibleObjects(query);
	}

	/**
	 * RUN_ALL_TERMS selects run-all-terms; every other value, including null, selects
	 * run-pending-terms. The POST body is an empty map.
	 */
	@Override
	public void runSearchTermsReport(Long workspaceArtifactId, Long searchTermsReportId, SearchTermReportRunType searchTermReportRunType) throws IOException {
		String runType = searchTermReportRunType == SearchTermReportRunType.RUN_ALL_TERMS ? "run-all-terms" : "run-pending-terms" ;
		callApi("/Relativity.REST/api/relativity-search-terms-report/v1/workspace/" + workspaceArtifactId + "/SearchTermsReport/" + searchTermsReportId + "/" + runType, "POST", new HashMap<Object, Object>(), new GenericType<String>() {});
	}

	/**
	 * Progress is read with a POST that carries an empty map.
	 */
	@Override
	public SearchTermReportProgress getSearchTermReportProgress(Long workspaceArtifactId, Long searchTermsReportId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-search-terms-report/v1/workspace/" + workspaceArtifactId + "/SearchTermsReport/" + searchTermsReportId + "/get-progress", "POST", new HashMap<Object, Object>(), new GenericType<String>() {});
		return gson.fromJson(response, SearchTermReportProgress.class);
	}

	/**
	 * Produces the results export in three requests. First the results URL is fetched and its
	 * ViewID value extracted. Next a mass process table is created for the report's rows using
	 * that view. Finally the ProcessID from that reply is used to publish the export job, whose
	 * raw reply is returned. When no ViewID is found, an error is logged and an empty string is
	 * returned with no further requests.
	 */
	@Override
	public String getSearchTermResults(Long workspaceArtifactId, Long searchTermsReportId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-search-terms-report/v1/workspace/" + workspaceArtifactId + "/SearchTermsReport/" + searchTermsReportId + "/get-results-url", "POST", new HashMap<Object, Object>(), new GenericType<String>() {});
		String customPageUrl = gson.fromJson(response, String.class);
		Long viewArtifactId = null ;

		// The URL is split on & and the first part starting with ViewID= supplies the id: a URL
		// containing &ViewID=55&Mode=x gives 55.
		String [] fields = customPageUrl.split("&");
		for (String field : fields) {
			if (field.startsWith("ViewID=")) {
				viewArtifactId = Long.parseLong(field.split("=")[1]);
				break;
			}
		}

		if (viewArtifactId == null) {
			LOGGER.error("Unable to retrieve view artifact ID from results URL, " + customPageUrl);
			return "";
		}

		// Perform a mass operation to send the search term results to file
		Map<String, Object> payload = new HashMap<String, Object>() ;
		Map<String, Object> request = new HashMap<String, Object>() ;
		payload.put("request", request);
		request.put("artifactTypeId", 1000007L);
		request.put("databaseTokenRequired", false);
		Map<String, Object> query = new HashMap<String, Object>() ;
		request.put("query", query);
		// Limits the rows to those linked to this report: report 12 gives ((('SearchTermsReport'
		// == OBJECT 12))).
		query.put("condition", "((('SearchTermsReport' == OBJECT " + searchTermsReportId + ")))");
		query.put("executingViewId", viewArtifactId);
		query.put("relationalField", null);
		query.put("rowCondition", "");
		query.put("sampleParameters", null);
		query.put("searchProviderCondition", null);
		query.put("sorts", new ArrayList<Object>());
		String massOperationQueryResponse = callApi("/Relativity.Rest/API/MassOperation/v1/MassOperationManager/workspace/" + workspaceArtifactId + "/CreateMassProcessTables", "POST", payload, new GenericType<String>() {});
		JsonObject obj = gson.fromJson(massOperationQueryResponse, JsonObject.class) ;
		// The ProcessID ties the table just created to the publish request below, so the two calls
		// must run in this order.
		Long processId = obj.get("ProcessID").getAsLong();

		Map<String, Object> payloadPublish = new HashMap<String, Object>() ;
		Map<String, Object> requestPublish = new HashMap<String, Object>() ;
		payloadPublish.put("request", requestPublish);
		requestPublish.put("artifactTypeID", 1000007L);
		requestPublish.put("escapeFormulas", false);
		requestPublish.put("exportEncodingType", 65001);
		requestPublish.put("exportFileFormat", 0);
		requestPublish.put("hasRank", false);
		requestPublish.put("massProcessID", processId);
		requestPublish.put("viewFields", new ArrayList<Object>());
		requestPublish.put("viewID", viewArtifactId);
		return callApi("/Relativity.REST/api/MassOperation/v1/MassOperationManager/workspace/" + workspaceArtifactId + "/PublishMassExportToFileJobRequest", "POST", payloadPublish, new GenericType<String>() {});
	}

	/**
	 * Returns the names of the view's viewable fields, in the order of the ViewableItems array.
	 */
	@Override
	public List<String> getSearchTermViewFields(Long workspaceArtifactId, Long viewId) throws IOException {
		String response = callApi("/Relativity.Rest/API/relativity-data-visualization/v1/workspaces/" + workspaceArtifactId + "/views/" + viewId, "GET", new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
		JsonObject fields = object.get("Fields").getAsJsonObject() ;
		JsonArray viewableItems = fields.get("ViewableItems").getAsJsonArray();
		List<String> headers = new ArrayList<String>() ;
		viewableItems.forEach(item -> headers.add(item.getAsJsonObject().get("Name").getAsString()));
		return headers ;
	}

	/**
	 * Queries Document objects by type name rather than type id and requests only Relativity Text
	 * Identifier, one page per call.
	 */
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
		
		request.put("Condition", null);

		payload.put("start", start);
		payload.put("length", length);

		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/"+workspaceArtifactId+"/object/query","POST",payload, new GenericType<String>() {});
	}
	
	/**
	 * Collects the Relativity Text Identifier value of every document in the workspace into a set,
	 * so a repeated value appears once. Paging follows the usual start and TotalCount loop.
	 */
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
				documentIdNames.add(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
			}
			
			// Check to see if we've received all the results (so we can leave the while-true loop if done)
			receivedResults = receivedResults + objectsArray.size();
			if(receivedResults >= resultsTotalCount) {
				break;
			} else {
				start = start + objectsArray.size();
			}
		}
		
		return documentIdNames;
	}

	/**
	 * Lists objects of type 15 in the workspace by name, with no condition.
	 */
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

	/**
	 * Reads a saved search's name, columns and sort order without building the criteria text. The
	 * column FileIcon is renamed File Icon, and each sort becomes the field name followed by its
	 * direction in brackets, e.g. Date Sent with Descending gives Date Sent [Descending].
	 */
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
		
		return details;
	}

	/**
	 * Reads a saved search into SavedSearchDetails. The criteria text is built only when
	 * generateQuery is true and is otherwise left empty. Columns and sorts are read as in
	 * readSavedSearchNoCondition, and the scope decides whether paths for the search folders are
	 * fetched.
	 */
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

		// The folder path is looked up by the search's container id in absoluteContainerPaths, the
		// map resolveSearchContainerPaths returns; an id missing from the map gives null.
		JsonObject container = object.get("SearchContainer").getAsJsonObject();
		Long folderArtifactId = container.get("ArtifactID").getAsLong();
		details.setFolder(absoluteContainerPaths.get(folderArtifactId));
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
		
		// Folders maps to FOLDER, Subfolders to SUB_FOLDERS and any other value to WORKSPACE;
		// createSavedSearch writes EntireCase for that last case.
		String scope = object.get("Scope").getAsString();
		if (scope.equals("Folders")) {
			details.setScope(SavedSearchScope.FOLDER);
		} else if (scope.equals("Subfolders")) {
			details.setScope(SavedSearchScope.SUB_FOLDERS);
		} else {
			details.setScope(SavedSearchScope.WORKSPACE);
		}
		
		if (details.getScope() == SavedSearchScope.FOLDER ||
				details.getScope() == SavedSearchScope.SUB_FOLDERS) {
			List<Long> folderArtifactIds = new ArrayList<>();
			JsonArray  searchFolders = object.getAsJsonArray("SearchFolders");
			searchFolders.forEach(item -> {
				folderArtifactIds.add(item.getAsJsonObject().get("ArtifactID").getAsLong());
			});
			// The collected folder ids are turned into paths by the inherited getFolderPaths.
			List<String> scopeFolderPaths = getFolderPaths(workspaceArtifactId, folderArtifactIds);
			details.setScopeFolders(scopeFolderPaths);
		} else {
			// There is no scope to look at so leave this list empty
			details.setScopeFolders(new ArrayList<String>());
		}
		
		return details;
	}
	
	/**
	 * Overload that always builds the criteria text.
	 */
	@Override
	public SavedSearchDetails readSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId,  Map<Long, String> absoluteContainerPaths) throws IOException {
		return readSavedSearch(workspaceArtifactId, savedSearchArtifactId, absoluteContainerPaths, true);
	}
	
	/**
	 * Writes a criteria group as text, recursing into nested groups. Each entry is either a leaf
	 * holding Condition, written by handleCondition, or a group holding Conditions, written in
	 * parentheses. After each entry its BooleanOperator is appended unless that operator is NONE.
	 * Two leaves whose operators are AND then NONE give leaf1 AND leaf2, if AND's getOperator text
	 * is AND.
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
	
	/**
	 * Writes one criterion as [Field] followed by the operator text from
	 * CriteriaOperator.toQueryString, which also takes the NotOperator flag. The value follows, in
	 * a form chosen by its JSON shape. The pseudo-field (Saved Search) is written as Saved Search.
	 */
	private void handleCondition(JsonObject condition, StringBuilder query) {
		CriteriaOperator operator = CriteriaOperator.fromRelativityName(condition.get("Operator").getAsString());
		String fieldName = condition.get("FieldIdentifier").getAsJsonObject().get("Name").getAsString();
		boolean notOperator = condition.get("NotOperator").getAsBoolean();
		if (fieldName.equals("(Saved Search)")) {
			fieldName = "Saved Search";
		}
		query.append("[").append(fieldName).append("] ").append(CriteriaOperator.toQueryString(operator, notOperator));
		if (condition.get("Value").isJsonArray()) {
			JsonArray values = condition.getAsJsonArray("Value");
			// BETWEEN takes a two-element array: values 1 and 5 are written as 1 - 5.
			if (operator == CriteriaOperator.BETWEEN) {
				query.append(" ").append(values.get(0).getAsString())
					.append(" - ").append(values.get(1).getAsString());
			} else if (operator == CriteriaOperator.IS && 
					condition.get("ConditionType").getAsString().equals("CriteriaDate")) {
				// For an IS date condition only the text before the first T of the first value is
				// kept, which drops the time part of an ISO date-time.
				String date = values.get(0).getAsString().split("T")[0];
				query.append(" ").append(date);
			} else {
				// Any other array is written as a bracketed comma list, e.g. values a and b give
				// [a,b].
				String[] arr = new String[values.size()];
				for (int i = 0; i < values.size(); i++) {
					arr[i] = values.get(i).getAsString();
				}
				query.append(" [").append(String.join(",", arr)).append("]");
			}
		} else if (condition.get("Value").isJsonObject()) {
			// An object value holding Conditions is a nested criteria set, written inside braces
			// by recursing into handleConditions; an object without Conditions adds nothing after
			// the operator.
			if (condition.get("Value").getAsJsonObject().has("Conditions")) {
				query.append(" ").append("{");
				handleConditions(condition.get("Value").getAsJsonObject().getAsJsonArray("Conditions"), query);
				query.append("}");
			}
		} else {
			// IS_SET takes no value, so an empty value is used; for non-date fields nothing is
			// then appended.
			String value = operator == CriteriaOperator.IS_SET ? "" : condition.get("Value").getAsString();
			if (condition.get("ConditionType").getAsString().equals("CriteriaDate")) {
				// Relative date keywords become phrases, MonthOf is replaced by the condition's
				// Month value, and any other date value is written unchanged.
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
				// Non-date values are quoted, so abc is written as "abc"; an empty value writes
				// nothing.
				if (!value.equals("")) {
					query.append(" \"").append(value).append("\"");
				}
			}
		}
	}

	/**
	 * Lists objects of type 14 whose Object Type is objectTypeName, with Name, Field Type and
	 * ArtifactID requested. A single page of up to PAGE_SIZE results is requested, and no further
	 * pages are read.
	 */
	private String queryFieldsForObject(String objectTypeName,	Long workspaceArtifactId) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		
		Map<String,Object> request = new HashMap<>();
		payload.put("request", request);
		
		Map<String,Object> objectType = new HashMap<>();
		request.put("ObjectType", objectType);
		objectType.put("ArtifactTypeID", 14L);

		List<Object> fields = new ArrayList<>();
		request.put("Fields", fields);
		
		fields.add(addField("Name"));
		fields.add(addField("Field Type"));
		fields.add(addField("ArtifactID"));
		request.put("Condition", "((('Object Type' IN ['" + objectTypeName + "'])))");
		payload.put("start", 1);
		payload.put("length", RelativityRestV1Client.PAGE_SIZE);

		// A null workspace is queried as workspace -1
		String workspaceArtifact = workspaceArtifactId == null ? "-1" : String.valueOf(workspaceArtifactId);

		return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifact + "/object/query","POST",payload, new GenericType<String>() {});
	}
	
	/**
	 * Builds the {Name: field} entry used in the Fields lists of this class.
	 */
	public Object addField(String field) {
		Map<String,Object> fieldObject = new HashMap<>();
		fieldObject.put("Name", field);

		return fieldObject;
	}
	
	/**
	 * Builds a sort entry whose Order is the position passed in, e.g. the second sort field gives
	 * Order 1.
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

	/**
	 * Maps the workspace's Document fields by name to DocumentField entries. Each object's
	 * FieldValues are matched by field name, so their order does not matter here.
	 */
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
					// Spaces, hyphens and slashes are removed before lookup, so a type shown as
					// Fixed-Length Text is looked up as FixedLengthText.
					fieldType = fieldType.replace(" ", "").replace("-", "").replace("/", "");
					documentField.setFieldType(RelativityFieldValueType.fromRelativityName(fieldType));
				} else if (fieldName.equals("Artifact ID")) {
					Long artifactId = field.getAsJsonObject().get("Value").getAsLong();
					documentField.setArtifactId(artifactId);
				}
			});
			documentFieldMap.put(documentField.getName(), documentField);
		}

		// Add Saved Search entries to the search fields, with artifact ID 0.
		documentFieldMap.put("Saved Search", new DocumentField("Saved Search",  0L, RelativityFieldValueType.SAVED_SEARCH));
		// Both spellings of the pseudo-field are added, matching the (Saved Search) rename in
		// handleCondition and the skip in createSavedSearch. They replace any real fields that
		// have these names.
		documentFieldMap.put("(Saved Search)", new DocumentField("(Saved Search)",  0L, RelativityFieldValueType.SAVED_SEARCH));

		return documentFieldMap;
	}

	/**
	 * Creates a saved search of artifact type 10 from prebuilt criteria and returns its id from
	 * the numeric reply. FOLDER and SUB_FOLDERS scopes map to Folders and Subfolders; anything
	 * else becomes EntireCase. The payload is serialised with the client's gson before sending,
	 * and the trailing true is the same flag callGenericApiEncoded passes with string payloads.
	 */
	@Override
	public Long createSavedSearch(Long workspaceArtifactId, CriteriaCollection searchCriteria, SavedSearchRequest search)
			throws IOException {
		Map<String,Object> payload = new HashMap<>();

		payload.put("workspaceArtifactId", workspaceArtifactId);

		Map<String,Object> searchDto = new HashMap<>();
		payload.put("searchDTO", searchDto);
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

		// SearchFolders is added only for a non-empty list of folder ids, each sent as
		// {ArtifactID}.
		if (search.getScopeFolderArtifactIds() != null && search.getScopeFolderArtifactIds().size() > 0) {
			List<Object> artifactIds = new ArrayList<>();
			searchDto.put("SearchFolders", artifactIds);
			for (Long artifactId : search.getScopeFolderArtifactIds()) {
				Map<String,Object> scope = new HashMap<String, Object>();
				scope.put("ArtifactID",artifactId);
				artifactIds.add(scope);
			}
		}

		String serializedPayload = gson.toJson(payload);

		String response = callApi("/Relativity.REST/api/Relativity.Services.Search.ISearchModule/Keyword%20Search%20Manager/CreateSingleAsync","POST", serializedPayload, new GenericType<String>() {},true);

		return Long.parseLong(response);
	}

	/**
	 * Requests the search container tree with node 0 expanded and returns the name and id of each
	 * SearchContainerItems entry, in reply order.
	 */
	@Override
	public List<EligibleObject> querySearchContainersForWorkspace(Long workspaceArtifactId) throws IOException {
		Map<String,Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		// The double-brace initialiser creates an anonymous ArrayList subclass holding 0, which is
		// serialised as the list [0].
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

	/**
	 * Moves the saved search into the destination container; the reply is ignored.
	 */
	@Override
	public void moveSavedSearch(Long workspaceArtifactId, Long folderArtifactId, Long savedSearchArtifactId)
			throws IOException {
		Map<String,Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", savedSearchArtifactId);
		payload.put("destinationContainerID", folderArtifactId);

		callApi("/Relativity.REST/api/Relativity.Services.Search.ISearchModule/Keyword%20Search%20Manager/MoveAsync","POST",payload, new GenericType<String>() {});
	}

	/**
	 * Lists objects of type 25 with Name and Artifact Type ID requested in that order, then reads
	 * FieldValues[0] and [1] by position, so the reply must keep the requested field order. Paging
	 * uses the low-level queryObjectManager with the usual 1-based start.
	 */
	@Override
	public List<WorkspaceObjectType> queryObjectTypes(Long workspaceArtifactId) throws IOException {
		List<WorkspaceObjectType> objectTypes = new ArrayList<WorkspaceObjectType>();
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
				objectType.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
				
				objectTypes.add(objectType);
			}
			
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

			// Returns the type's objects keyed by artifact id; the single requested field supplies
			// each object's name.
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

	
	/**
	 * Pages through the query and keys each object by artifact id, naming it from FieldValues[0];
	 * the query's first field must therefore hold a string value.
	 */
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
				item.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				item.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
				itemLevelObjectPermissions.put(item.getArtifactId(), item);
			}
			
			receivedResults += objectsArray.size();
			if(receivedResults >= resultsTotalCount)
				break;
			
			request.setNextPage(objectsArray.size());
		}
		
		return itemLevelObjectPermissions;
	}
	
	/**
	 * Asks for the item-level security of the given ids in one request. The reply is a JSON object
	 * keyed by each id as text. A JSON null entry is skipped, so the result holds only ids that
	 * have a security record, each mapped to its Enabled flag.
	 */
	private Map<Long, Boolean> getItemLevelSecurityMap(Long workspaceArtifactId, Set<Long> artifactIds) throws IOException{
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactIDs", artifactIds);
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetItemLevelSecurityListAsync", "POST", payload, new GenericType<String>() {});
		
		JsonObject itemLevelObjectSecurityList = gson.fromJson(response, JsonObject.class);
		
		Map<Long, Boolean> itemLevelSecurityMap = new HashMap<Long, Boolean>();
		
		for(Long artifactId : artifactIds) {
			String key = String.valueOf(artifactId);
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
		// More than 500 ids are split into batches of 500, with the results merged: 1203 ids make
		// requests of 500, 500 and 203. The split follows the set's iteration order, and 500 or
		// fewer ids go out in one request.
		if(artifactIds != null && artifactIds.size() > 500) {
			Map<Long, Boolean> results = new HashMap<Long, Boolean>();
			Set<Long> subSet = new HashSet<Long>();
			for(Long artifactId : artifactIds) {
				subSet.add(artifactId);
				if(subSet.size() >= 500) {
					results.putAll(getItemLevelSecurityMap(workspaceArtifactId, subSet));
					subSet.clear();
				}
			}
			if(subSet.size() > 0) {
				results.putAll(getItemLevelSecurityMap(workspaceArtifactId, subSet));
			}
			return results;
		}else {
			return getItemLevelSecurityMap(workspaceArtifactId, artifactIds);
		}
	}
	
	/**
	 * Reads the security record of one artifact; setItemLevelSecurity sends this same object back
	 * after changing Enabled.
	 */
	@Override
	public RelativityItemLevelSecurity getItemLevelSecurity(Long artifactId, Long workspaceArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("ArtifactID", artifactId);
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetItemLevelSecurityAsync", "POST", payload, new GenericType<String>() {});
		RelativityItemLevelSecurity itemLevelSecurity = gson.fromJson(response, RelativityItemLevelSecurity.class);
		return itemLevelSecurity;
	}
	
	/**
	 * Reads the current record first and returns without a request when it is missing or already
	 * in the wanted state. Otherwise only Enabled is changed, and the rest of the record is sent
	 * back as read.
	 */
	@Override
	public void setItemLevelSecurity(Long artifactId, Long workspaceArtifactId, boolean enabled) throws IOException {
		RelativityItemLevelSecurity itemLevelSecurity = getItemLevelSecurity(artifactId, workspaceArtifactId);
		if(itemLevelSecurity == null) {
			return;
		}
		if(itemLevelSecurity != null && itemLevelSecurity.isEnabled() == enabled) {
			return;
		}
		
		itemLevelSecurity.setEnabled(enabled);
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("itemLevelSecurity", itemLevelSecurity);
		
		callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/SetItemLevelSecurityAsync", "POST", payload, new GenericType<String>() {});
	}
	
	/**
	 * Reads one group's permissions on one item, in the same WorkspaceGroupPermissions shape used
	 * at workspace level.
	 */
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
	
	/**
	 * Posts the item id with the permissions object as groupPermissions; the object is stored as
	 * passed.
	 */
	@Override
	public void setItemPermissions(Long artifactId, Long workspaceArtifactId, WorkspaceGroupPermissions permissions) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", artifactId);
		payload.put("groupPermissions", permissions);
		callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/SetItemGroupPermissionsAsync", "POST", payload, new GenericType<String>() {});
	}
	
	/**
	 * Selects the object type by name; handleObjectsForType then adds the groups and overwritten
	 * permissions.
	 */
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
	
	/**
	 * Same as the name-based overload, except that the object type is chosen by id.
	 */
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

	/**
	 * Pairs each object of the type with its item-level security flag. Objects whose security
	 * record comes back null are left out, because the loop walks the security map rather than the
	 * object map. Both the type id and the type name are set on the query.
	 */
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
		
		for(Map.Entry<Long, Boolean> entry : itemLevelSecurity.entrySet()) {
			ItemLevelPermissionObject itemObject = result.get(entry.getKey());
			if(itemObject != null) {
				infos.put(itemObject.getArtifactId(), new ItemLevelPermissionInfo(itemObject, entry.getValue()));
			}
		}
		
		return infos;
	}
	
	/**
	 * Adds group permission details to each object that has a security record. One getItemGroups
	 * call per object lists its enabled groups, and a GroupPermission is added for each group.
	 * When the object's item-level security is on, the permissions of groupArtifactId on that
	 * object are fetched; any exception there leaves the overwritten permissions null. The number
	 * of requests grows with objects times groups.
	 */
	private Map<Long, ItemLevelPermissionObject> handleObjectsForType(ObjectManagerQuery query, Long workspaceArtifactId, Long groupArtifactId) throws IOException{
		Map<Long, ItemLevelPermissionObject> result = queryItemLevelPermissionObjects(query);
		Map<Long, Boolean> itemLevelSecurity = getItemLevelSecurity(workspaceArtifactId, result.keySet());

		for(Map.Entry<Long, Boolean> itemSecurity : itemLevelSecurity.entrySet()) {
			WorkspaceGroups itemGroups = getItemGroups(itemSecurity.getKey(), workspaceArtifactId, true);
			for(WorkspaceGroup group : itemGroups.getWorkspaceGroups()) {
				GroupPermission groupPermission = new GroupPermission();
				result.get(itemSecurity.getKey()).getGroupPermissions().add(groupPermission);
				groupPermission.setGroupId(group.getArtifactId());
				groupPermission.setGroupName(group.getName());
				if(itemSecurity.getValue()) {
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
	
	/**
	 * Builds WorkspaceGroups for one item from its group selector. With onlyShowEnabledGroups true
	 * the disabled groups are not added at all; otherwise they come first. LastModified is kept
	 * for setItemGroups.
	 */
	@Override
	public WorkspaceGroups getItemGroups(Long itemArtifactId, Long workspaceArtifactId, boolean onlyShowEnabledGroups) throws IOException{
		
		WorkspaceGroups groups = new WorkspaceGroups();
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", itemArtifactId);
		String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetItemGroupSelectorAsync", "POST", payload, new GenericType<String>() {});
		JsonObject obj = gson.fromJson(response, JsonObject.class);
		
		String lastModified = obj.get("LastModified").getAsString();
		groups.setLastModified(lastModified);
		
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
	
	/**
	 * Item-level counterpart of setWorkspaceGroups. Groups are split by their enabled flag, only
	 * ArtifactIDs are sent, and LastModified is copied from the WorkspaceGroups object that
	 * getItemGroups fills.
	 */
	@Override
	public void setItemGroups(Long itemArtifactId, Long workspaceArtifactId, WorkspaceGroups groups) throws IOException{
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactID", itemArtifactId);
		Map<String, Object> groupSelector = new HashMap<String, Object>();
		payload.put("groupSelector", groupSelector);
		
		groupSelector.put("LastModified", groups.getLastModified());
		List<Map<String, Object>> disabledGroups = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> enabledGroups = new ArrayList<Map<String, Object>>();
		groupSelector.put("DisabledGroups", disabledGroups);
		groupSelector.put("EnabledGroups", enabledGroups);
		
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

	/**
	 * Lists all objects of type 3 in the workspace with every field, then lets
	 * RelativityUtils.filterEligibleObject pick one by identifier; true means a match was found.
	 */
	@Override
	public boolean workspaceContainsGroup(Long workspaceArtifactId, RelativityIdentifierType identifierType,
			String identifier) throws IOException {
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(3L)
				.addFields("*")
				.build();
		List<EligibleObject> eligibleGroups = queryEligibleObjects(query);
		EligibleObject group = RelativityUtils.getInstance().filterEligibleObject(identifier, identifierType, eligibleGroups, RelativityFieldType.GROUP);
		return group != null;
	}
	
	/**
	 * POST and PUT send the payload; every other verb sends no body and ignores the payload. The
	 * reply is mapped onto GenericRelativityApiCallResponse.
	 */
	@Override
	public GenericRelativityApiCallResponse callGenericApi(String location, Verb verb, Object payload) throws IOException {
		if(verb == Verb.POST || verb == Verb.PUT) {
			return callApi(location, verb.name(), payload, new GenericType<GenericRelativityApiCallResponse>() {});
		}else {
			return callApi(location, verb.name(), new GenericType<GenericRelativityApiCallResponse>() {});
		}
	}
	
	/**
	 * Like callGenericApi, except the payload is already text and is passed with the extra true
	 * flag; verbs other than POST and PUT again send no body.
	 */
	@Override
	public GenericRelativityApiCallResponse callGenericApiEncoded(String location, Verb verb, String payload) throws IOException {
		if(verb == Verb.POST || verb == Verb.PUT) {
			return callApi(location, verb.name(), payload, new GenericType<GenericRelativityApiCallResponse>() {}, true);
		}else {
			return callApi(location, verb.name(), new GenericType<GenericRelativityApiCallResponse>() {});
		}
	}
	
	/**
	 * Deletes a saved search through the keyword search manager with a POST; the reply is ignored.
	 */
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
	
	/**
	 * Starts the imaging set with QcEnabled as given and returns the ImagingJobID from the reply;
	 * stopImagingJob takes such a job id.
	 */
	@Override
	public Long runImagingSet(Long workspaceArtifactId, Long imagingSetArtifactId, boolean qcEnabled) throws IOException {
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> imagingSetRequest = new HashMap<>();
		payload.put("imagingSetRequest", imagingSetRequest);
		imagingSetRequest.put("QcEnabled", qcEnabled);
		
		String response = callApi("/Relativity.Rest/API/relativity-imaging/v1/workspaces/" + workspaceArtifactId + "/imaging-sets/" + imagingSetArtifactId + "/run", "POST", payload, new GenericType<String>() {});
		JsonObject o = gson.fromJson(response, JsonObject.class);
		return o.get("ImagingJobID").getAsLong();
	}
	
	/**
	 * DT_SEARCH indexes go through the dtsearch service's delete-index path; every other index
	 * type uses getRelativityType() as the service segment of the generic indexes path.
	 */
	@Override
	public void deleteRelativityIndex(Long workspaceArtifactId, Long indexArtifactId,
			RelativityIndexType indexType) throws IOException{
		if(indexType == RelativityIndexType.DT_SEARCH) {
			callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + indexArtifactId + "/delete-index", "DELETE", new GenericType<String>() {});
		}else {
			callApi("/Relativity.REST/API/" + indexType.getRelativityType() + "/v1/workspaces/" + workspaceArtifactId + "/indexes/" + indexArtifactId, "DELETE", new GenericType<String>() {});
		}
	}

    /**
     * Splits the workspace's Analytics Index objects by the Name of their Index Type value. Both
     * map keys are created up front, so callers get empty lists rather than missing keys. Indexes
     * whose type is neither Conceptual nor Classification are left out. Name and Index Type are
     * read from FieldValues[0] and [1], so the reply must keep the requested order.
     */
    @Override
    public Map<RelativityIndexType, List<EligibleObject>> queryAnalyticIndexes(Long workspaceArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setWorkspaceArtifactId(workspaceArtifactId)
                .setObjectTypeName("Analytics Index")
                .addFields("Name", "Index Type")
                .build();

        ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE);

        Map<RelativityIndexType, List<EligibleObject>> analyticIndexes = new HashMap<>();
        analyticIndexes.put(RelativityIndexType.CLASSIFICATION, new ArrayList<>());
        analyticIndexes.put(RelativityIndexType.CONCEPTUAL, new ArrayList<>());

        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(request);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");

            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();

                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject index = new EligibleObject();
                index.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                index.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                String indexType = fieldValuesArray.get(1).getAsJsonObject().get("Value").getAsJsonObject().get("Name").getAsString();
                if (indexType.equals("Conceptual")) {
                    analyticIndexes.get(RelativityIndexType.CONCEPTUAL).add(index);
                } else if (indexType.equals("Classification")) {
                    analyticIndexes.get(RelativityIndexType.CLASSIFICATION).add(index);
                }
            }

            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }

            request.setNextPage(objectsArray.size());
        }

        return analyticIndexes;
    }

    /**
     * Reads the workspace record and returns the resource pool it references, taken from
     * ResourcePool.Value, as an EligibleObject.
     */
    @Override
    public EligibleObject getWorkspaceResourcePoolArtifactId(Long workspaceArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/API/Relativity.Workspaces/workspace/" + workspaceArtifactId, "GET", new GenericType<String>(){});

        JsonObject object = gson.fromJson(response, JsonObject.class);
        JsonObject resourcePoolJson = object.get("ResourcePool").getAsJsonObject().get("Value").getAsJsonObject();
        EligibleObject resourcePool = new EligibleObject();
        resourcePool.setArtifactId(resourcePoolJson.get("ArtifactID").getAsLong());
        resourcePool.setName(resourcePoolJson.get("Name").getAsString());

        return resourcePool;
    }

    /**
     * Posts the index definition under index to the service named by the index type and returns
     * the new id from the numeric reply.
     */
    @Override
    public long createAnalyticIndex(Long workspaceArtifactId, AnalyticIndexRequest index, RelativityIndexType indexType) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("index", index);

        String response = callApi("/Relativity.REST/API/" + indexType.getRelativityType() + "/v1/workspaces/" + workspaceArtifactId + "/indexes", "POST", payload, new GenericType<String>(){});
        return Long.parseLong(response);
    }

    /**
     * Selects Repeated Content Filter objects in the workspace by type name.
     */
    @Override
    public List<EligibleObject> queryRepeatedFilters(Long workspaceArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setWorkspaceArtifactId(workspaceArtifactId)
                .setObjectTypeName("Repeated Content Filter")
                .addFields("Name")
                .build();

        return queryEligibleObjects(query);
    }

    /**
     * Fetches one raw page of workspaces linked to the group, asking only for Name; start and
     * length pass through unchanged.
     */
    private String queryWorkspacesForGroup(Long groupArtifactId, int start, int length) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("start", start);
        payload.put("length", length);
        Map<String, Object> request = new HashMap<>();
        payload.put("request", request);

        request.put("Condition", null);

        List<Object> fields = new ArrayList<>();
        request.put("Fields", fields);
        fields.add(addField("Name"));

        return callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/query-by-group/" + groupArtifactId, "POST", payload, new GenericType<String>(){});
    }

    /**
     * Collects the artifact ids of every workspace linked to the group, page by page, into a set,
     * so duplicates collapse.
     */
    @Override
    public Set<Long> queryWorkspacesAssociatedWithGroup(Long groupArtifactId) throws IOException {
        Set<Long> workspaceArtifactIds = new HashSet<>();

        int receivedResults = 0;
        int start = 1;
        while (true) {
            String response = queryWorkspacesForGroup(groupArtifactId, start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                workspaceArtifactIds.add(arrayObject.get("ArtifactID").getAsLong());
            }

            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }

            start += objectsArray.size();
        }

        return workspaceArtifactIds;
    }

    /**
     * Maps workspace group ids to WorkspaceGroup entries that carry the instance group's name and
     * artifact id. All instance Group objects are listed, then the workspace's groups, and only
     * enabled workspace groups take part. Equal names with equal ids match at once. Equal names
     * with different ids match only when the instance group's workspace permissions report a
     * GroupID equal to the workspace group's id.
     */
    @Override
    public Map<Long, WorkspaceGroup> getWorkspaceGroupsWithArtifactIds(Long workspaceArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setObjectTypeName("Group")
                .addFields("Name")
                .build();
        List<EligibleObject> groups = queryEligibleObjects(query);
        Map<Long, WorkspaceGroup> groupsWithArtifactId = new HashMap<>();

        //This endpoint allows us to get all the groups in a workspace
        WorkspaceGroups workspaceGroups = getWorkspaceGroups(workspaceArtifactId);

        //Using workspace groups and workspace group ids we can correlate workspace group names
        //to group ids and based on that make a map of group id to workspace group
        //NOTE: We compare both group names and ids.
        for (EligibleObject group : groups) {
            for (WorkspaceGroup workspaceGroup : workspaceGroups.getWorkspaceGroups()) {
                if (workspaceGroup.getEnabled() && workspaceGroup.getArtifactId().equals(group.getArtifactId()) && workspaceGroup.getName().equals(group.getName())) {
                    groupsWithArtifactId.put(workspaceGroup.getArtifactId(), new WorkspaceGroup(workspaceGroup.getName(), group.getArtifactId(), true));
                } else if (workspaceGroup.getEnabled() && workspaceGroup.getName().equals(group.getName()) && !workspaceGroup.getArtifactId().equals(group.getArtifactId())) {
                    // Example: instance group Reviewers with id 100 and workspace group Reviewers
                    // with id 200 match when the permissions of 100 in this workspace report
                    // GroupID 200. The entry is then keyed 200 and holds id 100.
                    WorkspaceGroupPermissions workspaceGroupPermissions = getWorkspaceGroupPermissions(workspaceArtifactId, group.getArtifactId());
                    if (workspaceGroupPermissions != null) {
                        Long groupId = (long) workspaceGroupPermissions.getGroupID().intValue();
                        if (workspaceGroup.getArtifactId().equals(groupId)) {
                            groupsWithArtifactId.put(groupId, new WorkspaceGroup(workspaceGroup.getName(), group.getArtifactId(), true));
                        }
                    }
                }
            }
        }

        return groupsWithArtifactId;
    }

    /**
     * Posts an empty stopImagingJobRequest object and maps the reply onto ImagingJobStopResult.
     */
    @Override
    public ImagingJobStopResult stopImagingJob(Long workspaceArtifactId, Long imagingJobArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("stopImagingJobRequest", new HashMap<>());

        String response = callApi("/Relativity.Rest/API/relativity-imaging/v1/workspaces/" + workspaceArtifactId + "/jobs/" + imagingJobArtifactId + "/stop", "POST", payload, new GenericType<String>(){});
        return gson.fromJson(response, ImagingJobStopResult.class);
    }

    /**
     * Walks up from item through parent ids, collecting names from the item upward. A container
     * with a null parent id, the root, ends the walk without adding its own name. Every parent id
     * met must be a key of items.
     */
    private void resolveParents(SearchContainer item, List<String> parents, Map<Long, SearchContainer> items) {
        if (item.getParentArtifactId() == null) {
            return;
        }
        parents.add(item.getName());
        resolveParents(items.get(item.getParentArtifactId()), parents, items);
    }

    /**
     * Fetches a further slice of an earlier QueryAsync result identified by queryToken; start is
     * 1-based.
     */
    private String querySubsetPaths(Long workspaceArtifactId, String queryToken, int start, int length) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        payload.put("queryToken", queryToken);
        payload.put("length", length);
        payload.put("start", start);

        return callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/QuerySubsetAsync", "POST", payload, new GenericType<String>(){});
    }

    /**
     * Builds a map from each search container id to its folder path. The first QueryAsync page is
     * followed by QuerySubsetAsync calls until the reply's QueryToken is empty. A container whose
     * parent has the same name as itself is treated as the root and stored with no name or parent;
     * all others store their name and parent id.
     */
    @Override
    public Map<Long, String> resolveSearchContainerPaths(Long workspaceArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        payload.put("query", new HashMap<>());
        payload.put("length", PAGE_SIZE);

        String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/QueryAsync", "POST", payload, new GenericType<String>(){});

        Map<Long, String> resolvedFolderPaths = new HashMap<>();
        Map<Long, SearchContainer> results = new HashMap<>();

        int receivedResults = 0;
        JsonObject searchContainerJson = gson.fromJson(response, JsonObject.class);
        JsonArray searchContainers = searchContainerJson.getAsJsonArray("Results");

        receivedResults+= searchContainers.size();
        String queryToken = searchContainerJson.get("QueryToken").getAsString();
        while (!queryToken.equals("")) {
            // Each subset starts just after the items read so far: with 10000 items in the first
            // reply, the next request starts at 10001.
            response = querySubsetPaths(workspaceArtifactId, queryToken, receivedResults + 1, PAGE_SIZE);

            JsonObject subset = gson.fromJson(response, JsonObject.class);
            JsonArray subSetResults = subset.getAsJsonArray("Results");
            receivedResults += subSetResults.size();
            searchContainers.addAll(subSetResults);
            queryToken = subset.get("QueryToken").getAsString();
        }

        searchContainers.forEach(containerElement -> {
           JsonObject parentObject = containerElement.getAsJsonObject().getAsJsonObject("Artifact").getAsJsonObject("ParentSearchContainer");
           String containerName = containerElement.getAsJsonObject().getAsJsonObject("Artifact").get("Name").getAsString();
           long containerArtifactId = containerElement.getAsJsonObject().getAsJsonObject("Artifact").get("ArtifactID").getAsLong();
           // If the parentObject name is equal to the container name then the object is at the root level of search containers
           if (parentObject.get("Name").getAsString().equals(containerName)) {
               results.put(containerArtifactId, new SearchContainer(containerArtifactId, null, null));
           } else {
               results.put(containerArtifactId, new SearchContainer(containerArtifactId, containerName, parentObject.get("ArtifactID").getAsLong()));
           }
        });

        // Paths are joined with backslashes, from just below the root downward. With root R, child
        // A and grandchild B, A maps to A, B to A\B, and R to null, since the root's name is never
        // part of a path.
        for (SearchContainer container : results.values()) {
            List<String> parents = new ArrayList<>();
            resolveParents(container, parents, results);
            // When it is root of Saved Searches the name will be null (Relativity returns the same parent parent node and null name)
            if (parents.size() == 0) {
                if (container.getName() == null) {
                    resolvedFolderPaths.put(container.getArtifactId(), null);
                } else {
                    resolvedFolderPaths.put(container.getArtifactId(), container.getName());
                }
            } else {
                Collections.reverse(parents);
                resolvedFolderPaths.put(container.getArtifactId(), String.join("\\", parents));
            }
        }

        return resolvedFolderPaths;
    }

    /**
     * Creates each name in folderPaths as a child of the one before it, starting under
     * parentSearchContainerArtifactId, and returns the id of the last one created. With [A, B]
     * under 10, A is created under 10 and B under A's new id. An empty list returns the starting
     * parent unchanged. No existing folders are checked; getOrCreateSearchContainer calls this
     * only for the part of a path it found missing.
     */
    @Override
    public long createFolderPath(Long workspaceArtifactId, Long parentSearchContainerArtifactId, List<String> folderPaths) throws IOException {
        long currentParentArtifactId = parentSearchContainerArtifactId;
        for (String folder : folderPaths) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("workspaceArtifactID", workspaceArtifactId);

            Map<String, Object> searchContainer = new HashMap<>();
            payload.put("searchContainer", searchContainer);
            searchContainer.put("name", folder);

            Map<String, Object> parentSearchContainer = new HashMap<>();
            searchContainer.put("parentSearchContainer", parentSearchContainer);
            parentSearchContainer.put("ArtifactID", currentParentArtifactId);

            String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/CreateSingleAsync", "POST", payload, new GenericType<String>(){});
            currentParentArtifactId = Long.parseLong(response);
        }

        return currentParentArtifactId;
    }

    /**
     * Returns the direct child containers keyed by name; children sharing a name keep only one id.
     */
    @Override
    public Map<String, Long> getChildSearchContainers(Long workspaceArtifactId, Long searchContainerArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        Map<String, Object> searchContainer = new HashMap<>();
        payload.put("searchContainer", searchContainer);
        searchContainer.put("ArtifactID", searchContainerArtifactId);

        String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetChildSearchContainersAsync", "POST", payload, new GenericType<String>(){});

        Map<String, Long> folders = new HashMap<>();
        JsonObject object = gson.fromJson(response, JsonObject.class);
        JsonArray array = object.getAsJsonArray("SearchContainerItems");

        array.forEach(item -> {
            JsonObject arrayItem = item.getAsJsonObject().getAsJsonObject("SearchContainer");
            folders.put(arrayItem.get("Name").getAsString(), arrayItem.get("ArtifactID").getAsLong());
        });

        return folders;
    }

    /**
     * Returns the names of saved searches directly inside the container. A failed call is logged
     * and gives an empty set rather than an exception, even though IOException is declared.
     */
    @Override
    public Set<String> getSearchContainerItemNames(Long workspaceArtifactId, Long searchContainerArtifactId) throws IOException {
        Set<String> savedSearches = new HashSet<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        Map<String, Object> searchContainer = new HashMap<>();
        payload.put("searchContainer", searchContainer);
        searchContainer.put("ArtifactID", searchContainerArtifactId);

        try {
            String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetSearchContainerItemsAsync", "POST", payload, new GenericType<String>(){});
            JsonObject object = gson.fromJson(response, JsonObject.class);
            JsonArray array = object.getAsJsonArray("SavedSearchContainerItems");

            array.forEach(item -> {
                JsonObject arrayItem = item.getAsJsonObject().getAsJsonObject("SavedSearch");
                savedSearches.add(arrayItem.get("Name").getAsString());
            });
        } catch (IOException e) {
            LOGGER.error("Unable to get search container saved search items", e);
        }

        return savedSearches;
    }

    /**
     * Like getSearchContainerItemNames, but returns names with artifact ids; a failed call is
     * likewise logged and gives an empty list.
     */
    @Override
    public List<EligibleObject> getSearchContainerSavedSearches(Long workspaceArtifactId, Long searchContainerArtifactId) throws IOException {
        List<EligibleObject> savedSearches = new ArrayList<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        Map<String, Object> searchContainer = new HashMap<>();
        payload.put("searchContainer", searchContainer);
        searchContainer.put("ArtifactID", searchContainerArtifactId);

        try {
            String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetSearchContainerItemsAsync", "POST", payload, new GenericType<String>(){});
            JsonObject object = gson.fromJson(response, JsonObject.class);
            JsonArray array = object.getAsJsonArray("SavedSearchContainerItems");

            array.forEach(item -> {
                JsonObject arrayItem = item.getAsJsonObject().getAsJsonObject("SavedSearch");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(arrayItem.get("Name").getAsString());
                eligibleObject.setArtifactId(arrayItem.get("ArtifactID").getAsLong());
                savedSearches.add(eligibleObject);
            });
        } catch (IOException e) {
            LOGGER.error("Unable to get search container saved search items", e);
        }

        return savedSearches;
    }

    /**
     * Starts the walk at the first path element.
     */
    @Override
    public long getOrCreateSearchContainer(Long workspaceArtifactId, Long parentFolderArtifactId, List<String> folderPaths) throws IOException {
        return getOrCreateSearchContainer(workspaceArtifactId, parentFolderArtifactId, folderPaths, 0);
    }

    /**
     * Walks folderPaths below parentFolderArtifactId, reusing existing children by exact name and
     * creating everything from the first missing element on. With [A, B, C], where A exists and B
     * is missing, it descends into A, creates B and then C in one createFolderPath call, and
     * returns C's id. If every element exists, the last one's id is returned.
     */
    @Override
    public long getOrCreateSearchContainer(Long workspaceArtifactId, Long parentFolderArtifactId, List<String> folderPaths, int index) throws IOException {
        // If we have already created everything up to here
        if (index == folderPaths.size()) {
            return parentFolderArtifactId;
        }

        Map<String, Long> searchContainers = getChildSearchContainers(workspaceArtifactId, parentFolderArtifactId);
        String currentFolderName = folderPaths.get(index);

        // If it already exists then we can move on to the next one with the current one as the parent
        if (searchContainers.containsKey(currentFolderName)) {
            return getOrCreateSearchContainer(workspaceArtifactId, searchContainers.get(currentFolderName), folderPaths, index + 1);
        } else {
            // else we need to create the rest in a single create
            return createFolderPath(workspaceArtifactId, parentFolderArtifactId, folderPaths.subList(index, folderPaths.size()));
        }
    }

    /**
     * Finds the root container as the first one whose parent carries its own name, the same test
     * resolveSearchContainerPaths uses. Only the first QueryAsync page is examined, and -1 is
     * returned when no container qualifies.
     */
    @Override
    public long getSearchContainerRoot(Long workspaceArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        payload.put("query", new HashMap<>());
        payload.put("length", PAGE_SIZE);

        String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/QueryAsync", "POST", payload, new GenericType<String>(){});

        JsonObject searchContainerJson = gson.fromJson(response, JsonObject.class);
        JsonArray searchContainers = searchContainerJson.getAsJsonArray("Results");

        for (JsonElement container : searchContainers) {
            JsonObject parentObject = container.getAsJsonObject().getAsJsonObject("Artifact").getAsJsonObject("ParentSearchContainer");
            String containerName = container.getAsJsonObject().getAsJsonObject("Artifact").get("Name").getAsString();
            long containerArtifactId = container.getAsJsonObject().getAsJsonObject("Artifact").get("ArtifactID").getAsLong();
            // If the parentObject name is equal to the container name then the object is at the root level of search containers
            if (parentObject.get("Name").getAsString().equals(containerName)) {
                return containerArtifactId;
            }
        }

        return -1;
    }

    /**
     * Counts the objects of type 10 returned by the saved search, using an IN SAVEDSEARCH
     * condition and returning TotalCount; the objects on the page are not read. For search 42 the
     * condition is (('Artifact ID' IN SAVEDSEARCH 42)).
     */
    @Override
    public long runSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setWorkspaceArtifactId(workspaceArtifactId)
                .setCondition("(('Artifact ID' IN SAVEDSEARCH " + savedSearchArtifactId +"))")
                .setObjectTypeId(10L)
                .addFields("Name")
                .build();

        ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE);

        String response = queryObjectManager(request);
        JsonObject object = gson.fromJson(response, JsonObject.class);

        return object.get("TotalCount").getAsLong();
    }

    /**
     * Adds the container and, recursively, every descendant to children and returns that same set,
     * so the caller's set is filled as well. One getChildSearchContainers request is made per
     * container visited.
     */
    @Override
    public Set<Long> getSearchContainerChildren(Long workspaceArtifactId, Long searchContainerArtifactId, Set<Long> children) throws IOException {
        children.add(searchContainerArtifactId);
        Map<String, Long> childSearchContainers = getChildSearchContainers(workspaceArtifactId, searchContainerArtifactId);
        for (Long artifactId : childSearchContainers.values()) {
            children.addAll(getSearchContainerChildren(workspaceArtifactId, artifactId, children));
        }

        return children;
    }

	/**
	 * Gets all saved searches associated with the provided search containers
	 * @param workspaceArtifactId the workspace artifact id
	 * @param searchContainerArtifactIds the search container artifact ids
	 * @return a list of saved searches as {@link EligibleObject}
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> getAllSearchContainerSavedSearches(Long workspaceArtifactId, Set<Long> searchContainerArtifactIds) throws IOException {
		
		// Makes one GetSearchContainerItemsAsync request per container. Unlike
		// getSearchContainerSavedSearches, a failure here is not caught, and a search listed under
		// several containers appears once per container.
		List<EligibleObject> savedSearches = new ArrayList<>();

		for(Long searchContainerArtifactId : searchContainerArtifactIds) {
			Map<String, Object> payload = new HashMap<>();

			payload.put("workspaceArtifactID", workspaceArtifactId);
			Map<String, Object> searchContainer = new HashMap<>();
			payload.put("searchContainer", searchContainer);
			searchContainer.put("ArtifactID", searchContainerArtifactId);
			String response = this.callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetSearchContainerItemsAsync", "POST", payload, new GenericType<String>() {});
			JsonObject object = gson.fromJson(response, JsonObject.class);
			JsonArray array = object.getAsJsonArray("SavedSearchContainerItems");
			array.forEach(item -> {
				JsonObject arrayItem = item.getAsJsonObject().getAsJsonObject("SavedSearch");
				EligibleObject eligibleObject = new EligibleObject();
				eligibleObject.setName(arrayItem.get("Name").getAsString());
				eligibleObject.setArtifactId(arrayItem.get("ArtifactID").getAsLong());
				savedSearches.add(eligibleObject);
			});
		}

		return savedSearches;

	}
	
	/**
	 * Submits an analytics index job
	 * @param workspaceArtifact the workspace artifact id
	 * @param analyticsIndexArtifactId the analytics profile or index id to target
	 * @param action the action to perform
	 * @param type the index type
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public void submitAnalyticIndexJob(Long workspaceArtifact, Long analyticsIndexArtifactId, RelativityAnalyticIndexAction action, RelativityIndexType type) throws IOException {
		// Sends the action's Relativity identifier as jobType to the job endpoint of the index
		// type's service; cancelAnalyticJob deletes the same job resource.
		Map<String, Object> payload = new HashMap<>();
		payload.put("jobType", action.getRelativityIdentifier());
		callApi("/Relativity.REST/API/" + type.getRelativityType() + "/v1/workspaces/" + workspaceArtifact + "/indexes/" + analyticsIndexArtifactId + "/job", "POST", payload, new GenericType<String>() {});
	}
	
	/**
	 * Gets the status of an analytics index or profile
	 * @param workspaceArtifact the workspace artifact id
	 * @param analyticsIndexArtifactId the analytics index or profile to target
	 * @param type the index type
	 * @return a {@link RelativityAnalyticIndexStatus} object
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public RelativityAnalyticIndexStatus getAnalyticIndexJobStatus(Long workspaceArtifact, Long analyticsIndexArtifactId, RelativityIndexType type) throws IOException {
		String response = callApi("/Relativity.REST/API/" + type.getRelativityType() + "/v1/workspaces/" + workspaceArtifact + "/indexes/" + analyticsIndexArtifactId + "/status", "GET", new GenericType<String>() {});
		return gson.fromJson(response, RelativityAnalyticIndexStatus.class);
	}
	
	/**
	 * Cancels any active analytics index job
	 * @param workspaceArtifact the workspace artifact id
	 * @param analyticsIndexArtifactId the analytics profile or index to target
	 * @param type the index type
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public void cancelAnalyticJob(Long workspaceArtifact, Long analyticsIndexArtifactId, RelativityIndexType type) throws IOException {
		callApi("/Relativity.REST/API/" + type.getRelativityType() + "/v1/workspaces/" + workspaceArtifact + "/indexes/" + analyticsIndexArtifactId + "/job", "DELETE", new GenericType<String>() {});
		
	}
	
	/**
	 * Gets an array of OCR Sets from Relativity
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierType the identifier type
	 * @param identifier the identifier or query to use
	 * @return an array of available {@link EligibleObject} of objects
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> getOcrSets(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
		// Selects OCR Set objects by type name, filtered by the identifier condition.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeName("OCR Set")
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);

	}

	/**
	 * Gets the status of an OCR Set job
	 * @param workspaceArtifactId the workspace artifact id
	 * @param ocrSetArtifactId the OCR Set artifact id
	 * @return the OCR job status
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public OcrSetJobStatus getOcrSetJobStatus(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException {
		// Reads JobStatusInfo from the reply: Status.Status and Status.IsActive give the state,
		// and the submit date and counts are copied field by field. Each listed field must be
		// present and non-null for its getAs call to succeed.
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> jobStatusRequest = new HashMap<>();
		payload.put("jobStatusRequest", jobStatusRequest);
		jobStatusRequest.put("workspaceId", workspaceArtifactId);
		jobStatusRequest.put("ocrSetId", ocrSetArtifactId);
		String response = this.callApi("/Relativity.Rest/API/Relativity.Ocr.Services.Interfaces.IOcrModule/OCR%20Job%20Manager/GetOcrJobStatusAsync", "POST", payload, new GenericType<String>(){});
		JsonObject parent = gson.fromJson(response, JsonObject.class);
		JsonObject object = parent.getAsJsonObject("JobStatusInfo");

		OcrSetJobStatus job = new OcrSetJobStatus();
		JsonObject statusObject = object.getAsJsonObject("Status");
		job.setStatus(statusObject.get("Status").getAsString());
		job.setActive(statusObject.get("IsActive").getAsBoolean());
		job.setSubmitDate(object.get("SubmitDate").getAsString());
		job.setTotalImageCount(object.get("TotalImageCount").getAsInt());
		job.setImagesWithErrorCount(object.get("ImagesWithErrorCount").getAsInt());
		job.setImagesUnprocessedCount(object.get("ImagesUnprocessedCount").getAsInt());
		job.setImagesRecognizedCount(object.get("ImagesRecognizedCount").getAsInt());
		job.setTotalDocumentCount(object.get("TotalDocumentCount").getAsInt());
		job.setDocumentsImportedCount(object.get("DocumentsImportedCount").getAsInt());
		job.setDocumentsNotImportedCount(object.get("DocumentsNotImportedCount").getAsInt());
		job.setDocumentsWithImportErrorCount(object.get("DocumentsWithImportErrorCount").getAsInt());

		return job;

	}

	/**
	 * Runs an OCR Job
	 * @param workspaceArtifactId the workspace artifact id
	 * @param ocrSetArtifactId the OCR set artifact id
	 * @return an {@link OcrSetJobResult} object
	 * @throws IOException if any issue occurs while communication with Relativity
	 */
	@Override
	public OcrSetJobResult runOcrSet(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException {
		// Posts the workspace and OCR set ids under runOcrSetRequest and maps the reply onto
		// OcrSetJobResult.
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> runOcrSetRequest = new HashMap<>();
		payload.put("runOcrSetRequest", runOcrSetRequest);
		runOcrSetRequest.put("workspaceId", workspaceArtifactId);
		runOcrSetRequest.put("ocrSetId", ocrSetArtifactId);
		String response = this.callApi("/Relativity.Rest/API/Relativity.Ocr.Services.Interfaces.IOcrModule/OCR%20Job%20Manager/RunOcrJobAsync", "POST", payload, new GenericType<String>(){});
		return gson.fromJson(response, OcrSetJobResult.class);
	}

	/**
	 * Stops an OCR job submit to Relativity
	 * @param workspaceArtifactId the workspace artifact id
	 * @param ocrSetArtifactId the OCR set artifact id
	 * @return a {@link OcrSetStopJobResult} object
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public OcrSetStopJobResult stopOcrSetJob(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException {
		// Same request shape as runOcrSet, sent under stopOcrSetRequest to the stop endpoint.
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> stopOcrSetRequest = new HashMap<>();
		payload.put("stopOcrSetRequest", stopOcrSetRequest);
		stopOcrSetRequest.put("workspaceId", workspaceArtifactId);
		stopOcrSetRequest.put("ocrSetId", ocrSetArtifactId);
		String response = this.callApi("/Relativity.Rest/API/Relativity.Ocr.Services.Interfaces.IOcrModule/OCR%20Job%20Manager/StopOcrJobAsync", "POST", payload, new GenericType<String>(){});
		return gson.fromJson(response, OcrSetStopJobResult.class);
	}

	/**
	 * Gets a list of available Saved Searches or Views
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierType the identifier type
	 * @param identifier the identifier
	 * @param type the {@link ExportMetadataType} type
	 * @return an array of available {@link EligibleObject} of objects
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> getMetadataTypes(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier, ExportMetadataType type) throws IOException {

		// VIEW queries object type 4; every other export metadata type queries type 15.
		Long typeId = (type == ExportMetadataType.VIEW) ? 4L : 15L;
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(typeId)
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);

	}

	/**
	 * Gets a list of views matching the provided identifier
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierType the identifier type
	 * @param identifier the identifier or query to use
	 * @return an array of available {@link EligibleObject} of objects
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> getViews(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {

		// Views are selected through RelativityArtifactIdType.VIEW rather than a numeric type id.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectType(RelativityArtifactIdType.VIEW)
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);

	}

	/**
	 * Gets the view
	 * @param workspaceArtifactId the workspace artifact id
	 * @param viewArtifactId the view artifact id
	 * @return the view
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public RelativityView getRelativityView(Long workspaceArtifactId, Long viewArtifactId) throws IOException {

		// A null workspace id is replaced with -1 before the path is built.
		if(workspaceArtifactId == null) {
			workspaceArtifactId = -1L;
		}

		RelativityView relativityView = new RelativityView();

		String response = callApi("/Relativity.Rest/API/relativity-data-visualization/v1/workspaces/"+workspaceArtifactId+"/views/"+viewArtifactId, "GET", new GenericType<String>() {});
		List<String> fields = new ArrayList<>();

		JsonObject object = gson.fromJson(response, JsonObject.class);
		JsonObject fieldsObject = object.get("Fields").getAsJsonObject();
		JsonArray fieldItems = fieldsObject.get("ViewableItems").getAsJsonArray();
		fieldItems.forEach(item -> {
			JsonObject itemObject = item.getAsJsonObject();
			String viewFieldName = itemObject.get("Name").getAsString();
			// The Edit column is left out, matched ignoring case; the remaining names keep the
			// view's order.
			if(!viewFieldName.equalsIgnoreCase("Edit")) {
				fields.add(viewFieldName);
			}
		});

		relativityView.setFields(fields);
		// The view's object type id comes from ObjectType.Value.ArtifactTypeID.
		relativityView.setArtifactTypeId(object.get("ObjectType").getAsJsonObject().get("Value").getAsJsonObject().get("ArtifactTypeID").getAsLong());
		return relativityView;

	}
	
	/**
	 * Queries the total number of objects for the provided metadata type
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierArtifactId the identifier artifact id
	 * @param objectTypeArtifactId the object type artifact id
	 * @param type the {@link ExportMetadataType} type
	 * @param customCondition the custom query
	 * @return the total number of objects
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public int queryTotalMetadataTypeObjects(Long workspaceArtifactId, Long identifierArtifactId, Long objectTypeArtifactId, ExportMetadataType type, String customCondition) throws IOException {
		// Counts the objects selected by a view or saved search, or by the custom condition when
		// one is given and not blank. For a non-VIEW type with id 42 and no custom condition, the
		// condition is (('Artifact ID' IN SAVEDSEARCH 42)). The identifier is also attached
		// through withExecutionMetadataId.
		String condition = "";

		String relativityType = (type == ExportMetadataType.VIEW) ? "VIEW" : "SAVEDSEARCH";

		if(customCondition != null && !customCondition.trim().equals("")) {
			condition = customCondition;
		}
		else {
			condition = "(('Artifact ID' IN " + relativityType + " " + identifierArtifactId + "))";
		}

		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setCondition(condition)
				.withExecutionMetadataId(type, identifierArtifactId)
				.setObjectTypeId(objectTypeArtifactId)
				.addFields("Name")
				.build();

		// Only TotalCount is used, so the request asks the slim endpoint for a page of at most 2
		// objects.
		ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, 2);
		String response = queryObjectManagerSlim(request);
		return gson.fromJson(response, JsonObject.class).get("TotalCount").getAsInt();
	}

	/**
	 * Queries a page of objects from metadata type specified
	 * @param request an {@link ObjectManagerQueryRequest} object
	 * @return a list of objects
	 * @throws IOException if any issuew occurs while communicating with Relativity
	 */
	@Override
	public List<Object[]> queryMetadataTypeObjectsPaged(ObjectManagerQueryRequest request) throws IOException {
		// Turns one slim page into rows of text in the column order of the request's fields. Null,
		// object and array values become empty strings, so each row has one flat text cell per
		// column; scalars keep their text form, e.g. 5 becomes "5".
		List<Object[]> rows = new ArrayList<>();
		String response = queryObjectManagerSlim(request);
		JsonObject object = gson.fromJson(response, JsonObject.class);
		JsonArray array = object.get("Objects").getAsJsonArray();

		for(JsonElement element : array) {
			JsonObject cols = element.getAsJsonObject();
			JsonArray values = cols.getAsJsonArray("Values");

			Object[] row = new Object[values.size()];
			int index = 0;

			for(JsonElement value : values) {

				if(value.isJsonNull() || value.isJsonObject() || value.isJsonArray()) {
					row[index] = "";
				}
				else {
					row[index] = value.getAsString();
				}

				index++;
			}

			rows.add(row);

		}

		return rows;
	}

	/**
	 * Gets a list of markup sets available on Relativity
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierType the identifier type
	 * @param identifier the identifier or query to use for selecting objects in Relativity
	 * @return an array of available {@link EligibleObject} of objects
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> queryMarkupSets(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
		// Selects Markup Set objects by type name, filtered by the identifier.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeName("Markup Set")
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);
	}

	/**
	 * Gets a list of production placeholders available on Relativity
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierType the identifier type
	 * @param identifier the identifier or the query
	 * @return an array of available {@link EligibleObject} of objects
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> queryProductionPlaceholders(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {

		// Selects Production Placeholder objects by type name, filtered by the identifier.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeName("Production Placeholder")
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);

	}

	/**
	 * Gets a list of available Saved Searches in Relativity
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierType the identifier type
	 * @param identifier the identifier or query
	 * @return an array of available {@link EligibleObject} of objects
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> querySavedSearches(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {

		// Matches objects of type 15 against the identifier; querySearchesForWorkspace lists the
		// same type without a condition.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(15L)
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);

	}

	/**
	 * Queries Relativity for a list of Production Sets using the provided identifier and condition
	 * @param workspaceArtifactId the workspace artifact id
	 * @param identifierType the {@link RelativityIdentifierType} identifier type
	 * @param identifier the identifier or custom where condition
	 * @return a list of {@link EligibleObject} objects
	 * @throws IOException if any issue occurs while querying objects
	 */
	@Override
	public List<EligibleObject> queryProductionSets(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
		// Matches objects of type 17 in the workspace against the identifier.
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setCondition(getConditionFromIdentifier(identifierType, identifier))
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setObjectTypeId(17L)
				.addFields("Name")
				.build();

		return queryEligibleObjects(query);
	}
	
	/**
	 * Reads a production set JSON object by artifact id
	 * @param workspaceArtifactId the workspace artifact id
	 * @param productionSetArtifactId the production set artifact id
	 * @return the production set details as a {@link JsonObject}
	 * @throws IOException if any issues occur while communicating with Relativity
	 */
	@Override
	public JsonObject readProductionSetJson(Long workspaceArtifactId, Long productionSetArtifactId) throws IOException {
		// Returns the production set reply as an untyped JsonObject.
		String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId, "GET", new GenericType<String>() {});
		return gson.fromJson(response, JsonObject.class);
	}
	
	/**
	 * Creates a production set
	 * @param workspaceArtifactId the workspace artifact id
	 * @param productionRequest the {@link JsonObject} object
	 * @return the production set artifact id
	 * @throws IOException if any issues occur while communicating with Relativity
	 */
	@Override
	public Long createProductionSetJsonObject(Long workspaceArtifactId, JsonObject productionRequest) throws IOException {
		// Posts the JsonObject as the whole body, unlike createProductionSet, which wraps its
		// request under production; the id is parsed from the numeric reply.
		String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId +"/productions", "POST", productionRequest, new GenericType<String>() {});
		return Long.parseLong(response);
	}
	
	/**
	 * Creates a production set
	 * @param workspaceArtifactId the workspace artifact id
	 * @param productionSetRequest the {@link CreateProductionSetRequest} object
	 * @return the production set artifact id
	 * @throws IOException if any issues occur while communicating with Relativity
	 */
	@Override
	public Long createProductionSet(Long workspaceArtifactId, CreateProductionSetRequest productionSetRequest) throws IOException {
		// Wraps the request under production and parses the new id from the numeric reply.
		Map<String, Object> payload = new HashMap<>();
		payload.put("production", productionSetRequest);
		
		String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId +"/productions", "POST", payload, new GenericType<String>() {});
		return Long.parseLong(response);
	}
	
	/**
	 * Create production data source
	 * @param workspaceArtifactId the workspace artifact id
	 * @param productionArtifactId the production set artifact id
	 * @param dataSource the data source to add
	 * @return the identifier of the data source
	 * @throws IOException if any issues occur while communicating with Relativity
	 */
	@Override
	public Long createProductionDataSource(Long workspaceArtifactId, Long productionArtifactId, ProductionSetDataSource dataSource) throws IOException {
		// Adds a data source, wrapped under datasource, to the production and returns its id from
		// the numeric reply.
		Map<String, Object> payload = new HashMap<>();
		payload.put("datasource", dataSource);
		
		String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId +"/productions/" + productionArtifactId +"/production-data-sources", "POST", payload, new GenericType<String>() {});
		return Long.parseLong(response);
	}
	
	/**
	 * Gets the Production Set progress details from Relativity
	 * @param workspaceArtifactId the workspace artifact id
	 * @param productionSetArtifactId the production set artifact id
	 * @return a {@link RelativityProductionSetProgress} object
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public RelativityProductionSetProgress getProductionSetProgress(Long workspaceArtifactId, Long productionSetArtifactId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId + "/progress", "GET", new GenericType<String>() {});
		return gson.fromJson(response, RelativityProductionSetProgress.class);
	}
	
	/**
	 * Act on a Production Set job
	 * @param workspaceArtifactId the workspace artifact id
	 * @param productionSetArtifactId the production set artifact id
	 * @param action the action enum
	 * @return true, if the job was created
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public boolean runProductionJobAction(Long workspaceArtifactId, Long productionSetArtifactId, RunProductionSetActionType action) throws IOException {
		// RUN posts to run with suppressWarnings true and overrideConflicts false. Every other
		// action posts to stage, with automaticallyRun true only for STAGE_AND_RUN. A non-empty
		// Errors array raises IOException whose text comes from iu.getFormattedString with the
		// errors joined by spaces; otherwise WasJobCreated is returned.
		Map<String, Object> payload = new HashMap<>();

		JsonObject object = null;
		
		if(action == RunProductionSetActionType.RUN) {
			payload.put("suppressWarnings", true);
			payload.put("overrideConflicts", false);
			String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId + "/run", "POST", payload, new GenericType<String>() {});
			object = gson.fromJson(response, JsonObject.class);
		}
		else {
			payload.put("automaticallyRun", action == RunProductionSetActionType.STAGE_AND_RUN ? true : false);
			String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId + "/stage", "POST", payload, new GenericType<String>() {});
			object = gson.fromJson(response, JsonObject.class);
		}

		JsonArray errorArray = object.getAsJsonArray("Errors");

		if(errorArray.size() > 0) {
			List<String> errors = new ArrayList<>();
			errorArray.forEach(e -> errors.add(e.getAsString()));
			throw new IOException(iu.getFormattedString("RelativityRunProductionSetOperation.Exception.Conflicts", String.join(" ", errors)));
		}

		return object.get("WasJobCreated").getAsBoolean();

	}

	/**
	 * Gets the job status of a Production Set from Relativity
	 * @param workspaceArtifactId the workspace artifact id
	 * @param productionSetArtifactId the production set artifact id
	 * @return a {@link RelativityProductionSetStatus} object
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public RelativityProductionSetStatus getProductionSetStatus(Long workspaceArtifactId, Long productionSetArtifactId) throws IOException {
		// The query string sets includePercentages=true and numberOfBrandingErrors=10, and the
		// reply maps onto RelativityProductionSetStatus.
		String response = callApi("Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId + "/job-status?includePercentages=true&numberOfBrandingErrors=10", "GET", new GenericType<String>() {});
		return gson.fromJson(response, RelativityProductionSetStatus.class);
	}

}
