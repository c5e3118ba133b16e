/*
 * Wraps a Relativity server behind the RelativityClient contract by sending requests to its
 * /Relativity.REST endpoints through the inherited callApi. callApi takes a path, an HTTP verb, an
 * optional body and a GenericType that names the response shape. Seven operations reach the
 * server: reading a workspace property, reading the service version, resolving a workspace name to
 * its artifact ID and back, listing field names, listing document identifiers, and building a
 * one-item eligible-workspace list from the two lookups. Field and document listings walk paged
 * responses by following each page's nextPage path until it is null. Every other override fails
 * with an IOException before anything is sent, and the class keeps no state of its own beyond a
 * static logger.
 */
package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonObject;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.operations.RelativityView;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.execution.options.relativity.RelativityServiceVersion;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AnalyticIndexRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AssociatedResourcePoolType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DocumentField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExportMetadataType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GenericRelativityApiCallResponse;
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
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValueType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityItemLevelSecurity;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityLoginProfile;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchDetails;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportRunType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceObjectType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmArchive;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmRestore;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.CreateProductionSetRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetDataSource;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RunProductionSetActionType;
import com.ralravia.automate.workflow.core.execution.options.relativity.rsapi.Condition;
import com.ralravia.automate.workflow.core.execution.options.relativity.rsapi.Document;
import com.ralravia.automate.workflow.core.execution.options.relativity.rsapi.Field;
import com.ralravia.automate.workflow.core.execution.options.relativity.rsapi.PagedResponse;
import com.ralravia.automate.workflow.core.execution.options.relativity.rsapi.Workspace;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * All refusing overrides share the one message "Method not supported", so the message alone does
 * not tell which operation was refused; the call site or stack trace does.
 */
public class RelativityRsapiClient extends RelativityClient {

