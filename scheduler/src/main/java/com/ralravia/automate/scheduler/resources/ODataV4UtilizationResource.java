/*
 * Serves utilization reporting data as OData v4 style JSON feeds: a service root that lists every
 * entity set, an XML metadata document, and one GET endpoint per entity set. Each data endpoint
 * runs the same sequence. It authenticates the bearer header, checks view permission, asserts
 * licensing unless the configured role is ODATA_SERVER, loads rows from the utilization DAO, and
 * filters them by the caller's security policy and, for most sets, by the optional after/before
 * range. A few feeds also derive values before returning them: per-operation totals, redistributed
 * mime type volumes, case tranches and session idle times. Every response wraps its rows as
 * {"@odata.context", "value"} and carries an OData-Version header of 4.0.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.persistance.utilization.SessionCase;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.exceptions.AuthenticationResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.TimeUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Collection;
import com.ralravia.automate.utils.utilization.CollectionTarget;
import com.ralravia.automate.utils.utilization.CustodianActivity;
import com.ralravia.automate.utils.utilization.CustodianNotice;
import com.ralravia.automate.utils.utilization.DataRepository;
import com.ralravia.automate.utils.utilization.DataSet;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.LegalHold;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.License;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.Notice;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.OperationSetting;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.Organization;
import com.ralravia.automate.utils.utilization.OrganizationType;
import com.ralravia.automate.utils.utilization.RelativityWorkspace;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.Tranche;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.TransferVolume;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * JAX-RS resource rooted at v2/reporting/odata. Its only state is the injected application, which
 * supplies authentication, security policy, licensing, settings and the utilization DAO, so each
 * request recomputes its result from the DAO and keeps nothing between calls.
 */
@Path("/v2/reporting/odata")
@Produces(MediaType.APPLICATION_JSON)
public class ODataV4UtilizationResource {
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ODataV4UtilizationResource.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    /**
     * The application is kept for every later lookup; the endpoints read the role through
     * schedulerApplication.getConfiguration() on each call.
     */
    public ODataV4UtilizationResource(SchedulerApplication schedulerApplication) {
        this.schedulerConfiguration = schedulerApplication.getConfiguration();
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Lists the entity sets a client can follow, each as a name plus a relative url that carries
     * the caller's after/before parameters forward. Only authentication is required here, not the
     * view permission that the data endpoints check, and the response holds no data rows.
     */
    @GET
    public Response getServiceRoot(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        // A failed authentication is reported by AuthenticationResponseException; its prepared
        // response is returned as-is and nothing else runs.
        try {
            this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        // Rebuilds the query string so each listed url keeps the same range: both given gives
        // "?after=A&before=B", only after gives "?after=A", only before gives "?before=B", neither
        // leaves it empty. The values are appended exactly as received, without re-encoding.
        String dateRangeUrl = "";
        if (afterDate != null) {
            dateRangeUrl = "?after=" + afterDate;
            if (beforeDate != null) {
                dateRangeUrl = dateRangeUrl + "&before=" + beforeDate;
            }
        } else if (beforeDate != null) {
            dateRangeUrl = dateRangeUrl + "?before=" + beforeDate;
        }

        // Licence assertions for the standard scheduler module and the dashboard module run only
        // when the configured role is not ODATA_SERVER; in that role both are skipped.
        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
            }
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
            }
        }

        // The body is a Hashtable, so no key or value may be null; both keys here are always set
        // to non-null values.
        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata");

        List<Dictionary<String, String>> values = new ArrayList<>();
        response.put("value", values);

        // Activities
        Dictionary<String, String> dictionary = new Hashtable<>();
        // Each entity set entry is a fresh Hashtable with "name" and "url". The names must match
        // the @Path values of the endpoints below and the set names in the metadata document, or
        // clients following the urls will get a 404.
        dictionary.put("name", "Activities");
        dictionary.put("url", "Activities" + dateRangeUrl);
        values.add(dictionary);

        // Clients
        dictionary = new Hashtable<>();
        dictionary.put("name", "Clients");
        dictionary.put("url", "Clients" + dateRangeUrl);
        values.add(dictionary);

        // DataSets
        dictionary = new Hashtable<>();
        dictionary.put("name", "DataSets");
        dictionary.put("url", "DataSets" + dateRangeUrl);
        values.add(dictionary);

        // Transfers
        dictionary = new Hashtable<>();
        dictionary.put("name", "Transfers");
        dictionary.put("url", "Transfers" + dateRangeUrl);
        values.add(dictionary);

        // TransferVolumes
        dictionary = new Hashtable<>();
        dictionary.put("name", "TransferVolumes");
        dictionary.put("url", "TransferVolumes" + dateRangeUrl);
        values.add(dictionary);

        // LegalHolds
        dictionary = new Hashtable<>();
        dictionary.put("name", "LegalHolds");
        dictionary.put("url", "LegalHolds" + dateRangeUrl);
        values.add(dictionary);

        // Notices
        dictionary = new Hashtable<>();
        dictionary.put("name", "Notices");
        dictionary.put("url", "Notices" + dateRangeUrl);
        values.add(dictionary);

        // CustodianNotices
        dictionary = new Hashtable<>();
        dictionary.put("name", "CustodianNotices");
        dictionary.put("url", "CustodianNotices" + dateRangeUrl);
        values.add(dictionary);

        // CustodianActivities
        dictionary = new Hashtable<>();
        dictionary.put("name", "CustodianActivities");
        dictionary.put("url", "CustodianActivities" + dateRangeUrl);
        values.add(dictionary);

        // Collections
        dictionary = new Hashtable<>();
        dictionary.put("name", "Collections");
        dictionary.put("url", "Collections" + dateRangeUrl);
        values.add(dictionary);

        // CollectionTargets
        dictionary = new Hashtable<>();
        dictionary.put("name", "CollectionTargets");
        dictionary.put("url", "CollectionTargets" + dateRangeUrl);
        values.add(dictionary);

        // DataRepositories
        dictionary = new Hashtable<>();
        dictionary.put("name", "DataRepositories");
        dictionary.put("url", "DataRepositories" + dateRangeUrl);
        values.add(dictionary);


        // Engines
        dictionary = new Hashtable<>();
        dictionary.put("name", "Engines");
        dictionary.put("url", "Engines" + dateRangeUrl);
        values.add(dictionary);


        // ExecutionProfiles
        dictionary = new Hashtable<>();
        dictionary.put("name", "ExecutionProfiles");
        dictionary.put("url", "ExecutionProfiles" + dateRangeUrl);
        values.add(dictionary);

        // Jobs
        dictionary = new Hashtable<>();
        dictionary.put("name", "Jobs");
        dictionary.put("url", "Jobs" + dateRangeUrl);
        values.add(dictionary);

        // Consumption
        dictionary = new Hashtable<>();
        dictionary.put("name", "Consumption");
        dictionary.put("url", "Consumption" + dateRangeUrl);
        values.add(dictionary);

        // Libraries
        dictionary = new Hashtable<>();
        dictionary.put("name", "Libraries");
        dictionary.put("url", "Libraries" + dateRangeUrl);
        values.add(dictionary);


        // Matters
        dictionary = new Hashtable<>();
        dictionary.put("name", "Matters");
        dictionary.put("url", "Matters" + dateRangeUrl);
        values.add(dictionary);

        // MimeTypes
        dictionary = new Hashtable<>();
        dictionary.put("name", "MimeTypes");
        dictionary.put("url", "MimeTypes" + dateRangeUrl);
        values.add(dictionary);

        // MimeTypeVolumes
        dictionary = new Hashtable<>();
        dictionary.put("name", "MimeTypeVolumes");
        dictionary.put("url", "MimeTypeVolumes" + dateRangeUrl);
        values.add(dictionary);

        // OperationSettings
        dictionary = new Hashtable<>();
        dictionary.put("name", "OperationSettings");
        dictionary.put("url", "OperationSettings" + dateRangeUrl);
        values.add(dictionary);

        // Tranches
        dictionary = new Hashtable<>();
        dictionary.put("name", "Tranches");
        dictionary.put("url", "Tranches" + dateRangeUrl);
        values.add(dictionary);

        // NuixCases
        dictionary = new Hashtable<>();
        dictionary.put("name", "NuixCases");
        dictionary.put("url", "NuixCases" + dateRangeUrl);
        values.add(dictionary);

        // RelativityWorkspaces
        dictionary = new Hashtable<>();
        dictionary.put("name", "RelativityWorkspaces");
        dictionary.put("url", "RelativityWorkspaces" + dateRangeUrl);
        values.add(dictionary);

