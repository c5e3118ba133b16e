package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.ThirdPartyServiceSession;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.CollectionUtils;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.job.JobDetails;
import com.ralravia.automate.utils.models.api.job.JobRequiredProfile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyDetails;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobFilePayload;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;

    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/requiredProfiles")
    public javax.ws.rs.core.Response getProcessingJobRequiredNuixProfiles(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
    @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
    @io.swagger.v3.oas.annotations.Parameter(description = "The execution profile ID") JobModel jobModel) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Read the execution profile ID before jobModel may be replaced below, so it always comes
        // from the request body and not from the stored job.
        String executionProfileId = jobModel.getExecutionProfileId() == null ? "" : jobModel.getExecutionProfileId();
        if (jobModel.getId() != null) {
            // Editing an existing job - use its stored settings
            jobModel = getJobDetailsModel(jobModel.getId()).getSettings();
        }

        Set<com.ralravia.automate.utils.models.api.securitypolicy.Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        // Each check below runs only while the user is still refused. Holding SUBMIT_JOB or
        // STAGE_JOB on all libraries is enough. Otherwise, submit, stage or modify rights on any
        // single library or workflow suffice.
        boolean userIsAllowed = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                Permission.SUBMIT_JOB, Permission.STAGE_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.STAGE_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.STAGE_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobModel.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, javax.ws.rs.core.Response.Status.FORBIDDEN);
        } else if (executionProfileId.length() > 0) {
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
            resourceIdentifiers.add(new com.ralravia.automate.utils.models.api.securitypolicy.Identifier(IdentifierType.EXECUTION_PROFILE_ID, executionProfileId));
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                    Permission.SUBMIT_JOB, Permission.STAGE_JOB)) {
                return ExceptionUtils.toResponse("userDoesNotHaveSubmitExecutionProfile", (HashMap<String, String>) null, javax.ws.rs.core.Response.Status.FORBIDDEN);
            }
        }

        List<JobRequiredProfile> requiredProfiles = jobModel.getRequiredProfiles();
        // This marks missing entries in place on the job model's own list. It does nothing when
        // the list is null or empty.
        updateRequiredProfiles(requiredProfiles, executionProfileId);

        // A job with no required profiles returns an empty array rather than null.
        if (requiredProfiles == null) {
            requiredProfiles = new ArrayList<>();
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(requiredProfiles).build();
        } else {
            // Wrapping the list in a set drops duplicate profile entries before returning.
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new HashSet<>(requiredProfiles)).build();
        }
    }

    /**
     * Returns null for a blank workflow ID. Returns an empty list when the workflow is not found
     * or its XML cannot be read.
     */
    private List<JobRequiredProfile> getMissingRequiredProfiles(String workflowId, String executionProfileId) {
        if (workflowId == null || workflowId.trim().isEmpty()) {
            return null;
        }

        List<JobRequiredProfile> requiredNuixProfiles = new ArrayList<>();
        com.ralravia.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow;
        libraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        if (libraryWorkflow != null) {
            try {
                ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(libraryWorkflow.getOperationsXml());
                requiredNuixProfiles.addAll(immutableWorkflow.getRequiredNuixProfiles());
                updateRequiredProfiles(requiredNuixProfiles, executionProfileId);
            } catch (IOException e) {
                LOGGER.error("Error reading workflow XML", e);
            }
        }

        return requiredNuixProfiles;
    }

    /**
     * Sets only the missing flag to true and never clears it, so a profile already marked missing
     * stays marked. A profile counts as present only if its type has an entry and that entry holds
     * its name.
     */
    private void updateRequiredProfiles(List<JobRequiredProfile> requiredNuixProfiles, String executionProfileId) {
        if (requiredNuixProfiles == null || requiredNuixProfiles.isEmpty()) {
            return;
        }

        Map<LibraryNuixFileType, Set<String>> nuixProfiles = getAllAvailableNuixProfiles(executionProfileId);
        for (JobRequiredProfile requiredProfile : requiredNuixProfiles) {
            Set<String> profileNames = nuixProfiles.get(requiredProfile.getProfileType());
            if (profileNames == null || !profileNames.contains(requiredProfile.getName())) {
                requiredProfile.setMissing(true);
            }
        }
    }

    /**
     * Copies first so the map returned by the execution profile resource is not changed. The
     * intersection then keeps only names present in both sources. For example, {a,b} against {b,c}
     * leaves {b}.
     */
    private Map<LibraryNuixFileType, Set<String>> getAllAvailableNuixProfiles(String executionProfileId) {
        Map<LibraryNuixFileType, Set<String>> executionProfileNuixProfiles = schedulerApplication.getExecutionProfileResource().getExecutionProfileNuixProfiles(executionProfileId);
        Map<LibraryNuixFileType, Set<String>> userDataDirNuixProfiles = schedulerApplication.getUserDataDirResource().getNuixProfileNames();
        Map<LibraryNuixFileType, Set<String>> nuixProfiles = new HashMap<>(executionProfileNuixProfiles);
        CollectionUtils.intersectMapValues(nuixProfiles, userDataDirNuixProfiles);

        return nuixProfiles;
    }

    @io.swagger.v3.oas.annotations.Operation(tags={"Jobs"},
               operationId = "GetJobThirdPartyServiceUsers",
               summary = "Get Job Third-Party Service User IDs",
               description = "For each third-party service used in the job, get the user ID of the user is authenticated to the service",
               responses = {
            @ApiResponse(description = "The job details", content = @Content(
                    schema = @Schema(implementation = JobDetails.class)
            ) ),
            @ApiResponse(responseCode = "404", description = "Job with the specified ID does not exist")
    })
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/thirdPartyServiceUsers")
    @GET
    public javax.ws.rs.core.Response getJobThirdPartyServiceUserCredentials(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                                                            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                                                            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job for which to get the third-party service users") @PathParam("id") String jobId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        JobDetailsModel jobDetails = getJobDetailsModel(jobId);
        if (jobDetails == null) {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {
                { put("jobId", jobId); }
            }, javax.ws.rs.core.Response.Status.NOT_FOUND);
        } else {
            JobModel jobModel = jobDetails.getSettings();
            com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
            // Third-party users are returned only to callers holding VIEW on the job itself.
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobModel.getId());
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", javax.ws.rs.core.Response.Status.FORBIDDEN);
            } else {
                // IDs are collected before the session lookup. A service whose lookup throws
                // IOException is therefore still reported, with the user-not-found text, by the
                // loop below.
                Set<String> thirdPartyServiceIds = new HashSet<>();
                Map<String, String> allowedThirdPartyServiceUsers = new HashMap<>();
                for (Parameter parameter : jobModel.getSessionParameters()) {
                    if (parameter.isThirdPartyServiceParameter() && parameter.getValue() != null) {
                        String serviceId = parameter.getValue();
                        thirdPartyServiceIds.add(serviceId);
                        ThirdPartyServiceSession<?, ?> session;
                        try {
                            session = schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(
                                    serviceId, jobModel.getSubmitterUserId());
                            ThirdPartyDetails details = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, session);
                            // The real username is shown only with full VIEW. VIEW_LIMITED, or the
                            // absence of VIEW, shows the generic name instead.
                            if (details.getUserPermissions().contains(Permission.VIEW) &&
                                    !details.getUserPermissions().contains(Permission.VIEW_LIMITED)) {
                                allowedThirdPartyServiceUsers.put(serviceId, details.getUserCredential().getUsername());
                            } else {
                                allowedThirdPartyServiceUsers.put(serviceId, iu.getString("Job.Name.Other"));
                            }
                        } catch (IOException ex) {
                            // no-op
                        }
                    }
                }
                for (String serviceId : thirdPartyServiceIds) {
                    if (!allowedThirdPartyServiceUsers.containsKey(serviceId)) {
                        allowedThirdPartyServiceUsers.put(serviceId, iu.getString("ThirdPartyService.Log.UserNotFound"));
                    }
                }
                // The ETag is a hash of the result map, so it changes whenever any service or user
                // name changes.
                String lastHash = ResponseCache.getInstance().hashObject(allowedThirdPartyServiceUsers);
                try {
                    return ResponseCache.getInstance().getResponse(lastHash, request);
                } catch (CacheException ex) {
                    return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.OK)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .header("ETag", lastHash)
                            .entity(allowedThirdPartyServiceUsers)
                            .build();
                }
            }
        }
    }

    @io.swagger.v3.oas.annotations.Operation(tags = {"Jobs"},
            operationId = "GetJobFile",
            summary = "Get Job File",
            description = "Get a file from the job with the specified ID",
            responses = {
                    @ApiResponse(description = "The file as a stream", content = @Content(schema = @Schema(implementation = OutputStream.class))),
                    @ApiResponse(responseCode = "403", description = "Forbidden job file download request")
            })
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/{id}/file")
    @GET
    public javax.ws.rs.core.Response getFile(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                            @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job the file belongs to") @PathParam("id") String jobId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        String queryString = request.getQueryString();
        // Parameters are taken by position, not by name: index 0 is the payload and index 1 is the
        // signature, matching the URL built by getFileDownloadEndpoint. A query with fewer than
        // two parameters throws here.
        List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(queryString, StandardCharsets.UTF_8);
        String encodedPayload = nameValuePairs.get(0).getValue();
        String encodedSignature = nameValuePairs.get(1).getValue();
        LOGGER.info("Received request to download file from job " + jobId + ", payload: " + encodedPayload);

        // Make sure that the requested job is running
        JobDetailsModel jobDetails = schedulerApplication.getJobResource().getRunningJobModel(jobId);
        if (jobDetails == null) {
            LOGGER.error("Job with ID " + jobId + " not found or is not running");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }
        // Now we can check the signature
        boolean valid = validateFileDownloadSignature(encodedPayload, encodedSignature);
        if (!valid) {
            LOGGER.error("Job file download payload is invalid");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }
        String payload = new String(Base64.getDecoder().decode(encodedPayload), StandardCharsets.UTF_8);
        JobFilePayload filePayload = (JobFilePayload) SerializationUtils.fromJson(payload, JobFilePayload.class);
        long currentDateMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        // A missing expiration is refused like an expired one. Both sides are epoch milliseconds
        // in UTC, so an expiration of 1000 is rejected once the clock passes 1000.
        if (filePayload.getExpirationDate() == null || filePayload.getExpirationDate() < currentDateMillis) {
            LOGGER.error("Job file download payload is expired");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }

        // The signed payload names its own job, so a valid link for one job cannot be replayed
        // against another job's path.
        if (!filePayload.getJobId().equals(jobId)) {
            LOGGER.error("Job file download payload mismatching job ID");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).build();
        }

        // We can now get the file itself
        String serverId = jobDetails.getSettings().getServerId();
        ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkerWithId(serverId);
        if (serverWorker == null) {
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).entity("Cannot find engine server with ID: " + serverId).build();
        }

        LOGGER.info("Job file download request from " + ResourceUtils.getRemoteIpAddresses(request));
        LOGGER.info("File: " + filePayload.getFileName());
        return serverWorker.getJobFile(jobId, filePayload.getFileName());
    }

    public String getFileDownloadEndpoint(JobFilePayload filePayload) throws NoSuchAlgorithmException, IOException {
        String payload = SerializationUtils.toJson(filePayload);
        byte[] encodedPayloadBytes = Base64.getEncoder().encode(payload.getBytes(StandardCharsets.UTF_8));
        String encodedPayload = new String(encodedPayloadBytes, StandardCharsets.UTF_8);
        // The hash is taken over the Base64 text, not the raw JSON, because
        // validateFileDownloadSignature receives and hashes that same Base64 string from the
        // query. Changing either side alone makes every link fail validation.
        String encodedPayloadHash = SecurityUtils.computeSha256Hex(encodedPayload);
        String signature = schedulerApplication.getEncryptor().encrypt(encodedPayloadHash);
        byte[] encodedSignatureBytes = Base64.getEncoder().encode(signature.getBytes(StandardCharsets.UTF_8));
        String encodedSignature = new String(encodedSignatureBytes, StandardCharsets.UTF_8);
        // Base64 output can contain '+', '/' and '=', so both values are URL-encoded. The
        // parameter order must stay payload first, then sig, because getFile reads them by
        // position.
        return "/api/v1/scheduler/jobs/" + filePayload.getJobId() + "/file?payload=" + URLEncoder.encode(encodedPayload, StandardCharsets.UTF_8) + "&sig=" + URLEncoder.encode(encodedSignature, StandardCharsets.UTF_8);
    }

    /**
     * Returns true only when the decrypted signature equals the SHA-256 hex of the encoded
     * payload. Any decoding or decryption exception is logged and yields false, never an exception
     * to the caller.
     */
    public boolean validateFileDownloadSignature(String encodedPayload, String encodedSignature) {
        boolean valid = false;
        try {
            byte[] decodedSignature = Base64.getDecoder().decode(encodedSignature.getBytes(StandardCharsets.UTF_8));
            String signature = new String(decodedSignature, StandardCharsets.UTF_8);
            String signedPayloadHash = schedulerApplication.getEncryptor().decrypt(signature);
            String expectedPayloadHash = SecurityUtils.computeSha256Hex(encodedPayload);
            // A null decryption result counts as invalid.
            if (signedPayloadHash != null && signedPayloadHash.equals(expectedPayloadHash)) {
                valid = true;
            }
        } catch (Exception e) {
            LOGGER.error("Error validating job file download payload", e);
        }

        if (!valid) {
            LOGGER.error("Job file download payload is not valid");
        }
        return valid;
    }
}
