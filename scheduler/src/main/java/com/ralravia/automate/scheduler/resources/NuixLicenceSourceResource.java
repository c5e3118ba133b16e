package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.ClsUtils;
import com.ralravia.automate.scheduler.workers.NuixLicenceSourceWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.ralravia.automate.utils.models.api.nuixlicensesource.NuixLicenseSourceSubmission;
import com.ralravia.automate.utils.models.api.nuixlicensesource.RelayType;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.resources.Versionable;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The {@link NuixLicenceSourceResource} class manages Engine license source resources.
 */
@Path("/v1/scheduler/resources/nuixLicenseSource")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NuixLicenceSourceResource extends Versionable
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceResource.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;
    private Map<String, NuixLicenseSourceModel> nuixLicenceSources;
    private Map<String, NuixLicenceSourceWorker> nuixLicenceWorkers;

    /**
     * The constructor for creating a new {@link NuixLicenceSourceResource}.
     *
     * @param schedulerApplication conveying a {@link SchedulerApplication}, which is used to obtain
     *                             the configuration, store and services for managing Engine licences.
     */
    public NuixLicenceSourceResource(SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
        // TreeMap keeps the sources ordered by ID. It has no synchronisation, so concurrent
        // requests share these maps without any locking shown here.
        nuixLicenceSources = new TreeMap<>();
        nuixLicenceWorkers = new TreeMap<>();

        // Configuration is loaded before the store, so a configured CLS source takes priority: a
        // stored source with the same ID is skipped.
        initializeNuixLicenceSourcesFromConfiguration();
        initializeNuixLicenceSourcesFromStore();
        // The version is reset after both loads, so it reflects the full initial set of sources.
        resetVersion();
    }

    /**
     * Initializes the CLS Engine licence source from configuration, if one is configured.
     * The initialized {@link NuixLicenseSourceModel} is added to the maintained licence sources along with its worker.
     */
    public void initializeNuixLicenceSourcesFromConfiguration()
    {
        NuixLicenseSourceModel nuixClsLicenseSource = schedulerApplication.getConfiguration().getNuixClsLicenseSource();
        if (nuixClsLicenseSource != null)
        {
            nuixClsLicenseSource.setStatus(new Status());
            nuixClsLicenseSource.getStatus().reset();
            nuixClsLicenseSource.setVersion(UidUtils.getRandom());
            // A configured source with no password starts in an error state asking for the
            // password to be re-entered, but it still gets a worker.
            if (nuixClsLicenseSource.getPassword() == null || nuixClsLicenseSource.getPassword().length() == 0)
                nuixClsLicenseSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));

            nuixLicenceSources.put(nuixClsLicenseSource.getId(), nuixClsLicenseSource);
            nuixLicenceWorkers.put(nuixClsLicenseSource.getId(), new NuixLicenceSourceWorker(schedulerApplication, nuixClsLicenseSource));
        }
    }

    /**
     * Initializes the Engine licence sources from the store, skipping those whose ID is already present.
     * Each initialized {@link NuixLicenseSourceModel} is added to the maintained licence sources along with its worker.
     */
    public void initializeNuixLicenceSourcesFromStore()
    {
        LOGGER.info("Initializing Engine Licence Location from store");

        List<NuixLicenseSourceModel> nuixLicenceSources = schedulerApplication.getSchedulerConfigurationDao().getNuixLicenceSources();
        for (NuixLicenseSourceModel nuixLicenseSource : nuixLicenceSources)
        {
            // Status and version are reset even for sources skipped as duplicates. This has no
            // effect, because those objects are never kept.
            nuixLicenseSource.setStatus(new Status());
            nuixLicenseSource.getStatus().reset();
            nuixLicenseSource.setVersion(UidUtils.getRandom());

            if (!this.nuixLicenceSources.containsKey(nuixLicenseSource.getId()))
            {
                this.nuixLicenceSources.put(nuixLicenseSource.getId(), nuixLicenseSource);
                // Only NMS and CLS sources need a password. A null source type would throw here.
                if ((nuixLicenseSource.getSourceType().equals(SourceType.NMS) || nuixLicenseSource.getSourceType().equals(SourceType.CLS)) &&
                        (nuixLicenseSource.getPassword() == null || nuixLicenseSource.getPassword().length() == 0))
                    nuixLicenseSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));

                nuixLicenceWorkers.put(nuixLicenseSource.getId(), new NuixLicenceSourceWorker(schedulerApplication, nuixLicenseSource));
            }
        }
    }

    /**
     * Gets the current list of Engine licence sources.
     *
     * @return {@link Collection} of {@link NuixLicenseSourceModel}s that are configured in the Scheduler.
     */
    public Collection<NuixLicenseSourceModel> getNuixLicenceSources()
    {
        return nuixLicenceSources.values();
    }

    /**
     * Gets the Engine Licence with the specified ID.
     *
     * @param id Engine Licence ID.
     * @return {@link NuixLicenseSourceModel} for the specified ID, or {@code null} if no such
     * licence exists.
     */
    public NuixLicenseSourceModel getNuixLicenceSource(String id)
    {
        return nuixLicenceSources.get(id);
    }

    /**
     * Gets a list of all Engine licence sources the user is allowed to view.
     *
     * @param user           conveying the {@link BearerUser} to use for viewing the licence sources.
     * @param httpServletRequest conveying the {@link HttpServletRequest} of the {@param user}.
     * @return {@link Response} containing ETag with the specified {@param user}'s {@link BearerUser#getShortSessionId()},
     * along with the {@link NuixLicenseSource} objects, or the cached response if the {@param user}'s
     * cached {@link NuixLicenseSource} data is up-to-date.
     */
    @Operation(tags = "Resources",
            operationId = "GetEngineLicenseSources",
            summary = "Get Engine License Sources",
            description = "Get full information of all Engine license sources",
            responses = @ApiResponse(description = "The list of Engine license sources",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = NuixLicenseSource.class))))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getNuixLicenceSources(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(hidden = true) @Context HttpServletRequest httpServletRequest)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The ETag is the last-modified value joined to the session ID by a hyphen, for example
        // 1700-abc. This makes cached lists specific to each user, since the visible set depends
        // on that user's permissions.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NUIX_LICENSE_SOURCES, "");

        try
        {
            return ResponseCache.getInstance().getResponse(lastModified, httpServletRequest, user.getShortSessionId());
        }
        catch (CacheException exc)
        {
            List<NuixLicenseSource> allowedNuixLicenceSources = new ArrayList<>();
            // Only sources the user may view are returned. The list is sorted by name so the
            // response order is stable, unlike the ID order of the map.
            for (NuixLicenseSourceModel licenceSource : nuixLicenceSources.values())
            {
                NuixLicenseSource result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, licenceSource);
                if (result.getUserPermissions().contains(Permission.VIEW))
                    allowedNuixLicenceSources.add(result);
            }

            SortingUtils.sortList(allowedNuixLicenceSources, NuixLicenseSource::getName);

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedNuixLicenceSources)
                    .build();
        }
    }

    /**
     * Adds a new Engine licence source.
     *
     * @param user                conveying the {@link BearerUser} to use for checking its {@link Permission#MODIFY} to the {@link BuiltInScopeIdentifiers#RESOURCES} scope.
     * @param nuixLicenseSource the {@link NuixLicenseSourceSubmission} to add.
     * @return {@link Response} conveying the added {@link NuixLicenseSource}, {@code 403 - Forbidden} response if the user is not allowed to
     * add Engine licence sources, or {@code 400 - Bad Request} if the name is empty or a licence source with the same name already exists.
     */
    @Operation(tags = "Resources",
            operationId = "AddEngineLicenseSource",
            summary = "Add Engine License Source",
            description = "Add a new Engine license source",
            responses = {
                    @ApiResponse(description = "The Engine license source that was added",
                            content = @Content(schema = @Schema(implementation = NuixLicenseSource.class))),
                    @ApiResponse(responseCode = "400",
                            description = "An Engine license source with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNuixLicenceSource(@Parameter(hidden = true) @Auth BearerUser user,
                                         @Parameter(description = "The license source to add",
                                                 schema = @Schema(implementation = NuixLicenseSourceSubmission.class))
                                         final NuixLicenseSourceModel nuixLicenseSource)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

        if (!(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(
                user.getIdentifiers(),
                resourceIdentifiers,
                Permission.MODIFY)))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), nuixLicenseSource);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }
        // The first source added to an empty set always gets this fixed ID, and any later one gets
        // a random ID. Because configuration and store are loaded first, this fixed ID is used
        // only when neither supplied a source.
        if (nuixLicenceSources.size() == 0)
            nuixLicenseSource.setId("1000b202-0001-45ef-9ba7-24ad5deb779d");
        else
            nuixLicenseSource.setId(UidUtils.getRandom());
        nuixLicenseSource.setDefaults();
        nuixLicenseSource.setVersion(UidUtils.getRandom());

        FormattingUtils.trimAllStrings(nuixLicenseSource);

        // Strings are already trimmed above, so this catches both null names and names made only
        // of whitespace.
        if (nuixLicenseSource.getName() == null || nuixLicenseSource.getName().trim().length() == 0)
        {
            return ExceptionUtils.toResponse("invalidLicenceName", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }

        for (NuixLicenseSourceModel existingNuixLicenseSource : nuixLicenceSources.values())
        {
            // Names must be unique, compared exactly. An existing source with a null name would
            // throw here.
            if (existingNuixLicenseSource.getName().equals(nuixLicenseSource.getName()))
                return ExceptionUtils.toResponse("nuixLicenceSourceExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }

        if (nuixLicenseSource.getWhitelistedCertFingerprints() != null)
        {
            nuixLicenseSource.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(nuixLicenseSource.getWhitelistedCertFingerprints()));
        }

        // The in-memory maps are updated before the store, so a failure in the store call leaves
        // the source in memory but not persisted.
        nuixLicenceSources.put(nuixLicenseSource.getId(), nuixLicenseSource);
        nuixLicenceWorkers.put(nuixLicenseSource.getId(), new NuixLicenceSourceWorker(schedulerApplication, nuixLicenseSource));
        schedulerApplication.getSchedulerConfigurationDao().addNuixLicenceSource(nuixLicenseSource);

        NuixLicenseSource eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, nuixLicenseSource);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_ADDED, eventResult, user.getName());

        NuixLicenseSource result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, nuixLicenseSource);

        // Both the resource version and the cache key are reset, so clients holding an older ETag
        // get a fresh list on their next GET.
        resetVersion();
        ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Updates the specified Engine licence source.
     *
     * @param user                     conveying the {@link BearerUser} to use for checking its {@link Permission#MODIFY} to the {@link BuiltInScopeIdentifiers#RESOURCES} scope.
     * @param nuixLicenceSourceId    the ID of the Engine licence to update.
     * @param updatingNuixLicenceSource the {@link NuixLicenseSourceSubmission} to update.
     * @return {@link Response} indicating the status of the request, where {@code 403 - Forbidden} response
     * will be returned if the user is not allowed to modify Engine licence sources.
     */
    @Operation(tags = "Resources",
            operationId = "UpdateEngineLicenseSource",
            summary = "Update Engine License Source",
            description = "Update the Engine license source with the specified ID",
            responses = @ApiResponse(description = "The updated Engine license source",
                    content = @Content(schema = @Schema(implementation = NuixLicenseSource.class)))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{nuixLicenceSourceId}")
    @PUT
    public Response updateNuixLicenceSource(@Parameter(hidden = true) @Auth BearerUser user,
                                            @Parameter(description = "The ID of the Engine license source to update")
                                            @PathParam("nuixLicenceSourceId") String nuixLicenceSourceId,
                                            @Parameter(description = "The information to update the license source with",
                                                    schema = @Schema(implementation = NuixLicenseSourceSubmission.class))
                                            final NuixLicenseSourceModel updatingNuixLicenceSource)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

        if (!(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(
                user.getIdentifiers(),
                resourceIdentifiers,
                Permission.MODIFY)))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), nuixLicenceSourceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        NuixLicenseSourceModel originalLicenceSource = nuixLicenceSources.get(nuixLicenceSourceId);
        if (originalLicenceSource == null)
            return ExceptionUtils.toResponse("invalidNuixLicenceSourceId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);

        FormattingUtils.trimAllStrings(updatingNuixLicenceSource);

        // Check name
        if (updatingNuixLicenceSource.getName() != null)
        {
            // The source being edited is skipped, so keeping its own name is not counted as a
            // clash. The comparison is exact and case-sensitive.
            for (NuixLicenseSourceModel existingNuixLicenceSource : nuixLicenceSources.values())
            {
                if (existingNuixLicenceSource.getId().equals(nuixLicenceSourceId))
                    continue;

                if (updatingNuixLicenceSource.getName().equals(existingNuixLicenceSource.getName()))
                    return ExceptionUtils.toResponse("nuixLicenceSourceSameName", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
            }

            originalLicenceSource.setName(updatingNuixLicenceSource.getName());
        }

        // Check description
        if (updatingNuixLicenceSource.getDescription() != null)
            originalLicenceSource.setDescription(updatingNuixLicenceSource.getDescription());

        // Ensure correct relayType is set

        switch (originalLicenceSource.getSourceType())
        {
            case NMS:
                if (originalLicenceSource.getRelayType() == null)
                {
                    originalLicenceSource.setRelayType(RelayType.NONE);
                }
                break;
            case CLS:
            case DONGLE:
                originalLicenceSource.setRelayType(null);
                break;
        }

        // We still overwrite with what's provided if value was provided
        if (updatingNuixLicenceSource.getRelayType() != null)
        {
            originalLicenceSource.setRelayType(updatingNuixLicenceSource.getRelayType());
        }

        // Overwrite filter if one was provided
        if (updatingNuixLicenceSource.getFilter() != null)
        {
            originalLicenceSource.setFilter(updatingNuixLicenceSource.getFilter());
        }

        // Check username
        if (updatingNuixLicenceSource.getUsername() != null)
            originalLicenceSource.setUsername(updatingNuixLicenceSource.getUsername());


        // Check server name
        // Reset password since changing NMS location invalidates password
        if (updatingNuixLicenceSource.getServerName() != null)
        {
            // A different server name drops the stored password, so the caller must send a new
            // one. The password step further down runs after this, so a password supplied in the
            // same request is kept.
            if (!updatingNuixLicenceSource.getServerName().equals(originalLicenceSource.getServerName()))
                originalLicenceSource.setPassword(null);
            originalLicenceSource.setServerName(updatingNuixLicenceSource.getServerName());
        }


        // Check server port
        // Reset password since changing NMS location invalidates password
        if (updatingNuixLicenceSource.getServerPort() != null)
        {
            // The same rule as for the server name applies to the port. The equals call runs on
            // the submitted port, so a stored port of null counts as a change.
            if (!updatingNuixLicenceSource.getServerPort().equals(originalLicenceSource.getServerPort()))
                originalLicenceSource.setPassword(null);
            originalLicenceSource.setServerPort(updatingNuixLicenceSource.getServerPort());
        }


        // Check White list
        // Reset password since changing the certificate whitelist requires a new password
        if (updatingNuixLicenceSource.getWhitelistedCertFingerprints() != null)
        {
            // The whitelist is compared by its JSON form after normalising. Fingerprints that
            // differ only in format therefore keep the password, while any real change in the set
            // clears it.
            Set<String> newWhitelist = FormattingUtils.normalizeCertificateFingerprints(updatingNuixLicenceSource.getWhitelistedCertFingerprints());
            String newFingerprint = SerializationUtils.toJson(newWhitelist);
            String oldFingerprint = SerializationUtils.toJson(originalLicenceSource.getWhitelistedCertFingerprints());

            // Check if serialized fingerprint has changed
            if (!newFingerprint.equals(oldFingerprint))
                originalLicenceSource.setPassword(null);

            originalLicenceSource.setWhitelistedCertFingerprints(newWhitelist);
        }

        // Check password
        if (updatingNuixLicenceSource.getPassword() != null)
            originalLicenceSource.setPassword(updatingNuixLicenceSource.getPassword());

        originalLicenceSource.setVersion(UidUtils.getRandom());
        // Profiles are cleared on every update, whatever fields changed.
        originalLicenceSource.setProfiles(null);

        // NMS and CLS sources are only OK once a password is set.
        if (originalLicenceSource.getSourceType().equals(SourceType.NMS) || originalLicenceSource.getSourceType().equals(SourceType.CLS))
        {
            if (originalLicenceSource.getPassword() == null || originalLicenceSource.getPassword().length() == 0)
                originalLicenceSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
            else
                originalLicenceSource.getStatus().resetOk();
        }
        else
        {
            originalLicenceSource.getStatus().resetOk();
        }

        // When the update touches no stored row, the source is added to the store instead, so one
        // held only in memory, such as the CLS source taken from configuration, is persisted on
        // its first edit.
        if (schedulerApplication.getSchedulerConfigurationDao().updateNuixLicenceSource(originalLicenceSource) == 0)
        {
            schedulerApplication.getSchedulerConfigurationDao().addNuixLicenceSource(originalLicenceSource);
        }

        // The edited source is tested at once with events enabled. The result of this test is
        // ignored here, but the test may write its outcome into the source's status, overriding
        // the status set just above.
        testDraftNuixLicense(originalLicenceSource, true);

        // The old worker is closed before its replacement is put under the same ID, so two workers
        // never run for one source at once. A failure to close is only logged and does not stop
        // the update.
        NuixLicenceSourceWorker previousWorker = nuixLicenceWorkers.remove(nuixLicenceSourceId);
        try
        {
            previousWorker.close();
        }
        catch (IOException e)
        {
            LOGGER.warn("Cannot close previous client");
        }
        nuixLicenceWorkers.put(nuixLicenceSourceId, new NuixLicenceSourceWorker(schedulerApplication, originalLicenceSource));

        NuixLicenseSource result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLicenceSource);

        resetVersion();
        ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");

        NuixLicenseSource eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLicenceSource);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_MODIFIED, eventResult, user.getName());
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Tests if the draft Engine licence source is valid.  The status of a matching existing licence source is set by this method.
     *
     * @param user          conveying the {@link BearerUser} to use for checking its {@link Permission#MODIFY} to the {@link BuiltInScopeIdentifiers#RESOURCES} scope.
     * @param licenseSource - the draft {@link NuixLicenseSourceSubmission} to test.
     * @return {@link Response} with the {@link TranslationResponseStatus} specifying the status, or {@code 403 - Forbidden}
     * response if user cannot access the resources scope.
     */
    @Operation(tags = "Resources",
            operationId = "TestDraftEngineLicenseSource",
            summary = "Test Draft Engine License Source",
            description = "Attempt to connect to the license source and verify filter",
            responses = @ApiResponse(description = "The test response",
                    content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class)))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/test")
    @POST
    public Response testDraftNuixLicense(@Parameter(hidden = true) @Auth BearerUser user,
                                         @Parameter(description = "The draft License Source to test",
                                                 schema = @Schema(implementation = NuixLicenseSourceSubmission.class))
                                         final NuixLicenseSourceModel licenseSource)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

        if (!(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(
                user.getIdentifiers(),
                resourceIdentifiers,
                Permission.MODIFY)))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), licenseSource);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        NuixLicenseSourceModel originalLicenceSource = null;
        boolean sameScope = false;
        // The stored password is reused only when the draft matches an existing source on username
        // and type, and for non-CLS types also on server name and port. Otherwise a changed target
        // could be tested with credentials kept for another location. A null stored username,
        // server name or port would throw here.
        if (licenseSource.getId() != null)
        {
            originalLicenceSource = nuixLicenceSources.get(licenseSource.getId());
            if (originalLicenceSource != null)
            {
                if (originalLicenceSource.getUsername().equals(licenseSource.getUsername()) &&
                        originalLicenceSource.getSourceType().equals(licenseSource.getSourceType()))
                {
                    if (originalLicenceSource.getSourceType().equals(SourceType.CLS))
                    {
                        sameScope = true;
                    }
                    else if (originalLicenceSource.getServerName().equals(licenseSource.getServerName()) &&
                            originalLicenceSource.getServerPort().equals(licenseSource.getServerPort()))
                    {
                        sameScope = true;
                    }
                }
            }
        }

        // Reuse the stored password when the draft targets the same scope and none was provided
        if (sameScope && licenseSource.getPassword() == null)
            licenseSource.setPassword(originalLicenceSource.getPassword());

        // Normalising happens before the test, so the test client checks against the same form
        // that is saved on add and update.
        licenseSource.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(licenseSource.getWhitelistedCertFingerprints()));

        // Events are triggered only when the draft matches an existing source's scope, so testing
        // an unrelated draft raises no events.
        Response testResult = testDraftNuixLicense(licenseSource, sameScope);

        // The draft's status is copied onto the matching stored source even when the scopes
        // differ.
        if (originalLicenceSource != null)
        {
            originalLicenceSource.setStatus(licenseSource.getStatus());
        }

        return testResult;
    }

    /**
     * Tests the Engine licence source by connecting to it, depending on its source type.
     * Only CLS and NMS sources are supported; any other type results in a {@code 400 - Bad Request} response.
     *
     * @param licenseSource - the {@link NuixLicenseSourceModel} to test.
     * @param triggerEvents - whether the test may trigger events.
     * @return {@link Response} with the {@link TranslationResponseStatus} specifying the status.
     */
    private Response testDraftNuixLicense(NuixLicenseSourceModel licenseSource, boolean triggerEvents)
    {
        try
        {
            HashMap<String, String> messages = new HashMap<>();
            // DONGLE and any other type fall through to the unsupported response. A null source
            // type throws and is reported through the catch below as a Bad Request.
            switch (licenseSource.getSourceType())
            {
                case NMS:
                    if (licenseSource.getPassword() != null && licenseSource.getPassword().length() != 0)
                    {
                        // Each NMS test builds its own client named after the source ID with a
                        // -test suffix, using the draft's whitelist rather than the stored one.
                        Client client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
                                "NuixLicenseSourceWorker-" + licenseSource.getId() + "-test",
                                licenseSource.getWhitelistedCertFingerprints(),
                                schedulerApplication,
                                schedulerApplication.getConfiguration());

                        messages.put("response", schedulerApplication.getNmsUtils().testLicenceSource(
                                licenseSource,
                                client,
                                triggerEvents));
                        return Response.status(Response.Status.OK)
                                .type(MediaType.APPLICATION_JSON_TYPE)
                                .entity(new TranslationResponseStatus("nuixLicenseSourceOk", messages))
                                .build();
                    }
                    else throw new IOException(iu.getString("LicenseUtils.ReenterPassword"));

                case CLS:
                    if (licenseSource.getPassword() != null && licenseSource.getPassword().length() != 0)
                    {
                        messages.put("response", ClsUtils.testLicenceSource(
                                licenseSource,
                                triggerEvents));
                        return Response.status(Response.Status.OK)
                                .type(MediaType.APPLICATION_JSON_TYPE)
                                .entity(new TranslationResponseStatus("nuixLicenseSourceOk", messages))
                                .build();
                    }
                    else throw new IOException(iu.getString("LicenseUtils.ReenterPassword"));
            }

            messages.put("message", "Unsupported license type " + licenseSource.getSourceType());
            return ExceptionUtils.toResponse("nuixLicenseSourceError", messages, null, Response.Status.BAD_REQUEST);
        }
        catch (Exception e)
        {
            LOGGER.error("Cannot test Engine License Source", e);
            return ExceptionUtils.toResponse("nuixLicenseSourceError", (HashMap<String, String>) null, e, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Tests if the Engine licence source is valid.  The status is set by this method.
     *
     * @param user                   conveying the {@link BearerUser} to use for checking its {@link Permission#MODIFY} to the {@link BuiltInScopeIdentifiers#RESOURCES} scope.
     * @param nuixLicenceSourceId the ID of the Engine licence source.
     * @return {@link Response} with the {@link TranslationResponseStatus} specifying the status, or {@code 403 - Forbidden}
     * response if user cannot access the resources scope.
     */
    @Operation(tags = "Resources",
            operationId = "TestEngineLicenseSource",
            summary = "Test Engine License Source",
            description = "Attempt to connect to the license source and verify filter",
            responses = @ApiResponse(description = "The test response",
                    content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class)))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{nuixLicenceSourceId}/test")
    @PUT
    public Response testNuixLicense(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(description = "The ID of the License Source to test")
                                    @PathParam("nuixLicenceSourceId") String nuixLicenceSourceId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

        if (!(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(
                user.getIdentifiers(),
                resourceIdentifiers,
                Permission.MODIFY)))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), nuixLicenceSourceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        NuixLicenseSourceModel licenseSource = nuixLicenceSources.get(nuixLicenceSourceId);
        if (licenseSource == null)
            return ExceptionUtils.toResponse("invalidNuixLicenceSourceId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);

        // The cache is invalidated before the test runs, since the test may change the status
        // shown in the list.
        ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");
        return testDraftNuixLicense(licenseSource, true);
    }

    /**
     * Removes the Engine licence source with the specified ID.
     *
     * @param user                   conveying the {@link BearerUser} to use for checking its {@link Permission#MODIFY} to the {@link BuiltInScopeIdentifiers#RESOURCES} scope.
     * @param nuixLicenceSourceId the ID of the Engine licence to delete.
     * @return {@link Response} with {@link TranslationResponseStatus} indicating the status, {@code 403 - Forbidden} response if user cannot access
     * the resources scope, or {@code 404 - Not Found} if the {@param nuixLicenceSourceId} is not found.
     */
    @Operation(tags = "Resources",
            operationId = "DeleteEngineLicenseSource",
            summary = "Delete Engine License Source",
            description = "Delete the Engine license source with the specified ID",
            responses = {
                    @ApiResponse(description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "404",
                            description = "Cannot find Engine license source with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{nuixLicenceSourceId}")
    @DELETE
    public Response deleteNuixLicenseSource(@Parameter(hidden = true) @Auth BearerUser user,
                                            @Parameter(description = "The ID of the Engine license source to delete")
                                            @PathParam("nuixLicenceSourceId") String nuixLicenceSourceId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

        if (!(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(
                user.getIdentifiers(),
                resourceIdentifiers,
                Permission.MODIFY)))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), nuixLicenceSourceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // The source and its worker are removed before the not-found check. An ID that has a
        // worker but no source still has that worker closed, and the call then returns 404.
        NuixLicenseSourceModel deletedLicenceSource = nuixLicenceSources.remove(nuixLicenceSourceId);
        NuixLicenceSourceWorker worker = nuixLicenceWorkers.remove(nuixLicenceSourceId);
        if (worker != null)
        {
            try
            {
                worker.close();
            }
            catch (IOException e)
            {
                // When the source is null this message contains the text null; the delete goes on
                // regardless.
                LOGGER.error(deletedLicenceSource + " cannot close", e);
            }
        }

        if (deletedLicenceSource == null)
            return ExceptionUtils.toResponse(
                    "nuixLicenceSourceNotFound",
                    new HashMap<String, String>()
                    {
                        {
                            put("nuixLicenceSourceId", nuixLicenceSourceId);
                        }
                    },
                    Response.Status.NOT_FOUND);

        // The store is updated only for a source that was found. The webhook receives the removed
        // model with the caller's permissions applied.
        schedulerApplication.getSchedulerConfigurationDao().deleteNuixLicenceSources(nuixLicenceSourceId);
        NuixLicenseSource eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedLicenceSource);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_DELETED, eventResult, user.getName());

        resetVersion();
        ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("nuixLicenceSourceDeleted"))
                .build();
    }
}
