/*
 * Exposes a REST resource that reads, replaces and tests the scheduler's product licence, and
 * keeps the licence utilities, the stored licence row and the running licence session in step with
 * it. Changes arrive from configured credentials at startup, the stored licence, or PUT requests
 * carrying credentials or a licence file; each is validated by the worker where one exists, then
 * installed in the shared licence field. trackLicenseUpdated then compares a fingerprint of that
 * field with the last one seen and, when it differs, pushes the licence to the utilities, upserts
 * it in the store and may restart the session. The worker is created only after startup
 * initialization, so startup credentials are not validated.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.workers.AutomateLicenceWorker;
import com.ralravia.automate.scheduler.workers.SchedulerLicenceSession;
import com.ralravia.automate.scheduler.workers.UtilizationUploaderLicenceSession;
import com.ralravia.automate.utils.api.automatelicense.AutomateLicence;
import com.ralravia.automate.utils.api.automatelicense.Credentials;
import com.ralravia.automate.utils.api.automatelicense.FileContents;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.Licence;
import com.ralravia.automate.utils.licence.LicenceFactory;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.Serializer;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.resources.Versionable;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.utils.utilization.License;
import com.ralravia.automate.utils.utilization.Organization;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every endpoint here produces and consumes JSON under this base path; the PUT endpoints require
 * MODIFY on the resources or licence scope, while the GET endpoints filter their output by the
 * caller's permissions.
 */
