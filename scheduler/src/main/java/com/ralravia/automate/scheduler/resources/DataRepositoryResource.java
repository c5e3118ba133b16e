/*
 * Keeps an in-memory registry of data repositories (managed folders, in-place folders and Azure
 * storage accounts) and exposes REST calls to add, update, delete and inspect them. The registry
 * is loaded from the scheduler configuration store, and add, update, delete and usable-space
 * changes are written back to that store. Each request handler first checks licence modules and
 * security-policy permissions, then reads or changes the registry, and resets ResponseCache keys
 * so cached item and list responses are rebuilt. Background tasks probe Azure credentials once and
 * refresh managed usable space on a fixed delay. The folder listing and size endpoints do their
 * file system work under a per-session lock.
 */
package com.ralravia.automate.scheduler.resources;

import com.azure.storage.blob.BlobServiceAsyncClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobContainerItem;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.scheduler.utils.AzureStorageAccountUtils;
import com.ralravia.automate.scheduler.utils.DatasetUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.AzureStorageAccount;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.DataRepositoryCommand;
import com.ralravia.automate.utils.models.api.dataset.DataRepositoryFile;
import com.ralravia.automate.utils.models.api.dataset.DataRepositorySubmission;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetPathFormat;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.dataset.FileNode;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;
import com.ralravia.automate.utils.models.internal.dataset.UsableSpace;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

/**
 * The Data Repository Resource.
 * Exposes API calls to create, update, and delete data repositories.
 */
