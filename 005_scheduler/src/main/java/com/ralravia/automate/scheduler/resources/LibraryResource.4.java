package com.ralravia.automate.scheduler.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrarySubmission;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.formbuilder.DateEpochMillisAdapter;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesProducer;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormConfiguration;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldProcessor;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.workflow.core.execution.operations.OcrOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.serialization.OperationListAdapter;
import com.ralravia.automate.workflow.core.execution.workflow.OperationList;
import com.ralravia.automate.workflow.core.utils.general.OperationUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource {
    /**
     * Class-wide logger; buildAllowedOperationsForLicense uses it to record a failure to build the
     * form configurations.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;
	/**
	 * In-memory view of all libraries keyed by id. Every endpoint reads and writes this map first
	 * and then mirrors the change through the workflow library DAO.
	 */
	private Map<String, WorkflowLibrary> libraries;
    /**
     * Workflows per library, keyed by library id and then by workflow key. Every library in the
     * libraries map is expected to have an entry here, even an empty one, because
     * deleteWorkflowLibrary reads it without a null check.
     */
    private Map<String, Map<String, Workflow>> libraryWorkflows;

	//Internal method to add library without checking permissions.
	public Response addWorkflowLibraryInternal(BearerUser user, WorkflowLibrary workflowLibrary, HttpServletRequest request) {
        if (workflowLibrary.getId() == null) {
            workflowLibrary.setId(UidUtils.getRandom());
        }
        // Captured after the id is assigned so the audit event always refers to the id that was
        // stored.
        String libraryId = workflowLibrary.getId();

        workflowLibrary.setDefaults();
        FormattingUtils.trimAllStrings(workflowLibrary);
        libraries.put(workflowLibrary.getId(), workflowLibrary);
        // Gives the new library an empty workflow map, which keeps the per-library workflow
        // invariant that deletion depends on.
        libraryWorkflows.put(workflowLibrary.getId(), new HashMap<>());
        schedulerApplication.getWorkflowLibraryDao().addLibrary(workflowLibrary);

        // Read back from the map so the rest of the method works on the stored instance. The else
        // branch runs only if the map no longer holds that id.
        WorkflowLibrary createdLibrary = libraries.get(workflowLibrary.getId());

        if (createdLibrary != null) {
            StringBuilder details = new StringBuilder();

            if (createdLibrary.getName() != null ) {
                details.append(iu.getFormattedString("LibraryResource.Details.Name", createdLibrary.getName()));
            }

            if (createdLibrary.getDescription() != null && createdLibrary.getDescription().trim().length() > 0) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("LibraryResource.Details.Description", createdLibrary.getDescription()));
            }

            // Only an explicit non-TRUE enabled flag is audited as disabled. A null flag adds no
            // detail line.
            if (createdLibrary.getEnabled() != null && createdLibrary.getEnabled() != Boolean.TRUE) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getString("LibraryResource.Details.Disabled"));
            }

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    libraryId,
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.LIBRARY_ADDED,
                    details.toString(),
                    ResourceUtils.getRemoteIpAddresses(request)
            ));

            this.updateLibraryUtilization(createdLibrary);

            // The library list caches are keyed with an empty id, so these resets clear the whole
            // list for both the full and the enabled-only variants.
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");

            WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdLibrary);
            // The permissions are computed a second time for the webhook payload. The response
            // entity and the event entity are built by separate calls.
            WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdLibrary);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_ADDED, eventResult, user.getName());

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        } else {
            return ExceptionUtils.toResponse(
                    "libraryIdDoesNotExist",
                    new HashMap<String, String>() {{
                        put("libraryWorkflowModel", "");
                    }}, Response.Status.NOT_FOUND
            );
        }
    }

	@io.swagger.v3.oas.annotations.Operation(
	    tags = "Workflow Libraries",
	    operationId = "UpdateWorkflowLibrary",
	    summary = "Update Library",
	    description = "Update the library with the specified ID",
	    responses = {
	        @ApiResponse(
	            description =  "The updated library",
	            content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))
	        ),
	        @ApiResponse(
	            responseCode = "400",
	            description = "Library name is missing, or a library with the same name already exists"
	        )
	    }
	)
	@SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @PUT
    public Response updateWorkflowLibrary(
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
        @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library to update") @PathParam("libraryId") String libraryId,
        @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the library with", schema = @Schema(implementation = WorkflowLibrarySubmission.class)) WorkflowLibrary workflowLibrary
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The license is asserted before the lookup, so an unlicensed call fails even when the id
        // is unknown. An unknown id returns 400 here, not 404.
        WorkflowLibrary originalLibrary = libraries.get(libraryId);

        if (originalLibrary == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindLibrary",
                    new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}, Response.Status.BAD_REQUEST
            );
        }

        // Permission is checked against the stored library, before any of the submitted fields can
        // affect the outcome. System bearer users skip the MODIFY check.
        WorkflowLibrary originalWithPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLibrary);
        if (!(user instanceof SystemBearerUser) && !originalWithPermissions.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }

        // Fields left null in the submission keep their current values, so a PUT request acts as a
        // partial update for name, description and enabled.
        if (workflowLibrary.getName() == null) {
            workflowLibrary.setName(originalLibrary.getName());
        }
        if (workflowLibrary.getDescription() == null) {
            workflowLibrary.setDescription(originalLibrary.getDescription());
        }
        if (workflowLibrary.getEnabled() == null) {
            workflowLibrary.setEnabled(originalLibrary.getEnabled());
        }

        // This runs after the merge, so it rejects only an explicitly empty name. The check
        // happens before trimming, so a name of only spaces is not caught here.
        if (workflowLibrary.getName().length() == 0) {
            return ExceptionUtils.toResponse("libraryNameMissing", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
        }

        // Library names must be unique ignoring case, and the library being updated is excluded
        // from the check. For example, renaming "Alpha" to "ALPHA" on the same id is allowed.
        for (WorkflowLibrary existingLibrary : libraries.values()) {
            if (existingLibrary.getName().equalsIgnoreCase(workflowLibrary.getName()) && !existingLibrary.getId().equals(libraryId)) {
                return ExceptionUtils.toResponse("libraryNamedExists", new HashMap<String, String>() {{
                    put("existingLibraryModel", existingLibrary.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // The path id always wins over any id in the body, so a submission cannot move the library
        // to another key.
        workflowLibrary.setId(libraryId);
        FormattingUtils.trimAllStrings(workflowLibrary);
        // The submitted object replaces the stored one entirely. Fields merged above survive, but
        // any other field the submission did not carry is not copied from the original.
        libraries.put(libraryId, workflowLibrary);
        schedulerApplication.getWorkflowLibraryDao().updateLibrary(workflowLibrary);

        WorkflowLibrary updatedWorkflowLibrary = libraries.get(libraryId);

        if (updatedWorkflowLibrary == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindLibrary",
                    new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}, Response.Status.BAD_REQUEST
            );
        }

        WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        } else {
            StringBuilder details = new StringBuilder();

            // Audit details list only the fields whose submitted value differs from the original.
            // When nothing changed, no audit event is written, but the webhook and cache resets
            // still run.
            if (workflowLibrary.getName() != null && !workflowLibrary.getName().equals(originalLibrary.getName())) {
                details.append(iu.getFormattedString("LibraryResource.Details.Name", updatedWorkflowLibrary.getName()));
            }

            if (workflowLibrary.getDescription() != null && !workflowLibrary.getDescription().equals(originalLibrary.getDescription())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("LibraryResource.Details.Description", updatedWorkflowLibrary.getDescription()));
            }

            if (workflowLibrary.getEnabled() != null && !workflowLibrary.getEnabled().equals(originalLibrary.getEnabled())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                if (updatedWorkflowLibrary.getEnabled() == Boolean.TRUE) {
                    details.append(iu.getString("LibraryResource.Details.Enabled"));
                } else {
                    details.append(iu.getString("LibraryResource.Details.Disabled"));
                }
            }

            if (details.length() > 0) {
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                        UidUtils.getRandom(),
                        libraryId,
                        DateTime.now(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        EventType.Type.LIBRARY_MODIFIED,
                        details.toString(),
                        ResourceUtils.getRemoteIpAddresses(request)
                ));
            }

            this.updateLibraryUtilization(updatedWorkflowLibrary);

            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            // The workflow caches are keyed by library id. They are reset as well because the
            // library's fields, such as enabled, can change what those listings return.
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, libraryId);
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
            WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_MODIFIED, eventResult, user.getName());

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

	@io.swagger.v3.oas.annotations.Operation(
    	tags = "Workflow Libraries",
    	operationId = "DeleteWorkflowLibrary",
    	summary = "Delete Library",
    	description = "Delete the library with the specified ID",
    	responses = {
    		@ApiResponse(
    			description =  "The deletion status",
    			content = @Content(schema = @Schema(implementation = ResponseStatus.class))
    		),
    		@ApiResponse(
    			responseCode = "400",
    			description = "Cannot find library with the specified ID or library has workflows associated"
    		)
    	}
    )
	@SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @DELETE
    public Response deleteWorkflowLibrary(
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
        @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library to delete") @PathParam("libraryId") String libraryId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        WorkflowLibrary workflowLibrary = libraries.get(libraryId);
        if (workflowLibrary == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}))
                    .build();
        }

        WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
        // Unlike update, this check has no SystemBearerUser exemption, so a system user also needs
        // MODIFY on the library to delete it.
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), request);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        } else {
            // A library that still has workflows cannot be deleted. They must be removed first or
            // the request returns 400 with cannotDeleteLibrary.
            if (libraryWorkflows.get(libraryId).size() > 0) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotDeleteLibrary")).build();
            }

            // The library is removed from memory before the DAO delete. The webhook and audit
            // event are fired with the instance captured before removal.
            libraries.remove(libraryId);
            libraryWorkflows.remove(libraryId);
            schedulerApplication.getWorkflowLibraryDao().deleteLibrary(libraryId);

            WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);

            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_DELETED, eventResult, user.getName());

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    libraryId,
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.LIBRARY_DELETED,
                    "",
                    ResourceUtils.getRemoteIpAddresses(request)
            ));

            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, libraryId);
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("libraryDeleted", new HashMap<String, String>() {{
                put("libraryId", libraryId);
            }})).build();
        }
    }

    /**
     * Nulls and special floating point values are written so the form configurations keep every
     * field. Dates are written as epoch millis, and operation lists use their own adapter.
     */
    private final Gson operationGson = new GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(Date.class, new DateEpochMillisAdapter())
            .registerTypeAdapter(OperationList.class, new OperationListAdapter())
            .create();

    /**
     * This holds the JSON string built by buildAllowedOperationsForLicense and is returned as-is
     * as the fallback response entity.
     */
    private Object operationFormConfigurations;

    /**
     * Hash of the serialized configurations, used as the cache key and as the ETag. It stays null
     * until a build succeeds.
     */
    private String formConfigurationsHash;

    /**
     * Rebuilds the operation form configurations for the modules currently licensed. On an IO or
     * URI error the previous JSON and hash are kept and only the error is logged.
     */
    public void buildAllowedOperationsForLicense() {
        try {
            DynamicValuesProducer dynamicValuesProducer = new DynamicValuesProducer() {
                @Override
                public Collection<String> produce(DynamicValuesType type) {
                    // Profile and playbook types return null, so the processor gets no value list
                    // for them here. The other types are filled from JVM locale and charset data
                    // or from fixed lists.
                    switch (type) {
                        case PROCESSING_PROFILES:
                        case CONFIGURATION_PROFILES:
                        case METADATA_PROFILES:
                        case METADATA_IMPORT_PROFILES:
                        case PLAYBOOKS:
                        case OCR_PROFILES:
                        case IMAGING_PROFILES:
                        case PRODUCTION_PROFILES:
                            return null;
                        case CHARSETS:
                            return Charset.availableCharsets().keySet();
                        case TIMEZONE_IDS:
                            return FormattingUtils.getAvailableTimezoneIDs();
                        case ISO_COUNTRIES:
                            return Arrays.asList(Locale.getISOCountries());
                        case ISO_LANGUAGES:
                            return Arrays.asList(Locale.getISOLanguages());
                        case ISO3_LANGUAGES: {
                            Set<String> iso3Languages = new HashSet<>();
                            for (Locale locale : Locale.getAvailableLocales()) {
                                String iso3 = locale.getISO3Language();
                                if (iso3 != null && !iso3.trim().isEmpty()) {
                                    iso3Languages.add(iso3);
                                }
                            }
                            // Sorted so the three-letter language list has a stable order. A
                            // locale with an empty ISO3 code, such as the root locale, is skipped.
                            return iso3Languages.stream().sorted().collect(Collectors.toList());
                        }
                        case OCR_LANGUAGES:
                            return Arrays.asList(OcrOperation.OCR_LANGUAGES);
                        case YEAR_MONTH:
                            return getYearMoths();
                    }

                    return null;
                }
            };

            FormFieldProcessor formFieldProcessor = new FormFieldProcessor()
                    .withProducer(dynamicValuesProducer)
                    .withLicensedModules(schedulerApplication.getLicenceUtils().getAllModulesLicensed());
            // When the configuration does not allow unsafe inline content, script panes are
            // replaced with plain text areas.
            formFieldProcessor.setReplaceScriptPaneWithTextArea(!schedulerApplication.getConfiguration().getUsesUnsafeInline());

            operationFormConfigurations = operationGson.toJson(OperationUtils.getOperationFormConfigurations(formFieldProcessor));
            formConfigurationsHash = ResponseCache.getInstance().hashObject(operationFormConfigurations);
        } catch (IOException | URISyntaxException e) {
            LOGGER.error("Error building operation formConfigurations, ", e);
        }
    }

    /**
     * Builds "YYYY-MM" options from 1980-01 through 2029-12, giving 50 years × 12 months = 600
     * entries. The upper year bound is exclusive.
     */
    private List<String> getYearMoths() {
        List<String> options = new ArrayList<>();
        for(int year = 1980; year < 2030; year++) {
            for(int month = 1; month <= 12; month++) {
                options.add(year + "-" + String.format("%02d", month));
            }
        }

        return options;
    }

    @io.swagger.v3.oas.annotations.Operation(
    	tags = "Workflow Libraries",
    	operationId = "GetAllOperationFormConfigurations",
    	summary = "Get All Operation Form Configurations",
    	description = "Get full information of all operation form configurations",
    	responses = {
    		@ApiResponse(
    			description =  "The list of operation form configurations",
    			content = @Content(array = @ArraySchema(schema = @Schema(implementation = FormConfiguration.class)))
    		),
    		@ApiResponse(
    			responseCode = "400",
    			description = "Cannot find workflow with the specified ID"
    		)
    	}
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflowBuilder/operationFormConfigurations")
    @GET
    public synchronized Response getAllOperationFormConfigurations(
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
        @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Any MODIFY or MODIFY_CHILDREN permission on any library is enough to read the
        // configurations. Otherwise the response is 403.
        boolean canUserView = schedulerApplication.getSecurityPolicyUtil().doesUserHaveAnyPermissionOnAnyLibrary(user, Permission.MODIFY, Permission.MODIFY_CHILDREN);
        if (!canUserView) {
            return ExceptionUtils.buildForbiddenResponse();
        }

        try {
            // The cache may answer from the request, for example with the cached response for this
            // hash. On a CacheException the prebuilt JSON is returned with the same hash as its
            // ETag.
            return ResponseCache.getInstance().getResponse(formConfigurationsHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK)
                    .header("ETag", formConfigurationsHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(operationFormConfigurations)
                    .build();
        }
    }
}