@Path("/v1/scheduler/resources/automateLicense")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AutomateLicenseResource extends Versionable implements Closeable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AutomateLicenseResource.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;

    /**
     * The licence currently in force; it is replaced wholesale by each successful update rather
     * than edited, and is shared with the worker through setRampivaLicence.
     */
    private AutomateLicenceModel rampivaLicence;
    private AutomateLicenceWorker automateLicenceWorker;
    /**
     * Starts empty so that the first trackLicenseUpdated call always sees a change, since the
     * computed fingerprint is either "N/A" or a JSON document and never the empty string.
     */
    private String previousLicenceFingerprint = "";
    /**
     * Replaced by trackLicenseUpdated whenever the licence id changes or a restart is forced; the
     * session built in the constructor is only a placeholder with no credentials and diagnostics
     * off.
     */
    private LicenceSession licenceSession;
    private SchedulerConfiguration configuration;

    /**
     * Constructor
     * @param schedulerApplication The current Scheduler application
     */
    public AutomateLicenseResource(SchedulerApplication schedulerApplication) {
        // The configuration must be read before initializeFromEnv, which looks up startup
        // credentials from it.
        this.schedulerApplication = schedulerApplication;
        configuration = schedulerApplication.getConfiguration();
        rampivaLicence = new AutomateLicenceModel();

        // The session type depends on whether the utilization upload module is licensed; the same
        // choice is repeated whenever trackLicenseUpdated rebuilds the session.
        if(schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.UTILIZATION_UPLOAD)) {
            licenceSession = new UtilizationUploaderLicenceSession(schedulerApplication, null,
                    rampivaLicence.getLicenceInfo(), Product.SCHEDULER, VersionResources.getVersion(), null, DiagnosticLevel.NONE);
        } else {
            licenceSession = new SchedulerLicenceSession(schedulerApplication, null,
                    rampivaLicence.getLicenceInfo(), Product.SCHEDULER, VersionResources.getVersion(), null, DiagnosticLevel.NONE);
        }
        schedulerApplication.getEncryptor();
        // Startup credentials are applied first; initializeFromStore then only falls back to the
        // stored licence when no credentials were set here.
        initializeFromEnv();
        initializeFromStore();

        // Created last, so the initialization above runs without a worker
        this.automateLicenceWorker = new AutomateLicenceWorker(schedulerApplication, this, rampivaLicence);
    }

    /**
     * Removes every row of each utilization table through the V2 DAO; reached only from a forced
     * session restart while the upload module is licensed, so replacing the licence starts
     * utilization data from scratch.
     */
    private void deleteAllData() {
        schedulerApplication.getUtilizationDaoV2().deleteAllorganizationV2();
        schedulerApplication.getUtilizationDaoV2().deleteAlllicenseV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllclientV2();
        schedulerApplication.getUtilizationDaoV2().deleteAlluserV2();

        schedulerApplication.getUtilizationDaoV2().deleteAlldataSetV2();
        schedulerApplication.getUtilizationDaoV2().deleteAlltransferV2();
        schedulerApplication.getUtilizationDaoV2().deleteAlltransferVolumeV2();

        schedulerApplication.getUtilizationDaoV2().deleteAlldataRepositoryV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllengineV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllexecutionProfileV2();

        schedulerApplication.getUtilizationDaoV2().deleteAlljobV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllcollectionV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllcollectionTargetV2();
        schedulerApplication.getUtilizationDaoV2().deleteAlllegalHoldV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllnoticeV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllcustodianNoticeV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllcustodianActivityV2();

        schedulerApplication.getUtilizationDaoV2().deleteAlllibraryV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllmatterV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllnuixCaseV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllrelativityWorkspaceV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllnuixCaseStatV2();

        schedulerApplication.getUtilizationDaoV2().deleteAlloperationV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllparameterV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllresourcePoolV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllserverV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllworkflowV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllsessionV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllmimeTypeV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllmimeTypeVolumeV2();

        schedulerApplication.getUtilizationDaoV2().deleteAlloperationSettingV2();

        schedulerApplication.getUtilizationDaoV2().deleteAllactivityV2();
        schedulerApplication.getUtilizationDaoV2().deleteAllconsumptionV2();
    }

    /**
     * Applies credentials found in the configuration; with the worker still null they are
     * installed without validation, so no LicenseException can come out of this call during
     * construction.
     */
    private void initializeFromEnv() {
        Credentials credentials = configuration.getAutomateLicenseCredentials();

        if ( credentials != null) {

            updateAutomateLicenseCredentialsInternal(credentials);
            trackLicenseUpdated();
        }
    }

    /**
     * Loads a stored licence only when the current one carries no credentials; any failure,
     * including a store error, is logged and swallowed so construction and clear() carry on with
     * the empty model.
     */
    private void initializeFromStore() {
        try {
            if (rampivaLicence == null || rampivaLicence.getCredentials() == null) {
                LOGGER.info("Initializing Automate Licence Location from store");
                List<AutomateLicenceModel> automateLicenses = schedulerApplication.getSchedulerConfigurationDao().getRampivaLicences();
                // With several stored licences only the first is used; with none the empty model
                // stays, and trackLicenseUpdated still runs so the utilities and session reflect
                // it.
                if (automateLicenses.size() > 0) {
                    rampivaLicence = automateLicenses.get(0); // Return the first item
                }
                trackLicenseUpdated();
            }
        } catch(Throwable t) {
            LOGGER.error("Cannot initialize license from store", t);
        }
    }

    /**
     * Method for returning the Current License Session
     * @return The current license session
     */
    public LicenceSession getLicenceSession() {
        return licenceSession;
    }

    public void trackLicenseUpdated() {
        trackLicenseUpdated(false);
    }

    /**
     * Detects real licence changes and propagates them. A forced call restarts the session even
     * when the licence id is unchanged, which the credential and file endpoints use after a
     * successful replacement.
     */
    public void trackLicenseUpdated(boolean forceStartNewSession) {
        boolean credentialsChanged = false;
        String currentLicenceFingerprint = "N/A";
        if ( rampivaLicence != null ) {
            // The fingerprint is built from a clone so that blanking the signature and status does
            // not touch the live licence; a licence that differs only in validation status or
            // signature therefore counts as unchanged.
            AutomateLicenceModel tempLicence = rampivaLicence.clone();
            if (tempLicence.getLicenceInfo() != null) {
                tempLicence.getLicenceInfo().setSignature(null);
            }
            tempLicence.setStatus(null);
            currentLicenceFingerprint = SerializationUtils.toJson(tempLicence);
        }

        // For example, after startup stores a licence with id A, a later validation that only
        // flips its status to an error yields the same JSON, so nothing below runs except the
        // fingerprint reset and the library rebuild.
        if (!currentLicenceFingerprint.equals(previousLicenceFingerprint)) {
            LOGGER.info("Detected updated LicenceInfo");
            if (rampivaLicence != null) {
                // A licence loaded from a file keeps its legacy form, which takes precedence over
                // the converted LicenceInfo when informing the licence utilities.
                if (rampivaLicence.getLegacyLicence() != null) {
                    schedulerApplication.getLicenceUtils().setLegacyLicence(rampivaLicence.getLegacyLicence());
                } else {
                    schedulerApplication.getLicenceUtils().setLicenceInfo(rampivaLicence.getLicenceInfo());
                }
                // Upsert: an update that touches zero rows means no licence is stored yet, so the
                // licence is added instead.
                if ( schedulerApplication.getSchedulerConfigurationDao().updateRampivaLicence(rampivaLicence) == 0) {
                    schedulerApplication.getSchedulerConfigurationDao().addRampivaLicence(rampivaLicence);
                }
            } else {
                schedulerApplication.getLicenceUtils().setLicenceInfo(null);
            }
            // A new session is started only for a licence with an id, and only when forced or when
            // the running session has no id or a different id; a licence without LicenceInfo, such
            // as one freshly set from unvalidated credentials, leaves the session as it is.
            if ( rampivaLicence != null && rampivaLicence.getLicenceInfo() != null
                    && rampivaLicence.getLicenceInfo().getId() != null
                    && (forceStartNewSession || licenceSession == null || licenceSession.getLicenceInfo() == null || licenceSession.getLicenceInfo().getId() == null
                            || !rampivaLicence.getLicenceInfo().getId().equals(licenceSession.getLicenceInfo().getId())) ) {
                // The old session is closed before its replacement is built so two sessions are
                // never scheduled at once.
                if (licenceSession != null) {
                    licenceSession.close();
                }

                // Diagnostic level and key are read from settings at this point, so a level just
                // set by a credential or file update is the one the new session receives.
                DiagnosticLevel diagnosticLevel = schedulerApplication.getSettingsResource().getDiagnosticLevel();
                Key key = schedulerApplication.getSettingsResource().getDiagnosticKey();
                if(schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.UTILIZATION_UPLOAD)) {
                    // Only a forced restart with the upload module licensed wipes utilization
                    // data; an id change detected without forcing keeps existing rows.
                    if ( forceStartNewSession ) {
                        deleteAllData();
                    }
                    licenceSession = new UtilizationUploaderLicenceSession(schedulerApplication, rampivaLicence.getCredentials(),
                            rampivaLicence.getLicenceInfo(), Product.SCHEDULER, VersionResources.getVersion(), key, diagnosticLevel);
                } else {
                    licenceSession = new SchedulerLicenceSession(schedulerApplication, rampivaLicence.getCredentials(),
                            rampivaLicence.getLicenceInfo(), Product.SCHEDULER, VersionResources.getVersion(), key, diagnosticLevel);
                }
                licenceSession.startSchedule();

                // Mirrors the licence, and its organization when one is set, into the utilization
                // tables with replace calls, so repeated restarts for the same id overwrite rather
                // than duplicate those rows.
                LicenceInfo licenseInfo = rampivaLicence.getLicenceInfo();
                License license = new License();
                license.setLicenseId(licenseInfo.getId());
                license.setLicenseIsActive(licenseInfo.getEnabled());
                license.setLicenseName(licenseInfo.getName());
                // Concatenating with an empty string turns the environment into text, giving
                // "null" when it is unset.
                license.setLicenseEnvironment(""+licenseInfo.getEnvironment());
                if ( licenseInfo.getOrganizationId() != null ) {
                    Organization organization = new Organization();
                    license.setOrganizationId(licenseInfo.getOrganizationId());
                    organization.setOrganizationId(licenseInfo.getOrganizationId());
                    organization.setOrganizationIsActive(licenseInfo.getEnabled());
                    organization.setOrganizationName(licenseInfo.getOrganizationName());
                    schedulerApplication.getUtilizationDaoV2().replaceOrganization(organization);
                }
                schedulerApplication.getUtilizationDaoV2().replaceLicense(license);
            }
            resetVersion();
        }

        // Recorded whether or not a change was found, so the next call compares against this
        // state.
        previousLicenceFingerprint = currentLicenceFingerprint;

        // Runs on every call, changed or not, so the allowed operations follow the current
        // licence; the library resource may not exist yet during application startup.
        LibraryResource libraryResource = schedulerApplication.getLibraryResource();
        if ( libraryResource != null ) {
            libraryResource.buildAllowedOperationsForLicense();
        }
    }

    /**
     * Method returning the current Automate License
     * @return The current Automate License
     */
    public AutomateLicenceModel getRampivaLicence() {
        return rampivaLicence;
    }

    /**
     * API Method for getting the current Automate License
     * @param user The current authenticated user
     * @param request The current HTTP Servlet request
     * @return an HTTP Response with the current Automate License
     */
    @Operation(
            tags={"Resources"},
            summary = "Get Automate license",
            operationId = "GetAutomateLicense",
            description = "Get the Automate license",
            responses = {
                    @ApiResponse(
                            description = "The Automate license",
                            content = @Content(schema = @Schema(implementation = AutomateLicence.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getRampivaLicence(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {
        // Stays null when the caller lacks VIEW, so the response body is empty rather than a 403.
        AutomateLicence allowedAutomateLicense = null;
        // setUserPermissions builds the API view of the licence together with the caller's
        // permissions, which decide what is returned below.
        AutomateLicence result = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, rampivaLicence);
        if (result.getUserPermissions().contains(Permission.VIEW)) {
            allowedAutomateLicense = result;
            allowedAutomateLicense.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
            allowedAutomateLicense.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());
        }

        // The hash of the returned object doubles as the ETag; when the cache cannot produce a
        // response for this hash and request it throws, and a fresh 200 carrying the ETag is built
        // instead.
        String lastHash = ResponseCache.getInstance().hashObject(allowedAutomateLicense);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK)
                    .header("ETag", lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedAutomateLicense)
                    .build();
        }
    }

    /**
     * API Method for getting the current Diagnostic Key
     * @param user The current authenticated user
     * @return The current Diagnostic Key
     */
    @Operation(
            tags = { "Resources" },
            summary = "Get Diagnostic Key",
            operationId = "GetDiagnosticKey",
            description = "Get the diagnostic key",
            responses = {
                    @ApiResponse(
                            description = "The Diagnostic Key",
                            content = @Content(schema = @Schema(implementation = Key.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/diagnosticKey")
    public Response getDiagnosticKey(@Parameter(hidden = true) @Auth BearerUser user) {
        AutomateLicence result = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, rampivaLicence);

        Key key = null;
        // The key is only returned to callers with VIEW_SENSITIVE; others get a 200 with a null
        // body.
        if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
            key = schedulerApplication.getSettingsResource().getDiagnosticKey();
        }
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(key)
                .build();
    }

    /**
     * API Method for updating the Automate License credentials
     * @param user The current authenticated user
     * @param licenceCredentials The new credentials
     * @return HTTP Response with updated Automate License
     */
    @Operation(
            tags={"Resources"},
            operationId = "UpdateAutomateLicenseCredentials",
            summary = "Update Automate Licence Credentials",
            description = "Update the credentials used to connect to the Automate licence service",
            responses = {
                    @ApiResponse(
                            description = "The updated Automate licence",
                            content = @Content(schema = @Schema(implementation = AutomateLicence.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/credentials")
    @PUT
    public Response updateAutomateLicenseCredentials(@Parameter(hidden = true) @Auth BearerUser user,
                                            @Parameter(description = "The updated licence credentials") Credentials licenceCredentials) {

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.AUTOMATE_LICENCE));

        // The caller needs MODIFY on either the general resources scope or the licence scope;
        // otherwise the request ends here with 403 and nothing is changed.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
        }

        // A validation failure becomes a 400 carrying the worker's message, and the current
        // licence, session and settings stay untouched.
        try {
            updateAutomateLicenseCredentialsInternal(licenceCredentials);
        } catch ( LicenseException e) {
            return getResponseFromErrorMessage(e.getMessage());
        }

        AutomateLicence result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, rampivaLicence);
        result.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
        result.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

        // A second call builds the object sent with the webhook event, so the event payload and
        // the response body are separate objects.
        AutomateLicence eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, rampivaLicence);
        eventResult.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
        eventResult.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTOMATE_LICENSE_UPDATED, eventResult, user.getName());
        // Forcing here restarts the session even if the same licence id was re-entered; with the
        // upload module licensed this also clears all utilization data.
        trackLicenseUpdated(true);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Builds a candidate licence from credentials alone; it has no LicenceInfo until the worker
     * validates it, and it becomes current only after validation and the diagnostic level checks
     * pass.
     */
    private void updateAutomateLicenseCredentialsInternal(Credentials licenceCredentials) throws LicenseException {
        AutomateLicenceModel temporaryLicence = new AutomateLicenceModel();
        temporaryLicence.setLegacyLicence(null);
        temporaryLicence.setLicenceInfo(null);
        temporaryLicence.setId("00000001-6811-44ed-9f38-c2409bccdfc4");
        // Only the licence key and id are copied from the API credentials into the service
        // credentials; the diagnostic level in the request is handled separately below.
        com.ralravia.automate.utils.licence.services.Credentials credentials = new com.ralravia.automate.utils.licence.services.Credentials();
        credentials.setLicenseKey(licenceCredentials.getLicenseKey());
        credentials.setLicenseId(licenceCredentials.getLicenseId());
        temporaryLicence.setCredentials(credentials);

        // During construction the worker is null, so startup credentials skip validation; from the
        // endpoints it is always present.
        if (automateLicenceWorker != null) {
            automateLicenceWorker.validate(temporaryLicence, true, false);
            // The worker reports its outcome through the candidate's status rather than by
            // throwing, so the status code is checked here and turned into an exception for the
            // caller.
            if (temporaryLicence.getStatus().getCode().equals(State.ERROR)) {
                throw new LicenseException(temporaryLicence.getStatus().getMessage());
            }
        }
        DiagnosticLevel diagnosticLevel = licenceCredentials.getDiagnosticLevel();
        // Credential-based licences need diagnostics on, so a missing or NONE level in the request
        // is raised to REQUIRED, with an error logged.
        if ( diagnosticLevel == DiagnosticLevel.NONE || diagnosticLevel == null ) {
            LOGGER.error("Cannot set Diagnostic Level to None with a Automate License");
            diagnosticLevel = DiagnosticLevel.REQUIRED;
        }

        schedulerApplication.getSettingsResource().setDiagnosticLevel(diagnosticLevel);
        // The running session is told the new level at once, before any restart that
        // trackLicenseUpdated might do.
        if (licenceSession != null) {
            licenceSession.setDiagnosticLevel(diagnosticLevel);
        }

        // The worker gets the new licence too, so both hold the same object afterwards.
        this.rampivaLicence = temporaryLicence;
        if (automateLicenceWorker != null) {
            automateLicenceWorker.setRampivaLicence(rampivaLicence);
        }
    }

    /**
     * API method for updating the Automate License using a License file
     * @param user The current authenticated user
     * @param fileContentsModel The new Automate License file contents
     * @return HTTP Response with the updated Automate License
     */
    @Operation(
            tags={"Resources"},
            operationId = "UpdateAutomateLicenseFile",
            summary = "Update Automate License File",
            description = "Update the Automate license from a license file",
            responses = {
                    @ApiResponse(
                            description = "The updated Automate licence",
                            content = @Content(schema = @Schema(implementation = AutomateLicence.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/file")
    @PUT
    public Response updateAutomateLicensefile(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(description = "The license file") FileContents fileContentsModel) {

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.AUTOMATE_LICENCE));

        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileContentsModel);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }
        // Contents that cannot be parsed give a null licence and a 400 with the invalid file
        // message, before any state changes.
        String fileContents = fileContentsModel.getContents();
        Licence licence = Serializer.deserializeLicence(fileContents);
        if ( licence == null) {
            return ExceptionUtils.toResponse("invalidLicenceFile", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
        }

        // A file licence keeps the parsed legacy form and has no credentials; its LicenceInfo is
        // converted from the file so the id-based session logic in trackLicenseUpdated still
        // applies.
        AutomateLicenceModel temporaryLicence = new AutomateLicenceModel();
        temporaryLicence.setLegacyLicence(licence);
        temporaryLicence.setLicenceInfo(null);
        temporaryLicence.setCredentials(null);
        temporaryLicence.setId("00000001-6811-44ed-9f38-c2409bccdfc4");

        LicenceInfo licenceInfo = LicenceFactory.getInstance().convertToLicenseInfo(licence);
        temporaryLicence.setLicenceInfo(licenceInfo);

        // Validation here runs with different flags from the credential path; as there, an error
        // status ends the request with a 400 and leaves the current licence in place.
        automateLicenceWorker.validate(temporaryLicence, false, false);
        if (temporaryLicence.getStatus().getCode().equals(State.ERROR)) {
            return getResponseFromErrorMessage(temporaryLicence.getStatus().getMessage());
        }

        // File licences run with diagnostics off, the opposite of the credential path, which never
        // allows NONE.
        DiagnosticLevel diagnosticLevel = DiagnosticLevel.NONE;

        schedulerApplication.getSettingsResource().setDiagnosticLevel(diagnosticLevel);

        this.rampivaLicence = temporaryLicence;

        automateLicenceWorker.setRampivaLicence(rampivaLicence);

        AutomateLicence result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, rampivaLicence);
        result.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
        result.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

        AutomateLicence eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, rampivaLicence);
        eventResult.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
        eventResult.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTOMATE_LICENSE_UPDATED, eventResult, user.getName());
        // As with credentials, the webhook event fires before the forced tracking call, so
        // listeners are notified before the session is restarted and utilization data is cleared.
        trackLicenseUpdated(true);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Shared by the update and test endpoints: a null message means success and yields a 200 with
     * the ok translation key and an empty map, while any message yields a 400 with that text
     * stored under the "response" key.
     */
    private Response getResponseFromErrorMessage(String errorMessage) {
        HashMap<String, String> messages = new HashMap<>();
        if (errorMessage != null) {
            messages.put("response", errorMessage);
            return ExceptionUtils.toResponse("automateLicenceError", messages, Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("automateLicenceOk", messages))
                .build();
    }

    /**
     * API method for testing the current Automate License
     * @param user The current authenticated user
     * @return HTTP Response with the test results
     */
    @Operation(
            tags={"Resources"},
            operationId = "TestAutomateLicense",
            summary = "Test Automate License",
            description = "Verify the Automate license",
            responses = {
                    @ApiResponse(
                            description = "The test response",
                            content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/test")
    @PUT
    public Response testRampivaLicence(@Parameter(hidden = true) @Auth BearerUser user) {
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.AUTOMATE_LICENCE));

        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Response.Status.FORBIDDEN);
        }

        // Validates the live licence in place, so its status is overwritten by this test; the
        // fingerprint ignores status, so a later trackLicenseUpdated does not treat this as a
        // change.
        automateLicenceWorker.validate(rampivaLicence, true, true);

        String errorMessage = null;
        // Only an error status produces a message; any other status is reported as success.
        if (rampivaLicence.getStatus().getCode().equals(State.ERROR)) {
            errorMessage = rampivaLicence.getStatus().getMessage();
        }

        Response testResult = getResponseFromErrorMessage(errorMessage);

        return testResult;
    }

    private enum Feature {
        SCHEDULER,
        LEGAL_HOLD,
        COLLECTION_ECC,
        COLLECTION_PURVIEW,
        DATA_UPLOAD,
        API_KEY,
        WEBHOOK,
        SCHEDULES,
        CUSTOM_BRANDING,
        CLOUD_RESOURCE_POOLS,
        DASHBOARD,
        NATIVE_ENGINES,
        REMOTE_ENGINES,
        JOB_SIDE_SCRIPTING,
        NUIX_DISCOVER,
        RELATIVITY_REVIEW,
        NUIX_NLP
    }

    /**
     * Cleanup current Automate License resources
     */
    @Override
    public void close() {
        // Does nothing once the session has been closed and cleared, so repeated calls are
        // harmless.
        if ( licenceSession != null) {
            try {
                try {
                    // The exception exists only so the info log carries a stack trace showing
                    // where close was called from; it is caught immediately and never leaves the
                    // method.
                    throw new LicenseException("Closing Automate License Resource");
                } catch (LicenseException e){
                    LOGGER.info("Closing session",e);
                    licenceSession.close();
                }
            } catch (Exception e) {
                LOGGER.error("Cannot close license session", e);
            }
            licenceSession = null;
        }
    }

    /**
     * Method for clearing/deleting the current Automate License
     */
    public void clear() {
        // Closes the running session before the stored licence is deleted; the field keeps the
        // closed session until trackLicenseUpdated replaces it.
        if (licenceSession != null) {
            licenceSession.close();
        }
        schedulerApplication.getSchedulerConfigurationDao().deleteRampivaLicence();
        // Starting from an empty model with no credentials makes initializeFromStore re-read the
        // store, and its trackLicenseUpdated call sees the changed fingerprint and pushes the
        // result to the licence utilities.
        rampivaLicence = new AutomateLicenceModel();

        initializeFromStore();
    }
}
