package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityScriptParameter;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptExportType;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

// Relativity REST v1 operations that query eligible resources, create workspaces, clients,
// groups and matters, run and export scripts, and start dtSearch index actions.
public abstract class RelativityRestV1Client extends RelativityClient {

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRestV1Client.class);

	@Override
	public List<EligibleObject> queryEligibleResourcePools() throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools", "GET", new GenericType<String>() {});
		JsonArray array = gson.fromJson(response, JsonArray.class);

		// An empty pool list is treated as an error so callers never get an empty selection; each
		// element must carry ArtifactID and Name.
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

	@Override
	public List<EligibleObject> queryEligibleSqlLanguages() throws IOException {

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-sql-full-text-languages", "GET", new GenericType<String>() {});
		Map responseMap = (Map)gson.fromJson(response, Map.class);
		ArrayList<Map<String,Object>> languages = (ArrayList)responseMap.get("Languages");

		List<EligibleObject> eligibleObjects = new ArrayList<>();

		languages.forEach(ele -> {
			EligibleObject eligibleObject = new EligibleObject();
			// Gson parses untyped JSON numbers into Map values as Double, so an ID of 1033 arrives
			// as 1033.0 and is parsed then truncated to a long. Unlike the other eligible queries,
			// an empty Languages list returns an empty result instead of throwing.
			eligibleObject.setArtifactId((long)Double.parseDouble(ele.get("ID").toString()));
			// Name is taken as the raw map value, which Gson gives as a String for a JSON string.
			eligibleObject.setName(ele.get("Name"));
			eligibleObjects.add(eligibleObject);
		});
		return eligibleObjects;
	}

	@Override
	public List<EligibleObject> queryEligibleStatusesClients() throws IOException {

		// Workspace -1 addresses the admin-level scope for client and matter operations.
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

	@Override
	public String queryDefaultDownloadHandlerUrl() throws IOException{

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/default-download-handler-url", "GET", new GenericType<String>() {});
		if (response != null){
			// The endpoint returns the URL as a JSON string literal, so the surrounding quotes are
			// removed; a null response is passed through as null.
			response = response.replace("\"","");
		}
		return response;
	}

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

		// The download handler URL is fetched with a separate call before the workspace is
		// created, so a failure there stops creation before anything is posted.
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

		// Status is sent as a bare ArtifactID object, unlike the other references, which use the
		// Secured/Value wrapper from createRequestField.
		Map<String,Object> status = new HashMap<>();
		status.put("ArtifactID", workspaceStatusArtifactId);
		workspaceRequest.put("Status", status);

		workspaceRequest.put("SqlFullTextLanguage", sqlFullTextLanguage);

		payload.put("workspaceRequest", workspaceRequest);

		String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace", "POST", payload, new GenericType<String>() {});
		JsonObject workspace = gson.fromJson(response, JsonObject.class);

		Map<String,Object> workspaceMap = new HashMap<>();
		// The artifact ID is returned as a string under "artifactId", not as a number.
		workspaceMap.put("artifactId",workspace.get("ArtifactID").getAsString());
		workspaceMap.put("name", workspace.get("Name").getAsString());
		return workspaceMap;
	}

	@Override
	public long uploadCustomScript(long workspaceArtifactId, String scriptCode) throws IOException {

		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> scriptRequest = new HashMap<>();
		payload.put("ScriptRequest", scriptRequest);

		scriptRequest.put("RelativityApplications", null);
		scriptRequest.put("ScriptBody", scriptCode);

		String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts", "POST", payload, new GenericType<String>() {});
        // The script upload response body is the new script's artifact ID as plain text.
        return Long.parseLong(response);
	}

	@Override
	public String queueScript(long workspaceArtifactId, long scriptId, Map<String, Object> parameters) throws IOException {

		Map<String,Object> payload = new HashMap<>();

		// Inputs is always sent, as an empty list when there are no parameters, so the request
		// body never omits the field.
		payload.put("Inputs", new ArrayList<>());

		if (parameters.size() > 0) {
			payload.put("Inputs", buildScriptParameters(parameters));
		}
		// The script run is queued with a zero time zone offset, so any dates the script uses are
		// interpreted as UTC.
		payload.put("TimeZoneOffset", 0);

		try {
			String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptId + "/run", "POST", payload, new GenericType<String>() {});
			JsonObject responseObject = gson.fromJson(response, JsonObject.class);
			return responseObject.get("RunJobID").getAsString();
		} catch (IOException e){
			String message = e.getMessage();

			// Script run errors arrive as one message with one invalid input per CRLF-separated
			// line; a single-line message is rethrown unchanged without fetching the script's
			// parameters.
			String[] invalidInputs = message.split("\r\n");

			// Append the expected parameter description to each line naming an invalid input
			if (invalidInputs.length > 1){
				List<RelativityScriptParameter> existingParameters = getRelativityScriptParameters(workspaceArtifactId, scriptId);
				for (int i = 0; i < invalidInputs.length; i++) {
					String invalidField = invalidInputs[i];

					// The first line is the generic "Cannot query Relativity API" prefix, so it is
					// left alone and only the per-input lines are matched against parameter
					// identifiers.
					if (!invalidField.startsWith("Cannot query Relativity API")) {
						for(RelativityScriptParameter parameter : existingParameters){
							// Identifiers are matched only when quoted, so an identifier that is a
							// substring of another does not pick up the wrong description. If
							// several identifiers match, the last one wins because each match
							// rebuilds from the original line.
							if (invalidField.contains("'" + parameter.getIdentifier() + "'")){
								invalidInputs[i] = invalidField + " " + parameter.toDisplayValue();
							}
						}
					}
				}

				message = String.join("\r\n", invalidInputs);
			}

			throw new IOException(message);
		}
	}

	/**
	 * Used to decorate run errors with the expected parameter descriptions.
	 */
	protected List<RelativityScriptParameter> getRelativityScriptParameters(Long workspaceArtifactId,
					                                                                Long scriptArtifactId) throws IOException {
		String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptArtifactId + "/parameters", "GET", new GenericType<String>() {});
		RelativityScriptParameter[] parameters = gson.fromJson(response, RelativityScriptParameter[].class);
		List<RelativityScriptParameter> parametersList = Arrays.asList(parameters);
		return parametersList;
	}

	/**
	 * Each map entry becomes one {Identifier, Value} input; order follows the map's iteration
	 * order.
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

	@Override
	public RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String runJobId) throws IOException{
		RelativityScriptDetails details = new RelativityScriptDetails();
		String scriptDetails = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId, "GET", new GenericType<String>() {});

		JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);

		details.setStatus(scriptInfo.get("Status").getAsString());
		// The run status and error message are read before export; an absent field in the JSON
		// makes the getAsString call fail.
		details.setErrorMessage(scriptInfo.get("ErrorMessage").getAsString());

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

		queryRequest.put("ColumnNames", cNames);

		// Results are exported from action index 0 only, the first action of the run job.
		String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId + "/actions/0/export-results", "POST", payload, new GenericType<String>() {});
		details.setResponseOutput(response);

		return details;
	}

	@Override
	public String exportScript(long workspaceArtifactId, String runJobId, RelativityScriptExportType exportType, String exportLocation) throws IOException{
		Path exportPath = Paths.get(exportLocation);
		// The parent folder is created on demand. getParent is null for a bare file name, which is
		// then written relative to the working directory.
		Path parentFolderPath = exportPath.getParent();

		if (parentFolderPath != null && !Files.exists(parentFolderPath)) {
			Files.createDirectories(parentFolderPath);
		}

		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> scriptRequest = new HashMap<>();
		payload.put("ScriptExportRequest", scriptRequest);

		// The enum constant name is sent as FileType, so constant names must match the values the
		// API accepts.
		scriptRequest.put("FileType", exportType.name());

		String readResponse = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId + "/export-report", "POST", payload, new GenericType<String>() {});

		// The report is written as UTF-8 and any existing file at the path is overwritten.
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(exportPath.toFile()))) {
			outputStream.write(readResponse.getBytes(StandardCharsets.UTF_8));
		}

		// The absolute path is returned so callers get a stable location even when exportLocation
		// was relative.
		return exportPath.toAbsolutePath().toString();
	}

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
		// The group's client reference is nested under "Value" without a "Secured" flag.
		Map<String,Object> clientSecured = new HashMap<>();
		client.put("Value", clientSecured);
		clientSecured.put("ArtifactID", clientArtifactId);

		String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/groups/", "POST", payload, new GenericType<String>() {});
		JsonObject responseObject = gson.fromJson(response, JsonObject.class);
		return responseObject.get("ArtifactID").getAsLong();
	}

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
		// Matter status and client use the Secured/Value wrapper, while client creation sends
		// status as a bare ArtifactID.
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
		// The matter creation response body is the new matter's artifact ID as plain text, unlike
		// clients and groups, whose IDs are read from a JSON object.
		return Long.parseLong(response);
	}

	/**
	 * Builds the {Secured: false, Value: {ArtifactID}} reference shape used for workspace creation
	 * fields.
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

	@Override
	public void runDtSearchIndexAction(Long workspaceArtifactId, Long searchProviderArtifactId, RelativityDtSearchIndexAction action) throws IOException {

		// ACTIVATE and DEACTIVATE send an empty payload; every build action sends isActive true.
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
			// Any action not listed, including a full build, falls through to a full index build.
			default:
				payload.put("isActive", true);
				dtSearchUrlSuffix = "full-build-index";
		}

		String dtSearchUrl = "/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + searchProviderArtifactId + "/" + dtSearchUrlSuffix;
		callApi(dtSearchUrl,"POST", payload, new GenericType<String>() {});
	}

}
