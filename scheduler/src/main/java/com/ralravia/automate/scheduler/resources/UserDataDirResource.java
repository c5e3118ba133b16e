/*
 * Serves REST endpoints that read, set and remove one user data directory, plus helper methods for
 * looking up files and profile names inside it. The constructor loads the first stored directory
 * and, when the instance is licensed, starts a filesystem watcher on it. The watcher's callback
 * resets the inherited version whenever watched paths change. The read endpoints filter by the
 * caller's VIEW permission and answer through ResponseCache, keyed on a hash of the filtered
 * result. The PUT and DELETE endpoints need MODIFY on a built-in scope, persist through the
 * configuration DAO, restart or close the watcher and fire webhook events, all around the shared
 * userDataDir field.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.UserDataDirWatcher;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.userdatadir.FileInfo;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.resources.Versionable;
import com.ralravia.automate.utils.responsecache.CacheException;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * Every endpoint sits under this path and exchanges JSON; resetVersion, inherited from
 * Versionable, is called on each change to the directory or its contents.
 */
@Path("/v1/scheduler/resources/userDataDir")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserDataDirResource extends Versionable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserDataDirResource.class);
    /**
     * Message bundle used to format the watcher start error that is stored in the directory's
     * status.
     */
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;
    /**
     * Built once in the constructor and reused; the constructor and PUT call start on it and
     * DELETE calls close. Its file map feeds getFileInfos, getNuixProfileNames and the files
     * endpoint.
     */
    private final UserDataDirWatcher userDataDirWatcher;

    /**
     * Null when no directory is configured or after one is cleared. It can also hold a placeholder
     * with a random id whose status carries a licence or watcher error.
     */
    private UserDataDir userDataDir;

    public UserDataDirResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;

        // The watcher must exist before initializeFromStore runs, because that method calls start
        // on it. The callback ignores which paths changed: any change just resets the version.
        this.userDataDirWatcher = new UserDataDirWatcher((updatedPaths) -> {
            LOGGER.info("UserDataDir updated, resetting version");
            resetVersion();
        });
        initializeFromStore();
        resetVersion();
    }

    private void initializeFromStore() {
        LOGGER.info("Initializing User Data Dir from store");
        // Only the first stored entry is used. If the store returns an empty list, the field stays
        // null.
        List<UserDataDir> userDataDirs = this.schedulerApplication.getSchedulerConfigurationDao().getUserDataDirs();

        if (!userDataDirs.isEmpty()) {
            if (this.getInstanceLicensed()) {
                this.userDataDir = userDataDirs.get(0);

                try {
                    this.userDataDirWatcher.start(userDataDir);
                } catch (IOException e) {
                    // A start failure keeps the directory but records the formatted error in its
                    // status.
                    LOGGER.error("Error starting userDataDirWatcher", e);
                    this.userDataDir.getStatus().setError(iu.getFormattedString("UserDataDirWatcher.ErrorStartingWatcher", ExceptionUtils.getExceptionPrintableMessage(e)));
                }
            } else {
                this.userDataDir = null;
            }
        }
    }

    /**
     * Check if Neo Management is licensed for this instance.
     * If not, this.userDataDir is replaced by a new one whose status holds the licence error.
     * @return true if this instance has a valid licence, false otherwise.
     */
    public boolean getInstanceLicensed() {

        // The licence is read through the application singleton rather than the injected
        // schedulerApplication. Only LicenceValidationException is caught here, so any other
        // exception reaches the caller.
        try {
            LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
            LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
            licenceUtils.assertModuleLicensed(ModuleType.NEO_MANAGEMENT, false);

            return true;
        } catch (LicenceValidationException e) {
            // This overwrites any existing userDataDir, losing its path and id, so callers may see
            // a different object after a false result.
            this.userDataDir = new UserDataDir();
            userDataDir.setId(UidUtils.getRandom());
            userDataDir.getStatus().setError(e.getMessage());
            return false;
        }
    }

    /**
     *
     * @return the currently active UserDataDir, if one exists
     */
    public UserDataDir getUserDataDir() {
        // May return null or a placeholder whose status holds an error.
        return userDataDir;
    }

    /**
     * Returns a map of all files found in the user data dir
     *
     * @return the watcher's map of FileInfo entries
     */
    public Map<String, FileInfo> getFileInfos() {
        // Delegates straight to the watcher. There is no permission filter, and it does not check
        // whether a directory is configured.
        return this.userDataDirWatcher.getFileInfoMap();
    }

    /**
     *
     * @param relativePath path of a file to check, relative to the user data dir
     * @return true if the file exists
     */
    public boolean validateFileExists(String relativePath) {
        // Requires userDataDir to be non-null, otherwise getPath throws NullPointerException. The
        // relative path is joined onto the directory's path string.
        return Files.exists(Paths.get(this.userDataDir.getPath(), relativePath));
    }

    /**
     *
     * @return the nuix profile names from the user data dir, grouped by file type
     */
    public Map<LibraryNuixFileType, Set<String>> getNuixProfileNames() {
        // Duplicate names of one type collapse in the set; two profile files of the same type both
        // named A yield one entry A.
        Map<LibraryNuixFileType, Set<String>> typeToProfiles = new HashMap<>();
        if (this.userDataDir != null) {
            for (FileInfo fileInfo : this.userDataDirWatcher.getFileInfoMap().values()) {
                if (LibraryNuixFileType.isNuixProfileType(fileInfo.getFileType())) {
                    // The set for a type is created on the first matching file.
                    Set<String> profileNames = typeToProfiles.computeIfAbsent(fileInfo.getFileType(), k -> new HashSet<>());
                    profileNames.add(fileInfo.getName());
                }
            }
        }

        return typeToProfiles;
    }

    @Operation(tags = "UserDataDir",
            operationId = "GetUserDataDir",
            summary = "Get User Data Dir",
            description = "Get user data dir",
            responses = {
                    @ApiResponse(description = "User data dir",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = UserDataDir.class))))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getUserDataDir(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(hidden = true) @Context HttpServletRequest request) {
        // The licence is asserted before any state is read.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Only returned if the user has view permission on it
        UserDataDir allowedUserDataDir = null;

        // allowedUserDataDir stays null when no directory is set or the caller lacks VIEW, and
        // that null is what gets hashed and returned.
        if (this.userDataDir != null) {
            UserDataDir result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, this.userDataDir);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedUserDataDir = result;
            }
        }

        // Hashing the permission-filtered object means callers who see different results get
        // different ETags.
        String lastHash = ResponseCache.getInstance().hashObject(allowedUserDataDir);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            // When ResponseCache raises CacheException for this hash and request, a fresh 200 is
            // built that carries the hash as its ETag.
            return Response.status(Response.Status.OK).header("ETag", lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedUserDataDir)
                    .build();
        }
    }

    @Operation(tags = "UserDataDir",
            operationId = "GetUserDataDirFiles",
            summary = "Get User Data Dir Files",
            description = "Get the files in the user data dir",
            responses = {
                    @ApiResponse(description = "User data dir files",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileInfo.class))))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/files")
    @GET
    public Response getUserDataDirFiles(@Parameter(hidden = true) @Auth BearerUser user,
                                        @Parameter(hidden = true) @Context HttpServletRequest request) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        List<FileInfo> fileInfos = new ArrayList<>();

        if (this.userDataDir != null) {
            UserDataDir result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, this.userDataDir);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                // Files are added only when the caller has VIEW on the directory, otherwise the
                // list stays empty.
                fileInfos.addAll(this.userDataDirWatcher.getFileInfos());
            }
        }

        // Sorting fixes the order so the hash does not depend on the watcher's ordering. For
        // example (null,"a"), (T,"b"), (T,"a") become (T,"a"), (T,"b"), (null,"a").
        fileInfos.sort(Comparator.comparing(FileInfo::getFileType, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(FileInfo::getRelativePath, Comparator.nullsLast(Comparator.naturalOrder())));

        String lastHash = ResponseCache.getInstance().hashObject(fileInfos);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(fileInfos)
                    .build();
        }
    }

    @Operation(tags = "UserDataDir",
            operationId = "UpdateUserDataDirPath",
            summary = "Update User Data Dir Path",
            description = "Update the user data dir path",
            responses = {
                    @ApiResponse(description = "The updated User Data Dir",
                            content = @Content(schema = @Schema(implementation = UserDataDir.class)))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    public Response updateUserDataDir(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(description = "The updated userDataDir") UserDataDir updatedUserDataDir) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Creating a placeholder ensures the later setUserPermissions call and status check always
        // have an object, even when unlicensed.
        if (this.userDataDir == null) {
            this.userDataDir = new UserDataDir();
            this.userDataDir.setId(UidUtils.getRandom());
        }

        // When unlicensed, getInstanceLicensed swaps in an error placeholder and this block is
        // skipped. The status check below then returns 400 with the licence message.
        if (this.getInstanceLicensed()) {
            Set<Identifier> resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_DATA_DIR));

            // MODIFY on either the resources scope or the user-data-dir scope is enough.
            if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
                return ExceptionUtils.buildForbiddenResponse(user.toString(), "");
            }

            try {
                // The path is made absolute and normalized before validation. For example,
                // "data/../udd" with working directory /opt/app becomes /opt/app/udd.
                java.nio.file.Path dirPath = Paths.get(updatedUserDataDir.getPath()).toAbsolutePath().normalize();
                LOGGER.info("UserDataDir setting to: " + dirPath);

                updatedUserDataDir.setPath(dirPath.toString());
                // Each failure throws a ResponseException that already holds the error response,
                // which is returned as is.
                validateUserDataDirPath(updatedUserDataDir.getPath());
            } catch (ResponseException e) {
                return e.getResponse();
            } catch (IOException e) {
                return ExceptionUtils.toResponse("userDataDirIoError", e, Response.Status.BAD_REQUEST);
            }

            if (this.userDataDir == null) {
                this.userDataDir = new UserDataDir();
                userDataDir.setId(UidUtils.getRandom());
            }

            // Only the path is taken from the request; the existing id and status are kept.
            this.userDataDir.setPath(updatedUserDataDir.getPath());

            // update user data dir in store, or add new one if there's not one present
            if (this.schedulerApplication.getSchedulerConfigurationDao().updateUserDataDir(this.userDataDir) == 0) {
                this.schedulerApplication.getSchedulerConfigurationDao().addUserDataDir(this.userDataDir);
            }

            try {
                // The version is reset only if the watcher starts. On failure the error lands in
                // the status, which turns the response below into a 400 even though the store was
                // already updated.
                this.userDataDirWatcher.start(userDataDir);
                this.resetVersion();
            } catch (IOException e) {
                LOGGER.error("Error starting userDataDirWatcher", e);
                this.userDataDir.getStatus().setError(iu.getFormattedString("UserDataDirWatcher.ErrorStartingWatcher", ExceptionUtils.getExceptionPrintableMessage(e)));
            }

            // The webhook fires even when the watcher failed to start, with the
            // permission-annotated directory as its payload.
            UserDataDir eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, this.userDataDir);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.USER_DATA_DIR_UPDATED, eventResult, user.getName());
        }

        UserDataDir result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, this.userDataDir);

        // On an error status the field is cleared and the message is returned as a 400. A stored
        // entry would be reloaded by initializeFromStore when the resource is next constructed.
        if (this.userDataDir.getStatus() != null && this.userDataDir.getStatus().getCode().equals(State.ERROR)) {
            String message = this.userDataDir.getStatus().getMessage();
            this.userDataDir = null;
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(message)
                    .build();
        }

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    @Operation(tags = "UserDataDir",
            operationId = "RemoveUserDataDir",
            summary = "Remove User Data Dir",
            description = "Remove the user data dir path")
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{id}")
    @DELETE
    public Response removeUserDataDir(@Parameter(hidden = true) @Auth BearerUser user,
                                      @PathParam("id") String userDataDirId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The same scope rule as the PUT endpoint: MODIFY on either scope suffices.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_DATA_DIR));

        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.buildForbiddenResponse(user.toString(), "");
        }

        // The id must match the current directory. A mismatch, or no directory at all, yields a
        // 400 with invalidUserDataDir.
        if (this.userDataDir != null && userDataDirId.equals(this.userDataDir.getId())) {
            LOGGER.info("UserDataDir deleting");

            this.schedulerApplication.getSchedulerConfigurationDao().deleteUserDataDir(userDataDirId);

            this.userDataDir = null;
            // The field is cleared and the version reset before the watcher is closed, so readers
            // stop seeing the directory even if close fails.
            this.resetVersion();

            try {
                // A close failure is only logged; the response is still 200 and the webhook still
                // fires.
                this.userDataDirWatcher.close();
            } catch (IOException e) {
                LOGGER.error("Error closing userDataDirWatcher", e);
            }

            // The removal event carries an empty string as its payload.
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.USER_DATA_DIR_REMOVED, "", user.getName());

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        } else {
            return ExceptionUtils.toResponse("invalidUserDataDir", Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Three checks run in order: parseable, exists, is a directory. Each throws a
     * ResponseException with its own message key and the path as the "path" parameter.
     */
    private void validateUserDataDirPath(String dirPath) throws ResponseException, IOException {
        java.nio.file.Path dir;

        try {
            // The input comes from Path.toString in the caller, so parsing normally succeeds here.
            dir = Paths.get(dirPath);
        } catch (Exception e) {
            throw new ResponseException(ExceptionUtils.toResponse("userDataDirInvalidPath", new HashMap<String, String>() {{
                put("path", dirPath);
            }}));
        }

        // Files.exists also returns false when existence cannot be determined, for example for
        // lack of access, which reports the same error as a missing path.
        if (!Files.exists(dir)) {
            throw new ResponseException(ExceptionUtils.toResponse("userDataDirPathDoesNotExist", new HashMap<String, String>() {{
                put("path", dirPath);
            }}));
        }

        // Files.isDirectory follows symbolic links, so a link to a directory passes.
        if (!Files.isDirectory(dir)) {
            throw new ResponseException(ExceptionUtils.toResponse("userDataDirPathNotADirectory", new HashMap<String, String>() {{
                put("path", dirPath);
            }}));
        }
    }
}
