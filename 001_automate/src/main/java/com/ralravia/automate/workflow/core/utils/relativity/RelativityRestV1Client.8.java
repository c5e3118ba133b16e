package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.operations.RelativityView;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExportMetadataType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetStopJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.CreateProductionSetRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetDataSource;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RunProductionSetActionType;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

public abstract class RelativityRestV1Client extends RelativityClient {
	
	/**
	 * Gets all saved searches associated with the provided search containers
	 * @param workspaceArtifactId the workspace artifact id
	 * @param searchContainerArtifactIds the search container artifact ids
	 * @return a list of saved searches as {@link EligibleObject}
	 * @throws IOException if any issue occurs while communicating with Relativity
	 */
	@Override
	public List<EligibleObject> getAllSearchContainerSavedSearches(Long workspaceArtifactId, Set<Long> searchContainerArtifactIds) throws IOException {
		
		List<EligibleObject> savedSearches = new ArrayList<>();

		// One request is made per container, and results are appended in iteration order of the
		// set. An empty set returns an empty list without calling the API. A saved search found in
		// two containers appears twice.
		for(Long searchContainerArtifactId : searchContainerArtifactIds) {
			Map<String, Object> payload = new HashMap<>();

			payload.put("workspaceArtifactID", workspaceArtifactId);
			Map<String, Object> searchContainer = new HashMap<>();
			payload.put("searchContainer", searchContainer);
			searchContainer.put("ArtifactID", searchContainerArtifactId);
			// The method path keeps its space escaped as %20 because it is passed as part of the
			// URL string.
			String response = this.callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetSearchContainerItemsAsync", "POST", payload, new GenericType<String>() {});
			JsonObject object = gson.fromJson(response, JsonObject.class);
			JsonArray array = object.getAsJsonArray("SavedSearchContainerItems");
			array.forEach(item -> {
				// Each item must contain a SavedSearch object with Name and ArtifactID. A missing
				// member throws, and the items already collected are lost because the exception
				// leaves the method.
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
		Map<String, Object> payload = new HashMap<>();
		// The job type sent is the action's Relativity identifier. The index type decides which
		// API family the path targets.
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
		// The status, job submit and cancel calls share one path pattern. Only the trailing
		// segment and the HTTP method differ.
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
		// Cancelling is a DELETE on the same job path that the submit call posts to.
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
		// OCR sets are selected by object type name. The saved search and production set queries
		// select by numeric type id instead.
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
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> jobStatusRequest = new HashMap<>();
		// The request body is wrapped under "jobStatusRequest". The inner map is filled after
		// being attached, and this works because the same map instance is referenced.
		payload.put("jobStatusRequest", jobStatusRequest);
		jobStatusRequest.put("workspaceId", workspaceArtifactId);
		jobStatusRequest.put("ocrSetId", ocrSetArtifactId);
		String response = this.callApi("/Relativity.Rest/API/Relativity.Ocr.Services.Interfaces.IOcrModule/OCR%20Job%20Manager/GetOcrJobStatusAsync", "POST", payload, new GenericType<String>(){});
		JsonObject parent = gson.fromJson(response, JsonObject.class);
		// Every field below is required. A missing member fails the whole status read rather than
		// leaving that field unset.
		JsonObject object = parent.getAsJsonObject("JobStatusInfo");

		OcrSetJobStatus job = new OcrSetJobStatus();
		JsonObject statusObject = object.getAsJsonObject("Status");
		// Status and IsActive come from the nested Status object. The counts and submit date sit
		// directly on JobStatusInfo.
		job.setStatus(statusObject.get("Status").getAsString());
		job.setActive(statusObject.get("IsActive").getAsBoolean());
		// The submit date is kept as the raw string from the response, with no date parsing.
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
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> runOcrSetRequest = new HashMap<>();
		// The run request is wrapped under "runOcrSetRequest" with the same workspace and OCR set
		// ids as the status call.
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
		Map<String, Object> payload = new HashMap<>();
		Map<String, Object> stopOcrSetRequest = new HashMap<>();
		// The stop request is wrapped under "stopOcrSetRequest" and shares the body shape of the
		// run and status calls.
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

		// VIEW selects type id 4. Every other ExportMetadataType, including ones added later,
		// falls through to 15.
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

		// A null workspace becomes -1 in the path, so the request still goes out with a
		// well-formed URL instead of containing the text "null".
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
			// The "Edit" entry is dropped case-insensitively, so the returned list has only the
			// remaining viewable field names, in response order.
			if(!viewFieldName.equalsIgnoreCase("Edit")) {
				fields.add(viewFieldName);
			}
		});

		relativityView.setFields(fields);
		// This walks ObjectType.Value.ArtifactTypeID. If any level is missing or JSON null, the
		// call throws at runtime instead of returning a partial view.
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
		String condition = "";

		String relativityType = (type == ExportMetadataType.VIEW) ? "VIEW" : "SAVEDSEARCH";

		// A non-blank custom condition replaces the view or saved search condition entirely.
		// Whitespace-only input counts as blank and falls back to the identifier condition.
		if(customCondition != null && !customCondition.trim().equals("")) {
			condition = customCondition;
		}
		else {
			// With a VIEW type and identifier 42 this yields "(('Artifact ID' IN VIEW 42))". Any
			// other type gives "(('Artifact ID' IN SAVEDSEARCH 42))".
			condition = "(('Artifact ID' IN " + relativityType + " " + identifierArtifactId + "))";
		}

		ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
				.setWorkspaceArtifactId(workspaceArtifactId)
				.setCondition(condition)
				.withExecutionMetadataId(type, identifierArtifactId)
				.setObjectTypeId(objectTypeArtifactId)
				.addFields("Name")
				.build();

		// The request is built only to obtain the total count, so the page bounds passed here do
		// not change the result.
		ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, 2);
		String response = queryObjectManagerSlim(request);
		// Only "TotalCount" is read from the response, so the page bounds given to the request do
		// not limit the count returned.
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
		List<Object[]> rows = new ArrayList<>();
		String response = queryObjectManagerSlim(request);
		JsonObject object = gson.fromJson(response, JsonObject.class);
		JsonArray array = object.get("Objects").getAsJsonArray();

		for(JsonElement element : array) {
			JsonObject cols = element.getAsJsonObject();
			JsonArray values = cols.getAsJsonArray("Values");

			// The row is sized from this object's own "Values" array, so rows can differ in length
			// if the response does.
			Object[] row = new Object[values.size()];
			int index = 0;

			for(JsonElement value : values) {

				// Nulls, nested objects and arrays all become an empty string, so every cell is a
				// plain String and each row keeps one entry per value. Callers cannot tell a null
				// from an empty text value.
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

		// The saved search type id 15 matches the non-VIEW branch in getMetadataTypes.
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
		// Production sets are selected by type id 17 and return Name plus artifact id through the
		// shared query helper.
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
		String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId +"/productions", "POST", productionRequest, new GenericType<String>() {});
		// The response body is expected to be the bare numeric id. Any other text makes
		// Long.parseLong throw NumberFormatException.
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
		Map<String, Object> payload = new HashMap<>();
		// The request is wrapped under "production". The JSON variant above posts its object as
		// given, with no wrapper.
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
		Map<String, Object> payload = new HashMap<>();
		// The data source is wrapped under "datasource", and the response is parsed as a bare
		// numeric id.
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
		Map<String, Object> payload = new HashMap<>();

		JsonObject object = null;
		
		// RUN posts to the run endpoint with warnings suppressed and conflicts not overridden.
		// Every other action goes to the stage endpoint.
		if(action == RunProductionSetActionType.RUN) {
			payload.put("suppressWarnings", true);
			payload.put("overrideConflicts", false);
			String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId + "/run", "POST", payload, new GenericType<String>() {});
			object = gson.fromJson(response, JsonObject.class);
		}
		else {
			// Only STAGE_AND_RUN asks the stage call to run automatically. Any other non-RUN
			// action stages only.
			payload.put("automaticallyRun", action == RunProductionSetActionType.STAGE_AND_RUN ? true : false);
			String response = callApi("/Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId + "/stage", "POST", payload, new GenericType<String>() {});
			object = gson.fromJson(response, JsonObject.class);
		}

		JsonArray errorArray = object.getAsJsonArray("Errors");

		// Any reported error fails the call with an IOException that joins all messages with
		// single spaces, even if a job was created. WasJobCreated is read only when the Errors
		// array is empty. A missing Errors array throws a NullPointerException instead.
		if(errorArray.size() > 0) {
			List<String> errors = new ArrayList<>();
			errorArray.forEach(e -> errors.add(e.getAsString()));
			throw new IOException(iu.getFormattedString("RelativityRunProductionSetOperation.Exception.Conflicts", String.join(" ", errors)));
		}

		// False here means the response had no errors but no job was created.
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
		// includePercentages and numberOfBrandingErrors are sent as query string parameters on
		// this GET.
		String response = callApi("Relativity.REST/api/relativity-productions/v1/workspaces/" + workspaceArtifactId + "/productions/"+productionSetArtifactId + "/job-status?includePercentages=true&numberOfBrandingErrors=10", "GET", new GenericType<String>() {});
		return gson.fromJson(response, RelativityProductionSetStatus.class);
	}
}