        // NuixCaseStats
        dictionary = new Hashtable<>();
        dictionary.put("name", "NuixCaseStats");
        dictionary.put("url", "NuixCaseStats" + dateRangeUrl);
        values.add(dictionary);

        // Operations
        dictionary = new Hashtable<>();
        dictionary.put("name", "Operations");
        dictionary.put("url", "Operations" + dateRangeUrl);
        values.add(dictionary);

        // ResourcePools
        dictionary = new Hashtable<>();
        dictionary.put("name", "ResourcePools");
        dictionary.put("url", "ResourcePools" + dateRangeUrl);
        values.add(dictionary);

        // Servers
        dictionary = new Hashtable<>();
        dictionary.put("name", "Servers");
        dictionary.put("url", "Servers" + dateRangeUrl);
        values.add(dictionary);

        // Sessions
        dictionary = new Hashtable<>();
        dictionary.put("name", "Sessions");
        dictionary.put("url", "Sessions" + dateRangeUrl);
        values.add(dictionary);

        // Workflows
        dictionary = new Hashtable<>();
        dictionary.put("name", "Workflows");
        dictionary.put("url", "Workflows" + dateRangeUrl);
        values.add(dictionary);

        // Organizations
        dictionary = new Hashtable<>();
        dictionary.put("name", "Organizations");
        dictionary.put("url", "Organizations" + dateRangeUrl);
        values.add(dictionary);

        // Licenses
        dictionary = new Hashtable<>();
        dictionary.put("name", "Licenses");
        dictionary.put("url", "Licenses" + dateRangeUrl);
        values.add(dictionary);

        // Users
        dictionary = new Hashtable<>();
        dictionary.put("name", "Users");
        dictionary.put("url", "Users" + dateRangeUrl);
        values.add(dictionary);

        // The OData-Version header is added after build() through the built response's header map;
        // every endpoint in this class repeats this step.
        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Rejects callers without VIEW permission on either the built-in RESOURCES scope or the
     * UTILIZATION scope; holding either one is enough, because isAnyAllowed is used. The FORBIDDEN
     * response is carried inside the thrown exception so the calling endpoint can return it
     * directly.
     */
    private void checkPermissions(BearerUser user) throws AuthenticationResponseException {
        // In the ODATA_SERVER role no permission check is made, so any authenticated caller
        // passes.
        if (!this.schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            HashSet<Identifier> resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));

