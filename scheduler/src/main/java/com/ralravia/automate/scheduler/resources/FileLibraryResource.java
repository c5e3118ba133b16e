package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.MissingScriptsPermissionException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileLibraryUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFileSubmission;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrarySubmission;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This class contains the RESTful API endpoints for File Libraries
 */
@Path("/v1/scheduler/resources/fileLibraries")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FileLibraryResource
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceResource.class);

    // Internationalization text
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    // The ID of the script library
    private final String scriptLibraryId = "a2138cbd-d89e-4c6f-929a-00faecf2860a";

    // Keeps track of the scheduler application
    private SchedulerApplication schedulerApplication;

    // The file libraries that exist
    private Map<String, FileLibrary> fileLibraries;

    // For retrieving library files
    private FileLibraryUtils libraryUtils;

    /**
     * This method creates a new FileLibraryResource
     * @param schedulerApplication A reference to the SchedulerApplication
     */
    public FileLibraryResource(SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
        // A TreeMap keeps libraries ordered by ID, so every iteration over libraries, including
        // first-match searches, follows ID order.
        this.fileLibraries = new TreeMap<>();
        this.libraryUtils = FileLibraryUtils.getInstance();
    }

    /**
     * Creates the default file library
     * @return The default file library
     */
    public FileLibrary createDefaultFileLibrary()
    {
        FileLibrary defaultFileLibrary = new FileLibrary();
        SystemBearerUser user = new SystemBearerUser();

        defaultFileLibrary.setName("Default Library");
        defaultFileLibrary.setDescription("Default File Library");
        // The default library gets a random ID, so it can only be found again by its name (see
        // getDefaultLibrary).
        defaultFileLibrary.setId(UidUtils.getRandom());
        defaultFileLibrary.setCreatedBy(user.getName());
        defaultFileLibrary.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
        // The last state change equals the creation time for a new library.
        defaultFileLibrary.setLastStateChangedDate(defaultFileLibrary.getCreatedDate());
        defaultFileLibrary.setFiles(new HashMap<>());
        this.fileLibraries.put(defaultFileLibrary.getId(), defaultFileLibrary);

        // Save the file library to database
        schedulerApplication.getSchedulerConfigurationDao().addFileLibrary(defaultFileLibrary);

        return defaultFileLibrary;
    }

    /**
     * Creates the default scripted file library
     * @return The default scripted file library
     */
    public FileLibrary createDefaultScriptedFileLibrary()
    {
        FileLibrary scriptedFileLibrary = new FileLibrary();
        SystemBearerUser user = new SystemBearerUser();

        scriptedFileLibrary.setName("Script Library");
        scriptedFileLibrary.setDescription("The default location for scripts");
        scriptedFileLibrary.setId(this.scriptLibraryId);
        scriptedFileLibrary.setCreatedBy(user.getName());
        scriptedFileLibrary.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
        scriptedFileLibrary.setLastStateChangedDate(scriptedFileLibrary.getCreatedDate());
        scriptedFileLibrary.setFiles(new HashMap<>());
        this.fileLibraries.put(scriptedFileLibrary.getId(), scriptedFileLibrary);

        // Save the file library to database
        schedulerApplication.getSchedulerConfigurationDao().addFileLibrary(scriptedFileLibrary);

        // Update caches
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARIES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, this.scriptLibraryId);

        return scriptedFileLibrary;
    }

    /**
     * This method initializes the file libraries from the scheduler database
     */
    public void initializeFileLibrariesFromStore()
    {
        LOGGER.info("Initializing File Libraries from store");
        List<FileLibrary> fileLibraries = this.schedulerApplication.getSchedulerConfigurationDao().getFileLibraries();
        for (FileLibrary library : fileLibraries)
        {
            Map<String, FileLibraryFile> fileLibraryFiles = new HashMap<>();
            List<FileLibraryFile> libraryFiles = this.schedulerApplication.getSchedulerConfigurationDao().getFilesForFileLibrary(library.getId());
            for (FileLibraryFile libraryFile : libraryFiles)
            {
                // Files stored without a version start at version 1
                if (libraryFile.getVersion() == 0)
                {
                    libraryFile.setVersion(1);
                    this.schedulerApplication.getSchedulerConfigurationDao().updateFileLibraryFile(libraryFile);
                }

                // Files are keyed by their own ID. Every lookup by fileId below relies on this
                // map.
                fileLibraryFiles.put(libraryFile.getId(), libraryFile);
            }

            library.setFiles(fileLibraryFiles);
            // Loaded libraries replace any in-memory entry with the same ID.
            this.fileLibraries.put(library.getId(), library);
        }
    }

    /**
     * This method returns the FileLibrary with the specified ID
     * @param id The ID of the library
     * @return The library if it exists
     */
    public FileLibrary getFileLibrary(String id)
    {
        return this.fileLibraries.get(id);
    }

    /**
     * This method returns the FileLibraryFile with the specified ID
     * @param fileId The ID of the file
     * @return The file if it exists
     */
    public FileLibraryFile getScriptFile(String fileId)
    {
        // The first library in ID order that holds the file ID wins. This returns the stored
        // instance, not a clone.
        for (FileLibrary library : this.fileLibraries.values())
        {
            FileLibraryFile script = library.getFiles().get(fileId);
            if (script != null)
            {
                return script;
            }
        }
        return null;
    }

    /**
     * This method returns the FileLibraryFile with the specified ID from the specified library
     * @param id The ID of the library
     * @param fileId The ID of the file
     * @return The file if it exists
     */
    public FileLibraryFile getFileFromLibrary(String id, String fileId)
    {
        FileLibrary library = this.fileLibraries.get(id);
        if(library != null)
        {
            return library.getFiles().get(fileId);
        }
        return null;
    }

    /**
     * This method returns the FileLibraryFile with the specified ID from all the libraries
     * @param id The ID of the file to find
     * @return The file if it exists
     */
    public FileLibraryFile resolveFileId(String id)
    {
        for (FileLibrary library : this.fileLibraries.values())
        {
            if(library.getFiles() != null && library.getFiles().size() > 0)
            {
                for (FileLibraryFile libraryFile : library.getFiles().values())
                {
                    if(libraryFile.getId().equals(id))
                    {
                        // A clone is returned here, unlike getScriptFile.
                        return libraryFile.clone();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns all FileLibraryFile objects from all FileLibrary objects
     * @return A map of FileLibraryFile objects by ID
     */
    public Map<String, FileLibraryFile> getAllLibraryFiles()
    {
        Map<String, FileLibraryFile> files = new HashMap<>();

        for (FileLibrary library : this.fileLibraries.values())
        {
            if(library.getFiles() != null && library.getFiles().size() > 0)
            {
                // File IDs are random per file, so merging all libraries into one map is not
                // expected to overwrite entries.
                files.putAll(library.getFiles());
            }
        }

        return files;
    }

    /**
     * This method returns the default library
     * @return The default file library
     */
    public FileLibrary getDefaultLibrary()
    {
        for (FileLibrary library : this.fileLibraries.values())
        {
            // The match is by name, ignoring case. A library renamed away from "Default Library"
            // is no longer found, and the first match in ID order wins.
            if (library.getName().equalsIgnoreCase("Default Library"))
            {
                return library;
            }
        }
        return null;
    }

    /**
     * This method is used to return the FileLibrary objects without invoking the security checks
     * @return A collection of FileLibrary objects
     */
    public Collection<FileLibrary> getFileLibraries()
    {
        // This returns the live values view of the map, not a copy. Changes to the map show
        // through it, and removing from it removes libraries.
        return this.fileLibraries.values();
    }

    /**
     * This method returns all the file libraries accessible by the current user
     * @param user The current user
     * @param includeFiles Whether to include File Library Files in the output
     * @param request The HTTP request
     * @return All the file libraries accessible by the current user
     */
    @Operation(tags = "File Libraries", operationId = "GetFileLibraries", summary = "Get File Libraries", description = "Get full information of all file libraries", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The list of file libraries", content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileLibrary.class))))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getFileLibraries(@Parameter(hidden = true) @Auth BearerUser user, @QueryParam("includeFiles") boolean includeFiles, @Parameter(hidden = true) @Context HttpServletRequest request)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The cache key uses an empty ID because this response covers all libraries. Every change
        // to any library must reset this key.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARIES, "");
        try
        {
            // A CacheException means there is no usable cached response. The catch block then
            // builds a fresh one.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            List<FileLibrary> allowedFileLibraries = new ArrayList<>();

            for (FileLibrary library : this.fileLibraries.values())
            {
                // Permissions are computed per library, so the list only holds libraries this user
                // may view.
                FileLibrary result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);

                if (result.getUserPermissions().contains(Permission.VIEW))
                {
                    // The clone is stripped below so the stored library keeps its files and data.
                    FileLibrary clonedLibrary = result.clone();
                    if (!includeFiles)
                    {
                        // Files are left out unless includeFiles is set. When they are included,
                        // only their data is removed, which keeps the response small.
                        clonedLibrary.setFiles(null);
                    }
                    // Clear the data for all the files
                    else
                    {
                        if(clonedLibrary.getFiles() != null && !clonedLibrary.getFiles().isEmpty())
                        {
                            clonedLibrary.getFiles().forEach((k, v) -> v.setData(null));
                        }
                    }
                    allowedFileLibraries.add(clonedLibrary);
                }
            }

            // Sort and return the list
            SortingUtils.sortList(allowedFileLibraries, FileLibrary::getName);
            // The ETag joins the cache timestamp and the short session ID. For example, 42 and
            // "ab" give "42-ab", so cached responses are per session.
            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedFileLibraries).build();
        }
    }

    /**
     * This method returns the File Library with the specified ID
     * @param user The current user
     * @param fileLibraryId The ID of the File Library
     * @param request The HTTP request
     * @return The File Library with the specified ID
     */
    @Operation(tags = "File Libraries", operationId = "GetFileLibrary", summary = "Get File Library", description = "Get the File Library with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The File Library", content = @Content(schema = @Schema(implementation = FileLibrary.class)))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}")
    @GET
    public Response getFileLibrary(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                   @Parameter(hidden = true) @Context HttpServletRequest request)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARY, fileLibraryId);
        try
        {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            // Make sure the user is allowed to see the resource
            Set<Identifier> resourceIdentifier = new HashSet<>();
            resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
            resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
            // The scope check runs before the lookup, so a user without VIEW gets 403 even for an
            // ID that does not exist.
            if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW))
            {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }

            FileLibrary library = fileLibraries.get(fileLibraryId);
            if (library == null)
            {
                return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
                {{
                   put("fileLibraryId", fileLibraryId);
                }}, Response.Status.NOT_FOUND);
            }
            // The library's own permissions are checked again after the scope check. Both must
            // allow VIEW.
            FileLibrary result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);

            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }

            // Don't return the files
            result.setFiles(null);

            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * This method allows for the addition of a File Library
     * @param user The current user
     * @param request The HTTP request
     * @param fileLibrary The file library to add
     * @return The File Library with its ID
     */
    @Operation(tags = "File Libraries", operationId = "AddFileLibrary", summary = "Add File Library", description = "Add a new File Library", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The file library that was added", content = @Content(schema = @Schema(implementation = FileLibrary.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "A file library with the same name already exists")
    })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response addFileLibrary(@Parameter(hidden = true) @Auth BearerUser user,
                                                @Parameter(hidden = true) @Context HttpServletRequest request,
                                                @Parameter(description = "The file library to add", schema = @Schema(implementation = FileLibrarySubmission.class)) FileLibrary fileLibrary)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Make sure the user is allowed to modify the resource
        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        // The system user skips the scope check, so internal callers can create libraries without
        // policies.
        if (!(user instanceof SystemBearerUser) && !this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibrary);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Trim the submitted fields
        FormattingUtils.trimAllStrings(fileLibrary);

        if (fileLibrary.getName() == null || fileLibrary.getName().length() == 0)
        {
            return ExceptionUtils.toResponse("errorAddingFileLibraryName", (HashMap<String, String>) null);
        }

        // If a file library already exists with the same name - don't allow it
        for (FileLibrary existingFileLibrary : this.fileLibraries.values())
        {
            // Names are compared ignoring case, so "Reports" and "reports" cannot both exist.
            if (existingFileLibrary.getName().equalsIgnoreCase(fileLibrary.getName()))
            {
                return ExceptionUtils.toResponse("fileLibraryExists", new HashMap<String, String>()
                {{
                    put("existingFileLibrary", existingFileLibrary.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // Add the file library
        FileLibrary result = addFileLibraryInternal(user, fileLibrary, ResourceUtils.getRemoteIpAddresses(request));
        // Make sure the file library was added; this is not the case when the user can't modify it
        if (!this.fileLibraries.containsKey(result.getId()))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARIES, "");

        // Don't return the files
        result.setFiles(null);

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Ths method adds the specified file library to the list of file libraries
     * @param user The current user
     * @param fileLibrary The FileLibrary to add
     * @param remoteAddress The IP address of the user making the request
     * @return The file library that was added
     */
    public FileLibrary addFileLibraryInternal(BearerUser user, FileLibrary fileLibrary, String remoteAddress)
    {
        // The ID, creator and dates are always set by the server, overwriting any submitted
        // values. Files always start empty.
        fileLibrary.setId(UidUtils.getRandom());
        fileLibrary.setCreatedBy(user.getName());
        fileLibrary.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
        fileLibrary.setLastStateChangedDate(fileLibrary.getCreatedDate());
        fileLibrary.setFiles(new HashMap<>());

        FileLibrary result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, fileLibrary);

        // The system user is always allowed. Others need MODIFY on the new library as evaluated by
        // the policy.
        if (user instanceof SystemBearerUser || result.getUserPermissions().contains(Permission.MODIFY))
        {
            // Add the file library
            this.fileLibraries.put(result.getId(), fileLibrary);

            this.schedulerApplication.getSchedulerConfigurationDao().addFileLibrary(fileLibrary);

            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_ADDED, result, user.getName());
            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), result.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_ADDED, "", remoteAddress));
        }

        return result;
    }

    /**
     * This method allows for the update of File Library attributes
     * @param user The current user
     * @param request The HTTP request
     * @param fileLibraryId The ID of the File Library
     * @param fileLibrary The updated File Library information
     * @return The updated File Library
     */
    @Operation(tags = "File Libraries", operationId = "UpdateFileLibrary", summary = "Update File Library", description = "Update the file library with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The updated file library", content = @Content(schema = @Schema(implementation = FileLibrary.class)))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}")
    @PUT
    public Response updateFileLibrary(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @Parameter(description = "The ID of the file library to update") @PathParam("fileLibraryId") String fileLibraryId,
                                      @Parameter(description = "The information to update the file library with", schema = @Schema(implementation = FileLibrarySubmission.class)) FileLibrary fileLibrary)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Make sure they are allowed to modify the resource
        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FileLibrary originalFileLibrary = fileLibraries.get(fileLibraryId);
        if (originalFileLibrary == null)
        {
            return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
            {{
                    put("fileLibraryId", fileLibraryId);
            }}, Response.Status.NOT_FOUND);
        }

        // Update the file library
        FormattingUtils.trimAllStrings(fileLibrary);

        // A null name keeps the current name. The duplicate check skips the library being updated.
        if (fileLibrary.getName() != null)
        {
            for (FileLibrary existingFileLibrary : fileLibraries.values())
            {
                if (existingFileLibrary.getId().equals(fileLibraryId))
                {
                    continue;
                }
                else if (fileLibrary.getName().equals(existingFileLibrary.getName()))
                {
                    return ExceptionUtils.toResponse("fileLibrarySameName", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
                }
            }
            originalFileLibrary.setName(fileLibrary.getName());
        }
        // A null description keeps the current one. An empty string replaces it.
        if (fileLibrary.getDescription() != null)
        {
            originalFileLibrary.setDescription(fileLibrary.getDescription());
        }
        originalFileLibrary.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

        // Update the file library to the database
        if (this.schedulerApplication.getSchedulerConfigurationDao().updateFileLibrary(originalFileLibrary) == 0)
        {
            this.schedulerApplication.getSchedulerConfigurationDao().addFileLibrary(originalFileLibrary);
        }

        FileLibrary result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalFileLibrary);

        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_MODIFIED, result, user.getName());
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), result.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_MODIFIED, "", ResourceUtils.getRemoteIpAddresses(request)));

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARIES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY, fileLibraryId);

        //Don't return files in response
        result.setFiles(null);

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * This method allows for the deletion of a File Library
     * @param user The current user
     * @param request The HTTP request
     * @param fileLibraryId The ID of the File Library
     * @return Whether the File Library was deleted
     */
    @Operation(tags = "File Libraries", operationId = "DeleteFileLibrary", summary = "Delete File Library", description = "Delete the file library with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Cannot find file library with the specified ID")
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}")
    @DELETE
    public Response deleteFileLibrary(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @Parameter(description = "The ID of the file library to delete") @PathParam("fileLibraryId") String fileLibraryId)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Make sure they are allowed to modify the resource
        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FileLibrary deletedFileLibrary = fileLibraries.get(fileLibraryId);
        if (deletedFileLibrary == null)
        {
            return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
            {{
               put("fileLibraryId", fileLibraryId);
            }}, Response.Status.NOT_FOUND);
        }

        // Make sure there are no file library files
        if (deletedFileLibrary.getFiles() != null && deletedFileLibrary.getFiles().size() > 0)
        {
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotDeleteFileLibrary")).build();
        }

        // The library is removed from memory before the database row is deleted. Readers stop
        // seeing it immediately.
        deletedFileLibrary = this.fileLibraries.remove(fileLibraryId);

        this.schedulerApplication.getSchedulerConfigurationDao().deleteFileLibrary(fileLibraryId);

        // Delete all the file library files
        if (deletedFileLibrary.getFiles() != null && deletedFileLibrary.getFiles().size() > 0)
        {
            for(FileLibraryFile file : deletedFileLibrary.getFiles().values())
            {
                this.schedulerApplication.getSchedulerConfigurationDao().deleteFileLibraryFile(file.getId());
            }
        }

        FileLibrary result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedFileLibrary);

        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_DELETED, result, user.getName());
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), result.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_DELETED, "", ResourceUtils.getRemoteIpAddresses(request)));

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARIES, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("fileLibraryDeleted")).build();
    }

    //------------------------------------------------------
    //------ LIBRARY FILES
    //------------------------------------------------------

    /**
     * Returns all the file library files in the specified library
     * @param user The current user
     * @param fileLibraryId The ID of the file library
     * @param request the HTTP request
     * @return The file library files in the specified library if allowed
     */
    @Operation(tags = "File Libraries", operationId = "GetFileLibraryFiles", summary = "Get File Library Files", description = "Get full information of all file library files", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The list of file library files", content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileLibraryFile.class))))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}/files")
    @GET
    public Response getLibraryFiles(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                    @Parameter(hidden = true) @Context HttpServletRequest request)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // A library's file list and single files share one cache key per library ID, so every file
        // change must reset FILE_LIBRARY_FILES for that library.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);
        try
        {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            Set<Identifier> resourceIdentifier = new HashSet<>();
            resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
            resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
            if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW))
            {
                // Users with only VIEW_LIMITED get 200 with an empty list, not 403, so they can
                // tell the library exists without seeing its files.
                if (this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW_LIMITED))
                {
                    return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<FileLibraryFile>()).build();
                }
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }

            FileLibrary library = this.fileLibraries.get(fileLibraryId);
            if(library == null)
            {
                return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
                {{
                    put("fileLibraryId", fileLibraryId);
                }}, Response.Status.NOT_FOUND);
            }

            List<FileLibraryFile> files = new ArrayList<>();
            if(library.getFiles() != null && library.getFiles().size() > 0)
            {
                // Iterate through all the files and add them to the list
                for(FileLibraryFile libraryFile : library.getFiles().values())
                {
                    // Clone the file
                    FileLibraryFile cloned = libraryFile.clone();

                    // Clear the data
                    cloned.setData(null);

                    files.add(cloned);
                }

                SortingUtils.sortList(files, FileLibraryFile::getName);
            }
            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(files).build();
        }
    }

    /**
     * This method returns the FileLibraryFile with the specified ID
     * @param user The current user
     * @param fileLibraryId The ID of the File Library
     * @param fileId The ID of the File library file (from the library)
     * @param request The HTTP request
     * @return The file library file specified by the user if allowed
     */
    @Operation(tags = "File Libraries", operationId = "GetFileLibraryFile", summary = "Get File Library File", description = "Get the File Library File with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The File Library File", content = @Content(schema = @Schema(implementation = FileLibraryFile.class)))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}/files/{fileId}")
    @GET
    public Response getLibraryFile(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                   @Parameter(description = "The ID of the library file") @PathParam("fileId") String fileId,
                                   @Parameter(hidden = true) @Context HttpServletRequest request)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // This uses the same cache key as the file list, so any change to a file in the library
        // refreshes this response.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);
        try
        {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            Set<Identifier> resourceIdentifier = new HashSet<>();
            resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
            resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
            // The full permission set is fetched once because it decides both access (VIEW) and
            // whether the audit log is added (VIEW_SENSITIVE).
            Set<Permission> permissions = this.schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifier);
            if (!permissions.contains(Permission.VIEW))
            {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
            }

            FileLibrary library = this.fileLibraries.get(fileLibraryId);
            if(library == null)
            {
                return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
                {{
                    put("fileLibraryId", fileLibraryId);
                }}, Response.Status.NOT_FOUND);
            }

            FileLibraryFile file = library.getFiles().get(fileId);
            if (file == null)
            {
                return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>()
                {{
                    put("fileLibraryFileId", fileId);
                }}, Response.Status.NOT_FOUND);
            }
            // Clone the file
            FileLibraryFile cloned = file.clone();
            // The audit history is added only with VIEW_SENSITIVE, sorted oldest first by date,
            // and only on the clone.
            if(permissions.contains(Permission.VIEW_SENSITIVE))
            {
                cloned.getAuditLog().addAll(this.schedulerApplication.getAuditLogDao().getAuditEvents(cloned.getId()));
                cloned.getAuditLog().sort(Comparator.comparing(AuditEvent::getDate));
            }

            // Clear the data
            cloned.setData(null);

            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(cloned).build();
        }
    }

    /**
     * This method allows the user to add a file to the specified library
     * @param user The current user
     * @param request The HTTP request
     * @param fileLibraryId The ID of the libary
     * @param fileLibraryFile The file library file
     * @return The File Library File added if successful
     */
    @Operation(tags = "File Libraries", operationId = "AddFileLibraryFile", summary = "Add File Library File", description = "Add a new File Library File", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The File Library File that was added", content = @Content(schema = @Schema(implementation = FileLibraryFile.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "A file library file with the same name already exists")
    })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/{fileLibraryId}/files")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response addLibraryFile(@Parameter(hidden = true) @Auth BearerUser user,
                                                @Parameter(hidden = true) @Context HttpServletRequest request,
                                                @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                                @Parameter(description = "The file library file to add", schema = @Schema(implementation = FileLibraryFileSubmission.class)) FileLibraryFile fileLibraryFile)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Make sure the user is allowed to modify the resource
        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
        if (!(user instanceof SystemBearerUser) && !this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FileLibrary library = this.fileLibraries.get(fileLibraryId);
        if(library == null)
        {
            return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryId", fileLibraryId);
            }}, Response.Status.NOT_FOUND);
        }

        // An empty or missing name is rejected before any state is changed.
        if(fileLibraryFile.getName() == null || fileLibraryFile.getName().length() == 0)
        {
            return ExceptionUtils.toResponse("errorAddingFileLibraryFileName", (HashMap<String, String>) null);
        }

        // The name is saved before the call because the variable is reassigned inside the try
        // block.
        String libraryFileName = fileLibraryFile.getName();

        try
        {
            // A missing scripts permission becomes a 400 response naming the file. Other
            // exceptions are not caught here.
            fileLibraryFile = addLibraryFileInternal(user, fileLibraryId, fileLibraryFile, ResourceUtils.getRemoteIpAddresses(request));
        }
        catch (MissingScriptsPermissionException e)
        {
            return ExceptionUtils.toResponse("missingLibraryFileScriptsPermission", new HashMap<String, String>()
            {{
                put("libraryFileName", libraryFileName);
            }}, Response.Status.BAD_REQUEST);
        }

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

        FileLibraryFile cloned = fileLibraryFile.clone();
        cloned.setData(null);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(cloned).build();
    }

    /**
     * This method adds a file to the Script Library. If a file with the same name and data already exists it is
     * returned instead; if the name exists with different data, the file is added as a numbered copy.
     * @param fileLibraryFile The file to add
     * @param copyNumber How many versions of that name have already been added
     * @return The FileLibraryFile added
     */
    public FileLibraryFile addScriptedLibraryFile(FileLibraryFile fileLibraryFile, int copyNumber)
    {
        // Make sure the Script Library exists
        if (!this.fileLibraries.containsKey(this.scriptLibraryId))
        {
            createDefaultScriptedFileLibrary();
        }

        // The file is always forced into the script library, whatever library ID it carried.
        fileLibraryFile.setFileLibraryId(this.scriptLibraryId);

        FileLibrary scriptFileLibrary = this.fileLibraries.get(this.scriptLibraryId);

        // Check to see if the file already exists in the script library with the same name
        if (scriptFileLibrary.getFiles().size() > 0)
        {
            for (FileLibraryFile file : scriptFileLibrary.getFiles().values())
            {
                // If the name matches
                if (file.getName().equals(fileLibraryFile.getName()))
                {
                    // If the data isn't identical add it as a numbered copy
                    if (!file.getData().equals(fileLibraryFile.getData()))
                    {
                        // Increment the copy number
                        copyNumber++;

                        // Add a new file with information indicating it is a copy
                        fileLibraryFile.setName(fileLibraryFile.getName() + " (" + copyNumber + ")");

                        // Recursively call
                        return addScriptedLibraryFile(fileLibraryFile, copyNumber);
                    }
                    else
                    {
                        // This returns the stored instance itself, not a clone, so callers that
                        // modify it change the live library entry.
                        return file;
                    }
                }
            }
        }

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, this.scriptLibraryId);

        // Add the file library to the script library
        return addLibraryFileInternalSystem(this.scriptLibraryId, fileLibraryFile, "N/A");
    }

    /**
     * This is a wrapper for use with addLibraryFileInternal method as the system user. It logs any exception
     * instead of throwing it
     * @param fileLibraryId The ID of the library
     * @param fileLibraryFile The file library file
     * @param remoteAddress The IP address of the user making the request
     * @return The File Library File added if successful
     */
    public synchronized FileLibraryFile addLibraryFileInternalSystem(String fileLibraryId, FileLibraryFile fileLibraryFile, String remoteAddress)
    {
        // The system user skips the scripts permission check in the internal add.
        SystemBearerUser user = new SystemBearerUser();
        try
        {
            fileLibraryFile = addLibraryFileInternal(user, fileLibraryId, fileLibraryFile, remoteAddress);
        }
        catch (Exception e)
        {
            // A failure is only logged. The same object is returned either way, and it may already
            // carry a new ID and size without having been stored.
            LOGGER.error("Unable to to add file " + fileLibraryFile.getName(), e);
        }

        return fileLibraryFile;
    }

    /**
     * This method allows the user to add a file to the specified library
     * @param user The current user
     * @param fileLibraryId The ID of the library
     * @param fileLibraryFile The file library file
     * @param remoteAddress The IP address of the user making the request
     * @return The File Library File added if successful
     */
    public synchronized FileLibraryFile addLibraryFileInternal(BearerUser user, String fileLibraryId, FileLibraryFile fileLibraryFile, String remoteAddress) throws MissingScriptsPermissionException
    {
        // These fields are set before the permission check, so a rejected file is still changed on
        // the caller's object but never stored.
        fileLibraryFile.setId(UidUtils.getRandom());
        fileLibraryFile.setFileLibraryId(fileLibraryId);
        fileLibraryFile.setCreatedBy(user.getName());
        fileLibraryFile.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
        fileLibraryFile.setLastStateChangedDate(fileLibraryFile.getCreatedDate());
        byte[] fileData = FileUtils.decodeFileData(fileLibraryFile.getData());
        // The size is the decoded byte count, not the length of the encoded string.
        fileLibraryFile.setSize(fileData.length);
        fileLibraryFile.setNuixFileType(this.libraryUtils.getNuixFileType(fileLibraryFile));
        // New files always start at version 1, matching the startup upgrade of version 0.
        fileLibraryFile.setVersion(1);

        // Check if this is a scripted file and make sure the user has the necessary permissions to edit
        // the scripts
        if (this.libraryUtils.isScriptedFile(fileLibraryFile))
        {
            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
            Set<Permission> scriptParameterPermissions = this.schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);
            if (!(user instanceof SystemBearerUser) && !scriptParameterPermissions.contains(Permission.MODIFY))
            {
                throw new MissingScriptsPermissionException();
            }
        }

        // Create the default audit log and add to the library file
        List<String> eventAttributes = new ArrayList<>();
        eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileName", fileLibraryFile.getName()));
        // The file type label is looked up by enum name, so each LibraryNuixFileType needs a
        // matching "FileLibrary.Audit.FileType.<NAME>" text key.
        eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileType", iu.getString("FileLibrary.Audit.FileType." + fileLibraryFile.getNuixFileType().name())));
        eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileSize", FormattingUtils.sizeToDisplaySize(fileLibraryFile.getSize())));
        eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileVersion", String.valueOf(fileLibraryFile.getVersion())));

        // If the user added some file details, add these
        if(fileLibraryFile.getDescription() != null && fileLibraryFile.getDescription().length() > 0)
        {
            // Notes are added to the audit entry only when they are non-empty.
            eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileNotes", fileLibraryFile.getDescription()));
        }

        // Add the file to the cache of file library files
        this.fileLibraries.get(fileLibraryId).getFiles().put(fileLibraryFile.getId(), fileLibraryFile);

        // Save the File Library File to the database
        this.schedulerApplication.getSchedulerConfigurationDao().addFileLibraryFile(fileLibraryFile);

        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_FILE_ADDED, fileLibraryFile, user.getName());
        // Audit attributes are joined with newlines into one event detail string.
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), fileLibraryFile.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_FILE_ADDED, String.join("\n", eventAttributes), remoteAddress));

        return fileLibraryFile;
    }

    /**
     * This method allows for the update of the attributes of the specified file library file
     * @param user The current user
     * @param request The HTTP request
     * @param fileLibraryId The ID of the library
     * @param fileId The ID of the file library file
     * @param fileLibraryFile The updated FileLibraryFile
     * @return The updated FileLibraryFile
     */
    @Operation(tags = "File Libraries", operationId = "UpdateFileLibraryFile", summary = "Update File Library File", description = "Update the file library file with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The updated file libray file", content = @Content(schema = @Schema(implementation = FileLibraryFile.class)))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}/files/{fileId}")
    @PUT
    public Response updateLibraryFile(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                      @Parameter(description = "The ID of the file library file to update") @PathParam("fileId") String fileId,
                                      @Parameter(description = "The information to update the file library file with", schema = @Schema(implementation = FileLibraryFileSubmission.class)) FileLibraryFile fileLibraryFile)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FileLibrary library = this.fileLibraries.get(fileLibraryId);
        if(library == null)
        {
            return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryId", fileLibraryId);
            }}, Response.Status.NOT_FOUND);
        }

        FileLibraryFile originalFileLibraryFile = library.getFiles().get(fileId);
        if (originalFileLibraryFile == null)
        {
            return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>()
            {{
               put("fileLibraryFileId", fileId);
            }}, Response.Status.NOT_FOUND);
        }

        // Make sure they aren't renaming the original file
        if (!originalFileLibraryFile.getName().equals(fileLibraryFile.getName()))
        {
            return ExceptionUtils.toResponse("fileLibraryFileNameChanged", new HashMap<String, String>()
            {{
                put("originalFileName", originalFileLibraryFile.getName());
            }}, Response.Status.NOT_FOUND);
        }

        // Check if this is a scripted file and make sure the user has the necessary permissions to edit
        // the scripts
        if (this.libraryUtils.isScriptedFile(originalFileLibraryFile))
        {
            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
            Set<Permission> scriptParameterPermissions = this.schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);
            // There is no system-user exception here. Editing scripted files always needs MODIFY
            // on the SCRIPTS scope.
            if (!scriptParameterPermissions.contains(Permission.MODIFY))
            {
                return ExceptionUtils.toResponse("missingLibraryFileScriptsPermission", new HashMap<String, String>()
                {{
                    put("libraryFileName", originalFileLibraryFile.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // Collect the changes for the audit log
        List<String> eventAttributes = new ArrayList<>();
        // Update the file library file data (if available)
        if (fileLibraryFile.getData() != null)
        {
            // Make sure they are not changing the type of the file
            LibraryNuixFileType nuixFileType = this.libraryUtils.getNuixFileType(fileLibraryFile);
            // The type is worked out from the new data, and a change of type is refused so a file
            // keeps its kind across versions.
            if (nuixFileType != originalFileLibraryFile.getNuixFileType())
            {
                return ExceptionUtils.toResponse("cannotUpdateLibraryFile", new HashMap<String, String>()
                {{
                    put("originalType", iu.getString("FileLibrary.Audit.FileType." + originalFileLibraryFile.getNuixFileType()));
                    put("updatedType", iu.getString("FileLibrary.Audit.FileType." + nuixFileType));
                }}, Response.Status.BAD_REQUEST);
            }

            originalFileLibraryFile.setData(fileLibraryFile.getData());

            if(originalFileLibraryFile.getNuixFileType() != nuixFileType)
            {
                eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileType", iu.getString("FileLibrary.Audit.FileType." + nuixFileType.name())));
            }
            originalFileLibraryFile.setNuixFileType(nuixFileType);
            byte[] fileData = FileUtils.decodeFileData(fileLibraryFile.getData());
            long size = fileData.length;
            // A size change is only recorded in the audit when the decoded size differs.
            if(originalFileLibraryFile.getSize() != size)
            {
                eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileSize", FormattingUtils.sizeToDisplaySize(size)));
            }
            originalFileLibraryFile.setSize(size);
        }
        // The version goes up on every update, even one that changes only the description or
        // nothing at all.
        originalFileLibraryFile.setVersion(originalFileLibraryFile.getVersion() + 1);
        // Add the new version
        eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileVersion", String.valueOf(originalFileLibraryFile.getVersion())));

        if (fileLibraryFile.getDescription() != null)
        {
            // If the user selected a new description, keep track of this
            if (!fileLibraryFile.getDescription().equals(originalFileLibraryFile.getDescription()))
            {
                eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileNotes", fileLibraryFile.getDescription()));
            }
            originalFileLibraryFile.setDescription(fileLibraryFile.getDescription());
        }

        originalFileLibraryFile.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

        // Update the file library file to the database
        if (this.schedulerApplication.getSchedulerConfigurationDao().updateFileLibraryFile(originalFileLibraryFile) == 0)
        {
            this.schedulerApplication.getSchedulerConfigurationDao().addFileLibraryFile(originalFileLibraryFile);
        }

        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_FILE_MODIFIED, originalFileLibraryFile, user.getName());
        // An update always has at least the version line, so the audit detail is never empty here.
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), originalFileLibraryFile.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_FILE_MODIFIED, eventAttributes.size() > 0 ? String.join("\n", eventAttributes) : "", ResourceUtils.getRemoteIpAddresses(request)));

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

        FileLibraryFile cloned = originalFileLibraryFile.clone();
        cloned.setData(null);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(cloned).build();
    }

    /**
     * This method allows for the update of the content of the specified file library file
     * @param user The current user
     * @param request The HTTP request
     * @param fileLibraryId The ID of the library
     * @param fileId The ID of the file library file
     * @param content The updated content of the file library file
     * @return The updated FileLibraryFile
     */
    @Operation(tags = "File Libraries", operationId = "UpdateFileLibraryFileContent", summary = "Update File Library File Content", description = "Update the contents of the file library file with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The updated file libray file", content = @Content(schema = @Schema(implementation = FileLibraryFile.class)))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}/files/{fileId}/content")
    @PUT
    public Response updateLibraryFileContent(@Parameter(hidden = true) @Auth BearerUser user,
                                             @Parameter(hidden = true) @Context HttpServletRequest request,
                                             @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                             @Parameter(description = "The ID of the file library file to update") @PathParam("fileId") String fileId,
                                             @Parameter(description = "The information to update the file library file content with") String content)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FileLibrary library = this.fileLibraries.get(fileLibraryId);
        if(library == null)
        {
            return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryId", fileLibraryId);
            }}, Response.Status.NOT_FOUND);
        }

        FileLibraryFile originalFileLibraryFile = library.getFiles().get(fileId);
        if (originalFileLibraryFile == null)
        {
            return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryFileId", fileId);
            }}, Response.Status.NOT_FOUND);
        }

        // Check if this is a scripted file and make sure the user has the necessary permissions to edit
        // the scripts
        if (this.libraryUtils.isScriptedFile(originalFileLibraryFile))
        {
            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
            Set<Permission> scriptParameterPermissions = this.schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);
            if (!scriptParameterPermissions.contains(Permission.MODIFY))
            {
                return ExceptionUtils.toResponse("missingLibraryFileScriptsPermission", new HashMap<String, String>()
                {{
                    put("libraryFileName", originalFileLibraryFile.getName());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // Update the file library file data
        List<String> eventAttributes = new ArrayList<>();
        // Update the file size
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        long size = contentBytes.length;
        if(originalFileLibraryFile.getSize() != size)
        {
            eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileSize", FormattingUtils.sizeToDisplaySize(size)));
        }
        originalFileLibraryFile.setSize(size);
        // Update the version
        originalFileLibraryFile.setVersion(originalFileLibraryFile.getVersion() + 1);
        // Add the new version
        eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileVersion", String.valueOf(originalFileLibraryFile.getVersion())));

        originalFileLibraryFile.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

        // Content is stored as Base64 like uploaded data, so downloads and later data comparisons
        // see the same encoding.
        originalFileLibraryFile.setData(Base64.getEncoder().encodeToString(contentBytes));

        // Update the file library file to the database
        if (this.schedulerApplication.getSchedulerConfigurationDao().updateFileLibraryFile(originalFileLibraryFile) == 0)
        {
            this.schedulerApplication.getSchedulerConfigurationDao().addFileLibraryFile(originalFileLibraryFile);
        }

        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_FILE_MODIFIED, originalFileLibraryFile, user.getName());
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), originalFileLibraryFile.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_FILE_MODIFIED, eventAttributes.size() > 0 ? String.join("\n", eventAttributes) : "", ResourceUtils.getRemoteIpAddresses(request)));

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

        FileLibraryFile cloned = originalFileLibraryFile.clone();
        cloned.setData(null);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(cloned).build();
    }

    /**
     * This method allows for the deletion of the file library file with the specified ID
     * @param user The current user
     * @param request The HTTP request
     * @param fileLibraryId The ID of the library
     * @param fileId The file library file
     * @return Whether the file was deleted
     */
    @Operation(tags = "File Libraries", operationId = "DeleteFileLibraryFile", summary = "Delete File Library File", description = "Delete the file library file with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Cannot find file library file with the specified ID")
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}/files/{fileId}")
    @DELETE
    public Response deleteLibraryFile(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                      @Parameter(description = "The ID of the file library file to delete") @PathParam("fileId") String fileId)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FileLibrary library = this.fileLibraries.get(fileLibraryId);
        if(library == null)
        {
            return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryId", fileLibraryId);
            }}, Response.Status.NOT_FOUND);
        }

        FileLibraryFile deletedFileLibraryFile = library.getFiles().get(fileId);
        if (deletedFileLibraryFile == null)
        {
            return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryFileId", fileId);
            }}, Response.Status.NOT_FOUND);
        }

        // The name is copied to a final local variable so the anonymous map initialisers below can
        // use it.
        final String deletedFileName = deletedFileLibraryFile.getName();
        // If the file library file is being used by an execution profile, it cannot be
        // deleted and we need to notify the user
        for (ExecutionProfileModel executionProfile : this.schedulerApplication.getExecutionProfileResource().getExecutionProfiles())
        {
            // Execution profiles refer to a file by ID in two ways: as a key of the Nuix profiles
            // map, or as a value of the additional files map. A match in either one blocks
            // deletion.
            if ((executionProfile.getNuixProfiles() != null && executionProfile.getNuixProfiles().containsKey(fileId)) ||
                (executionProfile.getAdditionalFiles() != null && executionProfile.getAdditionalFiles().containsValue(fileId)))
            {
                return ExceptionUtils.toResponse("cannotDeleteLibraryFile", new HashMap<String, String>()
                {{
                    put("fileName", deletedFileName);
                    put("executionProfileName", executionProfile.getName());
                }}, Response.Status.NOT_FOUND);
            }
        }

        // If the file library file is being used by a Workflow, it cannot be
        // deleted and we need to notify the user
        Response workflowErrorResponse = verifyNotUsedInWorkflow(user, fileId);
        if(workflowErrorResponse != null)
        {
            return workflowErrorResponse;
        }

        // If the file library file is being used by a Job, it cannot be
        // deleted and we need to notify the user -- non-finished Jobs only
        Response jobErrorResponse = verifyNotUsedInJobs(user, fileId);
        if(jobErrorResponse != null)
        {
            return jobErrorResponse;
        }

        // Delete the file library file
        deletedFileLibraryFile = library.getFiles().remove(fileId);

        this.schedulerApplication.getSchedulerConfigurationDao().deleteFileLibraryFile(fileId);

        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_FILE_DELETED, deletedFileLibraryFile, user.getName());
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), deletedFileLibraryFile.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_FILE_DELETED, "", ResourceUtils.getRemoteIpAddresses(request)));

        // Update the cache
        ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("fileLibraryFileDeleted")).build();
    }

    /**
     * Returns the encoded data of a file library file
     * @param user The current user
     * @param fileLibraryId The ID of the library
     * @param fileId The ID of the file library file
     * @param request The HTTP request
     * @return The encoded data of the file library file
     */
    @Operation(tags = "File Libraries", operationId = "DownloadFileLibraryFile", summary = "Download File Library File", description = "Download the File Library File with the specified ID", responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(description = "The File Library File Data", content = @Content(schema = @Schema(implementation = String.class)))
    })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{fileLibraryId}/files/{fileId}/download")
    @GET
    public Response downloadLibraryFile(@Parameter(hidden = true) @Auth BearerUser user,
                                        @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
                                        @Parameter(description = "The ID of the library file") @PathParam("fileId") String fileId,
                                        @Parameter(hidden = true) @Context HttpServletRequest request)
    {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Set<Identifier> resourceIdentifier = new HashSet<>();
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
        resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), fileLibraryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        FileLibrary library = this.fileLibraries.get(fileLibraryId);
        if(library == null)
        {
            return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryId", fileLibraryId);
            }}, Response.Status.NOT_FOUND);
        }

        FileLibraryFile file = library.getFiles().get(fileId);
        if (file == null)
        {
            return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>()
            {{
                put("fileLibraryFileId", fileId);
            }}, Response.Status.NOT_FOUND);
        }
        // The stored encoded data string is returned as it is, not decoded.
        return Response.status(Response.Status.OK).entity(file.getData()).build();
    }

    /**
     * This method returns a set of the names of workflows that are using the specified library file
     * @param user The current user
     * @param libraryFileId The Id of the library file to search for
     * @return The workflow name if it is an allowed workflow, or "Other" if not allowed
     */
    private Set<String> getNamesOfWorkflowsUsingLibraryFileId(BearerUser user, String libraryFileId)
    {
        // A TreeSet sorts the names and merges duplicates. Several workflows the user cannot view
        // collapse into a single "Other" entry.
        TreeSet<String> workflowNames = new TreeSet<>();
        for (Workflow workflow : this.schedulerApplication.getLibraryResource().getWorkflowsUsingLibraryFileId(libraryFileId))
        {
            Set<Permission> workflowPermissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions();
            if (workflowPermissions.contains(Permission.VIEW))
            {
                workflowNames.add(workflow.getName());
            }
            else
            {
                // Workflows the user cannot view are still counted, which keeps deletion blocked,
                // but their names are hidden behind a generic label.
                workflowNames.add(iu.getString("Schedule.Name.Other"));
            }
        }
        return workflowNames;
    }

    /**
     * This method checks to see if the any workflows are using the specified library file
     * @param user The current user
     * @param libraryFileId The ID of the library file to search for
     * @return A Response object if it is being used by a Workflow
     */
    private Response verifyNotUsedInWorkflow(BearerUser user, String libraryFileId)
    {
        // If the file library file is being used by a Workflow, it cannot be
        // deleted and we need to notify the user
        Set<String> workflowNames = getNamesOfWorkflowsUsingLibraryFileId(user, libraryFileId);
        if(workflowNames.size() > 0)
        {
            Map<String, String> properties = new HashMap<>();
            properties.put("workflowNames", String.join("\n", workflowNames));
            // Blocking workflow names are joined with newlines and sorted by the TreeSet.
            return ExceptionUtils.toResponse("errorDeletingLibraryFileUsedByWorkflow", properties);
        }

        return null;
    }

    /**
     * This method returns a set of names of Jobs that are using the specified library file
     * @param user The current user
     * @param libraryFileId The Id of the library file
     * @return A set Job names that are attempting or will use the specified library file
     */
    private Set<String> getNamesOfJobsUsingFileLibraryFile(BearerUser user, String libraryFileId)
    {
        // A HashSet gives no order, so the joined job names in the error message may appear in any
        // order. Unlike the workflow names, they are not sorted.
        Set<String> jobNames = new HashSet<>();
        for(JobDetailsModel job : this.schedulerApplication.getJobResource().getNonFinishedJobs())
        {
            AtomicBoolean containsLibraryFile = new AtomicBoolean(false);

            // A scheduled Job may have a Session Parameter that matches the ID of the Library File
            for(com.ralravia.automate.utils.models.api.job.Parameter sessionParameter : job.getSettings().getSessionParameters())
            {
                // Only consider displayable Session Parameters
                if(sessionParameter.getDisplayCondition().getDisplayable())
                {
                    // Check if it uses the same ID
                    if(ParameterType.LIBRARY_FILE == sessionParameter.getParameterType() && libraryFileId.equals(sessionParameter.getValue()))
                    {
                        // Any displayable LIBRARY_FILE parameter holding the ID is a match; the
                        // search stops at the first one found.
                        containsLibraryFile.set(true);
                        break;
                    }
                }
            }

            // Only get the name if it does contain the library file ID
            if(containsLibraryFile.get())
            {
                // Without a user the job name is not shown
                if(user == null)
                {
                    jobNames.add(iu.getString("Job.Name.Other"));
                }
                else
                {
                    JobModel jobModel = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, job.getSettings());
                    // Job permissions come from the job settings, and the name is shown only with
                    // VIEW.
                    if (jobModel.getUserPermissions().contains(com.ralravia.automate.utils.api.internal.permission.Permission.VIEW))
                    {
                        jobNames.add(jobModel.getName());
                    }
                    else
                    {
                        jobNames.add(iu.getString("Job.Name.Other"));
                    }
                }
            }
        }
        return jobNames;
    }

    /**
     * This method verifies that the library file with the specified ID is not in use in jobs
     * @param user The current user
     * @param libraryFileId The ID of the Library File
     * @return A Response object
     */
    private Response verifyNotUsedInJobs(BearerUser user, String libraryFileId)
    {
        // If the file library file is being used by a non-finished Job, it cannot be
        // deleted and we need to notify the user
        Set<String> jobNames = getNamesOfJobsUsingFileLibraryFile(user, libraryFileId);
        if(jobNames.size() > 0)
        {
            Map<String, String> properties = new HashMap<>();
            properties.put("jobNames", String.join("\n", jobNames));
            return ExceptionUtils.toResponse("errorDeletingLibraryFileUsedByJob", properties);
        }

        return null;
    }
}
