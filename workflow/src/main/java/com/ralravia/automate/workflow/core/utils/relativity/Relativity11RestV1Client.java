/*
 * Wraps Relativity REST endpoints by building nested map payloads, handing each to the inherited
 * callApi with a path and HTTP method, and reading the String or byte response with the inherited
 * gson. The endpoints cover Object Manager queries, client and matter creation, library scripts
 * and dtSearch indexes. Object Manager paths use workspace -1 when no workspace id is given. The
 * script id from importLibraryScript feeds queueScript, whose RunJobID is what getScriptStatus,
 * readScriptOutput and exportScript take. queueScript relies on buildScriptParameters to shape its
 * inputs and on getRelativityScriptParameters to enrich its error messages.
 */
package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityScriptParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptExportType;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

public class Relativity11RestV1Client extends RelativityRestV1Client {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Relativity11RestV1Client.class);

    /**
     * Passes every argument unchanged to the superclass, which is where the
     * GeneralSecurityException can come from.
     */
    protected Relativity11RestV1Client(RelativityService relativityService, RelativityUserCredential userCredential, String clientName, LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
        super(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);
    }

    /**
     * Asks Object Manager for one object of the type with the field name "*", then reads that
     * object's FieldValues and deserializes each entry's nested Field into a
     * RelativityFieldObject. If the type has no objects, get(0) on the empty Objects array throws
     * IndexOutOfBoundsException.
     */
    @Override
    protected Set<RelativityFieldObject> queryObjectFields(long objectArtifactTypeId, Long workspaceArtifactId) throws IOException {

        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> request = new HashMap<>();
        payload.put("request", request);

        Map<String, Object> objectType = new HashMap<>();
        request.put("ObjectType", objectType);
        objectType.put("ArtifactTypeID", objectArtifactTypeId);

        List<Object> fields = new ArrayList<>();
        request.put("Fields", fields);

        Map<String, Object> field = new HashMap<>();
        fields.add(field);
        field.put("Name", "*");
        // The Condition key is present with a null value, so the query is unfiltered.
        request.put("Condition", null);

        // A single object is enough here, because its FieldValues carries every field the "*"
        // request asked for.
        payload.put("start", 1);
        payload.put("length", 1);

        // A null workspace maps to "-1"; otherwise the id's decimal text is used, so 1017 gives
        // "/workspace/1017/object/query".
        String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : ""+workspaceArtifactId;
        String response = callApi("/Relativity.REST/api/Relativity.Objects/workspace/"+workspaceArtifactIdString+"/object/query", "POST", payload, new GenericType<String>() {});
        Set<RelativityFieldObject> relativityFields = new HashSet<>();

        JsonObject object = gson.fromJson(response, JsonObject.class);
        JsonArray array = object.getAsJsonArray("Objects").get(0).getAsJsonObject().getAsJsonArray("FieldValues");

        array.forEach(item -> {
            JsonObject itemObject = item.getAsJsonObject();
            RelativityFieldObject itemField = gson.fromJson(itemObject.getAsJsonObject("Field").toString(), RelativityFieldObject.class);
            relativityFields.add(itemField);
        });

        return relativityFields;
    }

    /**
     * Returns the raw JSON response for the caller to parse, with start and length selecting the
     * page. A null fieldNames requests only "Name", while an empty list requests no fields.
     */
    @Override
    protected String queryObjectManager(long objectArtifactTypeId, Long workspaceArtifactId, String condition, int start, int length, List<String> fieldNames) throws IOException {

        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> request = new HashMap<>();
        payload.put("request", request);

        Map<String, Object> objectType = new HashMap<>();
        request.put("ObjectType", objectType);
        objectType.put("ArtifactTypeID", objectArtifactTypeId);

        List<Object> fields = new ArrayList<>();
        request.put("Fields", fields);

        if (fieldNames == null) {
            fields.add(addField("Name"));
        } else {
            for (String field : fieldNames) {
                fields.add(addField(field));
            }
        }

        // Condition is first set to null so the key always exists, and is then replaced only when
        // a condition string is supplied.
        request.put("Condition", null);
        if (condition != null) {
            request.put("Condition", condition);
        }

        payload.put("start", start);
        payload.put("length", length);

        String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : ""+workspaceArtifactId;
        return callApi("/Relativity.REST/api/Relativity.Objects/workspace/"+workspaceArtifactIdString+"/object/query", "POST", payload, new GenericType<String>() {});

    }

    /**
     * Sends the caller's request object itself as the payload; only the workspace id is read from
     * its nested request, with null mapping to "-1".
     */
    @Override
    public String queryObjectManager(ObjectManagerQueryRequest request) throws IOException {

        String workspaceArtifactIdString = request.getRequest().getWorkspaceArtifactId() == null ? "-1" : ""+request.getRequest().getWorkspaceArtifactId();

        return callApi("/Relativity.REST/api/Relativity.Objects/workspace/"+workspaceArtifactIdString+"/object/query", "POST", request, new GenericType<String>() {});

    }

    /**
     * The response body is parsed as the new client's artifact id, so a body that is not a plain
     * number throws NumberFormatException.
     */
    @Override
    public Long createClient(String clientName, String clientNumber, String keywords, String notes, Long statusArtifactId) throws IOException {

        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> clientRequest = new HashMap<>();
        payload.put("clientDTO", clientRequest);
        clientRequest.put("Name", clientName);
        clientRequest.put("Number", clientNumber);
        clientRequest.put("Keywords", keywords);
        clientRequest.put("Notes", notes);

        Map<String, Object> status = new HashMap<>();
        clientRequest.put("Status", status);
        status.put("ArtifactID", statusArtifactId);

        String response = callApi("/Relativity.REST/api/Relativity.Services.Client.IClientModule/Client%20Manager/CreateSingleAsync", "POST", payload, new GenericType<String>() {});
        return Long.parseLong(response);
    }

    /**
     * Unlike createClient, Status and Client are each wrapped in a "Value" object and Status also
     * carries Secured false. The call always goes to workspace -1, and the response body is parsed
     * as the new matter's artifact id.
     */
    @Override
    public Long createMatter(String matterName,
                             String matterNumber,
                             String keywords,
                             String notes,
                             Long clientArtifactId,
                             Long statusArtifactId) throws IOException {

        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> matterRequest = new HashMap<>();
        payload.put("MatterRequest", matterRequest);
        matterRequest.put("Name", matterName);
        matterRequest.put("Number", matterNumber);
        matterRequest.put("Keywords", keywords);
        matterRequest.put("Notes", notes);

        Map<String, Object> status = new HashMap<>();
        matterRequest.put("Status", status);
        status.put("Secured", false);

        Map<String, Object> statusSecured = new HashMap<>();
        status.put("Value", statusSecured);
        statusSecured.put("ArtifactID", statusArtifactId);

        Map<String, Object> client = new HashMap<>();
        matterRequest.put("Client", client);

        Map<String, Object> clientSecured = new HashMap<>();
        client.put("Value", clientSecured);
        clientSecured.put("ArtifactID", clientArtifactId);

        String response = callApi("/Relativity.rest/api/relativity.matters/workspace/-1/matters", "POST", payload, new GenericType<String>() {});
        return Long.parseLong(response);
    }

    @Override
    public Long importLibraryScript(Long workspaceArtifactId, Long libraryScriptArtifactId, Long applicationArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> scriptImportRequest = new HashMap<>();
        payload.put("ScriptImportRequest",scriptImportRequest);
        Map<String, Object> libraryScript = new HashMap<>();
        scriptImportRequest.put("LibraryScript", libraryScript);
        libraryScript.put("ArtifactID",libraryScriptArtifactId);
        // RelativityApplications stays null unless an application id is given, in which case it
        // becomes a one-element list holding that id as ArtifactID.
        scriptImportRequest.put("RelativityApplications", null);
        if(applicationArtifactId != null) {
            List<Object> applications = new ArrayList<>();
            Map<String, Object> relativityApplications = new HashMap<>();
            scriptImportRequest.put("RelativityApplications", applications);
            relativityApplications.put("ArtifactID", applicationArtifactId);
            applications.add(relativityApplications);
        }

        // The response body is parsed as the imported script's artifact id in the target
        // workspace.
        String response = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/" + workspaceArtifactId + "/scripts/import", "POST", payload, new GenericType<String>() {});
        return Long.parseLong(response);
    }

    @Override
    public void deleteScript(Long workspaceArtifactId, Long scriptArtifactId) throws IOException {
        // No payload is sent and the response is discarded; failures surface only as the exception
        // from callApi.
        callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/" + workspaceArtifactId + "/scripts/" + scriptArtifactId, "DELETE", new GenericType<String>() {});
    }

    /**
     * Returns the RunJobID of the queued run as text. parameters must be non-null, because size()
     * is called on it.
     */
    @Override
    public String queueScript(long workspaceArtifactId, long scriptId, Map<String, Object> parameters) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        // Inputs defaults to an empty list, so a run without parameters still sends the key.
        payload.put("Inputs", new ArrayList<>());
        if (parameters.size() > 0){
            payload.put("Inputs",buildScriptParameters(parameters));
        }
        payload.put("TimeZoneOffset", 0);

        try {
            String response = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/" + workspaceArtifactId + "/scripts/" + scriptId + "/run", "POST", payload, new GenericType<String>() {});
            JsonObject responseObject = gson.fromJson(response, JsonObject.class);
            return responseObject.get("RunJobID").getAsString();
        } catch (IOException e) {
            String message = e.getMessage();
            String[] invalidInputs = message.split("\r\n");
            if (invalidInputs.length > 1) {
                List<RelativityScriptParameter> existingParameters = getRelativityScriptParameters(workspaceArtifactId,scriptId);
                for (int i = 0; i < invalidInputs.length; i++) {
                    String invalidField = invalidInputs[i];
                    if (invalidField.startsWith("Cannot query Relativity API")) {
                        continue;
                    }
                    for (RelativityScriptParameter parameter: existingParameters) {
                        // A line such as "Input 'Field1' is invalid" gets a space and Field1's
                        // toDisplayValue appended. Each append starts again from the original
                        // line, so if several identifiers match one line, only the last match's
                        // text is kept.
                        if (invalidField.contains("'" + parameter.getIdentifier() + "'")) {
                            invalidInputs[i] = invalidField + " " + parameter.toDisplayValue();
                        }
                    }
                }
                message = String.join("\r\n", invalidInputs);

            }
            // A new IOException carrying only the rewritten message is thrown. If fetching the
            // parameters fails, that exception propagates instead.
            throw new IOException(message);
        }
    }

    @Override
    public String getScriptStatus(Long workspaceArtifactId, String runJobId) throws IOException {
        // Returns the run's Status text; the response must contain a non-null Status, or
        // getAsString throws.
        String scriptDetails = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/" + workspaceArtifactId + "/scripts/runs/" + runJobId, "GET", new GenericType<String>() {});
        JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
        return scriptInfo.get("Status").getAsString();
    }


    /**
     * Status must be present and non-null in the response, or getAsString throws; a missing or
     * null ErrorMessage is stored as null.
     */
    @Override
    public RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String runJobId) throws IOException {
        RelativityScriptDetails details = new RelativityScriptDetails();

        // This is the same run endpoint that getScriptStatus reads, but here ErrorMessage is
        // captured as well.
        String scriptDetails = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/" + workspaceArtifactId + "/scripts/runs/" + runJobId, "GET", new GenericType<String>() {
        });
        JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
        details.setStatus(scriptInfo.get("Status").getAsString());
        details.setErrorMessage(scriptInfo.has("ErrorMessage") && !scriptInfo.get("ErrorMessage").isJsonNull() ? scriptInfo.get("ErrorMessage").getAsString() : null);

        return details;
    }

    @Override
    public String exportScript(long workspaceArtifactId, String runJobId, RelativityScriptExportType exportType, String exportLocation) throws IOException {

        // A relative exportLocation resolves against the working directory, and one with no parent
        // folder skips the directory creation below.
        Path exportPath = Paths.get(exportLocation);

        Path parentFolderPath = exportPath.getParent();

        // Missing parent folders are created first, because FileOutputStream cannot create them
        // and would throw.
        if (parentFolderPath != null && !Files.exists(parentFolderPath)) {
            Files.createDirectories(parentFolderPath);
        }

        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> scriptRequest = new HashMap<>();
        payload.put("ScriptExportRequest", scriptRequest);
        // The enum constant's name is sent as the FileType, so constant names must match the
        // values the endpoint accepts.
        scriptRequest.put("FileType", exportType.name());

        // The whole export is held in memory as a byte array before anything is written.
        byte[] readResponse = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/" + workspaceArtifactId + "/scripts/runs/" + runJobId  + "/export", "POST", payload, new GenericType<byte[]>() {});

        // FileOutputStream overwrites any existing file at the path, and try-with-resources
        // flushes and closes the stream even if the write fails.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(exportPath.toFile()))) {
            outputStream.write(readResponse);
        }


        // The absolute path is returned so callers can locate the file regardless of the working
        // directory.
        return exportPath.toAbsolutePath().toString();

    }

    @Override
    public void runDtSearchIndexAction(Long workspaceArtifactId, Long searchProviderArtifactId, RelativityDtSearchIndexAction action) throws IOException {
        String dtSearchUrlSuffix = "";
        Map<String, Object> payload = new HashMap<>();

        switch(action) {
            case INCREMENTAL:
                payload.put("isActive", true);
                dtSearchUrlSuffix = "incrementalBuildIndex";
                break;
            case ACTIVATE:
                dtSearchUrlSuffix = "activateIndex";
                break;
            case COMPRESS:
                payload.put("isActive", true);
                dtSearchUrlSuffix = "compressIndex";
                break;
            case DEACTIVATE:
                dtSearchUrlSuffix = "deactivateIndex";
                break;
            // Any constant not listed above, not only a full build, ends up calling
            // fullBuildIndex.
            default: /* Full */
                payload.put("isActive", true);
                dtSearchUrlSuffix = "fullBuildIndex";
                break;
        }

        String dtSearchUrl = "/Relativity.Rest/API/Relativity.Compute.DtSearchIndexes/workspace/" + workspaceArtifactId + "/dtSearchIndexes/" + searchProviderArtifactId + "/" + dtSearchUrlSuffix;

        callApi(dtSearchUrl, "POST", payload, new GenericType<String>() {});
    }

    @Override
    public IndexBuildProgress getIndexBuildProgress(Long workspaceArtifactId, Long searchProviderArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/API/Relativity.Compute.DtSearchIndexes/workspace/" + workspaceArtifactId + "/dtSearchIndexes/" + searchProviderArtifactId + "/indexJobProgress", "GET", new GenericType<String>() {});
        return gson.fromJson(response, IndexBuildProgress.class);
    }

    @Override
    protected List<Object> buildScriptParameters(Map<String, Object> values){
        List<Object> parameterValues = new ArrayList<Object>();
        for (Map.Entry<String,Object> entry : values.entrySet()) {
            Map<String, Object> parameter = new HashMap<>();
            parameter.put("ID", entry.getKey());
            parameter.put("Value", entry.getValue());
            parameterValues.add(parameter);
        }
        return parameterValues;
    }

    @Override
    protected List<RelativityScriptParameter> getRelativityScriptParameters(Long workspaceArtifactId, Long scriptArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/" + workspaceArtifactId + "/scripts/" + scriptArtifactId + "/parameters", "GET", new GenericType<String>() {});
        RelativityScriptParameter[] parameters = gson.fromJson(response, RelativityScriptParameter[].class);
        List<RelativityScriptParameter> parametersList = Arrays.asList(parameters);
        return parametersList;
    }

    @Override
    public List<EligibleObject> queryEligibleStatusesClients() throws IOException {
        final String response = callApi("/Relativity.REST/api/Relativity.Services.Client.IClientModule/Client%20Manager/GetStatusChoicesForClientAsync", "POST", new HashMap<>(), new GenericType<String>() {});

        JsonArray array = gson.fromJson(response, JsonArray.class);

        if (array.size() == 0) {
            throw new IOException("No statuses available");
        }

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

    @Override
    public List<EligibleObject> queryEligibleStatusesMatters() throws IOException {
        final String response = callApi("/Relativity.rest/api/relativity.matters/workspace/-1/availablestatuses", "GET", new GenericType<String>() {});

        JsonArray array = gson.fromJson(response, JsonArray.class);

        if (array.size() == 0) {
            throw new IOException("No statuses available");
        }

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
