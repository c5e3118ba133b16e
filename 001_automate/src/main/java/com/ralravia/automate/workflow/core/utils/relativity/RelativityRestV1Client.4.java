package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.utils.workflow.RelativityConditionType;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AssociatedResourcePoolType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityClientObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityLoginProfile;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityMatterObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportRunType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmArchive;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmRestore;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * Shared REST v1 calls for Relativity. Every paged query here asks for PAGE_SIZE objects per
 * request.
 */
public abstract class RelativityRestV1Client extends RelativityClient {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRestV1Client.class);
	private static int PAGE_SIZE = 10000;

	@Override
	public boolean instanceContainsArmApplication() throws IOException {
		// Object Manager paging starts at 1 here. The resource pool query below starts at 0.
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
				// The first field value is taken as the application name and matched ignoring
				// case. The method returns on the first match without reading the remaining pages.
				String applicationName = fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString();
				if (applicationName.equalsIgnoreCase("ARM")) {
					return true ;
				}
			}

			receivedResults += objectsArray.size() ;
			// Pages are read until the running count reaches the TotalCount reported by the
			// server. Only then is a missing ARM application reported as false.
			if (receivedResults >= resultsTotalCount) {
				//if the application was not found return false
				return false;
			} else {
				start += objectsArray.size();
			}
		}
	}

	@Override
	public Long createArmArchive(Long workspaceArtifactId, ArmArchive archive) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("request", archive);
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/archive-jobs", "POST", payload, new GenericType<String>() {});
		// The response body is the new job's artifact ID as plain text. A non-numeric body throws
		// NumberFormatException.
		return Long.parseLong(response);
	}

	@Override
	public ArmJobStatus getArmJobStatus(Long jobArtifactId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/jobs/" + jobArtifactId + "/status", "GET", new GenericType<String>() {});
		return gson.fromJson(response, ArmJobStatus.class) ;
	}

	@Override
	public void runArmJob(Long jobArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		callApi("/Relativity.REST/api/relativity-arm/v1/jobs/" + jobArtifactId + "/run", "POST", payload, new GenericType<String>() {});
	}

	@Override
	public String getArmArchivePath(Long jobArtifactId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/archive-jobs/" + jobArtifactId, "GET", new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class) ;
		String path = object.get("ArchivePath").getAsString();
		return path;
	}

	@Override
	public List<EligibleObject> queryAssociatedResourcePoolObject(Long resourcePoolId, AssociatedResourcePoolType associatedResourcePoolType) throws IOException {
		List<EligibleObject> eligibleObjects = new ArrayList<EligibleObject>() ;
		// This endpoint starts paging at 0, unlike the Object Manager queries.
		int start = 0 ;
		int receivedResults = 0 ;

		while (true) {
			String response = queryResourcePoolAssociatedObject(resourcePoolId, associatedResourcePoolType.toString(), start, PAGE_SIZE);
			JsonObject results = gson.fromJson(response, JsonObject.class) ;
			long resultsTotalCount = results.get("TotalCount").getAsLong();
			JsonArray objectsArray = results.getAsJsonArray("Objects");
			for (JsonElement element : objectsArray){
				JsonObject arrayObject = element.getAsJsonObject();
				// The values are positional: index 0 is the name and index 1 is the artifact ID.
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
	 * Clients are cached in cachedObjects under their artifact ID as a string. The cast requires
	 * that nothing of another type is stored under the same key. A null ID returns null without a
	 * call.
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
	 * Matters are cached the same way as clients, keyed by the artifact ID string. The owning
	 * client's ID is read from the nested Client.Value.ArtifactID.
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

				// Objects whose parent does not match are skipped, but they are still counted in
				// receivedResults below. Paging therefore ends against the unfiltered TotalCount,
				// and the final list can be shorter than TotalCount.
				if (query.getParentArtifactId() != null) {
					Long parentArtifactId = arrayObject.getAsJsonObject("ParentObject").get("ArtifactID").getAsLong();
					if (!query.getParentArtifactId().equals(parentArtifactId)) {
						continue;
					}
				}

				AllowedValueItem allowedValueItem = new AllowedValueItem() ;
				allowedValueItem.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
				allowedValueItem.setValue(String.valueOf(arrayObject.get("ArtifactID").getAsLong()));
				allowedValueItems.add(allowedValueItem);
			}

			receivedResults += objectsArray.size() ;
			if (receivedResults >= resultsTotalCount) {
				// The list is cached only after every page has been read, so a partial listing is
				// never stored under the cache key.
				if (query.getCacheKey() != null) {
					cachedObjects.put(query.getCacheKey(), allowedValueItems) ;
				}
				return allowedValueItems;
			} else {
				// The offset moves forward by the number of objects the page returned, not by
				// PAGE_SIZE. This keeps paging right when the server returns fewer objects than
				// were asked for.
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
		// When a filter is configured but no value has been chosen for it, no query is made and an
		// empty list is returned.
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
				// The cache key is filter type, filter parameter and value joined with no
				// separator. For example, RELATIVITY_CLIENT, a parameter named P and value "1234"
				// give "RELATIVITY_CLIENTP1234". A null part becomes the text "null".
				cacheKey = String.valueOf(condition.getFilterType()) + String.valueOf(condition.getFilterParameter()) + filterParameterValue ;
				List<AllowedValueItem> allowedValues = (List<AllowedValueItem>) cachedObjects.get(cacheKey) ;
				if (allowedValues != null) {
					return allowedValues ;
				}

				// A client filter limits workspaces to that client. A matter filter limits them to
				// the matter's owning client, and the query condition narrows them to the matter
				// itself. Any other filter type leaves parentArtifactId null and returns null.
				if (filterParameterValue != null) {
					if (condition.getFilterType() == RelativityConditionType.RELATIVITY_CLIENT) {
						// Long.parseLong throws NumberFormatException when the filter value is not
						// numeric. The same holds for the workspace ID parsed in the cases below.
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
				// Only search indexes of type dtSearch are listed. The other workspace-scoped
				// types are queried with no condition.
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
		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setObjectTypeId(31L)
				.addFields("Name")
				.build();
		return queryEligibleObjects(query);
	}

	@Override
	public Long createArmRestore(ArmRestore restore) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("request", restore);
		String response = callApi("/Relativity.REST/api/relativity-arm/v1/restore-jobs", "POST", payload, new GenericType<String>() {});
		// The response body is the new restore job's artifact ID as plain text. A non-numeric body
		// throws NumberFormatException.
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

	@Override
	public void setUserLoginProfile(RelativityLoginProfile loginProfile, Long userArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("profile", loginProfile);
		callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + userArtifactId + "/login-profile", "POST", payload, new GenericType<String>() {});
	}

	@Override
	public Map<Long, String> sendEmailInvitationLink(Set<Long> userArtifactIds) throws IOException {
		Map<String, Object> payload = new HashMap<String, Object>() ;
		payload.put("userIDList", userArtifactIds);
		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/bulk-invitation", "POST", payload, new GenericType<String>() {});

		JsonObject object = gson.fromJson(response, JsonObject.class) ;
		// Null means every invitation succeeded. Otherwise the map gives each failed user ID its
		// error text, and a repeated user ID keeps the last error listed.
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

	@Override
	public void runSearchTermsReport(Long workspaceArtifactId, Long searchTermsReportId, SearchTermReportRunType searchTermReportRunType) throws IOException {
		// Every run type other than RUN_ALL_TERMS runs only the pending terms.
		String runType = searchTermReportRunType == SearchTermReportRunType.RUN_ALL_TERMS ? "run-all-terms" : "run-pending-terms" ;
		callApi("/Relativity.REST/api/relativity-search-terms-report/v1/workspace/" + workspaceArtifactId + "/SearchTermsReport/" + searchTermsReportId + "/" + runType, "POST", new HashMap<Object, Object>(), new GenericType<String>() {});
	}

	@Override
	public SearchTermReportProgress getSearchTermReportProgress(Long workspaceArtifactId, Long searchTermsReportId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-search-terms-report/v1/workspace/" + workspaceArtifactId + "/SearchTermsReport/" + searchTermsReportId + "/get-progress", "POST", new HashMap<Object, Object>(), new GenericType<String>() {});
		return gson.fromJson(response, SearchTermReportProgress.class);
	}

	@Override
	public String getSearchTermResults(Long workspaceArtifactId, Long searchTermsReportId) throws IOException {
		String response = callApi("/Relativity.REST/api/relativity-search-terms-report/v1/workspace/" + workspaceArtifactId + "/SearchTermsReport/" + searchTermsReportId + "/get-results-url", "POST", new HashMap<Object, Object>(), new GenericType<String>() {});
		// The response is a JSON string literal, so it is decoded with gson instead of being used
		// raw.
		String customPageUrl = gson.fromJson(response, String.class);
		Long viewArtifactId = null ;

		// The results URL is split on '&' and the first "ViewID=" field wins, so
		// "...&ViewID=1042&Mode=x" gives 1042. A URL with no such field is logged and yields an
		// empty string instead of an export.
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
		query.put("condition", "((('SearchTermsReport' == OBJECT " + searchTermsReportId + ")))");
		query.put("executingViewId", viewArtifactId);
		query.put("relationalField", null);
		query.put("rowCondition", "");
		query.put("sampleParameters", null);
		query.put("searchProviderCondition", null);
		query.put("sorts", new ArrayList<Object>());
		String massOperationQueryResponse = callApi("/Relativity.Rest/API/MassOperation/v1/MassOperationManager/workspace/" + workspaceArtifactId + "/CreateMassProcessTables", "POST", payload, new GenericType<String>() {});
		JsonObject obj = gson.fromJson(massOperationQueryResponse, JsonObject.class) ;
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

	@Override
	public List<String> getSearchTermViewFields(Long workspaceArtifactId, Long viewId) throws IOException {
		String response = callApi("/Relativity.Rest/API/relativity-data-visualization/v1/workspaces/" + workspaceArtifactId + "/views/" + viewId, "GET", new GenericType<String>() {});
		JsonObject object = gson.fromJson(response, JsonObject.class);
		// The column names are returned in the order the view lists its viewable items.
		JsonObject fields = object.get("Fields").getAsJsonObject() ;
		JsonArray viewableItems = fields.get("ViewableItems").getAsJsonArray();
		List<String> headers = new ArrayList<String>() ;
		viewableItems.forEach(item -> headers.add(item.getAsJsonObject().get("Name").getAsString()));
		return headers ;
	}
}