@Path("/v1/scheduler/resources/dataRepository")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DataRepositoryResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DataRepositoryResource.class);
    /**
     * Resolves message keys from the SchedulerText bundle; the error text stored on a repository
     * status is always built here, with the caught exception as the format argument.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Source of the store, licence checks, security policy utilities, executor, webhook worker and
     * the other resources that this class consults.
     */
    private final SchedulerApplication schedulerApplication;

    /**
     * Registry of repositories keyed by id. Request threads, the startup loader and scheduled
     * health tasks all read or write it, hence the ConcurrentHashMap; loops over values() see a
     * weakly consistent view and may or may not include an entry added during the loop.
     */
    private final Map<String, DataRepository> dataRepositories;
    /**
     * Shared helper for usable space, dataset sizes, file counts and dataset, matter and client
     * paths.
     */
    private final DatasetUtils datasetUtils;
    /**
     * Builds synchronous and asynchronous blob service clients from a stored AzureStorageAccount.
     */
    private final AzureStorageAccountUtils azureStorageAccountUtils;
    /**
     * Per-session locks handed out by getUserSessionLock, so that the listing and size work of one
     * session runs one request at a time. Entries live in a CachedObjectMap built with 120000 as
     * its argument, and expired entries are purged by the hourly task set up in the constructor.
     */
    private final CachedObjectMap<Lock> userSessionLocks;

    /**
     * Builds the empty registry and helpers; repositories are only loaded later by
     * initializeDataRepositoriesFromStore, and the health tasks only start with
     * initializeDataRepositoryHealthCheck.
     */
    public DataRepositoryResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.dataRepositories = new ConcurrentHashMap<>();
        this.datasetUtils = DatasetUtils.getDatasetUtils(schedulerApplication);
        this.azureStorageAccountUtils = AzureStorageAccountUtils.getInstance();
        this.userSessionLocks = new CachedObjectMap<>(120000); // 2 minute

        // Purge task for expired session locks: first run immediately, then one hour after each
        // run completes, on the application's shared scheduled executor.
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(userSessionLocks::clearExpired, 0, 1, TimeUnit.HOURS);
    }

    /**
     * Copies every stored repository into the registry, replacing an entry with the same id. The
     * health tasks started by initializeDataRepositoryHealthCheck only see repositories that are
     * already in the registry when they execute, so loading first lets the one-shot Azure probe
     * cover them.
     */
    public void initializeDataRepositoriesFromStore() {
        LOGGER.info("Initializing Data Repositories from store");
        List<DataRepository> dataRepositories = schedulerApplication.getSchedulerConfigurationDao().getDataRepositories();
        for (DataRepository dataRepository : dataRepositories) {
            // Update computeFileSystemUsableSpace for old data repositories with a null value
            if (dataRepository.getType() != DatasetType.AZURE_STORAGE_ACCOUNT && dataRepository.getComputeFileSystemUsableSpace() == null) {
                // The backfilled value is saved at once, so the store and the registry agree.
                // Example: a MANAGED or IN_PLACE entry with null becomes true and is written back;
                // an Azure entry with null keeps its null.
                dataRepository.setComputeFileSystemUsableSpace(true);
                schedulerApplication.getSchedulerConfigurationDao().updateDataRepository(dataRepository);
            }
            this.dataRepositories.put(dataRepository.getId(), dataRepository);
        }
    }

    /**
     * Starts two background jobs on the shared scheduled executor: a single asynchronous
     * credential probe for each Azure storage account repository, and a recurring usable-space
     * refresh for MANAGED repositories. IN_PLACE repositories are not touched by either task.
     */
    public void initializeDataRepositoryHealthCheck() {
        // Test connection to azure storage accounts
        schedulerApplication.getScheduledExecutorService().submit(() -> {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Data Repository Health Check - testing azure storage account credentials with a get containers request");
            }
            for (DataRepository dataRepository : dataRepositories.values()) {
                if (dataRepository.getType() == DatasetType.AZURE_STORAGE_ACCOUNT) {
                    try {
                        // Any exception while building the client, such as bad stored settings, is
                        // caught below and recorded on the repository status rather than stopping
                        // the loop.
                        BlobServiceAsyncClient blobServiceAsyncClient = azureStorageAccountUtils.getBlobServiceAsyncClient(dataRepository.getAzureStorageAccount());
                        // subscribe returns at once and the error callback runs later, so the loop
                        // does not wait for each account. A successful reply does nothing, so an
                        // earlier error status is not cleared by this probe;
                        // getAzureStorageAccountContainers and updateDataRepository clear it on
                        // success.
                        blobServiceAsyncClient.getProperties().subscribe(unused -> {},
                                error -> dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ErrorAccessingAzureStorageAccount", error)));
                    } catch (Exception e) {
                        dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ErrorAccessingAzureStorageAccount", e));
                    }
                }
            }
        });

        // Get data repository usable space
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Data Repository Health Check - updating usable space for all managed repositories");
            }
            for (DataRepository dataRepository : dataRepositories.values()) {
                if (dataRepository.getType() == DatasetType.MANAGED) {
                    // updateUsableSpace saves and resets caches only when something visible
                    // changed, so a steady repository causes no store writes on each tick.
                    updateUsableSpace(dataRepository);
                }
            }
        }, 0, schedulerApplication.getConfiguration().getDataRepositoryUsableSpaceInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Recomputes usable space for a registered repository through DatasetUtils and stores it on
     * the object. It saves and resets caches only when the effective usable space changed, an
     * earlier error was cleared, or the computation failed. Callers read getStatus afterwards to
     * learn the outcome; computeRepositoryUsableSpace relies on this.
     */
    public void updateUsableSpace(DataRepository dataRepository) {
        boolean changed;
        try {
            UsableSpace oldUsableSpace = dataRepository.getUsableSpace();
            dataRepository.setUsableSpace(datasetUtils.getRepositoryUsableSpace(dataRepository));
            UsableSpace usableSpace = dataRepository.getUsableSpace();
            // The effective value is compared both ways so a null on either side still counts as a
            // change. Example: old 500 and new 400 gives true; old 500 and new null gives true
            // through the third clause; old null and new null gives false; a first run with no
            // earlier UsableSpace object gives true.
            changed = oldUsableSpace == null
                    || (usableSpace.getEffectiveUsableSpace() != null && !usableSpace.getEffectiveUsableSpace().equals(oldUsableSpace.getEffectiveUsableSpace()))
                    || (oldUsableSpace.getEffectiveUsableSpace() != null && !oldUsableSpace.getEffectiveUsableSpace().equals(usableSpace.getEffectiveUsableSpace()));
            // A successful computation also lifts an earlier error, so a repository whose folder
            // comes back recovers on the next tick; clearing forces a save even when the space is
            // unchanged.
            if (dataRepository.getStatus().getCode() == State.ERROR) {
                dataRepository.getStatus().reset();
                changed = true;
            }
        } catch (IOException e) {
            LOGGER.error("Exception calculating usableSpace for data repository: " + dataRepository.getId(), e);
            // setUsableSpace was never reached, so the object keeps its previous UsableSpace and
            // only the status changes.
            dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ExceptionGettingUsableSpace", e));
            changed = true;
        }

        // Save first, then drop this repository's cached response and the shared DATA_REPOSITORIES
        // entry, so the next item or list request rebuilds from the updated object.
        if (changed) {
            schedulerApplication.getSchedulerConfigurationDao().updateDataRepository(dataRepository);
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepository.getId());
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
        }
    }

    /**
     * Reports a repository to utilization tracking. The id, name and path are saved through the V2
     * utilization DAO with replaceDataRepository, then sent as a one-element UtilizationRecords
     * batch through the licence session's asynchronous tracker. Both addDataRepository and
     * updateDataRepository call it with the current name and path.
     */
    private void trackDataRepositoryUtilization(DataRepository dataRepositoryModel) {
        // Fully qualified because the api DataRepository imported above has the same simple name.
        com.ralravia.automate.utils.utilization.DataRepository dataRepository = new com.ralravia.automate.utils.utilization.DataRepository();
        dataRepository.setDataRepositoryId(dataRepositoryModel.getId());
        dataRepository.setDataRepositoryName(dataRepositoryModel.getName());
        dataRepository.setDataRepositoryLocation(dataRepositoryModel.getPath());

        UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();
        utilization.replaceDataRepository(dataRepository);

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        // A fresh random id for each batch, so two reports for the same repository are separate
        // records.
        utilizationRecords.setId(UidUtils.getRandom());
        Set<com.ralravia.automate.utils.utilization.DataRepository> dataRepositories = new HashSet<>();
        utilizationRecords.setDataRepositories(dataRepositories);
        dataRepositories.add(dataRepository);

        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * This method gets a data repository that is registered in this application.
     * This method will not check if the current user has any permissions for the retrieved data repository.
     * @param id The id of the data repository to get.
     * @return The data repository with the specified id, or null if there is no such data repository.
     */
    public DataRepository getDataRepository(String id) {
        // ConcurrentHashMap.get throws NullPointerException for a null key, so this guard turns a
        // null id into a plain null result.
        if (id != null) {
            return this.dataRepositories.get(id);
        }
        return null;
    }

    /**
     * Returns the registry's live values view, not a snapshot: later additions and removals show
     * through to callers that keep it.
     */
    public Collection<DataRepository> getDataRepositories() {
        return this.dataRepositories.values();
    }

    /**
     * Dry run for a submitted repository that is not looked up in the registry. It checks licences
     * for the submitted type, requires MODIFY on the built-in resources scope or the
     * all-data-repositories scope, requires an absolute path, and returns the submitted object
     * with its computed usable space. Nothing is saved, registered or cached, so a client can try
     * a path before adding it.
     */
    @Operation(tags={"Resources"},
            operationId="UpdateDataRepositoryUsableSpace",
            summary="Update Data Repository Usable Space",
            description="Update the usable space of the supplied data repository",
            responses=@ApiResponse(
                    description="The repository with the updated usable space",
                    content=@Content(schema=@Schema(implementation=DataRepository.class))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/usableSpace")
    @POST
    public Response testRepositoryUsableSpace(@Parameter(hidden=true) @Auth BearerUser user,
                                              @Parameter(description="The Data Repository to test", schema=@Schema(implementation=DataRepositorySubmission.class))
                                                      DataRepository dataRepository) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Azure types need AZURE_STORAGE; every other type needs SCHEDULER_UPLOAD.
        if (dataRepository.getType().equals(DatasetType.AZURE_STORAGE_ACCOUNT)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.AZURE_STORAGE);
        } else {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_UPLOAD);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
        // isAnyAllowed passes when the user holds MODIFY in either built-in scope; there is no
        // per-repository policy check here because the submitted object is never matched to a
        // stored one.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepository);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        // The trimmed text is what the absolute-path test sees; a failing path is echoed back in
        // the dataRepositoryInvalidPath response values.
        String path = dataRepository.getPath().trim();
        if (!FileUtils.isPathAbsolute(path)) {
            return ExceptionUtils.toResponse("dataRepositoryInvalidPath", new HashMap<String, String>() {{ put("path", path); }});
        }

        try {
            // Any IOException ends in 503; the error set on the status is only used to carry its
            // formatted message into the response, since the object is then dropped.
            dataRepository.setUsableSpace(datasetUtils.getRepositoryUsableSpace(dataRepository));
        } catch (IOException e) {
            LOGGER.error("Exception calculating usableSpace for data repository: " + dataRepository.getId(), e);
            dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ExceptionGettingUsableSpace", e));
            return ExceptionUtils.toResponse("errorGettingDatasetUsableSpace", new HashMap<String, String>() {{ put("exception", dataRepository.getStatus().getMessage()); }}, Response.Status.SERVICE_UNAVAILABLE);
        }

        return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(dataRepository).build();
    }

    /**
     * Recomputes the usable space of a stored repository and returns it annotated with the
     * caller's permissions. Unlike the POST dry run, it requires MODIFY on this repository's own
     * policy, and the result goes through updateUsableSpace, so it is saved and caches reset when
     * something changed.
     */
    @Operation(tags={"Resources"},
            operationId="UpdateDataRepositoryIDUsableSpace",
            summary="Update Data Repository ID Usable Space",
            description="Update the usable space of the data repository with the supplied ID",
            responses=@ApiResponse(
                    description="The repository with the updated usable space",
                    content=@Content(schema=@Schema(implementation=DataRepository.class))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}/usableSpace")
    @GET
    public Response computeRepositoryUsableSpace(@Parameter(hidden=true) @Auth BearerUser user,
                                                 @Parameter(description="The ID of the Data Repository to update")
                                                 @PathParam("dataRepositoryId") String dataRepositoryId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // A direct map get; a null id here would throw from ConcurrentHashMap, unlike
        // getDataRepository.
        DataRepository originalDataRepository = this.dataRepositories.get(dataRepositoryId);
        if (originalDataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        if (originalDataRepository.getType().equals(DatasetType.AZURE_STORAGE_ACCOUNT)) {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.AZURE_STORAGE);
        } else {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_UPLOAD);
        }

        // Permissions are computed by annotating the repository for this user and reading the set
        // back.
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        // Calculate remaining usable space
        updateUsableSpace(originalDataRepository);
        // On success updateUsableSpace resets an ERROR status and on IOException it calls
        // setError, so reading the code here separates this run's failure from an older one.
        if (originalDataRepository.getStatus().getCode() == State.ERROR) {
            LOGGER.error("Failed to get repository usable space");
            return ExceptionUtils.toResponse("errorGettingDatasetUsableSpace", new HashMap<String, String>() {{ put("exception", originalDataRepository.getStatus().getMessage()); }}, Response.Status.SERVICE_UNAVAILABLE);
        }

        // Annotated after the recomputation so the returned object carries the new usable space
        // and the caller's permissions.
        DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository);

        return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Runs one command against a stored repository and needs MODIFY on it. CREATE_FOLDER is the
     * only command with a case; any other value falls out of the switch to the
     * invalidDataRepositoryCommand response. Any exception while running a command, including I/O
     * and path errors, is logged and returned as errorHandlingDataRepositoryCommand with 400.
     */
    @Operation(tags={"Resources"},
            operationId="SendDataRepositoryCommand",
            summary="Send Command to Data Repository",
            description="Send a command to a data repository"
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}/command")
    @POST
    public Response sendDataRepositoryCommand(@Parameter(hidden=true) @Auth BearerUser user,
                                             @Parameter(hidden=true) @Context HttpServletRequest request,
                                             @PathParam("dataRepositoryId") String dataRepositoryId,
                                             @Parameter(description="The command") DataRepositoryCommand command) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        DataRepository dataRepository = this.dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.buildForbiddenResponse(user.toString(), dataRepositoryId);
        }

        try {
            switch (command.getCommand()) {
                case CREATE_FOLDER:
                    String folderPath = command.getBody().get("path");
                    // The body's path entry is resolved against the repository root by
                    // FileUtils.safeResolveParent; any exception it throws lands in the catch
                    // below.
                    java.nio.file.Path newFolderPath = FileUtils.safeResolveParent(dataRepository.getPath(), folderPath);
                    // Files.createDirectories succeeds silently when the directory already exists,
                    // so this explicit check is what reports an existing file or folder as 400
                    // instead of answering as if it had just been created.
                    if (Files.exists(newFolderPath)) {
                        return ExceptionUtils.toResponse("dataRepositoryFileExistsAtPath", new HashMap<String, String>(){{ put("path", newFolderPath.toString()); }}, Status.BAD_REQUEST);
                    }
                    Files.createDirectories(newFolderPath);
                    // The created folder is described as a DataRepositoryFile and returned with
                    // 200; no cache key is reset for it.
                    DataRepositoryFile newFolder = new DataRepositoryFile(newFolderPath);
                    Response response = Response.status(Status.OK).entity(newFolder).build();
                    return response;
            }
        } catch (Exception e) {
            LOGGER.error("Error handling data repository command " + command.getCommand() + " for " + dataRepositoryId, e);
            return ExceptionUtils.toResponse("errorHandlingDataRepositoryCommand", e, Status.BAD_REQUEST);
        }
        return ExceptionUtils.toResponse("invalidDataRepositoryCommand", Status.BAD_REQUEST);
    }

    /**
     * Lists one directory level inside an IN_PLACE repository without streaming. Child directories
     * are always listed; regular files are listed one by one only when includeFiles is true,
     * optionally filtered by extension, otherwise they are summed into one aggregate entry. The
     * work runs under the caller's session lock taken with tryLock; if another request of the same
     * session holds it, the method returns 200 with an empty list at once.
     */
    @Operation(tags={"Resources", "Job Submission"},
            operationId="ListDataRepositoryFiles",
            summary="List Data Repository Files",
            description="List the data repository files. If the path is not set, the root of the data repository will be used",
            responses=@ApiResponse(
                    description="The list of files",
                    content=@Content(array=@ArraySchema(schema=@Schema(implementation=DataRepositoryFile.class)))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}/files/list")
    @GET
    public Response listDataRepositoryFiles(@Parameter(hidden=true) @Auth BearerUser user,
                                            @Parameter(hidden=true) @Context HttpServletRequest request,
                                            @PathParam("dataRepositoryId") String dataRepositoryId,
                                            @QueryParam("path") String path,
                                            @QueryParam("includeFiles") boolean includeFiles,
                                            @QueryParam("allowedFileExtensions") String allowedFileExtensions) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        DataRepository dataRepository = this.dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        // Only IN_PLACE repositories expose their folders; every other type gets a bare 403 after
        // the type is logged.
        if (!dataRepository.getType().equals(DatasetType.IN_PLACE)) {
            LOGGER.error("Could not get files for dataRepository: " + dataRepositoryId + " path: " + path + " because dataRepository is of type " + dataRepository.getType());
            return ExceptionUtils.buildForbiddenResponse();
        }

        // VIEW is enough to browse; the check uses this repository's own policy.
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.buildForbiddenResponse();
        }

        java.nio.file.Path dataRepositoryPath = Paths.get(dataRepository.getPath());

        java.nio.file.Path parentPath;
        // A missing or blank path lists the repository root. A supplied path is a full file system
        // path, not one relative to the root: it is normalized and made absolute, and a relative
        // value resolves against the process working directory.
        if (path == null || path.trim().length() == 0) {
            parentPath = dataRepositoryPath;
        } else {
            try {
                // RuntimeException covers the InvalidPathException that Paths.get throws for text
                // the file system cannot parse.
                parentPath = Paths.get(path).normalize().toAbsolutePath();
            } catch (RuntimeException e) {
                LOGGER.error("Could not get files for dataRepository: " + dataRepositoryId + " path: " + path, e);
                return ExceptionUtils.toResponse("errorScanningDataRepository", e);
            }
        }

        // Path.startsWith compares whole name elements. With root /data/repo, /data/repo/a passes,
        // /data/repo2 fails, and /data/repo/../other normalizes to /data/other and fails with 403.
        if (!parentPath.startsWith(dataRepositoryPath)) {
            return ExceptionUtils.toResponse("pathDoesNotBelongToRepository", new HashMap<String, String>() {{ put("path", path); }}, Status.FORBIDDEN);
        }

        // Existence and directory checks come after containment, so paths outside the repository
        // are refused before anything about them is revealed.
        if (!Files.exists(parentPath)) {
            return ExceptionUtils.toResponse("pathDoesNotExist", new HashMap<String, String>() {{ put("path", path); }}, Status.BAD_REQUEST);
        } else if (!Files.isDirectory(parentPath)) {
            return ExceptionUtils.toResponse("pathIsNotADirectory", new HashMap<String, String>() {{ put("path", path); }}, Status.BAD_REQUEST);
        }

        // Entries come from splitting on semicolons and are compared as given, so they must equal
        // what FileUtils.getFileExtension returns. Example: pst;msg gives {pst, msg}. A missing or
        // blank parameter leaves the set empty, which turns filtering off.
        Set<String> fileExtensions = new HashSet<>();
        if (allowedFileExtensions != null && allowedFileExtensions.trim().length() > 0) {
            fileExtensions.addAll(Arrays.asList(allowedFileExtensions.split(";")));
        }

        List<DataRepositoryFile> files = new ArrayList<>();
        // The lock is shared by this endpoint and the two streaming endpoints for the same
        // session.
        Lock userSessionLock = getUserSessionLock(user);
        // tryLock does not wait: a concurrent listing from the same session skips all work and the
        // empty files list is returned as a success.
        if (userSessionLock.tryLock()) {
            try {
                // Collects regular files when includeFiles is false; it is only added to the
                // result when it counted at least one file.
                DataRepositoryFile fileAggregate = new DataRepositoryFile();
                fileAggregate.setAggregate(true);
                // Paths from Files.list need to be closed.
                try (Stream<java.nio.file.Path> dirStream = Files.list(parentPath)) {
                    // Order files and directories
                    List<java.nio.file.Path> dirPaths = dirStream
                            .sorted(Comparator.comparing(p -> !Files.isDirectory(p)))
                            .collect(Collectors.toList());
                    // An IOException for one child is logged and that child skipped, so one
                    // unreadable entry does not fail the whole listing.
                    for (java.nio.file.Path childPath : dirPaths) {
                        try {
                            if (Files.isDirectory(childPath)) {
                                DataRepositoryFile file = new DataRepositoryFile(childPath);
                                files.add(file);
                            } else {
                                if (includeFiles) {
                                    boolean passesFilter = true;
                                    // If there is a file extension filter and the file is missing an extension or has an invalid
                                    // extension then do not add the file to the list to restrict using files with invalid extensions.
                                    if (fileExtensions.size() > 0) {
                                        // Files without an extension are tested with whatever
                                        // getFileExtension returns for them and are dropped unless
                                        // the set holds that value.
                                        String extension = FileUtils.getFileExtension(childPath.getFileName().toString());
                                        passesFilter = fileExtensions.contains(extension);
                                    }

                                    if (passesFilter) {
                                        DataRepositoryFile file = new DataRepositoryFile(childPath);
                                        files.add(file);
                                    }
                                } else {
                                    // Attributes are read only for files that will be aggregated,
                                    // not for listed entries.
                                    BasicFileAttributes attr = Files.readAttributes(childPath, BasicFileAttributes.class);

                                    // Devices, pipes and other special entries are left out of the
                                    // totals, so only entries that read as regular files are
                                    // counted.
                                    if (attr.isRegularFile() && !attr.isSymbolicLink() && !attr.isOther()) {
                                        // Regular files like text files, word documents etc
                                        fileAggregate.addFile(attr);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // Could be broken symlink
                            LOGGER.error("Failed to read file: " + childPath, e);
                        }
                    }
                }

                // Final order: entries whose getDirectory is true come first, then
                // case-insensitive name. Example: folders b and A with files c.txt and B.doc
                // (includeFiles true) come out A, b, B.doc, c.txt.
                files.sort(Comparator.comparing(DataRepositoryFile::getDirectory, Comparator.reverseOrder())
                        .thenComparing(DataRepositoryFile::getName, String.CASE_INSENSITIVE_ORDER));
                // The aggregate is placed in front of the sorted entries, only when files were not
                // listed one by one and at least one was counted.
                if (!includeFiles && fileAggregate.getFileCount() > 0) {
                    fileAggregate.generateName();
                    files.add(0, fileAggregate);
                }
            } catch (Exception e) {
                LOGGER.error("Could not get files for path: " + path, e);
                Map<String, String> values = new HashMap<>();
                values.put("exception", ExceptionUtils.getExceptionPrintableMessage(e, true));
                return Response.status(Status.INTERNAL_SERVER_ERROR)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("errorGettingFilesForPath", values))
                        .build();
            } finally {
                userSessionLock.unlock();
            }
        }

        // Also reached when tryLock failed, with files still empty.
        return Response.status(Status.OK).entity(files).build();
    }

    /**
     * Streaming version of listDataRepositoryFiles with the same checks, filters, ordering and
     * aggregate. The checks run now and fail with normal responses; the listing itself runs later,
     * when the container writes the StreamingOutput entity. It waits for the session lock instead
     * of giving up, and sends a space every second until the JSON array, or a JSON error status,
     * is written in the same 200 body.
     */
    @Operation(tags={"Resources"},
            operationId="GetStreamingDataRepositoryFiles",
            summary="Get Streaming Data Repository Files",
            description="Get the data repository files. If the path is not set, the root of the data repository will be used." +
                    " Only use this method to receive streaming results. Alternatively, use the ListDataRepositoryFiles method.",
            responses=@ApiResponse(
                    description="The list of files",
                    content=@Content(array=@ArraySchema(schema=@Schema(implementation=DataRepositoryFile.class)))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}/files")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @GET
    public Response getDataRepositoryFiles(@Parameter(hidden=true) @Auth BearerUser user,
                                           @Parameter(hidden=true) @Context HttpServletRequest request,
                                           @PathParam("dataRepositoryId") String dataRepositoryId,
                                           @QueryParam("path") String path,
                                           @QueryParam("includeFiles") boolean includeFiles,
                                           @QueryParam("allowedFileExtensions") String allowedFileExtensions) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        DataRepository dataRepository = this.dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        // Same type rule as the listing endpoint: only IN_PLACE repositories are browsable.
        if (!dataRepository.getType().equals(DatasetType.IN_PLACE)) {
            LOGGER.error("Could not get files for dataRepository: " + dataRepositoryId + " path: " + path + " because dataRepository is of type " + dataRepository.getType());
            return ExceptionUtils.buildForbiddenResponse();
        }

        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.buildForbiddenResponse();
        }

        java.nio.file.Path dataRepositoryPath = Paths.get(dataRepository.getPath());

        java.nio.file.Path parentPath;
        // Same root default and absolute, normalized path handling as listDataRepositoryFiles.
        if (path == null || path.trim().length() == 0) {
            parentPath = dataRepositoryPath;
        } else {
            try {
                parentPath = Paths.get(path).normalize().toAbsolutePath();
            } catch (RuntimeException e) {
                LOGGER.error("Could not get files for dataRepository: " + dataRepositoryId + " path: " + path, e);
                return ExceptionUtils.toResponse("errorScanningDataRepository", e);
            }
        }

        // Same element-wise containment test as listDataRepositoryFiles.
        if (!parentPath.startsWith(dataRepositoryPath)) {
            return ExceptionUtils.toResponse("pathDoesNotBelongToRepository", new HashMap<String, String>() {{ put("path", path); }}, Status.FORBIDDEN);
        }

        if (!Files.exists(parentPath)) {
            return ExceptionUtils.toResponse("pathDoesNotExist", new HashMap<String, String>() {{ put("path", path); }}, Status.BAD_REQUEST);
        } else if (!Files.isDirectory(parentPath)) {
            return ExceptionUtils.toResponse("pathIsNotADirectory", new HashMap<String, String>() {{ put("path", path); }}, Status.BAD_REQUEST);
        }

        // Same semicolon split, with entries compared exactly as given.
        Set<String> fileExtensions = new HashSet<>();
        if (allowedFileExtensions != null && allowedFileExtensions.trim().length() > 0) {
            fileExtensions.addAll(Arrays.asList(allowedFileExtensions.split(";")));
        }

        // Runs on the container's writing thread after this method has returned, so the checks
        // above have already passed and the captured values are fixed.
        final StreamingOutput streamingOutput = outputStream -> {
            // Fetched when streaming starts, so the lock belongs to the session as the map holds
            // it at that moment.
            Lock userSessionLock = getUserSessionLock(user);
            // Provides additional locking for outputStream's write and flush methods
            Lock writeLock = new ReentrantLock();
            // Declared outside the try so the finally can cancel it; stays null if locking or
            // scheduling fails first.
            ScheduledFuture<?> streamWriteCheckFuture = null;
            // Set by the writer when a write or flush fails; the listing loop and the final write
            // check it so no further output is attempted.
            AtomicBoolean streamEncounteredException = new AtomicBoolean(false);
            // The single write path, shared by the keep-alive task on an executor thread and this
            // thread; writeLock stops a space from landing in the middle of the JSON payload.
            // Exceptions are caught and only set the flag, so neither caller sees a write failure.
            Consumer<String> outputStreamWrite = output -> {
                try {
                    writeLock.lock();
                    outputStream.write(output.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                } catch (Exception e) {
                    LOGGER.error("Error writing to outputStream", e);
                    streamEncounteredException.set(true);
                } finally {
                    writeLock.unlock();
                }
            };

            try {
                // Blocks until an earlier listing or size request of the same session finishes;
                // held until the finally, after the final write.
                userSessionLock.lock();
                List<DataRepositoryFile> files = new ArrayList<>();
                // Send a blank space periodically to prevent the connection being closed due to inactivity
                streamWriteCheckFuture = schedulerApplication.getScheduledExecutorService()
                        .scheduleAtFixedRate(() -> outputStreamWrite.accept(" "), 0, 1000, TimeUnit.MILLISECONDS);
                // Aggregate for files when includeFiles is false, added only if it counted
                // something.
                DataRepositoryFile fileAggregate = new DataRepositoryFile();
                fileAggregate.setAggregate(true);
                // Paths from Files.list need to be closed.
                try (Stream<java.nio.file.Path> dirStream = Files.list(parentPath)) {
                    // Order files and directories
                    List<java.nio.file.Path> dirPaths = dirStream
                            .sorted(Comparator.comparing(p -> !Files.isDirectory(p)))
                            .collect(Collectors.toList());
                    for (java.nio.file.Path childPath : dirPaths) {
                        // Stops scanning once a write has failed; the partial list is then dropped
                        // by the check after the loop.
                        if (streamEncounteredException.get()) {
                            break;
                        }

                        try {
                            if (Files.isDirectory(childPath)) {
                                DataRepositoryFile file = new DataRepositoryFile(childPath);
                                files.add(file);
                            } else {
                                if (includeFiles) {
                                    boolean passesFilter = true;
                                    // If there is a file extension filter and the file is missing an extension or has an invalid
                                    // extension then do not add the file to the list to restrict using files with invalid extensions.
                                    if (fileExtensions.size() > 0) {
                                        String extension = FileUtils.getFileExtension(childPath.getFileName().toString());
                                        passesFilter = fileExtensions.contains(extension);
                                    }

                                    if (passesFilter) {
                                        DataRepositoryFile file = new DataRepositoryFile(childPath);
                                        files.add(file);
                                    }
                                } else {
                                    BasicFileAttributes attr = Files.readAttributes(childPath, BasicFileAttributes.class);

                                    if (attr.isRegularFile() && !attr.isSymbolicLink() && !attr.isOther()) {
                                        // Regular files like text files, word documents etc
                                        fileAggregate.addFile(attr);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // Could be broken symlink
                            LOGGER.error("Failed to read file: " + childPath, e);
                        }
                    }
                }

                // Check for a stream exception to prevent making additional calls to outputStream.write
                if (!streamEncounteredException.get()) {
                    // Same ordering as the non-streaming listing: getDirectory true first, then
                    // case-insensitive name.
                    files.sort(Comparator.comparing(DataRepositoryFile::getDirectory, Comparator.reverseOrder())
                            .thenComparing(DataRepositoryFile::getName, String.CASE_INSENSITIVE_ORDER));
                    if (!includeFiles && fileAggregate.getFileCount() > 0) {
                        fileAggregate.generateName();
                        files.add(0, fileAggregate);
                    }

                    // The body ends up as the leading spaces from the keep-alive task followed by
                    // the JSON array; JSON parsers skip leading whitespace, so a client can parse
                    // the whole body once the stream ends.
                    outputStreamWrite.accept(SerializationUtils.toJson(files));
                }
            } catch (Exception e) {
                // The status code was already sent as 200, so errors here can only be reported
                // inside the body as a JSON error status, after whatever spaces were written.
                LOGGER.error("Could not get files for path: " + path, e);
                Map<String, String> values = new HashMap<>();
                values.put("exception", ExceptionUtils.getExceptionPrintableMessage(e, true));
                outputStreamWrite.accept(SerializationUtils.toJson(new TranslationResponseStatus("errorGettingFilesForPath", values)));
            } finally {
                // Stop the task for writing a blank space to prevent connection issues
                if (streamWriteCheckFuture != null) {
                    // The writer swallows its own exceptions, so the fixed-rate task would keep
                    // running until cancelled; cancel(true) also interrupts a keep-alive write in
                    // progress.
                    streamWriteCheckFuture.cancel(true);
                }
                // Released on every exit, so the next waiting request of the session can proceed.
                userSessionLock.unlock();
            }
        };

        return Response.status(Status.OK).entity(streamingOutput).build();
    }

    /**
     * Streams the total byte size of a file or folder inside a repository as a serialized
     * FileSize, with the same session lock, keep-alive spaces and write flag as
     * getDataRepositoryFiles. Requires VIEW on the repository, and path is mandatory, with no
     * default to the repository root.
     */
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}/fileSize")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @GET
    public Response getDataRepositoryFileSize(@Parameter(hidden=true) @Auth BearerUser user,
                                              @Parameter(hidden=true) @Context HttpServletRequest request,
                                              @Parameter(hidden=true) @Context HttpServletResponse response,
                                              @PathParam("dataRepositoryId") String dataRepositoryId,
                                              @QueryParam("path") String path) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        DataRepository dataRepository = this.dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.buildForbiddenResponse();
        }

        if (path == null || path.trim().length() == 0) {
            return ExceptionUtils.toResponse("pathMissing", Status.BAD_REQUEST);
        }

        java.nio.file.Path dataRepositoryPath = Paths.get(dataRepository.getPath());
        // Same normalization and element-wise containment rule as the listing endpoints; a path
        // outside the repository root gets 403 before any file system access.
        java.nio.file.Path filePath = Paths.get(path).normalize().toAbsolutePath();

        if (!filePath.startsWith(dataRepositoryPath)) {
            return ExceptionUtils.toResponse("pathDoesNotBelongToRepository", Status.FORBIDDEN);
        }

        final StreamingOutput streamingOutput = outputStream -> {
            // Taken when streaming starts, as in getDataRepositoryFiles.
            Lock userSessionLock = getUserSessionLock(user);
            // Provides additional locking for outputStream's write and flush methods
            Lock writeLock = new ReentrantLock();
            ScheduledFuture<?> streamWriteCheckFuture = null;
            // Set by the writer on a failed write; the visitor stops the walk when it sees it.
            AtomicBoolean streamEncounteredException = new AtomicBoolean(false);
            Consumer<String> outputStreamWrite = output -> {
                try {
                    writeLock.lock();
                    outputStream.write(output.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                } catch (Exception e) {
                    LOGGER.error("Error writing to outputStream", e);
                    streamEncounteredException.set(true);
                } finally {
                    writeLock.unlock();
                }
            };

            try {
                userSessionLock.lock();
                // Filled by the visitor on this thread; the keep-alive task never touches it.
                FileSize fileSizeSum = new FileSize();
                // Send a blank space periodically to prevent the connection being closed due to inactivity
                streamWriteCheckFuture = schedulerApplication.getScheduledExecutorService()
                        .scheduleAtFixedRate(() -> outputStreamWrite.accept(" "), 0, 1000, TimeUnit.MILLISECONDS);
                // walkFileTree does not follow symbolic links by default. If filePath is a regular
                // file, visitFile runs once for it and the total is its own size.
                Files.walkFileTree(filePath, new SimpleFileVisitor<java.nio.file.Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) throws IOException {
                        // Directories reported as links or special entries are not descended into.
                        if (attrs.isSymbolicLink() || attrs.isOther()) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return super.preVisitDirectory(dir, attrs);
                    }

                    @Override
                    public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException {
                        // Ends the walk early after a failed write, as nobody can receive the
                        // result.
                        if (streamEncounteredException.get()) {
                            return FileVisitResult.TERMINATE;
                        }

                        // Adds the size of every entry visited as a file; directories add nothing.
                        // Example: a folder with 100 and 250 byte files and a subfolder holding a
                        // 50 byte file totals 400.
                        fileSizeSum.add(attrs.size());
                        return super.visitFile(file, attrs);
                    }

                    @Override
                    public FileVisitResult visitFileFailed(java.nio.file.Path file, IOException exc) {
                        // A failure on the requested path itself, such as a missing path, marks
                        // the result as an error and stops the walk; failures below it only skip
                        // that entry, and access-denied ones are skipped without being logged.
                        if (file.equals(filePath)) {
                            fileSizeSum.setError(true);
                            return FileVisitResult.TERMINATE;
                        }
                        if (!(exc instanceof AccessDeniedException)) {
                            LOGGER.error("Exception getting file size for path: " + file, exc);
                        }
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                });

                // Check for a stream exception to prevent making additional calls to outputStream.write
                if (!streamEncounteredException.get()) {
                    // Written only when no write has failed, so a broken stream gets no further
                    // calls.
                    outputStreamWrite.accept(SerializationUtils.toJson(fileSizeSum));
                }
            } catch (Exception e) {
                // Exceptions from the walk itself end up here and are written into the 200 body as
                // a JSON error status.
                LOGGER.error("Could not get file size for path: " + path, e);
                Map<String, String> values = new HashMap<>();
                values.put("exception", ExceptionUtils.getExceptionPrintableMessage(e, true));
                outputStreamWrite.accept(SerializationUtils.toJson(new TranslationResponseStatus("errorGettingFileSizeForPath", values)));
            } finally {
                // Stop the task for writing a blank space to prevent connection issues
                if (streamWriteCheckFuture != null) {
                    streamWriteCheckFuture.cancel(true);
                }
                userSessionLock.unlock();
            }
        };
        return Response.status(Status.OK).entity(streamingOutput).build();
    }

    /**
     * Mutable total for getDataRepositoryFileSize, filled by the file visitor and serialized once
     * with SerializationUtils.toJson. size is a running byte count, and error is set only when the
     * requested path itself could not be read.
     */
    private static final class FileSize {
        long size;
        boolean error;

        /**
         * Plain long addition with no overflow check; totals stay exact up to Long.MAX_VALUE
         * bytes.
         */
        void add(long size) {
            this.size += size;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public boolean getError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }
    }

    /**
     * Lists the blob containers of an Azure storage account repository synchronously, sorted by
     * name, with an ETag built from a hash of the list. It doubles as a live health check: success
     * clears an ERROR status and failure sets one, and both reset the repository caches so clients
     * see the new status. Callers with VIEW_LIMITED get an empty list without the account being
     * contacted.
     */
    @Operation(tags={"Resources"},
            operationId="GetAzureStorageAccountContainers",
            summary="Get Azure Storage Account Containers",
            description="Get the azure storage account containers",
            responses=@ApiResponse(
                    description="The list of data file notes in the repository",
                    content=@Content(array=@ArraySchema(schema=@Schema(implementation=FileNode.class)))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}/azureStorageAccountContainers")
    @GET
    public Response getAzureStorageAccountContainers(@Parameter(hidden=true) @Auth BearerUser user,
                                                     @Parameter(hidden=true) @Context HttpServletRequest request,
                                                     @PathParam("dataRepositoryId") String dataRepositoryId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        DataRepository dataRepository = this.dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        DataRepository permissionedDataRepository = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
        Set<Permission> dataRepositoryPermissions = permissionedDataRepository.getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        // Reached only by callers with VIEW; those who also hold VIEW_LIMITED get an empty 200
        // list.
        if (dataRepositoryPermissions.contains(Permission.VIEW_LIMITED)) {
            return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<>()).build();
        }

        try {
            AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
            BlobServiceClient blobServiceClient = azureStorageAccountUtils.getBlobServiceClient(azureStorageAccount);
            // Collecting the stream reads every container the client returns before anything is
            // sorted or hashed.
            List<BlobContainerItem> blobContainers = blobServiceClient.listBlobContainers().stream().collect(Collectors.toList());
            // The status is only touched when it was ERROR, so a healthy repository causes no
            // cache resets here.
            if (dataRepository.getStatus().getCode() == State.ERROR) {
                dataRepository.getStatus().reset();
                // Will update any cached clients stuck in an error state if the user successfully gets a list of containers
                ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepositoryId);
                ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
            }
            // Sorting before hashing makes the hash depend on the containers, not the order the
            // service sent them in.
            SortingUtils.sortList(blobContainers, BlobContainerItem::getName);
            // The hash of the sorted list serves as the ETag. getResponse is asked first with that
            // hash and the request; when it throws CacheException, a full 200 with the ETag is
            // built instead.
            String lastHash = ResponseCache.getInstance().hashObject(blobContainers);
            try {
                return ResponseCache.getInstance().getResponse(lastHash, request);
            } catch (CacheException e1) {
                return Response.status(Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(blobContainers).build();
            }
        } catch (Exception e1) {
            // Any failure, from building the client to listing, marks the repository in error and
            // resets both caches before the error response.
            LOGGER.error("Failed to get Azure storage account containers for: " + dataRepository.getName(), e1);
            dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ErrorAccessingAzureStorageAccount", e1));
            // Will force clients to get the updated status because of the error above
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepositoryId);
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
            return ExceptionUtils.toResponse("errorGettingAzureStorageAccountContainers", new HashMap<String, String>() {{
                put("exception", ExceptionUtils.getExceptionPrintableMessage(e1));
            }});
        }
    }

    /**
     * Builds a three-level tree (client, matter, dataset) of the non-expired datasets stored in
     * this repository, filtered by the caller's VIEW permission at each level. Hidden clients and
     * matters are never named; a level gets at most one placeholder FileNode when hidden entries
     * with datasets exist. Sizes and file counts roll up from datasets to matters to clients, and
     * with viewPaths absolute paths are added where one path format makes a single path
     * meaningful.
     */
    @Operation(tags={"Resources"},
            operationId="GetDataRepositoryFileTree",
            summary="Get Data Repository File Tree",
            description="Get the data repository file tree",
            responses=@ApiResponse(
                    description="The list of data file notes in the repository",
                    content=@Content(array=@ArraySchema(schema=@Schema(implementation=FileNode.class)))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}/fileTree")
    @GET
    public Response getDataRepositoryFileTree(@Parameter(hidden=true) @Auth BearerUser user,
                                              @Parameter(hidden=true) @Context HttpServletRequest request,
                                              @PathParam("dataRepositoryId") String dataRepositoryId,
                                              @QueryParam("viewPaths") boolean viewPaths) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        DataRepository dataRepository = this.dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        List<FileNode> clientNodes = new ArrayList<>();
        // Copied so sorting by case-insensitive name does not touch the client resource's own
        // collection.
        List<Client> clients = new ArrayList<>(schedulerApplication.getClientResource().getClients());
        clients.sort(Comparator.comparing(Client::getName, String.CASE_INSENSITIVE_ORDER));
        // Becomes true once any hidden client has a dataset here; the placeholder then goes at the
        // end of the list.
        boolean addNonViewableClient = false;
        for (Client client : clients) {
            Set<DatasetPathFormat> clientDatasetPathFormats = new HashSet<>();
            List<Matter> matters = new ArrayList<>(schedulerApplication.getClientResource().getClientMatters(client.getId()));
            matters.sort(Comparator.comparing(Matter::getName, String.CASE_INSENSITIVE_ORDER));
            Set<Permission> clientPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions();
            // For a hidden client only the existence of a non-expired dataset in this repository
            // is checked; the stream stops at the first match and nothing else about the client is
            // recorded.
            if (!clientPermissions.contains(Permission.VIEW)) {
                // Mark that there is an inaccessible client
                boolean hasDatasets = matters.stream().anyMatch(matterModel ->
                    schedulerApplication.getClientResource().getMatterDatasets(matterModel.getId()).stream().anyMatch(datasetModel ->
                        !datasetModel.isExpired() && dataRepositoryId.equals(datasetModel.getDataRepositoryId())
                    )
                );

                if (hasDatasets) {
                    addNonViewableClient = true;
                }
            } else {
                FileNode clientNode = new FileNode(client.getName(), true);
                // Becomes true as soon as one matter has a dataset here, even a hidden matter, so
                // a client whose only such matters are hidden still appears, with just a
                // placeholder child.
                boolean addClientNode = false;
                long clientSize = 0;
                long clientFileCount = 0;
                boolean addNonViewableMatter = false;
                for (Matter matter : matters) {
                    Set<DatasetPathFormat> matterDatasetPathFormats = new HashSet<>();
                    // Same filter as the hidden-client check, ordered by case-insensitive name; a
                    // matter with no matching dataset adds nothing.
                    List<Dataset> datasets = schedulerApplication.getClientResource().getMatterDatasets(matter.getId()).stream()
                            .filter(datasetModel -> !datasetModel.isExpired() && dataRepositoryId.equals(datasetModel.getDataRepositoryId()))
                            .sorted(Comparator.comparing(Dataset::getName, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
                    if (datasets.size() == 0) {
                        continue;
                    }

                    addClientNode = true;
                    Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();
                    // Hidden matters still count toward showing the client, but their sizes and
                    // counts are left out of the client totals.
                    if (!matterPermissions.contains(Permission.VIEW)) {
                        // Mark that there is an inaccessible matter
                        addNonViewableMatter = true;
                    } else {
                        FileNode matterNode = new FileNode(matter.getName(), true);
                        clientNode.getChildren().add(matterNode);
                        long matterSize = 0;
                        long matterFileCount = 0;
                        for (Dataset dataset : datasets) {
                            FileNode datasetNode = new FileNode(dataset.getName(), false);
                            matterNode.getChildren().add(datasetNode);

                            DatasetPathFormat pathFormat = dataset.getPathFormat();
                            // A dataset without a path format counts as IDS_FULL in the format
                            // sets; the dataset object keeps its null.
                            if (pathFormat == null) {
                                pathFormat = DatasetPathFormat.IDS_FULL;
                            }

                            // Formats are gathered per matter and per client; a level only gets a
                            // path when exactly one format occurs under it.
                            matterDatasetPathFormats.add(pathFormat);
                            clientDatasetPathFormats.add(pathFormat);

                            // With viewPaths each dataset shows its absolute path from
                            // DatasetUtils.getDatasetPath.
                            if (viewPaths) {
                                datasetNode.setPath(DatasetUtils.getDatasetUtils(schedulerApplication).getDatasetPath(dataset).toAbsolutePath().toString());
                            }

                            // Size and file count come from datasetUtils by dataset id and are
                            // summed into the matter totals.
                            datasetNode.setSize(datasetUtils.getDatasetSize(dataset.getId()));
                            matterSize += datasetNode.getSize();
                            datasetNode.setFileCount(datasetUtils.getDatasetFilesCount(dataset.getId()));
                            matterFileCount += datasetNode.getFileCount();
                        }

                        // Example: a matter whose datasets are all IDS_FULL gets its matter path
                        // for IDS_FULL; if one dataset uses another format the set holds two and
                        // the matter shows no path. A null path from getMatterPath leaves the node
                        // without one.
                        if (viewPaths && matterDatasetPathFormats.size() == 1) {
                            java.nio.file.Path matterPath = DatasetUtils.getDatasetUtils(schedulerApplication).getMatterPath(dataRepository, matter, matterDatasetPathFormats.iterator().next());
                            if (matterPath != null) {
                                matterNode.setPath(matterPath.toAbsolutePath().toString());
                            }
                        }

                        // Matter totals feed the client totals only for matters the user can view.
                        matterNode.setSize(matterSize);
                        clientSize += matterNode.getSize();
                        matterNode.setFileCount(matterFileCount);
                        clientFileCount += matterNode.getFileCount();
                    }
                }

                // One placeholder per client, after its visible matters, however many matters are
                // hidden.
                if (addNonViewableMatter) {
                    clientNode.getChildren().add(new FileNode());
                }

                clientNode.setSize(clientSize);
                clientNode.setFileCount(clientFileCount);
                if (addClientNode) {
                    clientNodes.add(clientNode);
                    // clientDatasetPathFormats only holds formats from visible matters, so hidden
                    // matters do not stop the client path from being shown.
                    if (viewPaths && clientDatasetPathFormats.size() == 1) {
                        java.nio.file.Path clientPath = DatasetUtils.getDatasetUtils(schedulerApplication).getClientPath(dataRepository, client, clientDatasetPathFormats.iterator().next());
                        if (clientPath != null) {
                            clientNode.setPath(clientPath.toAbsolutePath().toString());
                        }
                    }
                }
            }
        }

        // One placeholder at the end for all hidden clients together.
        if (addNonViewableClient) {
            clientNodes.add(new FileNode());
        }

        return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(clientNodes).build();
    }

    /**
     * Returns the concise list of repositories the caller can view, sorted by name, served from
     * ResponseCache when possible. The cache lookup and ETag combine the list's last-modified
     * stamp with the caller's short session id, as the content depends on the caller's
     * permissions. Example: stamp 42 and short session id s1 give ETag 42-s1.
     */
    @Operation(tags={"Resources", "Job Submission"},
            operationId="ListDataRepositories",
            summary="List Data Repositories",
            description="List data repositories",
            responses=@ApiResponse(
                    description="The list of data repositories",
                    content=@Content(array=@ArraySchema(schema=@Schema(implementation=ConciseObject.class)))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/list")
    @GET
    public Response listDataRepositories(@Parameter(hidden=true) @Auth BearerUser user,
                                       @Parameter(hidden=true) @Context HttpServletRequest request) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Stamp of the shared DATA_REPOSITORIES key, bounded by the configured max validity; each
        // resetKeyId on that key in this class targets this same entry.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_REPOSITORIES, "", schedulerApplication.getConfiguration().getDataRepositoryResponseCacheMaxValidity());
        try {
            // getResponse throws CacheException when it cannot answer from the cache; only then is
            // the list rebuilt.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e1) {
            List<DataRepository> allowedDataRepositories = new ArrayList<>();
            for (DataRepository dataRepository : this.dataRepositories.values()) {
                // Each repository is annotated for this user; those without VIEW are left out
                // rather than shown limited.
                DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedDataRepositories.add(result);
                }
            }
            SortingUtils.sortList(allowedDataRepositories, DataRepository::getName);
            // getConciseList reduces each annotated repository to a ConciseObject for the
            // response.
            return Response.status(Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(ResponseUtils.getConciseList(allowedDataRepositories)).build();
        }
    }

    /**
     * Same caching, permission filter and ordering as listDataRepositories, but returns the full
     * annotated objects; both use the DATA_REPOSITORIES stamp and the same ETag form.
     */
    @Operation(tags={"Resources"},
            operationId="GetDataRepositories",
            summary="Get Data Repositories",
            description="Get full information of all data repositories. Only use this method if the information returned" +
                    " by ListDataRepositories is not sufficient",
            responses=@ApiResponse(
                    description="The list of data repositories",
                    content=@Content(array=@ArraySchema(schema=@Schema(implementation=DataRepository.class)))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @GET
    public Response getDataRepositories(@Parameter(hidden=true) @Auth BearerUser user,
                                        @Parameter(hidden=true) @Context HttpServletRequest request) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_REPOSITORIES, "", schedulerApplication.getConfiguration().getDataRepositoryResponseCacheMaxValidity());
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e1) {
            List<DataRepository> allowedDataRepositories = new ArrayList<>();
            for (DataRepository dataRepository : this.dataRepositories.values()) {
                DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedDataRepositories.add(result);
                }
            }
            SortingUtils.sortList(allowedDataRepositories, DataRepository::getName);
            return Response.status(Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedDataRepositories).build();
        }
    }

    /**
     * Validates and registers a new repository: licences, MODIFY on the built-in scopes, name
     * checks, type checks and side effects (directory creation for MANAGED, existence for
     * IN_PLACE, a connection test for Azure), then usable space. Only after all of these pass does
     * it assign a random id, apply defaults, save, register, fire the added webhook, reset the
     * list cache and report utilization, so a rejected request leaves no record. A MANAGED
     * directory created before a later failure stays on disk.
     */
    @Operation(tags={"Resources"},
            summary="Add a Data Repository",
            operationId="AddDataRepository",
            description="Add a new data repository",
            responses={
                    @ApiResponse(
                            description="The data repository that was added",
                            content=@Content(schema=@Schema(implementation=DataRepository.class))
                    ),
                    @ApiResponse(
                            responseCode="400",
                            description="A data repository with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name="Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addDataRepository(@Parameter(hidden=true) @Auth BearerUser user,
                                      @Parameter(description="The data repository to add", schema=@Schema(implementation=DataRepositorySubmission.class))
                                              DataRepository dataRepository) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The type's own module plus SCHEDULER_UPLOAD, see assertModuleLicensed below.
        assertModuleLicensed(dataRepository.getType());

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
        // Same built-in scope test as the usable-space dry run: MODIFY on the resources scope or
        // the all-data-repositories scope.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepository);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        FormattingUtils.trimAllStrings(dataRepository);
        // A missing or blank name is refused with a plain errorAddingDataRepository 400.
        if (dataRepository.getName() == null || dataRepository.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("errorAddingDataRepository", Status.BAD_REQUEST);
        }

        // Name uniqueness is exact and case-sensitive: Archive and archive may both exist.
        for (DataRepository existingDataRepository : this.dataRepositories.values()) {
            if (existingDataRepository.getName().equals(dataRepository.getName())) {
                return ExceptionUtils.toResponse("dataRepositoryNameExists", Status.BAD_REQUEST);
            }
        }

        // Path and size limits apply only to folder-backed types; null limits are unset and pass,
        // while any negative value is refused with its own message key. Example: quota -1 gives
        // dataRepositoryNegativeQuota with -1 in its values.
        if (dataRepository.getType() == DatasetType.MANAGED || dataRepository.getType() == DatasetType.IN_PLACE) {
            String path = dataRepository.getPath();
            if (!FileUtils.isPathAbsolute(path)) {
                return ExceptionUtils.toResponse("dataRepositoryInvalidPath", new HashMap<String, String>() {{ put("path", path); }});
            }

            Long quota = dataRepository.getQuota();
            if (quota != null && quota < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeQuota", new HashMap<String, String>() {{ put("quota", String.valueOf(quota)); }});
            }

            Long datasetMaxSize = dataRepository.getDatasetMaxSize();
            if (datasetMaxSize != null && datasetMaxSize < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeDatasetMaxSize", new HashMap<String, String>() {{ put("datasetMaxSize", String.valueOf(datasetMaxSize)); }});
            }

            Long uploadMaxSize = dataRepository.getUploadMaxSize();
            if (uploadMaxSize != null && uploadMaxSize < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeUploadMaxSize", new HashMap<String, String>() {{ put("uploadMaxSize", String.valueOf(uploadMaxSize)); }});
            }

            Long autoExpireInterval = dataRepository.getDatasetAutoExpireInterval();
            if (autoExpireInterval != null && autoExpireInterval < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeAutoExpireInterval", new HashMap<String, String>() {{ put("autoExpireInterval", String.valueOf(autoExpireInterval)); }});
            }

            // The stored path is normalized and absolute, which the listing endpoints rely on when
            // they test containment with startsWith. Example: /data/./repo/../repo becomes
            // /data/repo.
            java.nio.file.Path repositoryPath = Paths.get(path).normalize();
            dataRepository.setPath(repositoryPath.toAbsolutePath().toString());
        }

        switch (dataRepository.getType()) {
            case MANAGED: {
                java.nio.file.Path repositoryPath = Paths.get(dataRepository.getPath());
                try {
                    // createDirectories also creates missing parents and accepts an existing
                    // directory; an existing regular file at the path raises
                    // FileAlreadyExistsException, mapped to pathExistsAndIsNotADirectory.
                    Files.createDirectories(repositoryPath);
                    // Write access is verified after creation, and its IOException falls to the
                    // generic errorCreatingDataRepository branch.
                    this.datasetUtils.verifyWritePermissions(repositoryPath);
                } catch (FileAlreadyExistsException e) {
                    return ExceptionUtils.toResponse("pathExistsAndIsNotADirectory", new HashMap<String, String>() {{ put("path", repositoryPath.toString()); }}, e);
                } catch (InvalidPathException e) {
                    return ExceptionUtils.toResponse("dataRepositoryInvalidPath", new HashMap<String, String>() {{ put("path", repositoryPath.toString()); }});
                } catch (IOException e) {
                    return ExceptionUtils.toResponse("errorCreatingDataRepository", e);
                }
                break;
            }
            case IN_PLACE: {
                java.nio.file.Path repositoryPath = Paths.get(dataRepository.getPath());
                // IN_PLACE folders must already exist; quota and allowed extensions are then
                // forced off whatever the client sent.
                if (!Files.exists(repositoryPath)) {
                    return ExceptionUtils.toResponse("pathNotFound", new HashMap<String, String>() {{ put("path", repositoryPath.toString()); }});
                }

                dataRepository.setQuotaEnabled(false);
                dataRepository.setAllowedFileExtensions(null);
                break;
            }
            case AZURE_STORAGE_ACCOUNT:
                try {
                    // The account is tested with a synchronous getProperties call; any failure
                    // returns errorAccessingAzureStorageAccount and nothing is saved.
                    AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
                    BlobServiceClient blobServiceClient = azureStorageAccountUtils.getBlobServiceClient(azureStorageAccount);
                    // To test connection
                    blobServiceClient.getProperties();
                    LOGGER.info("Connected to Azure storage account: " + azureStorageAccount.getAccountUrl());
                } catch (Exception e) {
                    return ExceptionUtils.toResponse("errorAccessingAzureStorageAccount", new HashMap<String, String>() {{ put("exception", ExceptionUtils.getExceptionPrintableMessage(e)); }});
                }
                break;
        }

        try {
            // Computed before saving so the stored record already carries usable space; a failure
            // here still aborts the add.
            dataRepository.setUsableSpace(datasetUtils.getRepositoryUsableSpace(dataRepository));
        } catch (IOException e) {
            return ExceptionUtils.toResponse("errorCreatingDataRepository", e);
        }

        // The id is assigned only now, after every check, so refused submissions never get one.
        dataRepository.setId(UidUtils.getRandom());
        dataRepository.setDefaults();
        // Saved to the store before entering the registry, so an exception from the store leaves
        // the registry without an unsaved entry.
        this.schedulerApplication.getSchedulerConfigurationDao().addDataRepository(dataRepository);
        this.dataRepositories.put(dataRepository.getId(), dataRepository);
        // The webhook payload is the repository annotated for the acting user; a separate
        // annotation is returned below.
        DataRepository eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_REPOSITORY_ADDED, eventResult, user.getName());
        // Only the list key is reset; the new id has no cached item response yet.
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
        trackDataRepositoryUtilization(dataRepository);
        DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
        return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Partial update of a stored repository: a field is applied only when its submitted value is
     * non-null, type and path are never changed, and checks use the stored type. Every refusal
     * returns before the stored object is changed. For folder-backed types
     * datasetAutoExpireInterval is always assigned, so omitting it stores null.
     */
    @Operation(tags={"Resources"},
            operationId="UpdateDataRepository",
            summary="Update Data Repository",
            description="Update the data repository with the specified ID",
            responses=@ApiResponse(
                    description="The updated data repository",
                    content=@Content(schema=@Schema(implementation=DataRepository.class))
            )
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}")
    @PUT
    public Response updateDataRepository(@Parameter(hidden=true) @Auth BearerUser user,
                                         @Parameter(description="The ID of the data repository to update")
                                         @PathParam("dataRepositoryId") String dataRepositoryId,
                                         @Parameter(description="The information to update the data repository with", schema=@Schema(implementation=DataRepositorySubmission.class))
                                                 DataRepository dataRepository) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        DataRepository originalDataRepository = this.dataRepositories.get(dataRepositoryId);
        if (originalDataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        // Licences follow the stored type, since the type cannot change here.
        assertModuleLicensed(originalDataRepository.getType());

        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        FormattingUtils.trimAllStrings(dataRepository);
        String name = dataRepository.getName();
        // The duplicate check skips the repository itself, so resubmitting its current name
        // passes.
        if (name != null && name.trim().length() > 0) {
            name = name.trim();
            for (DataRepository existingDataRepository : this.dataRepositories.values()) {
                if (!existingDataRepository.getId().equals(dataRepositoryId) && existingDataRepository.getName().equals(name)) {
                    return ExceptionUtils.toResponse("dataRepositoryNameExists", Status.BAD_REQUEST);
                }
            }
        }

        // Same negative-limit rules as addDataRepository, checked for every type even though only
        // folder-backed types apply them.
        Long quota = dataRepository.getQuota();
        if (quota != null && quota < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeQuota", new HashMap<String, String>() {{ put("quota", String.valueOf(quota)); }});
        }

        Long datasetMaxSize = dataRepository.getDatasetMaxSize();
        if (datasetMaxSize != null && datasetMaxSize < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeDatasetMaxSize", new HashMap<String, String>() {{ put("datasetMaxSize", String.valueOf(datasetMaxSize)); }});
        }

        Long uploadMaxSize = dataRepository.getUploadMaxSize();
        if (uploadMaxSize != null && uploadMaxSize < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeUploadMaxSize", new HashMap<String, String>() {{ put("uploadMaxSize", String.valueOf(uploadMaxSize)); }});
        }

        Long autoExpireInterval = dataRepository.getDatasetAutoExpireInterval();
        if (autoExpireInterval != null && autoExpireInterval < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeAutoExpireInterval", new HashMap<String, String>() {{ put("autoExpireInterval", String.valueOf(autoExpireInterval)); }});
        }

        AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
        AzureStorageAccount originalAzureStorageAccount = originalDataRepository.getAzureStorageAccount();
        // Account settings are only re-tested when the repository is an Azure one and the
        // submitted account differs from the stored one by equals; resubmitting the same account
        // skips the connection test.
        if (originalDataRepository.getType() == DatasetType.AZURE_STORAGE_ACCOUNT && azureStorageAccount != null && (originalAzureStorageAccount == null || !originalAzureStorageAccount.equals(azureStorageAccount))) {
            // New account settings must include an account key.
            if (azureStorageAccount.getAccountKey() == null) {
                return ExceptionUtils.toResponse("missingAzureStorageAccountKey", Status.BAD_REQUEST);
            }

            try {
                BlobServiceClient blobServiceClient = azureStorageAccountUtils.getBlobServiceClient(azureStorageAccount);
                // To test connection
                blobServiceClient.getProperties();
                LOGGER.info("Connected to Azure storage account: " + azureStorageAccount.getAccountUrl());
                // A successful test clears an earlier error, as in
                // getAzureStorageAccountContainers.
                if (originalDataRepository.getStatus().getCode() == State.ERROR) {
                    originalDataRepository.getStatus().reset();
                }
            } catch (Exception e) {
                dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ErrorAccessingAzureStorageAccount", e));
                // Will force clients to get the updated status because of the error above
                ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepositoryId);
                ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
                return ExceptionUtils.toResponse("errorAccessingAzureStorageAccount", new HashMap<String, String>() {{ put("exception", ExceptionUtils.getExceptionPrintableMessage(e)); }});
            }

            // Stored only after the connection test passed.
            originalDataRepository.setAzureStorageAccount(azureStorageAccount);
        }

        if (name != null) {
            originalDataRepository.setName(name);
        }

        if (dataRepository.getDescription() != null) {
            originalDataRepository.setDescription(dataRepository.getDescription());
        }

        if (originalDataRepository.getType() == DatasetType.MANAGED || originalDataRepository.getType() == DatasetType.IN_PLACE) {
            if (dataRepository.getQuotaEnabled() != null) {
                originalDataRepository.setQuotaEnabled(dataRepository.getQuotaEnabled());
            }
            if (quota != null) {
                originalDataRepository.setQuota(quota);
            }

            // Set when either dataset max size setting arrives, even if it equals the stored
            // value; it triggers the per-dataset recomputation below.
            boolean recalculateDatasetUsableSpace = false;
            if (dataRepository.getDatasetMaxSizeEnabled() != null) {
                originalDataRepository.setDatasetMaxSizeEnabled(dataRepository.getDatasetMaxSizeEnabled());
                recalculateDatasetUsableSpace = true;
            }

            if (datasetMaxSize != null) {
                originalDataRepository.setDatasetMaxSize(datasetMaxSize);
                recalculateDatasetUsableSpace = true;
            }

            if (dataRepository.getUploadMaxSizeEnabled() != null) {
                originalDataRepository.setUploadMaxSizeEnabled(dataRepository.getUploadMaxSizeEnabled());
            }

            if (uploadMaxSize != null) {
                originalDataRepository.setUploadMaxSize(uploadMaxSize);
            }

            if (dataRepository.getComputeFileSystemUsableSpace() != null) {
                originalDataRepository.setComputeFileSystemUsableSpace(dataRepository.getComputeFileSystemUsableSpace());
            }

            if (dataRepository.getDatasetAutoHide() != null) {
                originalDataRepository.setDatasetAutoHide(dataRepository.getDatasetAutoHide());
            }

            if (dataRepository.getDatasetAutoArchive() != null) {
                originalDataRepository.setDatasetAutoArchive(dataRepository.getDatasetAutoArchive());
            }

            if (dataRepository.getDatasetAutoArchiveJobError() != null) {
                originalDataRepository.setDatasetAutoArchiveJobError(dataRepository.getDatasetAutoArchiveJobError());
            }

            if (dataRepository.getDatasetAutoArchiveJobSoftError() != null) {
                originalDataRepository.setDatasetAutoArchiveJobSoftError(dataRepository.getDatasetAutoArchiveJobSoftError());
            }

            if (dataRepository.getDatasetAutoArchiveJobWarning() != null) {
                originalDataRepository.setDatasetAutoArchiveJobWarning(dataRepository.getDatasetAutoArchiveJobWarning());
            }

            // Submitted extensions are normalized, blanks dropped, and the result replaces the
            // whole stored set. Example: {' *.PST', '.msg', '*.'} becomes {pst, msg}; an empty
            // submitted set stores an empty set.
            Set<String> allowedFileExtensions = dataRepository.getAllowedFileExtensions();
            if (allowedFileExtensions != null) {
                Set<String> normalizedFileExtensions = new HashSet<>();
                for (String fileExtension : allowedFileExtensions) {
                    String normalizedExtension = normalizeFileExtension(fileExtension);
                    if (normalizedExtension.length() > 0) {
                        normalizedFileExtensions.add(normalizedExtension);
                    }
                }

                originalDataRepository.setAllowedFileExtensions(normalizedFileExtensions);
            }

            // Assigned even when null, unlike the fields above.
            originalDataRepository.setDatasetAutoExpireInterval(autoExpireInterval);

            // Applied after the submitted values, so an IN_PLACE repository always ends with quota
            // off and no extension list.
            if (originalDataRepository.getType() == DatasetType.IN_PLACE) {
                originalDataRepository.setQuotaEnabled(false);
                originalDataRepository.setAllowedFileExtensions(null);
            }

            // Update usable space
            updateUsableSpace(originalDataRepository);

            // Each dataset of this repository gets its usable space recomputed in memory, and each
            // affected matter's dataset cache is reset once, since matterIds is a set.
            if (recalculateDatasetUsableSpace) {
                Set<String> matterIds = new HashSet<>();
                for (Dataset dataset : schedulerApplication.getDatasetResource().getDatasets()) {
                    if (dataRepositoryId.equals(dataset.getDataRepositoryId())) {
                        dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
                        matterIds.add(dataset.getMatterId());
                    }
                }

                for (String matterId : matterIds) {
                    ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, matterId);
                }
            }
        }

        // Saved even when nothing changed; updateUsableSpace above may already have saved once.
        schedulerApplication.getSchedulerConfigurationDao().updateDataRepository(originalDataRepository);
        trackDataRepositoryUtilization(originalDataRepository);
        // Webhook payload and response are separate annotations for the acting user, made after
        // the save.
        DataRepository eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_REPOSITORY_MODIFIED, eventResult, user.getName());
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepositoryId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
        DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository);
        return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Trims and lower-cases, then strips one leading '*.' or '.'. Example: ' *.MSG ' gives msg,
     * 'TXT' gives txt, and '.' gives an empty string that the caller drops. Only one prefix is
     * removed, so '..pst' gives '.pst'.
     */
    private String normalizeFileExtension(String fileExtension) {
        String normalizedFileExtension = fileExtension.trim().toLowerCase();
        if (normalizedFileExtension.startsWith("*.")) {
            // Ex: turns "*.pst" into "pst"
            return normalizedFileExtension.substring(2);
        } else if (normalizedFileExtension.startsWith(".")) {
            // Ex: turns ".pst" into "pst"
            return normalizedFileExtension.substring(1);
        } else {
            return normalizedFileExtension;
        }
    }

    /**
     * Removes a repository only when nothing refers to it: no dataset that is neither deleted nor
     * expired, no legal hold in one of LegalHold.editableStates, and no non-finished job naming it
     * in a session parameter. Each check has its own 400 message, and the job check lists job
     * names. Deleted or expired datasets and holds in other states do not block deletion.
     */
    @Operation(tags={"Resources"},
            operationId="DeleteDataRepository",
            summary="Delete Data Repository",
            description="Delete the data repository with the specified ID",
            responses={
                    @ApiResponse(
                            description="The deletion status",
                            content=@Content(schema=@Schema(implementation=ResponseStatus.class))
                    ),
                    @ApiResponse(
                            responseCode="404",
                            description="Cannot find data repository with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name="Bearer_Token")
    @Path("/{dataRepositoryId}")
    @DELETE
    public Response deleteDataRepository(@Parameter(hidden=true) @Auth BearerUser user,
                                         @Parameter(description="The ID of the data repository to delete")
                                         @PathParam("dataRepositoryId") String dataRepositoryId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // getDataRepository tolerates a null id, returning null and so a 404.
        DataRepository dataRepository = getDataRepository(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{ put("dataRepositoryId", dataRepositoryId); }}, Status.NOT_FOUND);
        }

        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataRepositoryId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
        }

        boolean doesRepositoryHaveDatasets = schedulerApplication.getDatasetResource().getDatasets().stream().anyMatch(dataset -> !dataset.isDeleted() && !dataset.isExpired() && dataRepositoryId.equals(dataset.getDataRepositoryId()));
        if (doesRepositoryHaveDatasets) {
            // MANAGED repositories get their own message key.
            if (dataRepository.getType() == DatasetType.MANAGED) {
                return ExceptionUtils.toResponse("cannotDeleteManagedDataRepositoryUsedInDataset", Status.BAD_REQUEST);
            } else {
                return ExceptionUtils.toResponse("cannotDeleteDataRepositoryUsedInDataset", Status.BAD_REQUEST);
            }
        }

        boolean isRepositoryUsedInLegalHolds = schedulerApplication.getLegalHoldResource().getLegalHolds().stream().anyMatch(legalHold -> dataRepositoryId.equals(legalHold.getDataRepositoryId()) && LegalHold.editableStates.contains(legalHold.getState()));
        if (isRepositoryUsedInLegalHolds) {
            return ExceptionUtils.toResponse("cannotDeleteDataRepositoryUsedInLegalHolds", Status.BAD_REQUEST);
        }

        try {
            // verifyNotUsedInJobs throws a ResponseException that already carries the finished
            // error response.
            verifyNotUsedInJobs(user, dataRepositoryId);
        } catch (ResponseException e) {
            return e.getResponse();
        }

        // Store first, then registry; the webhook and cache resets follow so listeners and clients
        // see the removal.
        schedulerApplication.getSchedulerConfigurationDao().deleteDataRepository(dataRepositoryId);
        this.dataRepositories.remove(dataRepositoryId);
        DataRepository eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_REPOSITORY_DELETED, eventResult, user.getName());
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepositoryId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
        return Response.status(Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("dataRepositoryDeleted"))
                .build();
    }

    /**
     * This method verifies that there are no jobs using the data repository with the supplied id.
     * @param dataRepositoryId The id of the data repository to verify.
     * @throws ResponseException If there are non-finished jobs using the data repository with the supplied id.
     */
    private void verifyNotUsedInJobs(BearerUser user, String dataRepositoryId) throws ResponseException {
        Set<String> jobNames = getNamesOfJobsUsingDataRepository(user, dataRepositoryId);

        // No jobs found means no exception and deletion can go ahead.
        if (jobNames.isEmpty()) return;

        Map<String, String> properties = new HashMap<>();
        properties.put("jobNames", String.join(", ", jobNames));

        String errorResponseKey;
        // Singular key for one name, plural otherwise; names come sorted from the TreeSet and are
        // joined with ', '. Example: {Beta, Alpha} gives 'Alpha, Beta' with the plural key.
        if (jobNames.size() == 1) {
            errorResponseKey = "errorDeletingDataRepositoryUsedByJob";
        } else {
            errorResponseKey = "errorDeletingDataRepositoryUsedByJobs";
        }

        throw new ResponseException(ExceptionUtils.toResponse(errorResponseKey, properties));
    }

    /**
     * Finds non-finished jobs whose session parameters point at the repository and returns their
     * names sorted and without repeats. Azure storage account parameters hold the repository id in
     * their value; server file and folder parameters hold it in getDataRepositoryId. Jobs the user
     * cannot view, or all jobs when user is null, appear under the shared Job.Name.Other text,
     * which the set keeps once however many hidden jobs there are.
     */
    private Set<String> getNamesOfJobsUsingDataRepository(BearerUser user, String dataRepositoryId) {
        Set<String> jobNames = new TreeSet<>();

        List<JobDetailsModel> nonFinishedJobs = new ArrayList<>();
        for (JobDetailsModel jobDetailsModel : schedulerApplication.getJobResource().getNonFinishedJobs()) {
            // A job with several matching parameters is added to nonFinishedJobs once per match;
            // the name set removes the repeats.
            for (com.ralravia.automate.utils.models.api.job.Parameter sessionParameter : jobDetailsModel.getSettings().getSessionParameters()) {
                String parameterDataRepositoryId = null;
                if (sessionParameter.isAzureStorageAccount()) {
                    parameterDataRepositoryId = sessionParameter.getValue();
                }
                // Checked after the Azure test, so a parameter flagged both ways takes the data
                // repository id.
                if (sessionParameter.isServerFile() || sessionParameter.isServerFolder()) {
                    parameterDataRepositoryId = sessionParameter.getDataRepositoryId();
                }

                if (dataRepositoryId.equals(parameterDataRepositoryId)) {
                    nonFinishedJobs.add(jobDetailsModel);
                }
            }
        }

        if (nonFinishedJobs.isEmpty()) {
            return jobNames;
        }

        // Without a user, one Job.Name.Other entry stands for every matching job.
        if (user == null) {
            jobNames.add(iu.getString("Job.Name.Other"));
        } else {
            for (JobDetailsModel jobDetailsModel : nonFinishedJobs) {
                // VIEW on the job's settings decides whether its real name may be shown.
                JobModel jobModel = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobDetailsModel.getSettings());
                if (jobModel.getUserPermissions().contains(Permission.VIEW)) {
                    jobNames.add(jobModel.getName());
                } else {
                    jobNames.add(iu.getString("Job.Name.Other"));
                }
            }
        }

        return jobNames;
    }

    /**
     * Get the user's lock from userSessionLocks.
     * The session id, or the user id if there is no session id, is used to identify the user's lock.
     * Create the lock if it does not already exist.
     * @param user The user.
     * @return The user's lock.
     */
    private synchronized Lock getUserSessionLock(BearerUser user) {
        // The session id keeps one user's separate sessions apart; a user without one shares a
        // single lock across requests.
        if (user.getSessionId() != null) {
            return getUserSessionLock(user.getSessionId());
        } else {
            return getUserSessionLock(user.getId());
        }
    }

    /**
     * Get the lock with the specified id from userSessionLocks.
     * Create the lock if it does not already exist.
     * @param id The session id.
     * @return The user's lock.
     */
    private synchronized Lock getUserSessionLock(String id) {
        // synchronized makes this get-then-put atomic, so two requests of one session racing here
        // receive the same lock object rather than two separate ones.
        Lock lock = userSessionLocks.get(id);
        if (lock == null) {
            lock = new ReentrantLock();
            userSessionLocks.put(id, lock);
        }
        return lock;
    }

    /**
     * Asserts that the module required for the specified dataset type is licensed.
     * @param datasetType The dataset type to assert the required module is licensed.
     */
    private void assertModuleLicensed(DatasetType datasetType) {
        // AZURE_STORAGE_ACCOUNT needs AZURE_STORAGE, MANAGED needs MANAGED_DATA_REPOSITORIES and
        // IN_PLACE needs IN_PLACE_DATA_REPOSITORIES; any other type gets no type-specific check.
        switch (datasetType) {
            case AZURE_STORAGE_ACCOUNT:
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.AZURE_STORAGE);
                break;
            case MANAGED:
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.MANAGED_DATA_REPOSITORIES);
                break;
            case IN_PLACE:
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.IN_PLACE_DATA_REPOSITORIES);
        }

        // SCHEDULER_UPLOAD is checked for every type, Azure included, after the type-specific
        // module.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_UPLOAD);
    }
}