            // The user's identifiers are matched against the two scope identifiers; if neither
            // grants VIEW, the response is built from the message key with no parameters and
            // status 403.
            if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                Response response = ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
                throw new AuthenticationResponseException(response);
            }
        }
    }

    /**
     * Returns the static CSDL document that describes the entity sets, read from the classpath on
     * every call. Like the service root, it requires authentication but not the view permission.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/$metadata")
    public Response getMetadata(@Context HttpServletRequest request) throws IOException {
        try {
            this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
            }
        }
        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
            }
        }

        // The resource path is absolute, so it is resolved from the classpath root rather than
        // from this class's package; the bytes are decoded as UTF-8 text before being sent as XML.
        InputStream inputStream = this.getClass().getResourceAsStream("/odata/v2/v4.xml");
        String metadata = new String(IOUtils.toByteArray(inputStream), StandardCharsets.UTF_8);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_XML_TYPE)
                .entity(metadata)
                .build();
    }

    /**
     * Returns the utilization clients the caller may see. The after/before parameters are accepted
     * but play no part in the result, so the whole client list is always filtered only by policy.
     */
    @GET
    @Path("/Clients")
    public Response getClients(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            // Order matters: authentication yields the BearerUser that checkPermissions and every
            // later policy lookup need, so it must come first, and a denied permission returns
            // before any licence check or DAO read.
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
            }
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
            }
        }

        // Create the output
        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Clients");
        // A null set from the policy means the caller is unrestricted and every client is
        // returned; a non-null set, even an empty one, keeps only clients whose id it contains, so
        // an empty set yields an empty list.
        final Set<String> allowedClientIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationClientIds(user);

        List<Client> allowedClients = new ArrayList<>();
        for (Client client : this.schedulerApplication.getUtilizationDaoV2().getClients()) {
            if (allowedClientIds == null || allowedClientIds.contains(client.getClientId())) {
                allowedClients.add(client);
            }
        }

        response.put("value", allowedClients);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns data sets filtered by the matters the caller may see; data sets are not limited by
     * the date range.
     */
    @GET
    @Path("/DataSets")
    public Response getDataSets(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#DataSets");
        final Set<String> allowedMatterIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationMatterIds(user);

        List<DataSet> allowedDatasets = new ArrayList<>();

        for (DataSet dataset : this.schedulerApplication.getUtilizationDaoV2().getDataSets()) {
            // A null matter set lets every data set through; otherwise a data set whose matter id
            // is absent from the set is skipped with continue.
            if (allowedMatterIds != null && !allowedMatterIds.contains(dataset.getMatterId())) {
                continue;
            }
            allowedDatasets.add(dataset);
        }

        response.put("value", allowedDatasets);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns transfers inside the requested range that belong to data sets the caller may access.
     */
    @GET
    @Path("/Transfers")
    public Response getTransfers(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Transfers");
        Set<String> allowedDataSetIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedDataSetIds(user);

        List<Transfer> allowedTransfers = new ArrayList<>();

        // The DAO applies the range in epoch milliseconds; a missing after becomes 0 and a missing
        // before becomes a fixed far bound, so omitting both returns every transfer.
        for (Transfer transfer : schedulerApplication.getUtilizationDaoV2().getTransfersWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedDataSetIds != null && !allowedDataSetIds.contains(transfer.getDataSetId())) {
                continue;
            }
            allowedTransfers.add(transfer);
        }

        response.put("value", allowedTransfers);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns transfer volumes whose parent transfer lies in the date range and is allowed for the
     * caller. The range is applied through the transfers, because volumes are matched by transfer
     * id.
     */
    @GET
    @Path("/TransferVolumes")
    public Response getTransferVolumes(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#TransferVolumes");
        Set<String> allowedTransferIds = schedulerApplication.getSecurityPolicyUtil().getUserAllowedTransferIds(user);
        // Collects the ids of transfers in range first, so each volume below needs only a set
        // lookup to be tested against the range.
        Set<String> dateRangeTransferIds = new HashSet<>();
        for (Transfer transfer : schedulerApplication.getUtilizationDaoV2().getTransfersWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            dateRangeTransferIds.add(transfer.getTransferId());
        }

        List<TransferVolume> allowedTransferVolumes = new ArrayList<>();
        // With no policy restriction, all volumes are loaded in one call and only the range test
        // applies.
        if (allowedTransferIds == null) {
            for (TransferVolume transferVolume : schedulerApplication.getUtilizationDaoV2().getTransferVolumes()) {
                if (dateRangeTransferIds.contains(transferVolume.getTransferId())) {
                    allowedTransferVolumes.add(transferVolume);
                }
            }
        } else {
            // With a restriction, volumes are fetched per allowed transfer id, so the number of
            // DAO calls equals the size of the allowed set; an empty set gives no calls and an
            // empty result. The range test is still applied to each fetched volume.
            for (String allowedTransferId : allowedTransferIds) {
                for (TransferVolume transferVolume : schedulerApplication.getUtilizationDaoV2().getTransferVolumes(allowedTransferId)) {
                    if (dateRangeTransferIds.contains(transferVolume.getTransferId())) {
                        allowedTransferVolumes.add(transferVolume);
                    }
                }
            }
        }

        response.put("value", allowedTransferVolumes);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns legal holds inside the date range whose matter the caller may see; a null matter set
     * means no matter restriction.
     */
    @GET
    @Path("/LegalHolds")
    public Response getLegalHolds(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#LegalHolds");
        Set<String> allowedMatterIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationMatterIds(user);

        List<LegalHold> allowedLegalHolds = new ArrayList<>();
        for (LegalHold legalHold : schedulerApplication.getUtilizationDaoV2().getLegalHoldsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedMatterIds != null && !allowedMatterIds.contains(legalHold.getMatterId())) {
                continue;
            }
            allowedLegalHolds.add(legalHold);
        }

        response.put("value", allowedLegalHolds);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns notices whose legal hold is both inside the date range and allowed for the caller.
     * Notices are loaded in full and judged only through their legal hold id.
     */
    @GET
    @Path("/Notices")
    public Response getNotices(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Notices");
        Set<String> allowedLegalHoldIds = schedulerApplication.getSecurityPolicyUtil().getUserAllowedLegalHoldIds(user);
        // Legal hold ids in range are gathered first; a notice whose hold falls outside the range
        // is dropped even when the policy allows it.
        Set<String> dateRangeLegalHoldIds = new HashSet<>();
        for (LegalHold legalHold : schedulerApplication.getUtilizationDaoV2().getLegalHoldsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            dateRangeLegalHoldIds.add(legalHold.getLegalHoldId());
        }

        List<Notice> allowedNotices = new ArrayList<>();
        for (Notice notice : schedulerApplication.getUtilizationDaoV2().getNotices()) {
            // Both conditions must hold: policy (null meaning unrestricted) and range membership.
            // Example: allowed {H1}, in range {H1, H2}; a notice on H2 is dropped by policy, and a
            // notice on H3 is dropped by range.
            if ((allowedLegalHoldIds == null || allowedLegalHoldIds.contains(notice.getLegalHoldId())) && dateRangeLegalHoldIds.contains(notice.getLegalHoldId())) {
                allowedNotices.add(notice);
            }
        }

        response.put("value", allowedNotices);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Same two-part filter as notices, applied to custodian notices: the parent legal hold must be
     * allowed by policy (or the policy set is null) and must be one of the holds in the date
     * range.
     */
    @GET
    @Path("/CustodianNotices")
    public Response getCustodianNotices(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#CustodianNotices");
        Set<String> allowedLegalHoldIds = schedulerApplication.getSecurityPolicyUtil().getUserAllowedLegalHoldIds(user);
        Set<String> dateRangeLegalHoldIds = new HashSet<>();
        for (LegalHold legalHold : schedulerApplication.getUtilizationDaoV2().getLegalHoldsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            dateRangeLegalHoldIds.add(legalHold.getLegalHoldId());
        }

        List<CustodianNotice> allowedCustodianNotices = new ArrayList<>();
        for (CustodianNotice custodianNotice : schedulerApplication.getUtilizationDaoV2().getCustodianNotices()) {
            if ((allowedLegalHoldIds == null || allowedLegalHoldIds.contains(custodianNotice.getLegalHoldId())) && dateRangeLegalHoldIds.contains(custodianNotice.getLegalHoldId())) {
                allowedCustodianNotices.add(custodianNotice);
            }
        }

        response.put("value", allowedCustodianNotices);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Same two-part filter, applied to custodian activities through their legal hold id: allowed
     * by policy or unrestricted, and the hold lies inside the requested range.
     */
    @GET
    @Path("/CustodianActivities")
    public Response getCustodianActivities(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#CustodianActivities");
        Set<String> allowedLegalHoldIds = schedulerApplication.getSecurityPolicyUtil().getUserAllowedLegalHoldIds(user);
        Set<String> dateRangeLegalHoldIds = new HashSet<>();
        for (LegalHold legalHold : schedulerApplication.getUtilizationDaoV2().getLegalHoldsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            dateRangeLegalHoldIds.add(legalHold.getLegalHoldId());
        }

        List<CustodianActivity> allowedCustodianActivities = new ArrayList<>();
        for (CustodianActivity custodianActivity : schedulerApplication.getUtilizationDaoV2().getCustodianActivities()) {
            if ((allowedLegalHoldIds == null || allowedLegalHoldIds.contains(custodianActivity.getLegalHoldId())) && dateRangeLegalHoldIds.contains(custodianActivity.getLegalHoldId())) {
                allowedCustodianActivities.add(custodianActivity);
            }
        }

        response.put("value", allowedCustodianActivities);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns collections inside the date range whose matter the caller may see; a null matter set
     * returns every collection in range.
     */
    @GET
    @Path("/Collections")
    public Response getCollections(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Collections");
        Set<String> allowedMatterIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationMatterIds(user);

        List<Collection> allowedCollections = new ArrayList<>();
        for (Collection collection : schedulerApplication.getUtilizationDaoV2().getCollectionsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedMatterIds != null && !allowedMatterIds.contains(collection.getMatterId())) {
                continue;
            }
            allowedCollections.add(collection);
        }

        response.put("value", allowedCollections);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns collection targets whose collection lies in the date range and is allowed for the
     * caller, following the same pattern as transfer volumes.
     */
    @GET
    @Path("/CollectionTargets")
    public Response getCollectionTargets(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#CollectionTargets");

        Set<String> dateRangeCollectionIds = new HashSet<>();
        for (Collection collection : schedulerApplication.getUtilizationDaoV2().getCollectionsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            dateRangeCollectionIds.add(collection.getCollectionId());
        }

        // The policy is asked for collection ids here, not matter ids, so this filter can differ
        // from the matter-based filter of the Collections feed.
        Set<String> allowedCollectionIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedCollectionIds(user);

        List<CollectionTarget> allowedCollectionTargets = new ArrayList<>();
        // Unrestricted callers load all targets at once; restricted callers trigger one DAO call
        // per allowed collection id, and each target must still belong to a collection in range.
        if (allowedCollectionIds == null) {
            for (CollectionTarget collectionTarget : schedulerApplication.getUtilizationDaoV2().getCollectionTargets()) {
                if (dateRangeCollectionIds.contains(collectionTarget.getCollectionId())) {
                    allowedCollectionTargets.add(collectionTarget);
                }
            }
        } else {
            for (String allowedCollectionId : allowedCollectionIds) {
                for (CollectionTarget collectionTarget : schedulerApplication.getUtilizationDaoV2().getCollectionTargets(allowedCollectionId)) {
                    if (dateRangeCollectionIds.contains(collectionTarget.getCollectionId())) {
                        allowedCollectionTargets.add(collectionTarget);
                    }
                }
            }
        }

        response.put("value", allowedCollectionTargets);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns data repositories, testing each repository id individually against the policy unless
     * the role is ODATA_SERVER. Repositories are not limited by the date range.
     */
    @GET
    @Path("/DataRepositories")
    public Response getDataRepositories(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        // In the ODATA_SERVER role every repository is returned and the per-id policy call is
        // skipped.
        boolean isAllowedAll = false;
        if (schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            isAllowedAll = true;
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#DataRepositories");

        List<DataRepository> allowedDataRepositories = new ArrayList<>();
        for (DataRepository dataRepository : schedulerApplication.getUtilizationDaoV2().getDataRepositories()) {
            if (isAllowedAll || this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedDataRepositoryId(user, dataRepository.getDataRepositoryId())) {
                allowedDataRepositories.add(dataRepository);
            }
        }

        response.put("value", allowedDataRepositories);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns engines when the caller is allowed resources.
     */
    @GET
    @Path("/Engines")
    public Response getEngines(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Engines");

        List<Engine> allowedEngines = new ArrayList<>();

        for (Engine engine : schedulerApplication.getUtilizationDaoV2().getEngines()) {
            // The check is passed only the user, not the engine, so the engine plays no part in it
            // and it is repeated once per engine.
            if (this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user)) {
                allowedEngines.add(engine);
            }
        }
        response.put("value", allowedEngines);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns execution profiles, allowing all of them in the ODATA_SERVER role and otherwise
     * testing each profile id against the policy.
     */
    @GET
    @Path("/ExecutionProfiles")
    public Response getExecutionProfiles(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#ExecutionProfiles");

        boolean isAllowedAll = false;
        if (schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            isAllowedAll = true;
        }

        List<ExecutionProfile> allowedExecutionProfiles = new ArrayList<>();

        for (ExecutionProfile executionProfile : schedulerApplication.getUtilizationDaoV2().getExecutionProfiles()) {
            if (isAllowedAll || this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedExecutionProfileId(user, executionProfile.getExecutionProfileId())) {
                allowedExecutionProfiles.add(executionProfile);
            }
        }
        response.put("value", allowedExecutionProfiles);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns jobs in the date range that the policy lists for the caller; a null job id set means
     * every job in range is returned.
     */
    @GET
    @Path("/Jobs")
    public Response getJobs(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Jobs");

        Set<String> allowedJobIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationJobIds(user);

        List<Job> allowedJobs = new ArrayList<>();
        for (Job job : schedulerApplication.getUtilizationDaoV2().getJobsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedJobIds != null && !allowedJobIds.contains(job.getJobId())) {
                continue;
            }
            allowedJobs.add(job);
        }
        response.put("value", allowedJobs);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns consumption events in the date range as a single all-or-nothing grant: the policy
     * answers one yes/no question for the user, and no per-event filter follows.
     */
    @GET
    @Path("/Consumption")
    public Response getConsumption(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Consumption");

        List<ConsumptionEvent> allowedConsumption = new ArrayList<>();

        // When the grant is refused, the value list stays empty and the DAO is not queried at all.
        if (this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedConsumption(user)) {
            for (ConsumptionEvent consumptionEvent : schedulerApplication.getUtilizationDaoV2().getConsumptionsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
                allowedConsumption.add(consumptionEvent);
            }
        }
        response.put("value", allowedConsumption);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns libraries, allowing all of them in the ODATA_SERVER role and otherwise testing each
     * library id against the policy.
     */
    @GET
    @Path("/Libraries")
    public Response getLibraries(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Libraries");

        boolean isAllowedAll = false;
        if (schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            isAllowedAll = true;
        }

        List<Library> allowedLibraries = new ArrayList<>();

        for (Library library : schedulerApplication.getUtilizationDaoV2().getLibraries()) {
            if (isAllowedAll || this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedLibraryId(user, library.getLibraryId())) {
                allowedLibraries.add(library);
            }
        }

        response.put("value", allowedLibraries);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns matters the caller may see; a null allowed set returns every matter, and the date
     * range is not applied.
     */
    @GET
    @Path("/Matters")
    public Response getMatters(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Matters");
        Set<String> allowedMatterIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationMatterIds(user);

        List<Matter> allowedMatters = new ArrayList<>();
        for (Matter matter : schedulerApplication.getUtilizationDaoV2().getMatters()) {
            if (allowedMatterIds != null && !allowedMatterIds.contains(matter.getMatterId())) {
                continue;
            }
            allowedMatters.add(matter);
        }
        response.put("value", allowedMatters);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns the full mime type list with no policy or date filtering, beyond the authentication
     * and permission checks shared by all endpoints.
     */
    @GET
    @Path("/MimeTypes")
    public Response getMimeTypes(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#MimeTypes");
        // The DAO result is placed in the body directly, so whatever it returns is serialized
        // unchanged.
        response.put("value", this.schedulerApplication.getUtilizationDaoV2().getMimeTypes());

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns mime type volumes for operations in the date range that the caller may see. Before
     * filtering, it rewrites the figures of operations whose mime type rows report fewer items
     * than audited items, scaling them by each row's share of the operation's items.
     */
    @GET
    @Path("/MimeTypeVolumes")
    public Response getMimeTypeVolumes(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#MimeTypeVolumes");
        // The policy call takes the date range as well, so the allowed operation set is already
        // limited to the requested period.
        Set<String> allowedOperationIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationOperationIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));

        List<MimeTypeVolume> allowedMimeTypeVolumes = new ArrayList<>();
        List<String> operationIdsInDateRangeList = this.schedulerApplication.getUtilizationDaoV2().getOperationIdsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        // Turning the DAO list into a HashSet makes each membership test below constant time, and
        // duplicates in the list collapse to one id.
        Set<String> operationIdsInDateRange = new HashSet<>(operationIdsInDateRangeList);

        // Below section is used to identify operation have inconsistent values
        // (mime type items count less than audited count). In those cases, that
        // operations' item count, audited values will be redistributed to different
        // mime types belonging to it, based on percentage of each mime types individual
        // item count on the total items count.

        Map<String, List<MimeTypeVolume>> operationsMimeTypeVolumes = new HashMap<>();
        Map<String, AtomicLong> operationsTotalItems = new HashMap<>();
        Set<String> problematicOperationIds = new HashSet<>();

        List<MimeTypeVolume> originalMimeTypeVolumes = this.schedulerApplication.getUtilizationDaoV2().getMimeTypeVolumes();

        // An operation counts as inconsistent when any one of its in-range rows has itemsCount
        // below auditedCount; one such row marks the whole operation, and all of its rows are then
        // rescaled.
        for (MimeTypeVolume item : originalMimeTypeVolumes) {
            if (operationIdsInDateRange.contains(item.getOperationId())) {
                if (item.getItemsCount() < item.getAuditedCount()) {
                    String operationId = item.getOperationId();
                    problematicOperationIds.add(operationId);
                }
            }
        }

        // mime type volume does not handle items count correctly:
        // some operations could have items count less than audited count.
        // if operation has inconsistent items counts and audited counts
        // in its different mime types, then the operations item count,
        // audited, etc. values will be distributed to different mime types
        // based on the percentage of each mime types items count on the total items

        if (problematicOperationIds.size() > 0) {
            // Groups the rows of each inconsistent operation and sums their item counts.
            // Consistent operations are never added to either map, so their rows keep their stored
            // values.
            for (MimeTypeVolume item : originalMimeTypeVolumes) {
                String operationId = item.getOperationId();
                if (operationIdsInDateRange.contains(item.getOperationId())) {
                    if (problematicOperationIds.contains(operationId)) {
                        List<MimeTypeVolume> operationMimeTypeVolumes = operationsMimeTypeVolumes.get(operationId);
                        if (operationMimeTypeVolumes == null) {
                            operationMimeTypeVolumes = new ArrayList<>();
                            operationsMimeTypeVolumes.put(operationId, operationMimeTypeVolumes);
                        }
                        operationMimeTypeVolumes.add(item);

                        AtomicLong operationTotalItems = operationsTotalItems.get(operationId);
                        if (operationTotalItems == null) {
                            operationTotalItems = new AtomicLong(0);
                            operationsTotalItems.put(operationId, operationTotalItems);
                        }
                        operationTotalItems.addAndGet(item.getItemsCount());
                    }
                }
            }
            // Rescales each row's audited count, audited size, digest size, page count, physical
            // count and physical size by itemsCount / totalItems. Example: rows A (items 30,
            // audited 100) and B (items 10, audited 50) give total 40; A gets round(0.75 × 100) =
            // 75 and B gets round(0.25 × 50) = 13.
            for (String operationId : operationsMimeTypeVolumes.keySet()) {
                if (operationIdsInDateRange.contains(operationId)) {
                    long totalItems = operationsTotalItems.get(operationId).get();

                    for (MimeTypeVolume item : operationsMimeTypeVolumes.get(operationId)) {
                        // The cast to double before dividing keeps the fraction; with long
                        // division, every row but one holding all items would get a ratio of 0.
                        // When every row of an operation has zero items, the ratio is NaN and
                        // Math.round turns each scaled value into 0.
                        double ratio = (double) item.getItemsCount() / (double) totalItems;

                        // Each setter multiplies a row's own stored value by its ratio and mutates
                        // the object the DAO returned. The rows are rescaled before the permission
                        // filter below, so that filter selects rows that are already adjusted.
                        item.setAuditedCount(Math.round(ratio * item.getAuditedCount()));
                        item.setAuditedSize(Math.round(ratio * item.getAuditedSize()));
                        item.setDigestSize(Math.round(ratio * item.getDigestSize()));
                        item.setPagesCount(Math.round(ratio * item.getPagesCount()));
                        item.setPhysicalCount(Math.round(ratio * item.getPhysicalCount()));
                        item.setPhysicalSize(Math.round(ratio * item.getPhysicalSize()));
                    }
                }
            }
        }

        // Final filter: a row is returned only if its operation is in range and either the allowed
        // set is null or it contains that operation.
        for (MimeTypeVolume mimeTypeVolume : originalMimeTypeVolumes) {
            if (operationIdsInDateRange.contains(mimeTypeVolume.getOperationId()) && (allowedOperationIds == null || allowedOperationIds.contains(mimeTypeVolume.getOperationId()))) {
                allowedMimeTypeVolumes.add(mimeTypeVolume);
            }
        }

        response.put("value", allowedMimeTypeVolumes);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Builds tranches per case from the operations the caller may see in the date range; a tranche
     * runs from the first operation after an export up to and including the next export. The work
     * runs in three steps: group operations by case, sum audited size per operation, then keep
     * only cases reached through allowed sessions.
     */
    @GET
    @Path("/Tranches")
    public Response getTranches(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Tranches");

        List<Tranche> tranches = new ArrayList<>();
        // Permission is decided by session here: an operation or case is visible when its session
        // is in this set, and a null set means every session is visible.
        Set<String> allowedSessionIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationSessionIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        Map<String, List<Operation>> casesOperations = new HashMap<>();

        List<Operation> allowedOperations = new ArrayList<>();
        Set<String> allowedOperationIds = new HashSet<>();
        // Operations without a case id are still counted in allowedOperationIds, so their sizes
        // are summed, but they join no case group and so appear in no tranche.
        for (Operation operation : schedulerApplication.getUtilizationDaoV2().getOperationsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedSessionIds != null && !allowedSessionIds.contains(operation.getSessionId())) {
                continue;
            }

            allowedOperations.add(operation);

            allowedOperationIds.add(operation.getOperationId());

            // The per-case list is created on first sight of a case id, so every list stored in
            // casesOperations holds at least one operation; getTranches relies on this.
            if (operation.getNuixCaseId() != null) {
                List<Operation> caseOperations = casesOperations.get(operation.getNuixCaseId());
                if (caseOperations == null) {
                    caseOperations = new ArrayList<>();
                    casesOperations.put(operation.getNuixCaseId(), caseOperations);
                }
                caseOperations.add(operation);
            }
        }

        // Only audited size is summed into a fresh MimeTypeVolume per operation. The
        // redistribution done by the MimeTypeVolumes feed is not applied here, so these are the
        // stored totals.
        Map<String, MimeTypeVolume> operationsMimeTypeVolume = new HashMap<>();
        for (MimeTypeVolume mimeTypeVolume : this.schedulerApplication.getUtilizationDaoV2().getMimeTypeVolumes()) {
            if (allowedOperationIds.contains(mimeTypeVolume.getOperationId())) {
                String operationId = mimeTypeVolume.getOperationId();

                MimeTypeVolume operationMimeTypeVolume = operationsMimeTypeVolume.get(operationId);
                if (operationMimeTypeVolume == null) {
                    operationMimeTypeVolume = new MimeTypeVolume();
                    operationsMimeTypeVolume.put(operationId, operationMimeTypeVolume);
                }
                operationMimeTypeVolume.addAuditedSize(mimeTypeVolume.getAuditedSize());
            }
        }

        Set<String> allowedCaseIds = new HashSet<>();
        // All session cases are read here, without the range, and the case ids are taken from the
        // allowed sessions; the date limit comes from the operations gathered above.
        for (SessionCase sessionCase : schedulerApplication.getUtilizationDaoV2().getSessionCases()) {
            if (allowedSessionIds == null || allowedSessionIds.contains(sessionCase.getSessionId())) {
                allowedCaseIds.add(sessionCase.getNuixCaseId());
            }
        }

        for (NuixCase nuixCase : schedulerApplication.getUtilizationDaoV2().getNuixCases()) {
            if (allowedCaseIds.contains(nuixCase.getNuixCaseId())) {
                List<Operation> caseOperations = casesOperations.get(nuixCase.getNuixCaseId());
                if (caseOperations != null) {
                    // Tranche boundaries depend on order, so each case's operations are sorted
                    // ascending by start epoch before the scan; for equal start times, List.sort
                    // is stable and keeps the DAO order.
                    caseOperations.sort(Comparator.comparingLong(Operation::getOperationStartEpoch));
                    tranches.addAll(getTranches(caseOperations, nuixCase.getNuixCaseId(), operationsMimeTypeVolume));
                }
            }
        }

        response.put("value", tranches);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Splits one case's time-ordered operations into consecutive tranches, numbered from 1 and
     * given the id caseId-position. Each tranche records its start, its end epoch and end
     * operation type, and the sizes exported, OCRed and loaded within it. The caller must pass a
     * non-empty list, because the last created tranche is flagged at the end.
     */
    private List<Tranche> getTranches(List<Operation> caseOperations, String normalizedCaseId, Map<String, MimeTypeVolume> operationsMimeTypeVolume) {
        List<Tranche> tranches = new ArrayList<>();
        int tranchePosition = 0;
        Tranche currentTranche = null;
        Tranche lastTranche = null;

        for (Operation operation : caseOperations) {
            // A null currentTranche means the previous operation was an export, or this is the
            // first operation, so a new tranche opens here. Example: LOAD, OCR, NATIVE_EXPORT,
            // LOAD gives tranche 1 with the first three operations and tranche 2 with the final
            // LOAD.
            if (currentTranche == null) {
                currentTranche = new Tranche();
                tranches.add(currentTranche);
                tranchePosition++;
                currentTranche.setTranchePosition(tranchePosition);
                currentTranche.setNuixCaseId(normalizedCaseId);
                currentTranche.setTrancheId(normalizedCaseId + "-" + tranchePosition);
                if (tranchePosition == 1) {
                    currentTranche.setTrancheIsFirst(true);
                }
                currentTranche.setTrancheStartEpoch(operation.getOperationStartEpoch());
                lastTranche = currentTranche;
            }
            // The end epoch and end type are overwritten by every operation, so they end up
            // describing the last operation placed in the tranche; for a closed tranche that is
            // the export.
            currentTranche.setTrancheEndEpoch(operation.getOperationEndEpoch());
            currentTranche.setTrancheEndOperationType(operation.getOperationType());

            // The volume comes from the per-operation totals; an operation with no mime rows adds
            // 0. When the audited sum is zero, the physical size is used instead.
            long auditedSize = 0;
            MimeTypeVolume operationMimeTypeVolume = operationsMimeTypeVolume.get(operation.getOperationId());
            if (operationMimeTypeVolume != null) {
                auditedSize = operationMimeTypeVolume.getAuditedSize();
                if (auditedSize == 0) {
                    auditedSize = operationMimeTypeVolume.getPhysicalSize();
                }
            }

            // Volume goes to exactly one bucket: the three export types count as exported, OCR as
            // OCRed, LOAD as loaded; any other operation type only extends the tranche in time.
            if (operation.getOperationType() == OperationType.NATIVE_EXPORT
                    || operation.getOperationType() == OperationType.LEGAL_EXPORT
                    || operation.getOperationType() == OperationType.OTHER_EXPORT) {
                currentTranche.setVolumeExported(currentTranche.getVolumeExported() + auditedSize);
            } else if (operation.getOperationType() == OperationType.OCR) {
                currentTranche.setVolumeOcred(currentTranche.getVolumeOcred() + auditedSize);
            } else if (operation.getOperationType() == OperationType.LOAD) {
                currentTranche.setVolumeLoaded(currentTranche.getVolumeLoaded() + auditedSize);
            }

            // an export closes the current tranche
            if (operation.getOperationType() == OperationType.NATIVE_EXPORT
                    || operation.getOperationType() == OperationType.LEGAL_EXPORT
                    || operation.getOperationType() == OperationType.OTHER_EXPORT) {
                currentTranche = null;
            }
        }
        // Only the most recently opened tranche is marked last, whether it was closed by an export
        // or left open by later operations.
        lastTranche.setTrancheIsLast(true);

        return tranches;
    }

    /**
     * Returns operation settings whose operation lies in the date range and is allowed for the
     * caller. Both conditions are checked against sets of operation ids built up front.
     */
    @GET
    @Path("/OperationSettings")
    public Response getOperationSettings(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#OperationSettings");

        List<String> operationIdsInDateRangeList = this.schedulerApplication.getUtilizationDaoV2().getOperationIdsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        Set<String> operationIdsInDateRange = new HashSet<>(operationIdsInDateRangeList);

        Set<String> allowedOperationIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationOperationIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        List<OperationSetting> allowedOperationSettings = new ArrayList<>();

        for (OperationSetting operationSetting : schedulerApplication.getUtilizationDaoV2().getOperationSettings()) {
            // The policy test is skipped when the allowed set is null, but the range test always
            // applies, so settings of operations outside the range are never returned.
            if ((allowedOperationIds == null || allowedOperationIds.contains(operationSetting.getOperationId())) && operationIdsInDateRange.contains(operationSetting.getOperationId())) {
                allowedOperationSettings.add(operationSetting);
            }
        }

        response.put("value", allowedOperationSettings);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns cases that appear in the date range and are linked, through a session case record,
     * to a session the caller may see.
     */
    @GET
    @Path("/NuixCases")
    public Response getCases(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#NuixCases");

        Set<String> allowedCaseIds = new HashSet<>();
        Set<String> allowedSessionIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationSessionIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        // Both the session case records and the case list are limited to the range here, unlike
        // the Tranches feed, which reads all session case records.
        for (SessionCase sessionCase : schedulerApplication.getUtilizationDaoV2().getSessionCasesWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedSessionIds == null || allowedSessionIds.contains(sessionCase.getSessionId())) {
                allowedCaseIds.add(sessionCase.getNuixCaseId());
            }
        }

        List<NuixCase> allowedCases = new ArrayList<>();
        for (NuixCase nuixCase : schedulerApplication.getUtilizationDaoV2().getNuixCasesWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedCaseIds.contains(nuixCase.getNuixCaseId())) {
                allowedCases.add(nuixCase);
            }
        }

        response.put("value", allowedCases);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns workspaces whose artifact id is linked, through an in-range session case record, to
     * a session the caller may see. The workspace list itself is read without a range.
     */
    @GET
    @Path("/RelativityWorkspaces")
    public Response getRelativityWorkspaces(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#RelativityWorkspaces");

        Set<String> allowedWorkspaceArtifactIds = new HashSet<>();
        Set<String> allowedSessionIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationSessionIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        for (SessionCase sessionCase : schedulerApplication.getUtilizationDaoV2().getSessionCasesWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedSessionIds == null || allowedSessionIds.contains(sessionCase.getSessionId())) {
                allowedWorkspaceArtifactIds.add(sessionCase.getRelativityWorkspaceArtifactId());
            }
        }

        List<RelativityWorkspace> allowedWorkspaceIds = new ArrayList<>();
        for (RelativityWorkspace relativityWorkspace : schedulerApplication.getUtilizationDaoV2().getRelativityWorkspaces()) {
            if (allowedWorkspaceArtifactIds.contains(relativityWorkspace.getRelativityWorkspaceArtifactId())) {
                allowedWorkspaceIds.add(relativityWorkspace);
            }
        }

        response.put("value", allowedWorkspaceIds);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns case statistics for cases linked, through in-range session case records, to sessions
     * the caller may see; statistics for other cases are dropped.
     */
    @GET
    @Path("/NuixCaseStats")
    public Response getCaseStatss(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#NuixCaseStats");

        Set<String> allowedCaseIds = new HashSet<>();
        Set<String> allowedSessionIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationSessionIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        for (SessionCase sessionCase : schedulerApplication.getUtilizationDaoV2().getSessionCasesWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedSessionIds == null || allowedSessionIds.contains(sessionCase.getSessionId())) {
                allowedCaseIds.add(sessionCase.getNuixCaseId());
            }
        }

        List<NuixCaseStat> allowedCaseStats = new ArrayList<>();
        for (NuixCaseStat nuixCaseStat : schedulerApplication.getUtilizationDaoV2().getNuixCaseStats()) {
            if (allowedCaseIds.contains(nuixCaseStat.getNuixCaseId())) {
                allowedCaseStats.add(nuixCaseStat);
            }
        }

        response.put("value", allowedCaseStats);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns operations in the date range whose session the caller may see, each enriched with
     * totals summed from its mime type rows, with the share of its run time that fell on shift,
     * and with its worker count.
     */
    @GET
    @Path("/Operations")
    public Response getOperations(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Operations");

        // OperationTimeZone
        Map<String, String> userTimeZone = new HashMap<>();
        // Builds the time zone lookup chain user → job → session: a user's zone goes to the jobs
        // that user submitted, and a job's zone goes to its sessions. Jobs without a submitter are
        // left out of the chain.
        for (User utilizationUser : this.schedulerApplication.getUtilizationDaoV2().getUsers()) {
            userTimeZone.put(utilizationUser.getUserId(), utilizationUser.getUserTimeZone());
        }

        Map<String, String> jobTimeZone = new HashMap<>();
        for (Job job : this.schedulerApplication.getUtilizationDaoV2().getJobs()) {
            String userId = job.getJobSubmittedByUserId();
            if (userId != null) {
                String timeZone = userTimeZone.get(job.getJobSubmittedByUserId());
                jobTimeZone.put(job.getJobId(), timeZone);
            }
        }

        // Sessions outside the allowed set get no time zone or worker entry; their operations are
        // also skipped later, by the same set.
        Set<String> allowedSessionIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationSessionIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        Map<String, String> sessionTimeZone = new HashMap<>();
        Map<String, Integer> sessionWorkers = new HashMap<>();
        for (Session session : this.schedulerApplication.getUtilizationDaoV2().getSessionsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedSessionIds != null && !allowedSessionIds.contains(session.getSessionId())) {
                continue;
            }

            // Sessions with no job id are skipped here, so they have no zone and no worker count;
            // their operations fall back to the default zone and to one worker.
            String jobId = session.getJobId();
            if (jobId != null) {
                String timeZone = jobTimeZone.get(jobId);
                sessionTimeZone.put(session.getSessionId(), timeZone);

                sessionWorkers.put(session.getSessionId(), session.getSessionWorkers());
            }
        }

        List<String> operationIdsInDateRangeList = this.schedulerApplication.getUtilizationDaoV2().getOperationIdsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        Set<String> operationIdsInDateRange = new HashSet<>(operationIdsInDateRangeList);

        Set<String> problematicOperationIds = new HashSet<>();
        List<MimeTypeVolume> originalMimeTypeVolumes = this.schedulerApplication.getUtilizationDaoV2().getMimeTypeVolumes();

        // Same inconsistency test as the MimeTypeVolumes feed: an operation is marked when any
        // in-range row has fewer items than audited items.
        for (MimeTypeVolume item : originalMimeTypeVolumes) {
            if (operationIdsInDateRange.contains(item.getOperationId())) {
                if (item.getItemsCount() < item.getAuditedCount()) {
                    String operationId = item.getOperationId();
                    problematicOperationIds.add(operationId);
                }
            }
        }

        Map<String, MimeTypeVolume> operationsMimeTypeVolume = new HashMap<>();

        // Unlike the operation loop below, the mime rows are filtered by operation permission,
        // with the date range passed to the policy as well.
        Set<String> allowedOperationIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationOperationIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));

        for (MimeTypeVolume mimeTypeVolume : originalMimeTypeVolumes) {
            if (allowedOperationIds == null || allowedOperationIds.contains(mimeTypeVolume.getOperationId())) {
                if (operationIdsInDateRange.contains(mimeTypeVolume.getOperationId())) {
                    String operationId = mimeTypeVolume.getOperationId();

                    MimeTypeVolume operationMimeTypeVolume = operationsMimeTypeVolume.get(operationId);
                    boolean operationFirstMimeType = false;
                    if (operationMimeTypeVolume == null) {
                        operationMimeTypeVolume = new MimeTypeVolume();
                        operationsMimeTypeVolume.put(operationId, operationMimeTypeVolume);
                        operationFirstMimeType = true;
                    }

                    // For consistent operations every row is summed. For inconsistent ones only
                    // the first row met is used and the rest are ignored, so the result depends on
                    // the DAO's row order. Example: rows A (items 30, audited 100) then B (items
                    // 10, audited 50) give items 30 and audited 100, not 40 and 150.
                    if (operationFirstMimeType || !problematicOperationIds.contains(operationId)) {
                        operationMimeTypeVolume.addAuditedSize(mimeTypeVolume.getAuditedSize());
                        operationMimeTypeVolume.addDigestSize(mimeTypeVolume.getDigestSize());
                        operationMimeTypeVolume.addAuditedCount(mimeTypeVolume.getAuditedCount());
                        operationMimeTypeVolume.addItemsCount(mimeTypeVolume.getItemsCount());
                        operationMimeTypeVolume.addPagesCount(mimeTypeVolume.getPagesCount());
                        operationMimeTypeVolume.addPhysicalCount(mimeTypeVolume.getPhysicalCount());
                        operationMimeTypeVolume.addPhysicalSize(mimeTypeVolume.getPhysicalSize());
                    }
                }
            }
        }

        List<Operation> allowedOperations = new ArrayList<>();
        // Operations are filtered by session permission only; mime totals exist just for
        // operations that also passed the operation permission filter above.
        for (Operation operation : schedulerApplication.getUtilizationDaoV2().getOperationsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedSessionIds != null && !allowedSessionIds.contains(operation.getSessionId())) {
                continue;
            }
            allowedOperations.add(operation);

            // When an operation has no mime rows (or none allowed), its own count and size fields
            // keep the values the DAO loaded.
            MimeTypeVolume operationMimeTypeVolume = operationsMimeTypeVolume.get(operation.getOperationId());
            if (operationMimeTypeVolume != null) {
                operation.setItemsCount(operationMimeTypeVolume.getItemsCount());
                operation.setPagesCount(operationMimeTypeVolume.getPagesCount());
                operation.setPhysicalCount(operationMimeTypeVolume.getPhysicalCount());
                operation.setPhysicalSize(operationMimeTypeVolume.getPhysicalSize());
                operation.setAuditedCount(operationMimeTypeVolume.getAuditedCount());
                operation.setAuditedSize(operationMimeTypeVolume.getAuditedSize());
                operation.setDigestSize(operationMimeTypeVolume.getDigestSize());
            }

            // compute the on-shift share in the time zone of the user who submitted the job,
            // falling back to the server's time zone
            String timeZone = sessionTimeZone.get(operation.getSessionId());
            // A missing zone at any link of the chain, or a user with no zone, ends as null here
            // and is replaced by the JVM default zone id.
            if (timeZone == null) {
                timeZone = TimeZone.getDefault().getID();
            }

            DateTimeZone dateTimeZone;
            // DateTimeZone.forID throws IllegalArgumentException for an id it does not recognise;
            // such ids fall back to Joda's default zone instead of failing the request.
            try {
                dateTimeZone = DateTimeZone.forID(timeZone);
            } catch (IllegalArgumentException e) {
                dateTimeZone = DateTimeZone.getDefault();
            }

            // The value from TimeUtils is multiplied by 100 before it is stored, so the field
            // holds a percentage; for example, 0.25 is stored as 25.0.
            double onShiftPercentage = 100.0 * TimeUtils.getOnShiftPercentage(operation.getOperationStartEpoch(), operation.getOperationEndEpoch(), dateTimeZone);
            operation.setOperationPercentageOnShift(onShiftPercentage);

            // A session with no recorded worker count, or an operation whose session was left out
            // of the map, is reported as having one worker.
            Integer nuixWorkers = sessionWorkers.get(operation.getSessionId());
            if (nuixWorkers == null) {
                nuixWorkers = 1;
            }
            operation.setNuixWorkers(nuixWorkers);
        }
        response.put("value", allowedOperations);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns resource pools by testing each pool id against the policy. No ODATA_SERVER bypass
     * exists here, so the outcome always follows the policy.
     */
    @GET
    @Path("/ResourcePools")
    public Response getResourcePools(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#ResourcePools");

        List<ResourcePool> allowedPools = new ArrayList<>();

        for (ResourcePool resourcePool : schedulerApplication.getUtilizationDaoV2().getResourcePools()) {
            if (this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedResourcePoolId(user, resourcePool.getResourcePoolId())) {
                allowedPools.add(resourcePool);
            }
        }

        response.put("value", allowedPools);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns servers when the caller is allowed resources; the check is passed only the user, so
     * each server is kept or dropped by the same test.
     */
    @GET
    @Path("/Servers")
    public Response getServers(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Servers");

        List<Server> allowedServers = new ArrayList<>();

        for (Server engine : schedulerApplication.getUtilizationDaoV2().getServers()) {
            if (this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user)) {
                allowedServers.add(engine);
            }
        }
        response.put("value", allowedServers);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Converts the optional lower bound to epoch milliseconds. Absent means 0, which makes the
     * range open at the start; a present value is parsed as an ISO-8601 date-time by Joda, and a
     * malformed value makes DateTime.parse throw IllegalArgumentException, which is not caught
     * here.
     */
    private long parseAfterDate(String afterDate) {
        if (afterDate == null) {
            return 0;
        } else {
            return DateTime.parse(afterDate).getMillis();
        }
    }

    /**
     * Converts the optional upper bound to epoch milliseconds. Absent means the fixed constant
     * returned below, so ranges without a before still have a finite bound; present values are
     * parsed as in parseAfterDate.
     */
    private long parseBeforeDate(String beforeDate) {
        if (beforeDate == null) {
            return 2208988800000L;
        } else {
            return DateTime.parse(beforeDate).getMillis();
        }
    }

    /**
     * Returns sessions in the date range that the caller may see, each given idle times in
     * seconds, split before and after the first export in total and for each of the three export
     * types.
     */
    @GET
    @Path("/Sessions")
    public Response getSessions(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Sessions");

        Set<String> sessionIds = new HashSet<>();

        Set<String> allowedSessionIds = this.schedulerApplication.getSecurityPolicyUtil().getUserAllowedUtilizationSessionIds(user, parseAfterDate(afterDate), parseBeforeDate(beforeDate));
        List<Session> allowedSessions = new ArrayList<>();

        // The session ids that pass the filter are also recorded, so that operation rows can later
        // be tied to visible sessions only.
        for (Session session : schedulerApplication.getUtilizationDaoV2().getSessionsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            if (allowedSessionIds != null && !allowedSessionIds.contains(session.getSessionId())) {
                continue;
            }
            // normalize() is called on each session kept, before its epochs are read below.
            session.normalize();
            allowedSessions.add(session);

            sessionIds.add(session.getSessionId());
        }

        // A TreeMap keyed by execution position keeps each session's operations in run order,
        // whatever order the DAO returns them in. Two operations with the same position overwrite
        // each other, so only the later one read is kept.
        Map<String, SortedMap<Integer, Operation>> sessionsOperations = new HashMap<>();
        for (Operation operation : schedulerApplication.getUtilizationDaoV2().getOperationsWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            String sessionId = operation.getSessionId();

            if (sessionIds.contains(sessionId)) {
                SortedMap<Integer, Operation> sessionOperations = sessionsOperations.get(sessionId);
                if (sessionOperations == null) {
                    sessionOperations = new TreeMap<>();
                    sessionsOperations.put(sessionId, sessionOperations);
                }

                // Only operations inside the range are read, so a session that began in range can
                // be scanned without its out-of-range operations.
                sessionOperations.put(operation.getOperationExecutionPosition(), operation);
            }
        }

        // A session with no operations in range keeps zero idle fields, because the continue below
        // skips it before any setter runs.
        for (Session session : allowedSessions) {
            long idleBeforeExport = 0;
            long idleAfterExport = 0;
            long idleBeforeLegalExport = 0;
            long idleAfterLegalExport = 0;
            long idleBeforeOtherExport = 0;
            long idleAfterOtherExport = 0;
            long idleBeforeNativeExport = 0;
            long idleAfterNativeExport = 0;

            Map<Integer, Operation> sessionOperations = sessionsOperations.get(session.getSessionId());
            if (sessionOperations == null) {
                continue;
            }
            boolean exportDetected = false;
            boolean legalExportDetected = false;
            boolean otherExportDetected = false;
            boolean nativeExportDetected = false;

            // The first entry of the sorted map is the earliest operation, used for the start gap;
            // lastOperation ends as the final entry, used for the end gap.
            boolean isOperationFirst = true;
            Operation firstOperation = null;
            Operation lastOperation = null;
            long millisIdle = 0;

            for (Map.Entry<Integer, Operation> entry : sessionOperations.entrySet()) {
                Operation operation = entry.getValue();
                if (isOperationFirst) {
                    firstOperation = operation;
                    isOperationFirst = false;
                }

                OperationType operationType = operation.getOperationType();
                // The export flags are set before this operation's idle time is added, so the gap
                // after an export is already counted as after-export. Once set, a flag stays set
                // for the rest of the session.
                if (operationType == OperationType.LEGAL_EXPORT) {
                    exportDetected = true;
                    legalExportDetected = true;
                }

                if (operationType == OperationType.OTHER_EXPORT) {
                    exportDetected = true;
                    otherExportDetected = true;
                }

                if (operationType == OperationType.NATIVE_EXPORT) {
                    exportDetected = true;
                    nativeExportDetected = true;
                }

                // compare operation and session end epoch
                if (session.getSessionEndEpoch() < operation.getOperationEndEpoch()) {
                    // end epoch is incorrect
                    session.setSessionEndEpoch(operation.getOperationNextEventEpoch());
                }

                // The idle gap after an operation runs from its end to its next event, capped by
                // the session end. Example: end 10000 ms, next event 13500 ms, session end 20000
                // ms gives 3500 ms, which adds 3 s to each matching counter.
                millisIdle = 0;
                if (session.getSessionEndEpoch() < operation.getOperationNextEventEpoch()) {
                    millisIdle = session.getSessionEndEpoch() - operation.getOperationEndEpoch();
                } else {
                    millisIdle = operation.getOperationNextEventEpoch() - operation.getOperationEndEpoch();
                }

                // Each gap is divided by 1000 on its own, so the sub-second remainder of every gap
                // is dropped; the totals are whole seconds and can be lower than the summed
                // milliseconds would give.
                if (exportDetected) {
                    idleAfterExport += millisIdle / 1000;
                } else {
                    idleBeforeExport += millisIdle / 1000;
                }

                if (legalExportDetected) {
                    idleAfterLegalExport += millisIdle / 1000;
                } else {
                    idleBeforeLegalExport += millisIdle / 1000;
                }

                if (otherExportDetected) {
                    idleAfterOtherExport += millisIdle / 1000;
                } else {
                    idleBeforeOtherExport += millisIdle / 1000;
                }

                if (nativeExportDetected) {
                    idleAfterNativeExport += millisIdle / 1000;
                } else {
                    idleBeforeNativeExport += millisIdle / 1000;
                }

                lastOperation = operation;
            }

            // add idle time at beginning/end of session, not associated with an operation

            // idle time at beginning of session
            if (firstOperation != null) {
                // calculate the idle before first operation started
                long sessionStartIdle = firstOperation.getOperationStartEpoch() - session.getSessionStartEpoch();
                // server time was not synced
                if (sessionStartIdle >= 0) {
                    // The gap from the session start to the first operation's start always goes to
                    // the before counters, because no operation has run yet. Example: session
                    // start 1000 ms, first start 6500 ms gives 5 s each.
                    idleBeforeExport += (sessionStartIdle / 1000);
                    idleBeforeNativeExport += (sessionStartIdle / 1000);
                    idleBeforeLegalExport += (sessionStartIdle / 1000);
                    idleBeforeOtherExport += (sessionStartIdle / 1000);
                }
            }

            // idle time at end of session
            if (lastOperation != null) {
                // The trailing gap runs from the last operation's next event to the session end
                // and is added only when positive. It is assigned by the final state of the flags,
                // so one export anywhere in the session puts it on the after side.
                millisIdle = session.getSessionEndEpoch() - lastOperation.getOperationNextEventEpoch();
                if (millisIdle > 0) {
                    if (exportDetected) {
                        idleAfterExport += (millisIdle / 1000);
                    } else {
                        idleBeforeExport += (millisIdle / 1000);
                    }

                    if (legalExportDetected) {
                        idleAfterLegalExport += (millisIdle / 1000);
                    } else {
                        idleBeforeLegalExport += (millisIdle / 1000);
                    }

                    if (otherExportDetected) {
                        idleAfterOtherExport += (millisIdle / 1000);
                    } else {
                        idleBeforeOtherExport += (millisIdle / 1000);
                    }

                    if (nativeExportDetected) {
                        idleAfterNativeExport += (millisIdle / 1000);
                    } else {
                        idleBeforeNativeExport += (millisIdle / 1000);
                    }
                }
            }

            // All eight totals are written even when zero, overwriting whatever the session object
            // held before.
            session.setSessionIdleTimeAfterExport(idleAfterExport);
            session.setSessionIdleTimeBeforeExport(idleBeforeExport);

            session.setSessionIdleTimeAfterLegalExport(idleAfterLegalExport);
            session.setSessionIdleTimeBeforeLegalExport(idleBeforeLegalExport);

            session.setSessionIdleTimeAfterOtherExport(idleAfterOtherExport);
            session.setSessionIdleTimeBeforeOtherExport(idleBeforeOtherExport);

            session.setSessionIdleTimeAfterNativeExport(idleAfterNativeExport);
            session.setSessionIdleTimeBeforeNativeExport(idleBeforeNativeExport);
        }
        response.put("value", allowedSessions);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns workflows, allowing all of them in the ODATA_SERVER role and otherwise testing each
     * workflow id against the policy.
     */
    @GET
    @Path("/Workflows")
    public Response getWorkflows(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Workflows");

        boolean isAllowedAll = false;
        if (schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            isAllowedAll = true;
        }

        List<Workflow> allowedWorkflows = new ArrayList<>();

        for (Workflow workflow : schedulerApplication.getUtilizationDaoV2().getWorkflows()) {
            if (isAllowedAll || this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedWorkflowId(user, workflow.getWorkflowId())) {
                allowedWorkflows.add(workflow);
            }
        }

        response.put("value", allowedWorkflows);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns organizations when the caller is allowed resources, after setting each returned
     * record's type to UNDEFINED.
     */
    @GET
    @Path("/Organizations")
    public Response getOrganizations(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Organizations");

        List<Organization> allowedOrganizations = new ArrayList<>();

        for (Organization organization : schedulerApplication.getUtilizationDaoV2().getOrganizations()) {
            if (this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user)) {

                // The type is overwritten on the object from the DAO before it is serialized, so
                // this feed never reports the stored organization type.
                organization.setOrganizationType(OrganizationType.UNDEFINED.name());

                allowedOrganizations.add(organization);
            }
        }

        response.put("value", allowedOrganizations);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns licenses when the caller is allowed resources; the check is passed only the user, so
     * each license is kept or dropped by the same test.
     */
    @GET
    @Path("/Licenses")
    public Response getLicenses(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Licenses");

        List<License> allowedLicenses = new ArrayList<>();

        for (License license : schedulerApplication.getUtilizationDaoV2().getLicenses()) {
            if (this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user)) {
                allowedLicenses.add(license);
            }
        }

        response.put("value", allowedLicenses);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns utilization users: all of them for callers allowed resources, otherwise only the
     * users who submitted or last modified a job the caller may see, plus the caller themself.
     */
    @GET
    @Path("/Users")
    public Response getUsers(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Users");

        List<User> allowedUsers = new ArrayList<>();

        // This single yes/no result decides between the full list and the job-derived id set; no
        // ODATA_SERVER bypass exists here.
        boolean isAllowedAll = this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user);

        Set<String> allowedUserIds = new HashSet<>();
        if (!isAllowedAll) {
            // Every job is tested individually, so the number of policy calls grows with the job
            // count. Both the modifier id and the submitter id are added; a null id is simply
            // added to the HashSet and does not match a stored user id.
            for (Job job : this.schedulerApplication.getUtilizationDaoV2().getJobs()) {
                if (this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedJob(user, job)) {
                    allowedUserIds.add(job.getJobModifiedByUserId());
                    allowedUserIds.add(job.getJobSubmittedByUserId());
                }
            }

            // add current user so the activity -> user down tree can work correctly
            allowedUserIds.add(User.getIdFromName(user.getName(), this.schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        }

        // With isAllowedAll the id set is never built and every user passes; otherwise only users
        // whose id is in the set are kept.
        for (User utilizationUser : schedulerApplication.getUtilizationDaoV2().getUsers()) {
            if (isAllowedAll || allowedUserIds.contains(utilizationUser.getUserId())) {
                allowedUsers.add(utilizationUser);
            }
        }

        response.put("value", allowedUsers);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    /**
     * Returns activities in the date range that the caller may see, filling in a missing activity
     * key and license id on each activity returned.
     */
    @GET
    @Path("/Activities")
    public Response getActivities(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("after") String afterDate, @QueryParam("before") String beforeDate) {
        BearerUser user;

        try {
            user = this.schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        try {
            checkPermissions(user);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        }

        if (!schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
        }

        Dictionary<String, Object> response = new Hashtable<>();
        response.put("@odata.context", uriInfo.getBaseUri() + "v2/reporting/odata/$metadata#Activities");

        List<Activity> allowedActivities = new ArrayList<>();

        // In the ODATA_SERVER role every activity passes and no current user id is derived.
        // Otherwise the caller sees everything when allowed all clients, and else their own
        // activities and those on allowed matters.
        boolean isAllowedAll;
        String currentUserId = null;
        if (schedulerApplication.getConfiguration().getRole().equals(SchedulerComponent.ODATA_SERVER)) {
            isAllowedAll = true;
        } else {
            isAllowedAll = this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedAllClients(user);
            currentUserId = User.getIdFromName(user.getName(), this.schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret());
        }

        for (Activity activity : schedulerApplication.getUtilizationDaoV2().getActivitesWithDateRange(parseAfterDate(afterDate), parseBeforeDate(beforeDate))) {
            // An activity with a null user id is not matched to the current user, and falls
            // through to the matter check.
            if (isAllowedAll || (activity.getUserId() != null && activity.getUserId().equals(currentUserId)) || (activity.getMatterId() != null && activity.getMatterId().length() > 0 && this.schedulerApplication.getSecurityPolicyUtil().isUserAllowedMatterId(user, activity.getMatterId()))) {
                allowedActivities.add(activity);

                // A missing activity key is set to the matter id, which may itself be null; this
                // happens only on activities that are returned.
                if (activity.getActivityKey() == null) {
                    activity.setActivityKey(activity.getMatterId());
                }

                // A missing license id is filled from the current licence information. Any
                // exception from that lookup is swallowed, so the activity is still returned with
                // a null license id.
                if (activity.getLicenseId() == null) {
                    try {
                        activity.setLicenseId(this.schedulerApplication.getLicenceUtils().getLicenceInfo().getId());
                    } catch (Exception e) {
                        // do not throw exception
                    }
                }
            }
        }

        response.put("value", allowedActivities);

        Response serviceResponse = Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }
}