	  /**
	   * Static and shared by every instance; it only records the text identifier of a workspace
	   * after getWorkspaceArtifactId or getWorkspaceName has found it.
	   */
	  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRsapiClient.class);

	    /**
	     * Passes every argument unchanged to RelativityClient, including the whitelisted
	     * certificate fingerprints. The GeneralSecurityException can only come from that
	     * superclass constructor, since nothing else runs here.
	     */
	    public RelativityRsapiClient(RelativityService relativityService, RelativityUserCredential userCredential,
	            String clientName, LogChannel logChannel, Set<String> whitelistedCertFingerprints)
	            throws GeneralSecurityException {
	        super(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);
	    }

	    /**
	     * This allows a given property's value on the workspace to be retrieved.
	     *
	     * @param relativityWorkspaceId the workspaceID of the workspace where the property belongs
	     * @param propertyName the name of the property
	     * @return String returns the property's value
	     * @throws IOException
	     */
	    
		@Override
	    public String getProperty(final String propertyName, final String relativityWorkspaceId) throws IOException {
	        // The name is URL-encoded as UTF-8 so it can sit in the fields query parameter. For
	        // example, Workspace Name becomes Workspace+Name, because URLEncoder turns spaces into
	        // plus signs and percent-escapes characters such as & and =. The workspace ID is
	        // appended as given, so it has to be usable in a path as it stands. Arguments run
	        // property name first, then workspace ID.
	        String propertyUrl = URLEncoder.encode(propertyName, StandardCharsets.UTF_8.toString());
	        // The response is read as a generic JSON map rather than a typed object, so whichever
	        // property was requested can still be found by its key.
	        Map<String, Object> responseJson = callApi("/Relativity.REST/Relativity/Workspace/" + relativityWorkspaceId + "?fields=" + propertyUrl, "GET", new GenericType<Map<String, Object>>() {
	        });
	        // Hands the inherited two-argument overload the original, unencoded name together with
	        // the response map; that overload extracts the value, and what happens when the key is
	        // absent is decided there.
	        return getProperty(propertyName, responseJson);
	    }
	    
	    /**
	     * Looking up a field ID by name makes no request and reads neither argument, so a null
	     * workspace ID yields the same IOException as a valid one.
	     */
	    @Override
	    public String getFieldId(final String name, final String relativityWorkspaceId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * The reverse lookup from ID to field name is refused in the same way, whatever the
	     * isIdentifier flag says; getWorkspaceFields is the only field-related call in this class
	     * that reaches the server.
	     */
	    @Override
	    public String getFieldName(final String id, final String relativityWorkspaceId, final boolean isIdentifier)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Issues a bodiless GET to the rsapi root and deserializes the reply into
	     * RelativityServiceVersion. Only its version string is returned, so any other data in that
	     * reply is dropped.
	     */
	    @Override
	    public String getVersion() throws IOException {
	        RelativityServiceVersion version = callApi("/Relativity.REST/rsapi", "GET",
	                new GenericType<RelativityServiceVersion>() {
	                });
	        return version.getVersion();
	    }

	    /**
	     * Resolves a workspace name to its artifact ID by querying on the Relativity Text
	     * Identifier field. It requires exactly one match, so an ambiguous name never silently
	     * picks one of several workspaces.
	     */
	    @Override
	    public long getWorkspaceArtifactId(final String workspaceName)
	            throws IOException {
	        Condition condition = new Condition();
	        List<String> fields = new ArrayList<>();
	        // The single wildcard entry asks for every field of each matching workspace. The
	        // result therefore carries both the text identifier logged below and the artifact ID
	        // returned.
	        fields.add("*");
	        condition.setFields(fields);
	        // The name goes through the inherited encodeForQuery before being placed between
	        // single quotes. For a name whose encoded form is Alpha, the condition reads
	        // 'Relativity Text Identifier' == 'Alpha'.
	        condition.setCondition("'Relativity Text Identifier' == '" + encodeForQuery(workspaceName) + "'");
	        // The Condition travels as the POST body, and the reply is typed as one page of
	        // Workspace objects; no further pages are requested here.
	        PagedResponse<Workspace> workspacePage = callApi("/Relativity.REST/Relativity/Workspace/QueryResult",
	                    "POST", condition, new GenericType<PagedResponse<Workspace>>() {
	                    });

	        // Both checks use the reported result count, not the size of the results list. A count
	        // of 0, or of 2 and above, ends the lookup with an IOException, and only a count of
	        // exactly 1 reaches the return.
	        if (workspacePage.getResultCount() == 0) {
	            throw new IOException("No workspaces match the name provided");
	        }
	        if (workspacePage.getResultCount() > 1) {
	            throw new IOException("More than 1 workspace matches the name provided");
	        }
	        // Index 0 is read only after the count checks pass, and it relies on the results list
	        // holding the entry that the count of 1 reports.
	        LOGGER.info("Matched workspace: " + workspacePage.getResults().get(0).getRelativityTextIdentifier());
	        return workspacePage.getResults().get(0).getArtifactId();
	    }

	    @Override
	    public String getWorkspaceName(final Long workspaceArtifactId) throws IOException {
	        Map<String, Object> payload = new HashMap<>();
	        payload.put("workspaceArtifactID", workspaceArtifactId);
	        // The artifact ID forms part of the path of a GET, and the returned Workspace's text
	        // identifier serves as the name. Because Java string concatenation is used, a null ID
	        // would appear in the path as the text null.
	        Workspace workspace = callApi("/Relativity.REST/Relativity/Workspace/" + workspaceArtifactId, "GET",
	                new GenericType<Workspace>() {
	                });
	        LOGGER.info("Matched workspace: " + workspace.getRelativityTextIdentifier());
	        return workspace.getRelativityTextIdentifier();
	    }

	    /**
	     * Collects the text identifier of every field in the workspace into a list. Page order and
	     * any repeated names are kept, unlike getWorkspaceDocumentIds, which collapses repeats in
	     * a set.
	     */
	    @Override
	    public List<String> getWorkspaceFields(final long workspaceArtifactId)
	            throws IOException {
	        // The nextPage link is followed until it is null, as in getWorkspaceDocumentIds.
	        String apiLocation = "/Relativity.REST/Workspace/" + workspaceArtifactId + "/Field";
	        List<String> fieldNames = new ArrayList<>();
	        while (true) {
	            PagedResponse<Field> pagedResponse = callApi(apiLocation,
	                    "GET", new GenericType<PagedResponse<Field>>() {
	                    });
	            // Each page's results are appended before the nextPage check, so the last page's
	            // fields are never skipped.
	            for (Field field : pagedResponse.getResults()) {
	                fieldNames.add(field.getRelativityTextIdentifier());
	            }
	            if (pagedResponse.getNextPage() == null) {
	                break;
	            }
	            // From the second request on, the nextPage value replaces the whole location
	            // passed to callApi, so it must be a path callApi accepts as is. If the first page
	            // has no next link, the loop ends after one request.
	            apiLocation = pagedResponse.getNextPage();
	        }

	        return fieldNames;
	    }


	    /**
	     * Script discovery is refused. Every script operation in this class also fails before any
	     * request: the no-workspace listing, import, upload, queue, read output, export, status
	     * and delete.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleScripts(final long workspaceArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * The workspace-free listing is refused too, so neither form of script listing can produce
	     * an empty list; callers get an exception, not "no scripts".
	     */
	    @Override
	    public List<EligibleObject> queryEligibleScriptsNoWorkspace() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Listing applications is refused for any workspace ID, including values that exist on the
	     * server.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleApplications(final long workspaceArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * None of the three IDs is read, so null library script or application IDs fail exactly
	     * like valid ones.
	     */
	    @Override
	    public Long importLibraryScript(final Long workspaceArtifactId, final Long libraryScriptArtifactId,
	            final Long applicationArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Client and matter lookups are refused for every identifier type. In this class, only
	     * workspaces can be resolved by name or artifact ID, through queryEligibleWorkspaces.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleClients(final RelativityIdentifierType identifierType, final String identifier)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleMatters(final RelativityIdentifierType identifierType, final String identifier)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Answers with a list holding exactly one EligibleObject, filled by one of the two
	     * workspace lookups according to the identifier type. It does not return an empty list: an
	     * unknown or ambiguous workspace makes the lookup throw instead.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleWorkspaces(final RelativityIdentifierType identifierType,
	            final String identifier) throws IOException {
	        EligibleObject eligibleObject = new EligibleObject();
	        List<EligibleObject> results = new ArrayList<>();
	        // The object is added before it is filled. The list holds the same reference that the
	        // switch then populates, so the returned entry carries the values set below.
	        results.add(eligibleObject);

	        // A null identifierType makes the switch throw NullPointerException, as a Java switch
	        // on an enum does.
	        switch (identifierType) {
	            case ARTIFACT_ID:
	                // ARTIFACT_ID expects a decimal number. An identifier of 1017 gives artifact
	                // ID 1017 and the name read back by getWorkspaceName(1017L). A non-numeric
	                // identifier throws NumberFormatException before any request.
	                String name = getWorkspaceName(Long.parseLong(identifier));
	                eligibleObject.setArtifactId(Long.parseLong(identifier));
	                eligibleObject.setName(name);
	                break;

	            case NAME:
	                // A name that matches no workspace, or more than one, ends here with the
	                // IOException from getWorkspaceArtifactId, and nothing is returned.
	                long artifactId = getWorkspaceArtifactId(identifier);
	                eligibleObject.setArtifactId(artifactId);
	                // For NAME, the caller's string is stored as the name instead of the
	                // identifier the server holds.
	                eligibleObject.setName(identifier);
	                break;

	            default:
	                // Any other identifier type is reported through a RelativityRestException
	                // built from a RelativityError, not through the plain IOException the refusing
	                // methods use. Callers that catch by type therefore see a different exception
	                // here.
	                RelativityError relativityError = new RelativityError();
	                relativityError.setErrorType("Method Not Supported");
	                relativityError.setMessage("Method Not Supported");
	                throw new RelativityRestException(relativityError);
	        }

	        return results;
	    }

	    /**
	     * Group-client listing and group listing per client are refused; the client artifact ID
	     * given to queryEligibleGroups is never read.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleGroupClients() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleGroups(final Long clientArtifactID) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Matter resolution without a workspace is refused just as the workspace-scoped matter
	     * lookup is.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleMattersNoWorkspace(final RelativityIdentifierType identifierType,
	            final String identifier) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Template lookup is refused, so no template artifact ID can come from this client for the
	     * workspace creation call below, which is refused as well.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleWorkspaceTemplates(final RelativityIdentifierType identifierType,
	            final String identifier) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Resource-pool discovery and the SQL server, file repository and cache location lookups
	     * keyed by a pool ID all fail without reading that ID.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleResourcePools() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleSQLServers(final long resourcePoolArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleFileRepositories(final long resourcePoolArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleCacheLocations(final long resourcePoolArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Status and SQL language listings are refused for workspaces, clients and matters alike.
	     */
	    @Override
	    public List<EligibleObject> queryEligibleStatusesWorkspaces() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleSqlLanguages() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleStatusesClients() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryEligibleStatusesMatters() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public String queryDefaultDownloadHandlerUrl() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Workspace creation is refused even though every ID it would need is passed in; none of
	     * the nine parameters is read, so nothing is created on the server.
	     */
	    @Override
	    public Map<String, Object> createRelativityWorkspace(final String workspaceName,
	            final long matterArtifactId,
	            final long templateArtifactId, final long resourcePoolArtifactId, final long fileRepositoryArtifactId,
	            final long sqlServerArtifactId, final long cacheLocationArtifactId, final long workspaceStatusArtifactId,
	            final long sqlFullTextLanguage) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public long uploadCustomScript(final long workspaceArtifactId, final String scriptCode) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public String queueScript(final long workspaceArtifactId, final long scriptId,
	            final Map<String, Object> parameters) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public RelativityScriptDetails readScriptOutput(final long workspaceArtifactId, final String runJobId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public String exportScript(final long workspaceArtifactId, final String runJobId, final RelativityScriptExportType exportType,
	            final String exportLocation) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Creating clients, groups and matters is refused, so no artifact ID is ever returned from
	     * these three calls.
	     */
	    @Override
	    public Long createClient(final String clientName, final String clientNumber, final String keywords, final String notes,
	            final Long statusArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long createGroup(final String groupName, final Long clientArtifactId, final String keywords, final String notes)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long createMatter(final String matterName, final String matterNumber, final String keywords, final String notes,
	            final Long clientArtifactId, final Long statusArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void deleteScript(final Long workspaceArtifactId, final Long scriptArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * dtSearch index actions, listing, updates and build progress are all refused, whatever
	     * the forceCondition flag or the update data.
	     */
	    @Override
	    public void runDtSearchIndexAction(final Long workspaceArtifactId, final Long searchProviderArtifactId,
	            final RelativityDtSearchIndexAction action) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> getDtSearchIndexes(final Long workspaceArtifactId, final boolean forceCondition)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void updateDtSearchIndex(final Long workspaceArtifactId, final Long searchProviderArtifactId, final String data)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public IndexBuildProgress getIndexBuildProgress(final Long workspaceArtifactId, final Long searchProviderArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public String getScriptStatus(final Long workspaceArtifactId, final String runJobId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Reading and writing workspace groups are both refused, so the WorkspaceGroups argument
	     * of the setter is never inspected.
	     */
	    @Override
	    public WorkspaceGroups getWorkspaceGroups(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void setWorkspaceGroups(final Long workspaceArtifactId, final WorkspaceGroups groups)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * User management is refused across the board: querying, reading properties, creating,
	     * deleting, enabling, disabling, and adding to or removing from groups.
	     */
	    @Override
	    public List<RelativityBasicUser> queryUsers() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public RelativityUser getRelativityUserProperties(final Long userId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public RelativityUser createUser(final RelativityUser relativityUser) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void deleteUser(final Long userArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }
	    @Override
	    public void enableUser(final RelativityUser relativityUser) throws IOException {
	        throw new IOException("Method not supported");
	    }
	    @Override
	    public void disableUser(final RelativityUser relativityUser) throws IOException {
	        throw new IOException("Method not supported");
	    }
	    @Override
	    public void addUsersToGroup(final Long groupArtifactId, final List<RelativityBasicUser> userArtifactIds)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }
	    @Override
	    public void removeUsersFromGroup(final Long groupArtifactId, final List<RelativityBasicUser> userArtifactIds)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Group membership cannot be listed, which matches the refusal of the user-to-group
	     * changes above.
	     */
	    @Override
	    public List<EligibleObject> queryGroupMembers(final Long groupArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Workspace group permissions can be neither read nor written.
	     */
	    @Override
	    public WorkspaceGroupPermissions getWorkspaceGroupPermissions(final Long workspaceArtifactId,
	            final Long groupArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void setWorkspaceGroupPermissions(final Long workspaceArtifactId, final WorkspaceGroupPermissions permissions)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Field value types and field identifiers for an object type are refused. Callers needing
	     * field names can use getWorkspaceFields, which returns only identifiers.
	     */
	    @Override
	    public Map<String, RelativityFieldValueType> getFieldValueTypeIdentifiers(final Long objectTypeArtifactId,
	            final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<String, RelativityFieldObject> getFieldIdentifiers(final Long objectTypeArtifactId,
	            final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Choice values, field artifact type IDs and object values cannot be queried; the field
	     * name and IDs are not read.
	     */
	    @Override
	    public Map<String, EligibleObject> queryChoiceValues(final Long workspaceArtifactId, final String fieldName)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long retrieveFieldArtifactTypeId(final Long workspaceArtifactId, final Long fieldArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<String, EligibleObject> queryObjectValues(final Long workspaceArtifactId, final Long artifactTypeId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Mass creation of dynamic objects is refused before the headers or value rows are looked
	     * at, so the call creates nothing, even partially.
	     */
	    @Override
	    public boolean massCreateDynamicObjects(final Long artifactTypeId, final Long workspaceArtifactTypeId,
	            final String[] headers, final List<Object[]> values) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Object type queries, by identifier or by artifact ID, are refused.
	     */
	    @Override
	    public List<EligibleObject> queryObjectTypes(final String identifier,
	            final RelativityIdentifierType identifierType, final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long queryObjectTypeArtifactIdFromArtifactId(final Long workspaceArtifactId,
	            final Long objectTypeArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Gives no answer about ARM at all. Rather than returning false, the check throws, so a
	     * caller that reads false as "ARM absent" has to handle the exception separately.
	     */
	    @Override
	    public boolean instanceContainsArmApplication() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Creating, running, monitoring and locating ARM archives are refused, as is creating an
	     * ARM restore further down.
	     */
	    @Override
	    public Long createArmArchive(final Long workspaceArtifactId, final ArmArchive archive) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public ArmJobStatus getArmJobStatus(final Long jobArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void runArmJob(final Long jobArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public String getArmArchivePath(final Long jobArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Associated resource-pool objects and resource-pool queries are refused regardless of the
	     * pool type passed.
	     */
	    @Override
	    public List<EligibleObject> queryAssociatedResourcePoolObject(final Long resourcePoolId,
	            final AssociatedResourcePoolType associatedResourcePoolType) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> queryResourcePools() throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long createArmRestore(final ArmRestore restore) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Workspace deletion is refused before any request, so no workspace is touched.
	     */
	    @Override
	    public void deleteWorkspace(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Login profile reads and writes, and email invitation links, are refused; no user ID in
	     * the set is processed.
	     */
	    @Override
	    public RelativityLoginProfile getUserLoginProfile(final Long userArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void setUserLoginProfile(final RelativityLoginProfile loginProfile, final Long userArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<Long, String> sendEmailInvitationLink(final Set<Long> userArtifactIds) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Filtering objects for parameter values is refused for every condition and parameter
	     * type.
	     */
	    @Override
	    public List<AllowedValueItem> filterRelativityObjects(final RelativityCondition condition, final ParameterType type,
	            final String filterParameterValue) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Every search terms report operation is refused: listing, running, progress, results and
	     * view fields.
	     */
	    @Override
	    public List<EligibleObject> querySearchTermReports(final String identifier,
	            final RelativityIdentifierType identifierType, final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void runSearchTermsReport(final Long workspaceArtifactId, final Long searchTermsReportId,
	            final SearchTermReportRunType searchTermReportRunType) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public SearchTermReportProgress getSearchTermReportProgress(final Long workspaceArtifactId,
	            final Long searchTermsReportId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public String getSearchTermResults(final Long workspaceArtifactId, final Long searchTermsReportId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<String> getSearchTermViewFields(final Long workspaceArtifactId, final Long viewId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Gathers the text identifier of every document in the workspace by walking the same paged
	     * GET pattern as getWorkspaceFields, with nextPage replacing the location after each page.
	     */
	    @Override
	    public Set<String> getWorkspaceDocumentIds(final Long workspaceArtifactId) throws IOException {
	        // A HashSet keeps no order and drops repeats, so the returned size counts distinct
	        // identifiers, not documents returned.
	        Set<String> docIds = new HashSet<>();
	        String apiLocation = "/Relativity.REST/Workspace/" + workspaceArtifactId + "/Document";
	        while (true) {
	            PagedResponse<Document> pagedResponse = callApi(apiLocation, "GET",
	                    new GenericType<PagedResponse<Document>>() {
	                    });
	            // A document whose identifier was already seen on an earlier page adds nothing new
	            // to the set.
	            for (Document document : pagedResponse.getResults()) {
	                docIds.add(document.getRelativityTextIdentifier());
	            }
	            if (pagedResponse.getNextPage() == null) {
	                break;
	            }
	            apiLocation = pagedResponse.getNextPage();

	        }
	        return docIds;
	    }

	    /**
	     * Saved search listing, reading, field discovery, creation, folder listing and moving are
	     * all refused.
	     */
	    @Override
	    public List<EligibleObject> querySearchesForWorkspace(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * This three-argument read is refused, as are the no-condition read and the four-argument
	     * overload at the end of the class.
	     */
	    @Override
	    public SavedSearchDetails readSavedSearch(final Long workspaceArtifactId, final Long savedSearchArtifactId,
	            final Map<Long, String> absoluteContainerPaths) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<String, DocumentField> getDocumentSavedSearchFields(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long createSavedSearch(final Long workspaceArtifactId, final CriteriaCollection searchCriteria,
	            final SavedSearchRequest searchRequest) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> querySearchContainersForWorkspace(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void moveSavedSearch(final Long workspaceArtifactId, final Long folderArtifactId,
	            final Long savedSearchArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * The workspace-wide object type listing is refused, separately from the identifier-based
	     * queryObjectTypes overload above.
	     */
	    @Override
	    public List<WorkspaceObjectType> queryObjectTypes(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Item-level security, per item or per object type and by type name or type ID, is refused
	     * for reading and for writing alike.
	     */
	    @Override
	    public Map<Long, ItemLevelPermissionObject> getItemLevelObjectsForObjectType(final Long artifactTypeId,
	            final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<Long, Boolean> getItemLevelSecurity(final Long workspaceArtifactId, final Set<Long> artifactIds)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public WorkspaceGroupPermissions getItemPermissions(final Long artifactId, final Long groupArtifactId,
	            final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public RelativityItemLevelSecurity getItemLevelSecurity(final Long artifactId, final Long workspaceArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void setItemLevelSecurity(final Long artifactId, final Long workspaceArtifactId, final boolean enabled)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void setItemPermissions(final Long artifactId, final Long workspaceArtifactId,
	            final WorkspaceGroupPermissions permissions) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<Long, ItemLevelPermissionObject> getObjectsForTypeWithPermissions(final String typeName,
	            final Long workspaceArtifactId, final Long groupArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<Long, ItemLevelPermissionObject> getObjectsForTypeWithPermissions(final Long typeId,
	            final Long workspaceArtifactId, final Long groupArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Resolving a workspace group ID and reading or setting item groups are refused; the
	     * onlyShowEnabledGroups flag is never read.
	     */
	    @Override
	    public Long getWorkspaceGroupId(final Long workspaceArtifactId, final Long groupArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void setItemGroups(final Long itemArtifactId, final Long workspaceArtifactId,
	            final WorkspaceGroups groups) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public WorkspaceGroups getItemGroups(final Long itemArtifactId, final Long workspaceArtifactId, final boolean onlyShowEnabledGroups)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Instead of answering whether a workspace contains a group, the check throws, so there is
	     * no false answer to rely on.
	     */
	    @Override
	    public boolean workspaceContainsGroup(final Long workspaceArtifactId, final RelativityIdentifierType identifierType,
	            final String identifier) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * The generic call passthroughs are refused. No location, verb or payload can be sent
	     * through callGenericApi, and the encoded-string variant behaves the same.
	     */
	    @Override
	    public GenericRelativityApiCallResponse callGenericApi(final String location, final Verb verb, final Object payload)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public GenericRelativityApiCallResponse callGenericApiEncoded(final String location, final Verb verb,
	            final String payload) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Saved search deletion is refused, so the saved search stays in place.
	     */
	    @Override
	    public void deleteSavedSearch(final Long workspaceArtifactId, final Long savedSearchArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Imaging set listing, status and runs are refused whatever the qcEnabled flag; stopping
	     * an imaging job further down is refused too.
	     */
	    @Override
	    public List<EligibleObject> queryImagingSets(final Long workspaceArtifactId,
	            final RelativityIdentifierType identifierType, final String identifier)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public ImagingSetStatus getImagingSetStatus(final Long workspaceArtifactId, final Long imagingSetArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long runImagingSet(final Long workspaceArtifactId, final Long imagingSetArtifactId, final boolean qcEnabled)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Analytic index listing, deletion, creation and resource pool lookup are refused, and no
	     * RelativityIndexType value changes that.
	     */
	    @Override
	    public Map<RelativityIndexType, List<EligibleObject>> queryAnalyticIndexes(final Long workspaceArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public void deleteRelativityIndex(final Long workspaceArtifactId,
	            final Long indexArtifactId, final RelativityIndexType indexType)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public EligibleObject getWorkspaceResourcePoolArtifactId(final Long workspaceArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public long createAnalyticIndex(final Long workspaceArtifactId, final AnalyticIndexRequest index,
	                                    final RelativityIndexType indexType) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Repeated-filter listing and item-level permission info are refused without reading the
	     * type ID or type name.
	     */
	    @Override
	    public List<EligibleObject> queryRepeatedFilters(Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<Long, ItemLevelPermissionInfo> getItemLevelPermissionInfo(final Long workspaceArtifactId,
	            final Long typeId, final String typeName) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Workspaces linked to a group and workspace groups keyed by artifact ID cannot be
	     * queried.
	     */
	    @Override
	    public Set<Long> queryWorkspacesAssociatedWithGroup(Long groupArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<Long, WorkspaceGroup> getWorkspaceGroupsWithArtifactIds(Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public ImagingJobStopResult stopImagingJob(Long workspaceArtifactId, Long imagingJobArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Search container path resolution and folder path creation are refused, so no container
	     * is created.
	     */
	    @Override
	    public Map<Long, String> resolveSearchContainerPaths(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public long createFolderPath(final Long workspaceArtifactId, final Long parentSearchContainerArtifactId, final List<String> folderPaths) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Map<String, Long> getChildSearchContainers(final Long workspaceArtifactId, final Long searchContainerArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Both getOrCreateSearchContainer overloads are refused, including the one taking an index
	     * into the folder path list.
	     */
	    @Override
	    public long getOrCreateSearchContainer(final Long workspaceArtifactId, final Long parentFolderArtifactId,
	                                           final List<String> folderPaths) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public long getOrCreateSearchContainer(final Long workspaceArtifactId, final Long parentFolderArtifactId,
	                                           final List<String> folderPaths, final int index) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * Search container root, item names, children and saved search listings are all refused,
	     * as is running a saved search.
	     */
	    @Override
	    public long getSearchContainerRoot(final Long workspaceArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Set<String> getSearchContainerItemNames(final Long workspaceArtifactId, final Long searchContainerArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public long runSavedSearch(final Long workspaceArtifactId, final Long savedSearchArtifactId)
	            throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> getSearchContainerSavedSearches(final Long workspaceArtifactId,
	                                                                final Long searchContainerArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    /**
	     * The children set passed in is returned neither filled nor unchanged, because the method
	     * throws first.
	     */
	    @Override
	    public Set<Long> getSearchContainerChildren(Long workspaceArtifactId, Long searchContainerArtifactId, Set<Long> children) 
	    		throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public List<EligibleObject> getAllSearchContainerSavedSearches(final Long workspaceArtifactId,
	                                                                   final Set<Long> searchContainerArtifactIds) throws IOException {
	        throw new IOException("Method not supported");
	    }

		/**
		 * Submitting, checking and cancelling analytic index jobs are refused for every action and
		 * index type.
		 */
		@Override
		public void submitAnalyticIndexJob(Long workspaceArtifact, Long analyticsIndexArtifactId,
				RelativityAnalyticIndexAction action, RelativityIndexType type) throws IOException {
			throw new IOException("Method not supported");			
		}

		@Override
		public RelativityAnalyticIndexStatus getAnalyticIndexJobStatus(Long workspaceArtifact,
				Long analyticsIndexArtifactId, RelativityIndexType type) throws IOException {
			throw new IOException("Method not supported");	
		}

		@Override
		public void cancelAnalyticJob(Long workspaceArtifact, Long analyticsIndexArtifactId, RelativityIndexType type)
				throws IOException {
			throw new IOException("Method not supported");			
		}

		/**
		 * OCR set listing, status, runs and stops are refused, so no OcrSetJobResult or stop
		 * result is ever produced.
		 */
		@Override
		public List<EligibleObject> getOcrSets(Long workspaceArtifactId, RelativityIdentifierType identifierType,
				String identifier) throws IOException {
			throw new IOException("Method not supported");
		}

		@Override
		public OcrSetJobStatus getOcrSetJobStatus(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException {
			throw new IOException("Method not supported");
		}

		@Override
		public OcrSetJobResult runOcrSet(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException {
			throw new IOException("Method not supported");
		}

		@Override
		public OcrSetStopJobResult stopOcrSetJob(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException {
			throw new IOException("Method not supported");
		}

	    /**
	     * View, markup set, production placeholder, saved search and production set lookups are
	     * refused for every identifier type.
	     */
	    @Override
	    public List<EligibleObject> getViews(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
	        throw new IOException("Method not supported");
	    }

		@Override
		public List<EligibleObject> queryMarkupSets(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
			throw new IOException("Method not supported");
		}
		
		@Override
		public List<EligibleObject> queryProductionPlaceholders(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
			throw new IOException("Method not supported");
		}

		@Override
		public List<EligibleObject> querySavedSearches(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
			throw new IOException("Method not supported");
		}

		@Override
		public List<EligibleObject> queryProductionSets(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException {
			throw new IOException("Method not supported");
		}

	    /**
	     * Production set JSON reads and writes, creation, data sources, progress, actions and
	     * status are all refused. runProductionJobAction throws rather than returning false.
	     */
	    @Override
	    public JsonObject readProductionSetJson(final Long workspaceArtifactId, final Long productionSetArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long createProductionSetJsonObject(final Long workspaceArtifactId, final JsonObject productionSet) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long createProductionSet(Long workspaceArtifactId, CreateProductionSetRequest productionSetRequest) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public Long createProductionDataSource(Long workspaceArtifactId, Long productionArtifactId, ProductionSetDataSource dataSource) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public RelativityProductionSetProgress getProductionSetProgress(Long workspaceArtifactId, Long productionSetArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public boolean runProductionJobAction(Long workspaceArtifactId, Long productionSetArtifactId, RunProductionSetActionType action) throws IOException {
	        throw new IOException("Method not supported");
	    }

	    @Override
	    public RelativityProductionSetStatus getProductionSetStatus(Long workspaceArtifactId, Long productionSetArtifactId) throws IOException {
	        throw new IOException("Method not supported");
	    }

		/**
		 * Object Manager queries, view reads and metadata type counts, pages and listings are
		 * refused, so no row arrays or totals are produced.
		 */
		@Override
		public String queryObjectManagerSlim(ObjectManagerQueryRequest request) throws IOException {
			throw new IOException("Method not supported");
		}
		@Override
		public RelativityView getRelativityView(Long workspaceArtifactId, Long viewArtifactId) throws IOException {
			throw new IOException("Method not supported");
		}
		@Override
		public int queryTotalMetadataTypeObjects(Long workspaceArtifactId, Long identifierArtifactId,
				Long objectTypeArtifactId, ExportMetadataType type, String customCondition) throws IOException {
			throw new IOException("Method not supported");
		}
		@Override
		public List<Object[]> queryMetadataTypeObjectsPaged(ObjectManagerQueryRequest request) throws IOException {
			throw new IOException("Method not supported");
		}
		@Override
		public List<EligibleObject> getMetadataTypes(Long workspaceArtifactId,
				RelativityIdentifierType identifierType, String identifier, ExportMetadataType type)
				throws IOException {
			throw new IOException("Method not supported");
		}
		 /**
		  * The saved search read without a condition is refused, like the other saved search
		  * reads.
		  */
		 @Override
     public SavedSearchDetails readSavedSearchNoCondition(Long workspaceArtifactId, Long savedSearchArtifactId)
             throws IOException {
         throw new IOException("Method not supported");
     }
     /**
      * The four-argument overload is refused whatever the generateQuery flag, so no saved search
      * variant in this class returns details.
      */
     @Override
     public SavedSearchDetails readSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId, Map<Long,String> absoluteContainerPaths, boolean generateQuery)
         throws IOException {
	         throw new IOException("Method not supported");	         
	     }
}
