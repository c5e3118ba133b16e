/*
 * Serves the REST API for datasets: creating, reading and deleting them, listing and deleting
 * their files and uploads, importing and exporting per-file metadata as CSV, moving them through
 * their states (finalize, hide, show, archive, unarchive, expire), and accepting resumable tus
 * uploads. Every known dataset is held in an in-memory concurrent map keyed by ID;
 * initializeDatasetsFromStore fills it from the configuration DAO, and each change is written back
 * to that DAO. Most endpoints follow the same order: check licences, run a
 * verifyMatterAndDatasetPermissions variant, act, then write an audit event, trigger a webhook and
 * reset response-cache keys so cached listings are rebuilt. Two background tasks started in the
 * constructor clean up tus uploads and auto-expire archived datasets. Upload creation passes
 * through permission, repository, size, extension and quota checks (the quota is reserved under a
 * lock) before the raw servlet request is handed to the tus service.
 */
package com.ralravia.automate.scheduler.resources;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.ralravia.automate.dropwizard.utils.security.bearer.ApiBearerUser;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.tus.TusFileUploadService;
import com.ralravia.automate.scheduler.tus.exception.TusException;
import com.ralravia.automate.scheduler.tus.models.UploadInfoModel;
import com.ralravia.automate.scheduler.tus.upload.UploadId;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.ralravia.automate.scheduler.tus.utils.Utils;
import com.ralravia.automate.scheduler.utils.DatasetUtils;
import com.ralravia.automate.scheduler.utils.FileNameUtils;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.AuthenticationResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.InterruptibleCharSequence;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetCommand;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.dataset.DatasetSubmission;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.dataset.FileUploadFilter;
import com.ralravia.automate.utils.models.api.dataset.FileUploadHistory;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.dataset.DatasetEvent;
import com.ralravia.automate.utils.models.internal.dataset.UploadInfoState;
import com.ralravia.automate.utils.models.internal.dataset.UsableSpace;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.DataSet;
import com.ralravia.automate.utils.utilization.DataSetType;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.TransferType;
import com.ralravia.automate.utils.utilization.TransferVolume;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import io.dropwizard.auth.Auth;
import io.dropwizard.jersey.PATCH;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Every endpoint sits under this base path and answers JSON by default; the CSV, plain-text and
 * tus upload handlers override the media type or write straight to the servlet response.
 */
@Path("/v1/scheduler/resources/dataset")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)

public class DatasetResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DatasetResource.class);
    /**
     * These are the fixed leading CSV columns that downloadFileInfoMetadata writes, in this exact
     * order. updateFileInfoMetadata skips any uploaded column whose header appears here, so a
     * re-imported export never turns these built-in values into custom metadata.
     */
    private static final String[] builtInMetadataHeaders = new String[]{"Relative Path", "Added By", "Added Date (UTC)",
            "Size (display)", "Size (bytes)", "Type", "Files"};
    /**
     * This is a UUID-shaped pattern of 8-4-4-4-12 hex digits. It is placed inside the upload URI
     * given to the tus service, so one configured pattern matches the upload URL of any dataset
     * ID. It is public so other code can reuse the same shape.
     */
    public static final String datasetIdRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

    /**
     * This message bundle supplies audit-log details, warning text, and the plain-text error
     * bodies that the servlet-level upload handlers write directly to the response.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;
    private final TusFileUploadService tusFileUploadService;
    private final DatasetUtils datasetUtils;
    /**
     * This map holds every dataset keyed by ID, including those marked DELETED or EXPIRED, because
     * no method in this class removes entries. It is a concurrent map so request threads and the
     * scheduled expiry task can read and iterate it at the same time.
     */
    private final Map<String, Dataset> datasets;
    /**
     * Counts failed auto-expire attempts per dataset ID. Only the expiry task reads or writes it,
     * and it lives only in memory, so the counts start from zero after a restart.
     */
    private final Map<String, Integer> datasetFailCount;
    /**
     * Persists tus UploadInfo records. The same instance serves as the tus service's storage DAO
     * and is also exposed through getStorageService, so every caller sees the same upload records.
     */
    private final SchedulerStorageService storageService;

    /**
     * Wires the shared services and starts two fixed-delay background tasks. Both tasks have an
     * initial delay of 0, so the expiry task can run before initializeDatasetsFromStore fills the
     * map; in that case it simply iterates an empty map.
     */
    public DatasetResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.datasetUtils = DatasetUtils.getDatasetUtils(schedulerApplication);
        this.datasets = new ConcurrentHashMap<>();
        this.datasetFailCount = new HashMap<>();
        this.storageService = new SchedulerStorageService(schedulerApplication);
        // The upload URI pattern, the thread-local cache flag and the idle-upload expiration
        // period from configuration are fixed here once and shared by every upload request this
        // resource forwards.
        this.tusFileUploadService = new TusFileUploadService(schedulerApplication)
                .withUploadStorageDao(storageService)
                .withUploadURI("/api/v1/scheduler/resources/dataset/" + datasetIdRegex + "/upload")
                .withThreadLocalCache(true)
                .withUploadExpirationPeriod(schedulerApplication.getConfiguration().getExpireIdleUploadAfter());

        // scheduleWithFixedDelay starts the next run only after the previous one ends, plus the
        // configured interval. Catching the IOException keeps this periodic task alive, because a
        // scheduled task that throws is never run again.
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            try {
                tusFileUploadService.cleanup();
            } catch (IOException e) {
                LOGGER.error("Failed to clean up TusFileUploadService", e);
            }
        }, 0, schedulerApplication.getConfiguration().getDatasetTusFileUploadCleanupInterval(), TimeUnit.MILLISECONDS);

        // On each run, every archived dataset with ten or fewer failures is checked against its
        // repository's auto-expire interval. Example: archived at 1,000,000 ms with an interval of
        // 86,400,000 ms, it expires on the first run after 87,400,000 ms, provided no non-finished
        // job uses it. The whole per-dataset body sits inside one catch, so one failing dataset
        // neither stops the others nor stops the task.
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            for (Dataset dataset : this.datasets.values()) {
                Integer failCount = datasetFailCount.getOrDefault(dataset.getId(), 0);
                // A count of 0 through 10 is still tried, so a dataset gets at most eleven failed
                // attempts before the task skips it for good (until restart).
                if (failCount <= 10 && dataset.isArchived()) {
                    try {
                        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                                .getDataRepository(dataset.getDataRepositoryId());
                        Long expirationPeriod = dataRepository.getDatasetAutoExpireInterval();
                        // A null interval means the repository does not auto-expire datasets. Such
                        // datasets are skipped on every run and never counted as failures.
                        if (expirationPeriod == null) {
                            continue;
                        }
                        long expirationTime = dataset.getArchivedDate() + expirationPeriod;
                        long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
                        if (currentTime > expirationTime) {
                            // A null user makes getNamesOfJobsUsingDataset report a placeholder
                            // name instead of checking per-job permissions. Any non-finished job
                            // using the dataset blocks expiry for this run only, with no failure
                            // counted, so the dataset is checked again next time.
                            Response errorResponse = verifyNotUsedInJobs(null, dataset.getId());
                            if (errorResponse != null) {
                                LOGGER.error("Dataset is being used by a job, skipping auto-expire for dataset: " + dataset.getName());
                                continue;
                            }
                            // Only MANAGED repositories own the files, so only they have the
                            // dataset directory deleted. An IN_PLACE folder belongs to the user
                            // and stays on disk.
                            switch (dataRepository.getType()) {
                                case MANAGED:
                                    datasetUtils.deleteDatasetDirectory(dataset);
                                    break;
                                case IN_PLACE:
                                    // Do nothing, we do not delete the dataset
                                    break;
                            }
                            // The state changes only after the directory delete has succeeded. If
                            // the delete throws IOException, the dataset stays ARCHIVED, the
                            // failure is counted, and it is retried on a later run.
                            dataset.setLastModifiedDate(currentTime);
                            dataset.setState(DatasetState.EXPIRED);
                            // The matter's dataset listing is cached, so its key must be reset or
                            // clients would keep seeing the dataset as archived.
                            ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
                            schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
                            // No request is involved in this task, so the audit event records
                            // "N/A" as both the user and the remote address.
                            schedulerApplication.getAuditLogDao().addAuditEvent(
                                    new AuditEvent(UidUtils.getRandom(),
                                            dataset.getId(),
                                            new DateTime(DateTimeZone.UTC).getMillis(),
                                            "N/A",
                                            EventType.Type.DATA_SET_EXPIRED,
                                            iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
                                            "N/A"));
                            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_EXPIRED, dataset);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to expire dataset: " + dataset.getName(), e);
                        // Each exception adds one to this dataset's count; after eleven failures
                        // the check at the top of the loop stops retrying it.
                        datasetFailCount.put(dataset.getId(), failCount + 1);
                    }
                }
            }
        }, 0, schedulerApplication.getConfiguration().getDatasetAutoExpireInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Loads every persisted dataset, recomputes its usable space through datasetUtils, and stores
     * it in the map, replacing any entry with the same ID. Until this runs, every lookup finds
     * nothing and the endpoints answer with cannotFindDataset.
     */
    public void initializeDatasetsFromStore() {
        LOGGER.info("Initializing Datasets from store");
        List<Dataset> datasets = schedulerApplication.getSchedulerConfigurationDao().getDatasets();
        for (Dataset dataset : datasets) {
            dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
            this.datasets.put(dataset.getId(), dataset);
        }
    }

    public SchedulerStorageService getStorageService() {
        return storageService;
    }

    public Dataset getDataset(String id) {
        return this.datasets.get(id);
    }

    public boolean containsDataset(String id) {
        return this.datasets.containsKey(id);
    }

    /**
     * Returns the map's live values view rather than a snapshot, so later additions show through
     * to callers.
     */
    public Collection<Dataset> getDatasets() {
        return this.datasets.values();
    }

    /**
     * Names are collected into a set, so equal names in different matters appear once. Deleted and
     * expired datasets are included because they stay in the map.
     */
    public Set<String> getDatasetNames() {
        Set<String> datasetNames = new HashSet<>();
        for (Dataset dataset : getDatasets()) {
            datasetNames.add(dataset.getName());
        }
        return datasetNames;
    }

    /**
     * Requires both the standard and upload licence modules plus VIEW on the dataset; notice
     * RESPOND, MANAGE or VIEW also count as VIEW. Returns the in-memory Dataset object as stored
     * in the map.
     */
    @Operation(tags = "Datasets", operationId = "GetDataset", summary = "Get Dataset", description = "Get the Dataset with the specified ID",
            responses = @ApiResponse(description = "The Dataset",
                    content = @Content(schema = @Schema(implementation = Dataset.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{datasetId}")
    @GET
    public Response getDataset(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the dataset") @PathParam("datasetId") String datasetId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_UPLOAD);

        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(dataset).build();
    }

    /**
     * Validates a client-submitted dataset: it needs a name, an existing matter and repository,
     * add permission, and a name unique within the matter. It then clears the fields the server
     * controls and delegates creation to addDataSetInternal.
     */
    @Operation(tags = "Datasets", operationId = "AddDataset", summary = "Add Dataset", description = "Add a new Dataset",
            responses = {@ApiResponse(description = "The Dataset that was added",
                            content = @Content(schema = @Schema(implementation = Dataset.class))),
                    @ApiResponse(responseCode = "400", description = "A Dataset with the same name already exists")})
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    public Response addDataset(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(hidden = true) @Context HttpServletRequest request,
                               @Parameter(description = "The Dataset to add", schema = @Schema(implementation = DatasetSubmission.class)) Dataset dataset) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_UPLOAD);
        // Only a null or empty name is rejected here; a name made only of spaces passes.
        if (dataset.getName() == null || dataset.getName().isEmpty()) {
            return ExceptionUtils.toResponse("datasetNameMissing", Response.Status.BAD_REQUEST);
        }

        Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
        if (matter == null) {
            return ExceptionUtils.toResponse("cannotFindMatter",
                    new HashMap<String, String>() {{
                        put("matterId", dataset.getMatterId());
                    }},
                    Response.Status.NOT_FOUND);
        }
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository",
                    new HashMap<String, String>() {{
                        put("dataRepositoryId", dataset.getDataRepositoryId());
                    }},
                    Response.Status.NOT_FOUND);
        }
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, dataRepository)
                .getUserPermissions();

        // We require matter modify permissions or one of the notice respond/manage permissions
        Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, matter)
                .getUserPermissions();
        // Adding needs MODIFY or MODIFY_CHILDREN on the matter and VIEW on the repository. If
        // either is missing, the request may still pass on notice RESPOND or MANAGE for the
        // submitted dataset.
        boolean hasAddPermission = matterPermissions.contains(Permission.MODIFY) || matterPermissions.contains(Permission.MODIFY_CHILDREN);

        if ((!hasAddPermission || !dataRepositoryPermissions.contains(Permission.VIEW))) {
            Set<Permission> noticeDatasetPermissions = schedulerApplication.getSecurityPolicyUtil()
                    .getNoticeDatasetPermissions(user, dataset);
            if (!noticeDatasetPermissions.contains(Permission.RESPOND) && !noticeDatasetPermissions.contains(Permission.MANAGE)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), dataset);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
        }

        List<Dataset> matterDatasets = schedulerApplication.getClientResource().getMatterDatasets(dataset.getMatterId());
        for (Dataset matterDataset : matterDatasets) {
            String existingName = matterDataset.getName();
            // The match ignores case, so "Emails" conflicts with an existing "emails" in the same
            // matter.
            if (existingName.equalsIgnoreCase(dataset.getName())) {
                return ExceptionUtils.toResponse("datasetNameExists");
            }
        }
        // These fields are cleared and the state forced to DRAFT, so a client cannot submit a
        // dataset that is already finalized, archived, or tied to a collection or notice event.
        dataset.setDatasetCustodian(null);
        dataset.setCollectionId(null);
        dataset.setNoticeEventId(null);
        dataset.setArchivedDate(null);
        dataset.setCreatedDate(null);
        dataset.setFileMetadataHeaders(null);
        dataset.setFinalizedDate(null);
        dataset.setState(DatasetState.DRAFT);

        return addDataSetInternal(user, dataset, ResourceUtils.getRemoteIpAddresses(request));
    }

    /**
     * Creates a dataset without the name and permission checks of addDataset; callers must do
     * their own. It assigns a random ID, path format and defaults, and checks that the matter,
     * repository and compatibility are valid. It then prepares storage by type, numbers the
     * dataset within its matter, persists it, adds it to the map, and emits the webhook and audit
     * event.
     */
    public Response addDataSetInternal(BearerUser user, Dataset dataset, String remoteAddress) {
        dataset.setId(UidUtils.getRandom());
        // The configured path format is stored on the dataset when it is created.
        dataset.setPathFormat(schedulerApplication.getConfiguration().getDatasetPathFormat());
        dataset.setDefaults();
        Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
        if (matter == null) {
            return ExceptionUtils.toResponse("cannotFindMatter",
                    new HashMap<String, String>(){{
                        put("matterId", dataset.getMatterId());
                    }},
                    Response.Status.NOT_FOUND);
        }
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository",
                    new HashMap<String, String>(){{
                        put("dataRepositoryId", dataset.getDataRepositoryId());
                    }},
                    Response.Status.NOT_FOUND);
        }
        if (!dataRepository.isCompatible(dataset)) {
            return ExceptionUtils.toResponse("datasetIncompatibleWithDataRepository", Response.Status.BAD_REQUEST);
        }
        switch (dataRepository.getType()) {
            case MANAGED:
                try {
                    // A null flag counts as disabled, because only Boolean.TRUE passes.
                    if (dataRepository.getDatasetMaxSizeEnabled() == Boolean.TRUE) {
                        // The dataset's usable space starts at the repository's per-dataset
                        // maximum. processPost later reduces it with takeSpace as uploads reserve
                        // space.
                        dataset.setUsableSpace(dataRepository.getDatasetMaxSize());
                    }
                    datasetUtils.createDataset(dataset);
                } catch (IOException e) {
                    return ExceptionUtils.toResponse("errorAddingDataset", e);
                }
                break;
            case IN_PLACE:
                // An IN_PLACE dataset must point at an existing folder that lies strictly inside
                // the repository folder.
                String path = dataset.getPath();
                if (path == null || path.trim().length() == 0) {
                    return ExceptionUtils.toResponse("inPlaceDatasetPathMissing", Response.Status.BAD_REQUEST);
                }
                // normalize collapses ".." segments before the checks below. Example: with
                // repository /data/repo, the path /data/repo/../other becomes /data/other, whose
                // parent /data fails the repository check.
                java.nio.file.Path datasetPath = Paths.get(path).normalize().toAbsolutePath();
                if (!Files.exists(datasetPath)) {
                    return ExceptionUtils.toResponse("pathNotFound",
                            new HashMap<String, String>(){{put("path", path);}});
                }
                if (!Files.isDirectory(datasetPath)) {
                    return ExceptionUtils.toResponse("invalidInPlacePathNotAFolder", Response.Status.BAD_REQUEST);
                }
                java.nio.file.Path dataRepositoryPath = Paths.get(dataRepository.getPath()).normalize().toAbsolutePath();
                java.nio.file.Path datasetParentPath = datasetPath.getParent();
                // Path.startsWith compares whole name elements, so /data/repo2/x is not treated as
                // inside /data/repo. Requiring the parent, rather than the path itself, to be
                // inside means /data/repo itself is rejected (its parent is /data) while
                // /data/repo/case1 is accepted.
                if (datasetParentPath == null || !datasetParentPath.startsWith(dataRepositoryPath)) {
                    return ExceptionUtils.toResponse("DatasetPathNotInRepository", Response.Status.BAD_REQUEST);
                }
                // The dataset keeps the normalized absolute form, so later scans and comparisons
                // use that canonical path.
                dataset.setPath(datasetPath.toString());
                try {
                    // The folder's existing top-level entries are recorded as file infos right
                    // away, so the new in-place dataset lists its contents. Both the per-dataset
                    // and the global "" file caches are reset because cross-dataset file histories
                    // use the "" key.
                    Map<String, FileInfo> rootFileInfos = datasetUtils.scanDatasetRootFiles(user, dataset);
                    datasetUtils.batchInsertFileInfos(rootFileInfos.values());
                    ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, dataset.getId());
                    ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
                } catch (IOException e) {
                    LOGGER.error("Error scanning dataset", e);
                    return ExceptionUtils.toResponse("errorScanningDataset", e);
                }
                break;
        }
        dataset.setCreatedDate(DateTime.now(DateTimeZone.UTC).getMillis());
        // Numbers run per matter. Example: a matter counter of 4 gives the new dataset number 5
        // and saves 5 back to the matter before the dataset itself is stored.
        int matterDatasetCounter = matter.getDatasetCounter() + 1;
        dataset.setNumber(matterDatasetCounter);
        matter.setDatasetCounter(matterDatasetCounter);
        schedulerApplication.getClientResource().updateMatterInternal(matter);
        schedulerApplication.getSchedulerConfigurationDao().addDataset(dataset);
        // The dataset goes into the map only after the DAO insert, so the map never holds a
        // dataset that was not persisted.
        datasets.put(dataset.getId(), dataset);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ADDED, dataset, user.getName());
        schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(UidUtils.getRandom(),
                        dataset.getId(),
                        new DateTime(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        EventType.Type.DATA_SET_ADDED,
                        "",
                        remoteAddress));
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(dataset).build();
    }

    /**
     * Soft-deletes a dataset. It requires MODIFY without the notice fallback, no active uploads,
     * idle uploads only when force is set, and no non-finished jobs. MANAGED files are removed
     * from disk; the entry then becomes DELETED, stays in the map and in the store, and loses its
     * file infos and remaining upload records.
     */
    @Operation(tags = "Datasets", operationId = "DeleteDataset", summary = "Delete Dataset", description = "Delete the dataset with the specified ID",
            responses = {@ApiResponse(description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Cannot find dataset with the specified ID")})
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{datasetId}")
    @DELETE
    public Response deleteDataset(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(description = "The ID of the dataset to delete") @PathParam("datasetId") String datasetId,
                                  @Parameter(hidden = true) @Context HttpServletRequest request,
                                  @Parameter(description = "Force deletion of dataset with active or idle uploads?") @QueryParam("force") boolean force) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Passing true ignores notice permissions, so notice respondents can never delete a
        // dataset.
        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY, true);
        if (errorResponse != null) {
            return errorResponse;
        }
        // When this check passes, it has already deleted every upload record of the dataset,
        // forced idle uploads included (see verifyActiveIdleUploads).
        errorResponse = verifyActiveIdleUploads(datasetId, force);
        if (errorResponse != null) {
            return errorResponse;
        }
        errorResponse = verifyNotUsedInJobs(user, datasetId);
        if (errorResponse != null) {
            return errorResponse;
        }
        Dataset dataset = datasets.get(datasetId);
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        // If the directory delete fails, the error is audited and sent as a webhook and the method
        // returns before changing the state, so the dataset stays as it was.
        switch (dataRepository.getType()) {
            case MANAGED:
                try {
                    datasetUtils.deleteDatasetDirectory(dataset);
                } catch (IOException e) {
                    LOGGER.error("Error deleting dataset", e);
                    String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_DELETED)
                            + "\n" + iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(UidUtils.getRandom(),
                                    dataset.getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_ERROR,
                                    eventDetails,
                                    ResourceUtils.getRemoteIpAddresses(request)));
                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
                    return ExceptionUtils.toResponse("errorDeletingDataset", e);
                }
                break;
            case IN_PLACE:
                // Do not delete any in-place files
                break;
        }
        dataset.setState(DatasetState.DELETED);
        dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
        schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
        schedulerApplication.getClientMatterDao().deleteDatasetFileInfos(datasetId);
        // Any upload records still listed are terminated one by one. An IOException is ignored so
        // the delete always finishes.
        for (UploadInfo uploadInfo : storageService.getDatasetUploadInfos(datasetId)) {
            try {
                storageService.terminateUpload(uploadInfo);
            } catch (IOException ignored) {
            }
        }
        // All cached views touched by this dataset are invalidated: the matter listing, the
        // per-dataset and global file lists, and the exported metadata.
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
        schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(UidUtils.getRandom(),
                        dataset.getId(),
                        new DateTime(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        EventType.Type.DATA_SET_DELETED,
                        "",
                        ResourceUtils.getRemoteIpAddresses(request)));
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_DELETED, dataset, user.getName());
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("datasetDeleted")).build();
    }

    /**
     * Only callers holding the built-in API_USER identifier may use this endpoint. The body is the
     * serialized upload ID; the reply is a clone of the stored upload info with its digests set to
     * null on the clone, not on the stored record.
     */
    @POST
    @Path("/proxy/uploadInfoFromId")
    public Response getUploadInfo(@Auth BearerUser user, String serializedUploadId) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UploadId uploadId = new UploadId(serializedUploadId);
        UploadInfo uploadInfo = storageService.getUploadInfo(uploadId);
        UploadInfo copyUploadInfo = uploadInfo.clone();
        copyUploadInfo.setDigests(null);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(copyUploadInfo).build();
    }

    /**
     * Only callers holding the API_USER identifier may use this endpoint. The JSON body is
     * deserialized into an UploadInfo, stored with storageService.update, and acknowledged with an
     * empty body.
     */
    @PUT
    @Path("/proxy/uploadInfo")
    public Response updateUploadInfo(@Auth BearerUser user, String uploadInfoSerialization) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UploadInfo uploadInfo = SerializationUtils.fromJson(uploadInfoSerialization, UploadInfo.class);
        storageService.update(uploadInfo);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity("").build();
    }

    @GET
    @Path("/proxy/dataset/{datasetId}")
    public Response getUserWithPermissionsOnDataSet(@Context HttpServletRequest request,
                                                    @Context HttpServletResponse response,
                                                    @PathParam("datasetId") String datasetId) throws IOException {
        BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request, true);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }

        if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
            response.flushBuffer();
            return null;
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(user.getName()).build();
    }

    /**
     * Only callers holding the API_USER identifier may use this endpoint. It returns the
     * configured upload hash algorithms exactly as configured.
     */
    @GET
    @Path("/proxy/setting/uploadHashAlgorithms")
    public Response getUploadHashAlgorithms(@Auth BearerUser user, @Context HttpServletResponse response) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(schedulerApplication.getConfiguration().getUploadHashAlgorithms()).build();
    }

    /**
     * First refreshes the repository's usable space. A repository in ERROR state yields an error
     * carrying its status message. Otherwise the repository figures are returned, with the quota
     * narrowed to the dataset's own remaining space when the per-dataset maximum is enabled.
     */
    @GET
    @Path("/{datasetId}/usableSpace")
    public Response getUsableSpace(@Auth BearerUser user, @PathParam("datasetId") String datasetId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());

        schedulerApplication.getDataRepositoryResource().updateUsableSpace(dataRepository);
        if (dataRepository.getStatus().getCode() == State.ERROR) {
            LOGGER.error("Failed to get repository usable space");
            return ExceptionUtils.toResponse("errorGettingDatasetUsableSpace",
                    new HashMap<String, String>(){{
                        put("exception", dataRepository.getStatus().getMessage());
                    }});
        }

        UsableSpace datasetUsableSpace = new UsableSpace(dataRepository.getUsableSpace());
        Long quotaUsableSpace = datasetUsableSpace.getQuotaUsableSpace();
        Long usableSpace = dataset.getUsableSpace();
        if (dataRepository.getDatasetMaxSizeEnabled() == Boolean.TRUE) {
            // The smaller limit wins. Example: a repository quota of 50 GB with 10 GB left in the
            // dataset reports 10 GB; a null repository quota also reports the dataset's 10 GB.
            if (quotaUsableSpace == null || usableSpace < quotaUsableSpace) {
                datasetUsableSpace.setQuotaUsableSpace(usableSpace);
            }
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(datasetUsableSpace).build();
    }

    /**
     * Sums the on-disk sizes of the given relative paths under the dataset's Draft folder. Blank
     * paths and missing files add nothing. Example: files of 100 and 250 bytes plus one missing
     * path give 350.
     */
    @POST
    @Path("/{datasetId}/sizeOfFiles")
    public Response getSizeOfFiles(@Auth BearerUser user,
                                   @PathParam("datasetId") String datasetId,
                                   Set<String> fileRelativePaths) throws FileTraversalException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
        // An AtomicLong is used because the pool threads add to the total concurrently.
        AtomicLong totalSize = new AtomicLong();

        ExecutorService executorService = null;
        try {
            executorService = Executors.newFixedThreadPool(4);
            List<Future<?>> fileSizeFutures = new ArrayList<>();

            for (String fileRelativePath : fileRelativePaths) {
                if (fileRelativePath != null && fileRelativePath.trim().length() > 0) {
                    // Each path is resolved beneath the Draft folder; a FileTraversalException
                    // from this helper propagates out of the method, and the finally block still
                    // shuts the pool down.
                    java.nio.file.Path draftFilePath = FileUtils.safeResolveParent(datasetDraftPath, fileRelativePath);
                    if (Files.exists(draftFilePath)) {
                        // Sizes are read on a four-thread pool. A file whose size cannot be read
                        // is logged and counts as 0.
                        fileSizeFutures.add(executorService.submit(() -> {
                            try {
                                totalSize.addAndGet(Files.size(draftFilePath));
                            } catch (IOException e) {
                                LOGGER.error("Error calculating size for file: " + draftFilePath, e);
                            }
                        }));
                    }
                }
            }
            // Waiting on every future ensures all additions have finished before the total is
            // read; failures are only logged.
            for (Future<?> fileSizeFuture : fileSizeFutures) {
                try {
                    fileSizeFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error(e);
                }
            }
        } finally {
            // shutdownNow in the finally block ensures the pool threads never outlive the request,
            // even when path resolution throws.
            if (executorService != null) {
                executorService.shutdownNow();
            }
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(totalSize.get()).build();
    }

    /**
     * Sorts each requested path into at most one list. Paths with a disallowed extension are
     * listed as invalid and not checked further; other paths are listed as duplicates when a file
     * already exists at the Draft location. Example: with allowed {pdf}, "a/b.PDF" passes as
     * "pdf", while "c.txt" is invalid.
     */
    @POST
    @Path("/{datasetId}/restrictions")
    public Response getRestrictions(@Auth BearerUser user,
                                   @PathParam("datasetId") String datasetId,
                                   Set<String> fileRelativePaths) throws FileTraversalException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
        Set<String> allowedFileExtensions = dataRepository.getAllowedFileExtensions();
        DatasetRestrictions datasetRestrictions = new DatasetRestrictions();

        for (String fileRelativePath : fileRelativePaths) {
            if (fileRelativePath != null && fileRelativePath.trim().length() > 0) {
                // A null or empty allowed set means every extension is accepted.
                if (allowedFileExtensions != null && allowedFileExtensions.size() > 0) {
                    // The extension is lower-cased before lookup, so set entries must be
                    // lower-case to match. A name without an extension yields "", which is
                    // rejected unless "" is in the set.
                    String fileExtension = FilenameUtils.getExtension(fileRelativePath).toLowerCase();
                    if (!allowedFileExtensions.contains(fileExtension)) {
                        datasetRestrictions.getInvalidExtensionPaths().add(fileRelativePath);
                        continue;
                    }
                }
                java.nio.file.Path draftFilePath = FileUtils.safeResolveParent(datasetDraftPath, fileRelativePath);
                if (Files.exists(draftFilePath)) {
                    datasetRestrictions.getDuplicatePaths().add(fileRelativePath);
                }
            }
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(datasetRestrictions).build();
    }

    /**
     * Response body for getRestrictions. Both lists start empty, so the JSON always carries both
     * arrays.
     */
    private static class DatasetRestrictions {
        private List<String> duplicatePaths;
        private List<String> invalidExtensionPaths;

        DatasetRestrictions() {
            this.duplicatePaths = new ArrayList<>();
            this.invalidExtensionPaths = new ArrayList<>();
        }

        public List<String> getDuplicatePaths() {
            return duplicatePaths;
        }

        public void setDuplicatePaths(List<String> duplicatePaths) {
            this.duplicatePaths = duplicatePaths;
        }

        public List<String> getInvalidExtensionPaths() {
            return invalidExtensionPaths;
        }

        public void setInvalidExtensionPaths(List<String> invalidExtensionPaths) {
            this.invalidExtensionPaths = invalidExtensionPaths;
        }
    }

    /**
     * Lists the dataset's file infos: root entries only, or all of them when showNested is set.
     * Folders come first, then files, each group ordered by path ignoring case. The ETag combines
     * the cache timestamp and the short session ID, the same pair that ResponseCache.getResponse
     * checks on later requests.
     */
    @Operation(tags = "Datasets", operationId = "GetDatasetFiles", summary = "Get Dataset Files", description = "Get full information of all files from the dataset",
            responses = {@ApiResponse(description = "The list of files",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileInfo.class)))),
                    @ApiResponse(responseCode = "400", description = "Cannot find dataset with the specified ID")})
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/{datasetId}/files")
    public Response getFiles(@Auth BearerUser user,
                             @Parameter(hidden = true) @Context HttpServletRequest request,
                             @PathParam("datasetId") String datasetId,
                             @QueryParam("showNested") boolean showNested) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The lookup uses the per-dataset key, which addDataSetInternal, deleteFiles, metadata
        // updates and finalize reset whenever files change.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_FILES, datasetId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Cache not present/cleared
        }

        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }
        Dataset dataset = getDataset(datasetId);
        List<FileInfo> datasetFileInfos;
        if (showNested) {
            datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(datasetId);
        } else {
            datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId);
        }
        // ECC-type datasets have their per-file metadata cleared before the list is returned.
        if (dataset.getType() == DatasetType.ECC) {
            for (FileInfo fileInfo : datasetFileInfos) {
                fileInfo.setMetadata(null);
            }
        }
        // List.sort is stable, so sorting by path first and then by the directory flag keeps path
        // order within the folder group and within the file group.
        datasetFileInfos.sort(Comparator.comparing(FileInfo::getRelativePath, String.CASE_INSENSITIVE_ORDER));
        // A TRUE directory flag sorts before everything else; two equal flags, or two nulls,
        // compare as equal.
        datasetFileInfos.sort(Comparator.comparing(FileInfo::getDirectory, (dir1, dir2) -> {
            if (dir1 == null && dir2 == null) {
                return 0;
            } else if (dir1 != null && dir1.equals(dir2)) {
                return 0;
            } else if (dir1 != null && dir1) {
                return -1;
            } else {
                return 1;
            }
        }));
        return Response.status(Response.Status.OK)
                .header("ETag", lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE).entity(datasetFileInfos).build();
    }

    /**
     * Deletes root entries from a draft MANAGED dataset. Each ID must exist, be a root entry and
     * belong to this dataset; otherwise it is logged and skipped. A failure on one file is audited
     * and the loop moves on. The response is the refreshed root listing from getFiles.
     */
    @POST
    @Path("/{datasetId}/files:batchDelete")
    public Response deleteFiles(@Auth BearerUser user,
                                @Parameter(hidden = true) @Context HttpServletRequest request,
                                @PathParam("datasetId") String datasetId, String[] fileIds) throws FileTraversalException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        // Files can only be removed while the dataset is a draft.
        if (!dataset.isDraft()) {
            return ExceptionUtils.toResponse("datasetIsNotDraft", Response.Status.BAD_REQUEST);
        }

        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        // In-place folders belong to the user, so their files are never deleted from here.
        if (dataRepository.getType() == DatasetType.IN_PLACE) {
            return ExceptionUtils.toResponse("cannotModifyInPlaceDataset", Response.Status.BAD_REQUEST);
        }

        java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
        boolean fileDeleted = false;
        for (String fileId : fileIds) {
            FileInfo fileInfo = schedulerApplication.getClientMatterDao().getFileInfo(fileId);
            if (fileInfo != null && fileInfo.isRoot() && datasetId.equals(fileInfo.getDatasetId())) {
                // The path comes from the stored relative path and is resolved under the Draft
                // folder, not from client input.
                java.nio.file.Path filePath = FileUtils.safeResolveParent(datasetDraftPath, fileInfo.getRelativePath());
                try {
                    if (Files.isDirectory(filePath)) {
                        // A folder also takes its nested file infos with it, found through the
                        // root file ID, before the root entry itself is removed below.
                        org.apache.commons.io.FileUtils.deleteDirectory(filePath.toFile());
                        schedulerApplication.getClientMatterDao().deleteFileInfosWithRootFileId(fileId);
                    } else {
                        FileUtils.deleteRecursively(filePath);
                    }
                    schedulerApplication.getClientMatterDao().deleteFileInfo(fileId);
                    fileDeleted = true;
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(UidUtils.getRandom(),
                                    datasetId,
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_FILE_DELETED,
                                    iu.getFormattedString("DatasetResource.AuditLog.File.RelativePath", fileInfo.getRelativePath()),
                                    ResourceUtils.getRemoteIpAddresses(request)));
                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_FILE_DELETED, fileInfo, user.getName());
                } catch (IOException e) {
                    LOGGER.error("Error deleting dataset files", e);
                    String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FILE_DELETED)
                            + "\n" + iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(UidUtils.getRandom(),
                                    dataset.getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_ERROR,
                                    eventDetails,
                                    ResourceUtils.getRemoteIpAddresses(request)));
                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
                    LOGGER.error("Could not delete file: " + fileInfo.getRelativePath(), e);
                }
            } else {
                LOGGER.error("Cannot delete file " + fileId + " because it is not a root file, was not found or belongs to a different dataset");
            }
        }
        // Bookkeeping runs only when at least one deletion succeeded. The usable space is
        // recomputed so freed bytes count in later quota checks in processPost, and the caches are
        // reset before getFiles runs so it rebuilds the list.
        if (fileDeleted) {
            dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
            dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
            schedulerApplication.getDataRepositoryResource().updateUsableSpace(dataRepository);
            ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
        }
        return getFiles(user, request, datasetId, false);
    }

    /**
     * Replaces custom metadata on the dataset's root files from a CSV. Column 0 holds the relative
     * path; built-in, "Hash (...)", blank and duplicate headers are skipped; the remaining headers
     * become the dataset's new header list. Root files missing from the CSV end up with no
     * metadata. Each file whose values changed gets its own audit event and webhook.
     */
    @POST
    @Path("/{datasetId}/files/metadata")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response updateFileInfoMetadata(@Auth BearerUser user,
                                           @Parameter(hidden = true) @Context HttpServletRequest request,
                                           @PathParam("datasetId") String datasetId,
                                           String csvText) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Notice permissions are ignored, so only users with MODIFY on the dataset can import
        // metadata.
        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY, true);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        if (dataset.isFinalized()) {
            return ExceptionUtils.toResponse("datasetIsFinalized", Response.Status.BAD_REQUEST);
        }

        // The existing values are captured below as "path, tab, header, tab, value" lines, so the
        // import can tell which values are new.
        List<String> metadataHeaders = dataset.getFileMetadataHeaders();
        Set<String> currentFilesMetadataAuditLog = new HashSet<>();
        Map<String, FileInfo> relativePathToFileInfo = new HashMap<>();
        // Only root entries take part; nested file infos keep their metadata untouched.
        for (FileInfo fileInfo : schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId)) {
            if (metadataHeaders != null) {
                for (int i = 0; i < metadataHeaders.size(); i++) {
                    List<String> fileMetadata = fileInfo.getMetadata();
                    if (fileMetadata != null && fileMetadata.size() > i) {
                        String header = metadataHeaders.get(i);
                        String value = fileMetadata.get(i);
                        String metadataLogLine = fileInfo.getRelativePath() + "\t" + header + "\t" + value;
                        currentFilesMetadataAuditLog.add(metadataLogLine);
                    }
                }
            }
            relativePathToFileInfo.put(fileInfo.getRelativePath(), fileInfo);
            // Metadata is cleared up front, so any root file with no matching CSV row is saved
            // below with no metadata.
            fileInfo.setMetadata(null);
        }
        Set<String> builtInHeaderSet = new LinkedHashSet<>(Arrays.asList(builtInMetadataHeaders));
        try (CSVReader csvReader = new CSVReader(new StringReader(csvText))) {
            List<String> headers = Arrays.asList(csvReader.readNext());
            List<String> nonBuiltInHeaders = new ArrayList<>();
            List<Boolean> skipHeader = new ArrayList<>();
            // Index 0 is always skipped because it is the relative-path column.
            skipHeader.add(true);
            for (int i = 1; i < headers.size(); i++) {
                String header = headers.get(i);
                // Worked example: headers [Relative Path, Dept, Size (bytes), Hash (MD5), Dept,
                // Review] give skip flags [T, F, T, T, T, F] and new headers [Dept, Review].
                if (header.trim().length() == 0) {
                    skipHeader.add(true);
                } else if (builtInHeaderSet.contains(header)) {
                    skipHeader.add(true);
                } else if (header.startsWith("Hash (") && header.endsWith(")")) {
                    skipHeader.add(true);
                } else if (nonBuiltInHeaders.contains(header)) {
                    skipHeader.add(true);
                } else {
                    skipHeader.add(false);
                    nonBuiltInHeaders.add(header);
                }
            }
            // The header list is replaced wholesale, so any old header missing from the CSV
            // disappears from the dataset.
            dataset.setFileMetadataHeaders(nonBuiltInHeaders);
            String[] values;
            while ((values = csvReader.readNext()) != null) {
                // Paths.get(...).toString() converts the path to the platform's separator form, so
                // it matches the stored relative paths; rows with an unknown path are skipped
                // silently.
                String relativePath = Paths.get(values[0]).toString();
                FileInfo fileInfo = relativePathToFileInfo.get(relativePath);
                if (fileInfo == null) continue;
                List<String> metadata = Arrays.asList(values);
                List<String> nonBuiltInMetadata = new ArrayList<>();
                fileInfo.setMetadata(nonBuiltInMetadata);
                // Values are taken only from non-skipped columns, and short rows are padded with
                // "", so each file's list matches the header count. Example: with the headers
                // above, the row [a.pdf, HR] gives [HR, ""].
                for (int i = 1; i < skipHeader.size(); i++) {
                    if (!skipHeader.get(i)) {
                        if (metadata.size() > i)
                            nonBuiltInMetadata.add(metadata.get(i));
                        else
                            nonBuiltInMetadata.add("");
                    }
                }
            }
            metadataHeaders = dataset.getFileMetadataHeaders();
            for (FileInfo fileInfo : relativePathToFileInfo.values()) {
                StringBuilder eventDetails = null;
                List<String> fileMetadata = fileInfo.getMetadata();
                if (fileMetadata != null) {
                    for (int i = 0; i < metadataHeaders.size(); i++) {
                        if (fileMetadata.size() > i) {
                            String header = metadataHeaders.get(i);
                            String value = fileMetadata.get(i);
                            String metadataLogLine = fileInfo.getRelativePath() + "\t" + header + "\t" + value;
                            // Only lines absent from the earlier snapshot count as changes.
                            // Example: "a.pdf, Dept, HR" becoming "a.pdf, Dept, Legal" is logged;
                            // a value that is simply removed produces no new line and is not
                            // logged.
                            if (!currentFilesMetadataAuditLog.contains(metadataLogLine)) {
                                if (eventDetails == null) {
                                    eventDetails = new StringBuilder();
                                    eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.Name", fileInfo.getName()));
                                }
                                eventDetails.append("\n");
                                eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.RelativePath", fileInfo.getRelativePath()));
                                eventDetails.append("\n");
                                eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.Metadata", header, value));
                            }
                        }
                    }
                }
                if (eventDetails != null) {
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(UidUtils.getRandom(),
                                    dataset.getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_FILE_METADATA_UPDATED,
                                    eventDetails.toString(),
                                    ResourceUtils.getRemoteIpAddresses(request)));
                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_FILE_METADATA_UPDATED, fileInfo, user.getName());
                }

                // Every root file is written back, changed or not, so cleared metadata is
                // persisted too.
                schedulerApplication.getClientMatterDao().updateFileInfo(fileInfo);
            }
            dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
            ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
        } catch (IOException e) {
            // A CSV read failure returns 400. Changes already made to the dataset's header list
            // and to the file infos in memory are not rolled back.
            return ExceptionUtils.toResponse("errorReadingCsv", e, Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Exports the file infos as CSV text. Columns are the built-in headers, then one "Hash
     * (algorithm)" column per algorithm seen across the files, then the dataset's custom headers.
     * There is one row per file, ordered by path ignoring case.
     */
    @GET
    @Path("/{datasetId}/files/metadata")
    public Response downloadFileInfoMetadata(@Auth BearerUser user, @PathParam("datasetId") String datasetId,
                                             @QueryParam("showNested") boolean showNested) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        List<FileInfo> fileInfos;
        if (showNested) {
            fileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(datasetId);
        } else {
            fileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId);
        }
        // Sorting before collecting algorithms means the hash columns follow the order in which
        // algorithms first appear in path order (LinkedHashSet keeps that order).
        fileInfos.sort(Comparator.comparing(FileInfo::getRelativePath, String.CASE_INSENSITIVE_ORDER));
        Set<String> hashAlgorithms = new LinkedHashSet<>();
        for (FileInfo fileInfo : fileInfos) {
            if (fileInfo.getHashes() != null) {
                hashAlgorithms.addAll(fileInfo.getHashes().keySet());
            }
        }
        // Dates are written in UTC as "yyyy-MM-dd HH:mm:ss"; for example, epoch 0 becomes
        // "1970-01-01 00:00:00".
        DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"));
        try (Writer writer = new StringWriter();
             CSVWriter csvWriter = new CSVWriter(writer)) {
            List<String> headers = new ArrayList<>(Arrays.asList(builtInMetadataHeaders));
            for (String hashAlgorithm : hashAlgorithms) {
                headers.add("Hash (" + hashAlgorithm + ")");
            }
            if (dataset.getFileMetadataHeaders() != null) {
                headers.addAll(dataset.getFileMetadataHeaders());
            }
            csvWriter.writeNext(headers.toArray(new String[0]));
            for (FileInfo fileInfo : fileInfos) {
                List<String> metadata = new ArrayList<>();
                metadata.add(fileInfo.getRelativePath());
                metadata.add(fileInfo.getAddedBy());
                metadata.add(excelDateTimeFormatter.format(Instant.ofEpochMilli(fileInfo.getAddedDate())));
                metadata.add(FormattingUtils.sizeToDisplaySize(fileInfo.getSize()));
                metadata.add(String.valueOf(fileInfo.getSize()));
                // Only a TRUE flag makes a row a folder with its file count; null and false rows
                // are "File" with an empty count.
                if (fileInfo.getDirectory() == Boolean.TRUE) {
                    metadata.add("Folder");
                    metadata.add(String.valueOf(fileInfo.getFileCount()));
                } else {
                    metadata.add("File");
                    metadata.add("");
                }
                for (String hashAlgorithm : hashAlgorithms) {
                    String hashValue = "";
                    if (fileInfo.getHashes() != null) {
                        // A file without a hash for this algorithm gets "", so every row has a
                        // value in each hash column.
                        hashValue = fileInfo.getHashes().get(hashAlgorithm);
                        if (hashValue == null) hashValue = "";
                    }
                    metadata.add(hashValue);
                }
                // Custom values are appended as stored and not padded, so a file with fewer values
                // than headers produces a shorter row.
                if (fileInfo.getMetadata() != null) {
                    metadata.addAll(fileInfo.getMetadata());
                }
                csvWriter.writeNext(metadata.toArray(new String[0]));
            }
            return Response.status(Response.Status.OK).type(MediaType.TEXT_PLAIN).entity(writer.toString()).build();
        } catch (IOException e) {
            return ExceptionUtils.toResponse("errorWritingCsv", e, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Returns, per required header, the set of patterns its values must match. The result depends
     * on client, client-pool and matter settings, so the per-dataset cache entry is treated as
     * stale whenever any of those three global keys is newer.
     */
    @GET
    @Path("/{datasetId}/files/requiredMetadataHeaders")
    public Response getRequiredMetadataHeaders(@Auth BearerUser user,
                                               @Parameter(hidden = true) @Context HttpServletRequest request,
                                               @PathParam("datasetId") String datasetId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_REQUIRED_METADATA, datasetId);

        long clientsLastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENTS, "");
        long clientPoolsLastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENT_POOLS, "");
        long mattersLastModified = ResponseCache.getInstance().getLastModified(CacheKey.MATTERS, "");

        // Example: a dataset key at 100 with matters at 150 is reset, and the re-read timestamp
        // replaces 100 before the cache lookup below.
        if (clientsLastModified > lastModified || clientPoolsLastModified > lastModified || mattersLastModified > lastModified) {
            // Reset cache key id
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_REQUIRED_METADATA, datasetId);
            // Re-fetch it, should fetch the new number
            lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_REQUIRED_METADATA, datasetId);
        }

        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Cache not present/cleared
        }

        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        Map<String, Set<String>> datasetRequiredMetadataHeaders = datasetUtils.getRequiredMetadataHeaders(dataset);

        return Response.status(Response.Status.OK)
                .header("ETag", lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(datasetRequiredMetadataHeaders)
                .build();
    }

    /**
     * Moves a dataset between states. FINALIZE goes from draft (or active collection) to
     * FINALIZED, HIDE from FINALIZED to HIDDEN, SHOW back to FINALIZED, ARCHIVE from HIDDEN,
     * UNARCHIVE back to FINALIZED, and EXPIRE from ARCHIVED. The shared tail then persists, audits
     * and resets the matter cache, and the reply wraps the dataset with a status that may carry
     * warnings.
     */
    @Operation(tags = "Datasets", operationId = "SendDataSetCommand", summary = "Send Dataset Command", description = "Send a command to the dataset with the specified IDs, for example to archive the dataset",
            responses = @ApiResponse(responseCode = "200", description = "The updated dataset",
                    content = @Content(schema = @Schema(implementation = Dataset.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/{datasetId}/command")
    public Response sendDatasetCommand(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context HttpServletRequest request,
                                       @Parameter(description = "The ID of the dataset to send the command to") @PathParam("datasetId") String datasetId,
                                       @Parameter(description = "Force the command execution?") @QueryParam("force") boolean force,
                                       @Parameter(description = "The commands to send to the dataset") DatasetCommand datasetCommand) throws FileTraversalException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Notice permissions are honored only for FINALIZE, so a notice respondent can finalize a
        // draft but cannot hide, archive or expire it.
        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY, datasetCommand.getCommand() != DatasetCommand.Command.FINALIZE);
        if (errorResponse != null) {
            return errorResponse;
        }

        Dataset dataset = datasets.get(datasetId);
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        DatasetStatusWrapper datasetStatusWrapper = new DatasetStatusWrapper(dataset);
        // One timestamp serves the finalized, archived and last-modified dates, so they match
        // exactly.
        long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();
        EventType.Type eventType;
        switch (datasetCommand.getCommand()) {
            case FINALIZE:
                // A dataset tied to a collection must be in the active-collection state to
                // finalize; any other dataset must be a draft.
                if (dataset.getCollectionId() == null) {
                    if (!dataset.isDraft()) {
                        return ExceptionUtils.toResponse("datasetIsNotDraft", Response.Status.BAD_REQUEST);
                    }
                } else {
                    if (!dataset.isActiveCollection()) {
                        return ExceptionUtils.toResponse("datasetIsNotActiveCollection", Response.Status.BAD_REQUEST);
                    }
                }
                // An in-place folder can change after it is added, so it is rescanned before
                // finalizing. The stored root entries are compared by file-info ID with the fresh
                // scan, producing warnings for missing files, changed sizes or counts, and new
                // files, and carrying existing metadata over to the new entries.
                switch (dataRepository.getType()) {
                    case IN_PLACE:
                        try {
                            Map<String, FileInfo> newRootFileInfos = datasetUtils.scanDatasetRootFiles(user, dataset);
                            List<String> warnings = new ArrayList<>();
                            Set<String> oldFileInfoIds = new HashSet<>();

                            for (FileInfo oldRootFileInfo : schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId)) {
                                FileInfo newRootFileInfo = newRootFileInfos.get(oldRootFileInfo.getId());
                                oldFileInfoIds.add(oldRootFileInfo.getId());
                                String relativePath = oldRootFileInfo.getRelativePath();

                                if (newRootFileInfo == null) {
                                    warnings.add(iu.getFormattedString("Dataset.MissingFile", relativePath));
                                    continue;
                                }
                                if (oldRootFileInfo.getSize() != newRootFileInfo.getSize()) {
                                    String oldSize = FormattingUtils.sizeToDisplaySize(oldRootFileInfo.getSize(), 4);
                                    String newSize = FormattingUtils.sizeToDisplaySize(newRootFileInfo.getSize(), 4);
                                    warnings.add(iu.getFormattedString("Dataset.UnexpectedFileSize", relativePath, oldSize, newSize));
                                }
                                if (oldRootFileInfo.getFileCount() != newRootFileInfo.getFileCount()) {
                                    warnings.add(iu.getFormattedString("Dataset.UnexpectedFileCount", relativePath, newRootFileInfo.getFileCount(), oldRootFileInfo.getFileCount()));
                                }
                                // Metadata carries over only when it is non-empty, so an empty old
                                // list never overwrites the new entry.
                                if (oldRootFileInfo.getMetadata() != null && oldRootFileInfo.getMetadata().size() != 0) {
                                    newRootFileInfo.setMetadata(oldRootFileInfo.getMetadata());
                                }
                            }

                            // IDs that appear only in the new scan are reported as unexpected
                            // files.
                            Set<String> newRootFileInfoIds = new HashSet<>(newRootFileInfos.keySet());
                            newRootFileInfoIds.removeAll(oldFileInfoIds);
                            for (String newRootFileInfoId : newRootFileInfoIds) {
                                warnings.add(iu.getFormattedString("Dataset.UnexpectedFile", newRootFileInfos.get(newRootFileInfoId).getRelativePath()));
                            }
                            // Warnings never block the finalize; they are joined one per line and
                            // attached to the response status under a translation key.
                            if (warnings.size() > 0) {
                                String warningMessage = String.join("\n", warnings);
                                datasetStatusWrapper.getStatus().setWarningMessage(warningMessage, "inPlaceDatasetFinalizeIntegrityWarning");
                            }
                            // All stored file infos for the dataset are deleted and replaced by
                            // the scanned root entries, and the file caches are reset to match.
                            schedulerApplication.getClientMatterDao().deleteDatasetFileInfos(datasetId);
                            datasetUtils.batchInsertFileInfos(newRootFileInfos.values());
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
                        } catch (IOException e) {
                            LOGGER.error("Error scanning dataset", e);
                            return ExceptionUtils.toResponse("errorScanningDataset", e);
                        }
                        break;
                }
                // The checks, the Draft-to-Final move and usage tracking happen in
                // finalizeDataset; a non-null result stops the command before any state change
                // here.
                errorResponse = finalizeDataset(user, dataset, force, ResourceUtils.getRemoteIpAddresses(request));
                if (errorResponse != null) {
                    return errorResponse;
                }
                dataset.setState(DatasetState.FINALIZED);
                dataset.setFinalizedDate(lastModifiedDate);
                eventType = EventType.Type.DATA_SET_FINALIZED;
                // The schedule worker is told about the finalize as well as the webhook worker.
                schedulerApplication.getScheduleWorker().triggerDatasetEvent(dataset, DatasetEvent.DATA_SET_FINALIZED);
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_FINALIZED, dataset, user.getName());
                break;
            case HIDE:
                if (!dataset.isFinalized()) {
                    return ExceptionUtils.toResponse("datasetIsNotFinalized", Response.Status.BAD_REQUEST);
                }
                dataset.setState(DatasetState.HIDDEN);
                eventType = EventType.Type.DATA_SET_HIDDEN;
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_HIDDEN, dataset, user.getName());
                break;
            case SHOW:
                if (!dataset.isHidden()) {
                    return ExceptionUtils.toResponse("datasetIsNotHidden", Response.Status.BAD_REQUEST);
                }
                dataset.setState(DatasetState.FINALIZED);
                eventType = EventType.Type.DATA_SET_UNHIDDEN;
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_UNHIDDEN, dataset, user.getName());
                break;
            case ARCHIVE:
                // Only a HIDDEN dataset can be archived, and only when no non-finished job uses
                // it.
                if (!dataset.isHidden()) {
                    return ExceptionUtils.toResponse("datasetIsNotHidden", Response.Status.BAD_REQUEST);
                }
                errorResponse = verifyNotUsedInJobs(user, datasetId);
                if (errorResponse != null) {
                    return errorResponse;
                }
                dataset.setState(DatasetState.ARCHIVED);
                dataset.setArchivedDate(lastModifiedDate);
                eventType = EventType.Type.DATA_SET_ARCHIVED;
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ARCHIVED, dataset, user.getName());
                break;
            case UNARCHIVE:
                if (!dataset.isArchived()) {
                    return ExceptionUtils.toResponse("datasetIsNotArchived", Response.Status.BAD_REQUEST);
                }
                dataset.setState(DatasetState.FINALIZED);
                eventType = EventType.Type.DATA_SET_UNARCHIVED;
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_UNARCHIVED, dataset, user.getName());
                break;
            case EXPIRE:
                if (!dataset.isArchived()) {
                    return ExceptionUtils.toResponse("datasetIsNotArchived", Response.Status.BAD_REQUEST);
                }
                // Expiring needs an archived dataset that no non-finished job uses. For MANAGED
                // datasets the files are removed from disk before the state changes, so a failed
                // delete leaves the dataset ARCHIVED.
                errorResponse = verifyNotUsedInJobs(user, datasetId);
                if (errorResponse != null) {
                    return errorResponse;
                }
                switch (dataRepository.getType()) {
                    case MANAGED:
                        try {
                            datasetUtils.deleteDatasetDirectory(dataset);
                        } catch (IOException e) {
                            return ExceptionUtils.toResponse("errorUpdatingDatasetState", e);
                        }
                        break;
                    case IN_PLACE:
                        // Do nothing, Data Set is not being deleted
                        break;
                }
                dataset.setState(DatasetState.EXPIRED);
                eventType = EventType.Type.DATA_SET_EXPIRED;
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_EXPIRED, dataset, user.getName());
                break;
            // A command that matches no case returns the noSuchCommand error, with nothing written
            // to the store.
            default:
                return ExceptionUtils.toResponse("noSuchCommand");
        }
        // Every successful command ends here: the last-modified date is set, the dataset
        // persisted, the event audited with the dataset name, and the matter listing cache reset.
        dataset.setLastModifiedDate(lastModifiedDate);
        schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
        schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(UidUtils.getRandom(),
                        dataset.getId(),
                        new DateTime(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        eventType,
                        iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
                        ResourceUtils.getRemoteIpAddresses(request)));
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(datasetStatusWrapper).build();
    }

    /**
     * Response body for sendDatasetCommand. The status starts fresh, and within this class only
     * the in-place FINALIZE path sets a warning on it.
     */
    public static class DatasetStatusWrapper {
        private final Dataset dataset;
        private final Status status;

        DatasetStatusWrapper(Dataset dataset) {
            this.dataset = dataset;
            status = new Status();
        }

        public Dataset getDataset() {
            return dataset;
        }
        public Status getStatus() {
            return status;
        }
    }

    /**
     * Lists the dataset's upload records, root uploads only unless showNested is set. Each is
     * wrapped in an UploadInfoModel together with the tus service and ordered by name ignoring
     * case; the result is served from the per-dataset upload cache when that is still valid.
     */
    @GET
    @Path("/{datasetId}/uploadInfos")
    public Response getUploadInfos(@Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @PathParam("datasetId") String datasetId,
                                   @QueryParam("showNested") boolean showNested) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_UPLOAD_INFOS, datasetId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Cache not present/cleared
        }

        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
        if (errorResponse != null) {
            return errorResponse;
        }
        List<UploadInfoModel> uploadInfos = storageService.getDatasetUploadInfos(datasetId)
                .stream()
                .filter(info -> showNested || info.isRoot())
                .map(info -> new UploadInfoModel(info, tusFileUploadService))
                .sorted(Comparator.comparing(UploadInfoModel::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());

        return Response.status(Response.Status.OK)
                .header("ETag", lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE).entity(uploadInfos).build();
    }

    /**
     * Deletes the given upload records of one dataset. An ID that is unknown, belongs to another
     * dataset, or is currently locked by an active transfer is logged and skipped. Afterwards the
     * dataset and repository usable space are recomputed and the refreshed list is returned.
     */
    @POST
    @Path("/{datasetId}/uploadInfos:batchDelete")
    public Response deleteUploadInfos(@Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @PathParam("datasetId") String datasetId, String[] uploadIds) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY);
        if (errorResponse != null) {
            return errorResponse;
        }
        for (String uploadId : uploadIds) {
            UploadInfo uploadInfo = storageService.getUploadInfo(new UploadId(uploadId));
            // An upload's location identifier holds the ID of its dataset, which is how ownership
            // is checked here.
            if (uploadInfo != null && uploadInfo.getLocationIdentifier().equals(datasetId)) {
                if (tusFileUploadService.isLocked(uploadInfo)) {
                    LOGGER.error("Skipping uploadId: " + uploadId + " because it is active");
                    continue;
                }
                try {
                    tusFileUploadService.deleteUpload(uploadInfo);
                } catch (IOException | TusException e) {
                    LOGGER.error("Could not delete uploadInfo: " + uploadId);
                }
            } else {
                LOGGER.error("Skipping uploadId: " + uploadId + " because could not find or does not belong to dataset");
            }
        }
        Dataset dataset = datasets.get(datasetId);
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
        schedulerApplication.getDataRepositoryResource().updateUsableSpace(dataRepository);
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());

        return getUploadInfos(user, request, datasetId, false);
    }

    /**
     * Lists upload records across all datasets. Each record passes only if it matches the user,
     * dataset, repository, matter and client filters, and the caller has either VIEW on the
     * built-in RESOURCES scope or VIEW on its dataset. Records are enriched with client, matter
     * and repository IDs and ordered by owner, origin key, and path.
     */
    @Operation(tags = "Dataset", operationId = "GetFilteredUploadInfos", summary = "Get Upload Infos With Filter", description = "Get upload infos that match the query filter",
            responses = @ApiResponse(description = "The filtered upload infos",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = UploadInfoModel.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/uploadInfos")
    public Response getAllUploadInfos(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The file upload filter") FileUploadFilter fileUploadFilter) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_UPLOAD_INFOS, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Cache not present/cleared
        }
        Set<Identifier> scopeIdentifiers = new HashSet<>();
        scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        boolean hasResourcesPermission = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers)
                .contains(Permission.VIEW);

        List<UploadInfoModel> uploadInfoModels = new ArrayList<>();
        for (UploadInfo uploadInfo : storageService.getUploadInfos()) {
            // The cheap filter checks run before any permission lookup, so the per-dataset check
            // below runs only for records that survive them.
            if (existsAndDoesNotContain(fileUploadFilter.getUsernames(), uploadInfo.getOwnerKey())) {
                continue;
            }
            if (existsAndDoesNotContain(fileUploadFilter.getDatasetIds(), uploadInfo.getLocationIdentifier())) {
                continue;
            }
            // Records whose dataset or matter can no longer be found are dropped.
            Dataset dataset = datasets.get(uploadInfo.getLocationIdentifier());
            if (dataset == null) {
                continue;
            }
            if (existsAndDoesNotContain(fileUploadFilter.getDataRepositoryIds(), dataset.getDataRepositoryId())) {
                continue;
            }

            if (existsAndDoesNotContain(fileUploadFilter.getMatterIds(), dataset.getMatterId())) {
                continue;
            }
            Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
            if (matter == null) {
                continue;
            }

            if (existsAndDoesNotContain(fileUploadFilter.getClientIds(), matter.getClientId())) {
                continue;
            }

            // This is the same permission check the dataset endpoints use, treated as a yes/no
            // answer; its error response is discarded.
            boolean hasDatasetPermissions = verifyMatterAndDatasetPermissions(user, uploadInfo.getLocationIdentifier(), Permission.VIEW) == null;
            if (!hasResourcesPermission && !hasDatasetPermissions) {
                continue;
            }

            UploadInfoModel uploadInfoModel;
            // When access comes only from the RESOURCES scope, the three-argument constructor is
            // called with true instead of the two-argument form.
            if (!hasDatasetPermissions) {
                uploadInfoModel = new UploadInfoModel(uploadInfo, tusFileUploadService, true);
            } else {
                uploadInfoModel = new UploadInfoModel(uploadInfo, tusFileUploadService);
            }
            uploadInfoModel.setClientId(matter.getClientId());
            uploadInfoModel.setMatterId(matter.getId());
            uploadInfoModel.setDataRepositoryId(dataset.getDataRepositoryId());

            uploadInfoModels.add(uploadInfoModel);
        }
        // Sorting by owner, then by computeUniqueKey, then by path groups each user's uploads by
        // origin and destination before ordering files within a group.
        uploadInfoModels.sort(Comparator.comparing(UploadInfoModel::getOwnerKey, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(DatasetResource::computeUniqueKey, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(UploadInfoModel::getRelativePath, String.CASE_INSENSITIVE_ORDER));
        return Response.status(Response.Status.OK)
                .header("ETag", lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(uploadInfoModels)
                .build();
    }


    /**
     * Joins owner, client and server addresses, server name and role, and client, matter, dataset
     * and repository IDs with no separators, used only as a sort key. A null part appears as the
     * text "null".
     */
    public static String computeUniqueKey(UploadInfoModel info) {
        return info.getOwnerKey() + info.getClientIpAddresses() + info.getServerIpAddress() +
                info.getServerName() + info.getServerRole() + info.getClientId() + info.getMatterId() +
                info.getDatasetId() + info.getDataRepositoryId();
    }

    /**
     * Checks that if there is a filter set and does not contain the value.
     * If this function returns true, the object should be filtered out.
     *
     * @param set - Set to check if it exists and contains the value, if it isn't null or empty
     * @param val - Value to check in the set
     * @param <T> - Generic type of value
     * @return True if the filter contains elements and it doesn't contain the value, false otherwise
     */
    private <T> boolean existsAndDoesNotContain(Set<T> set, T val) {
        // Examples: a null or empty set returns false, so the record is kept; {a} checked against
        // "b" returns true, so the record is filtered out.
        return set != null && set.size() != 0 && !set.contains(val);
    }

    /**
     * Builds upload histories across clients, matters and MANAGED datasets that pass the filters
     * and the caller's VIEW check. It then loads their file infos within the date bounds, keeps
     * those added by filtered users, and groups them into histories ordered by username and ID.
     * The global DATA_SET_FILES "" key is reset whenever any dataset's files change, which keeps
     * this cache fresh.
     */
    @Operation(tags = "Dataset", operationId = "GetFileUploadHistories", summary = "Get File Upload Histories With Filter", description = "Get file upload histories that match the query filter",
            responses = @ApiResponse(description = "The filtered file upload histories",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileUploadHistory.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/fileUploadHistory")
    public Response getFileUploadHistories(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The file upload filter") FileUploadFilter fileUploadFilter) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_FILES, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // Cache not present/cleared
        }
        Set<String> datasetIds = new HashSet<>();
        for (Client client : schedulerApplication.getClientResource().getClients()) {
            if (existsAndDoesNotContain(fileUploadFilter.getClientIds(), client.getId())) {
                continue;
            }
            for (Matter matter : schedulerApplication.getClientResource().getClientMatters(client.getId())) {
                if (existsAndDoesNotContain(fileUploadFilter.getMatterIds(), matter.getId())) {
                    continue;
                }
                for (Dataset dataset : schedulerApplication.getClientResource().getMatterDatasets(matter.getId())) {
                    // Only MANAGED datasets take part; in-place datasets are skipped.
                    if (dataset.getType() != DatasetType.MANAGED) {
                        continue;
                    }
                    if (existsAndDoesNotContain(fileUploadFilter.getDatasetIds(), dataset.getId())) {
                        continue;
                    }
                    if (existsAndDoesNotContain(fileUploadFilter.getDataRepositoryIds(), dataset.getDataRepositoryId())) {
                        continue;
                    }
                    if (verifyMatterAndDatasetPermissions(user, dataset.getId(), Permission.VIEW) != null) {
                        continue;
                    }
                    datasetIds.add(dataset.getId());
                }
            }
        }
        List<FileUploadHistory> fileUploadHistoryList = new ArrayList<>();
        // With no qualifying dataset the file-info query is skipped and an empty list is returned.
        if (datasetIds.size() > 0) {
            List<FileInfo> fileInfos = schedulerApplication.getClientMatterDao().getFileInfos(datasetIds,
                    fileUploadFilter.getBeforeDate(), fileUploadFilter.getAfterDate());
            Map<String, FileUploadHistory> fileUploadHistories = new HashMap<>();
            for (FileInfo fileInfo : fileInfos) {
                if (existsAndDoesNotContain(fileUploadFilter.getUsernames(), fileInfo.getAddedBy())) {
                    continue;
                }
                Dataset dataset = datasets.get(fileInfo.getDatasetId());
                Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
                String historyKey = FileUploadHistory.computeUniqueKey(fileInfo, dataset, matter);
                // The first file for a key creates the history from that file; addFileInfo then
                // adds every file, the first one included.
                FileUploadHistory fileUploadHistory = fileUploadHistories.computeIfAbsent(historyKey,
                        (key) -> new FileUploadHistory(fileInfo, dataset, matter));
                fileUploadHistory.addFileInfo(fileInfo);
            }
            fileUploadHistoryList.addAll(new ArrayList<>(fileUploadHistories.values()));
        }
        fileUploadHistoryList.sort(Comparator.comparing(FileUploadHistory::getUsername, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(FileUploadHistory::getId, String.CASE_INSENSITIVE_ORDER));
        return Response.status(Response.Status.OK)
                .header("ETag", lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(fileUploadHistoryList)
                .build();
    }

    /**
     * Authenticates from the named header, or from the default header when the name is null. On
     * failure it writes 401 and flushes, so the response is committed; every caller must return at
     * once on null.
     */
    private BearerUser getUser(HttpServletRequest request, HttpServletResponse response, String authorizationHeaderName) throws IOException {
        try {
            if (authorizationHeaderName == null) {
                return schedulerApplication.getAuthenticationUtil().getUserFromHeader(request, true);
            } else {
                return schedulerApplication.getAuthenticationUtil().getUserFromHeader(request, authorizationHeaderName, true);
            }
        } catch (AuthenticationResponseException e) {
            response.sendError(401);
            response.flushBuffer();
            return null;
        }
    }

    private BearerUser getUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return getUser(request, response, null);
    }

    /**
     * Handles tus upload creation. It resolves the real user, checks permissions and the
     * repository, the declared size, existing files and active uploads, and the extension. It then
     * reserves quota under a lock and finally passes a wrapped request with injected
     * Upload-Location and Hash-Algorithm headers to the tus service.
     */
    @POST
    @Path("/{datasetId}/upload")
    public void processPost(@Context HttpServletRequest request, @Context HttpServletResponse response,
                            @PathParam("datasetId") String datasetId) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_UPLOAD);
        BearerUser user = getUser(request, response);
        HttpServletRequest updatedRequest;

        if (user == null) {
            return;
        }
        // With an API-key user, the request's X-Forwarded headers are kept and the acting user is
        // resolved from X-Forwarded-Authorization, so uploads are attributed to that user.
        if (user instanceof ApiBearerUser) {
            // When uploading with an API key, the request is made by the API user
            updatedRequest = request;
            // Use the user from X-Forwarded-Authorization so that the user who initiated the upload
            // is recorded, and not just the API user
            user = getUser(request, response, "X-Forwarded-Authorization");
            if (user == null) {
                return;
            }
        } else {
            // For any other caller, the five X-Forwarded headers read as absent, so a direct
            // client cannot set the upload's forwarded identity or server details.
            updatedRequest = new HttpServletRequestWrapper(request) {
                @Override
                public String getHeader(String name) {
                    switch (name) {
                        case "X-Forwarded-Authorization":
                        case "X-Forwarded-Client-IP":
                        case "X-Forwarded-Server-IP":
                        case "X-Forwarded-Server-Name":
                        case "X-Forwarded-Server-Role":
                            return null;
                    }
                    return super.getHeader(name);
                }
            };
        }

        // This check needs a draft dataset and either MODIFY or notice RESPOND; on failure it has
        // already written the status and message to the response.
        if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
            response.flushBuffer();
            return;
        }

        Dataset dataset = datasets.get(datasetId);
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        // Uploads are accepted only into MANAGED repositories whose status is not ERROR.
        if (dataRepository.getType() != DatasetType.MANAGED) {
            response.setStatus(400);
            response.getWriter().write(iu.getString("Dataset.NotManaged"));
            response.flushBuffer();
            return;
        }
        if (dataRepository.getStatus().getCode() == State.ERROR) {
            response.setStatus(400);
            response.getWriter().write(iu.getFormattedString("DataRepositoryResource.ExceptionGettingUsableSpace", dataRepository.getStatus().getMessage()));
            response.flushBuffer();
            return;
        }

        // A tus creation request must declare its full size in Upload-Length, because the size and
        // quota checks below depend on it.
        Long uploadSize = Utils.getLongHeader(request, "Upload-Length");
        if (uploadSize == null) {
            response.setStatus(400);
            response.getWriter().write(iu.getString("Dataset.NullUploadSize"));
            response.flushBuffer();
            return;
        }

        Long uploadMaxSize = dataRepository.getUploadMaxSize();
        // Example: with a 2 GB limit, a 3 GB upload is refused with 400 and both sizes in display
        // form.
        if (dataRepository.getUploadMaxSizeEnabled() == Boolean.TRUE && uploadMaxSize != null) {
            if (uploadSize > uploadMaxSize) {
                response.setStatus(400);
                response.getWriter().write(iu.getFormattedString("Dataset.UploadSizeGreaterThanMaxSize",
                        FormattingUtils.sizeToDisplaySize(uploadSize),
                        FormattingUtils.sizeToDisplaySize(uploadMaxSize)));
                response.flushBuffer();
                return;
            }
        }

        // The temporary UploadInfo is used only to decode Upload-Metadata into the file name,
        // relative path and overwrite flag.
        UploadInfo temp = new UploadInfo();
        temp.setEncodedMetadata(Utils.getHeader(request, "Upload-Metadata"));
        Map<String, String> metadata = temp.getMetadata();
        String fileName = temp.getFileName(metadata);
        String relativePath = temp.getRelativePath(metadata);
        // parseBoolean gives true only for "true" in any case, so a missing flag means no
        // overwrite.
        boolean overwrite = Boolean.parseBoolean(metadata.get("overwrite"));

        java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
        java.nio.file.Path draftFilePath = FileUtils.safeResolveParent(datasetDraftPath, relativePath);
        if (!overwrite && Files.exists(draftFilePath)) {
            response.setStatus(400);
            response.getWriter().write(iu.getString("Dataset.FileExistsForName"));
            response.flushBuffer();
            return;
        }
        boolean activeUploadInfoWithSameRelativePathExists = false;
        // A matching path in the same dataset (ignoring case) blocks the upload if that record is
        // ACTIVE; any non-active match is terminated so it cannot collide.
        for (UploadInfo uploadInfo : storageService.getUploadInfos()) {
            if (datasetId.equals(uploadInfo.getLocationIdentifier()) && uploadInfo.getRelativePath().equalsIgnoreCase(relativePath)) {
                if (uploadInfo.getState() == UploadInfoState.ACTIVE) {
                    activeUploadInfoWithSameRelativePathExists = true;
                } else {
                    storageService.terminateUpload(uploadInfo);
                }
            }
        }
        if (activeUploadInfoWithSameRelativePathExists) {
            response.setStatus(400);
            response.getWriter().write(iu.getString("Dataset.UploadExistsForName"));
            response.flushBuffer();
            return;
        }

        Set<String> allowedFileExtensions = dataRepository.getAllowedFileExtensions();
        // The extension is lower-cased before lookup, so allowed extensions must be listed in
        // lower case.
        String fileExtension = FilenameUtils.getExtension(fileName).toLowerCase();
        if (allowedFileExtensions != null && allowedFileExtensions.size() > 0) {
            if (!allowedFileExtensions.contains(fileExtension)) {
                response.setStatus(400);
                response.getWriter().write(iu.getFormattedString("Dataset.RestrictedFileExtension", fileExtension));
                response.flushBuffer();
                return;
            }
        }

        // We need this synchronized, otherwise if two requests come in quick enough, the usable space check could pass
        // both before taking space from one causing an issue
        synchronized (this) {
            // The lock is on this resource instance, so all upload creations served by it queue
            // here while the file-system and quota checks and the reservation below run together.
            UsableSpace repositoryUsableSpace = dataRepository.getUsableSpace();
            Long fileSystemUsableSpace = repositoryUsableSpace.getFileSystemUsableSpace();

            // Ensure there is enough room on the file system when that check is enabled
            if (dataRepository.getComputeFileSystemUsableSpace() == Boolean.TRUE) {
                // The file-system check applies only when that computation is enabled and the
                // value is known. Example: a 40 GB upload with 30 GB free on disk is refused.
                if (fileSystemUsableSpace != null && uploadSize > fileSystemUsableSpace) {
                    response.setStatus(400);
                    response.getWriter().write(iu.getFormattedString("Dataset.NotEnoughDiskSpace",
                            FormattingUtils.sizeToDisplaySize(uploadSize),
                            FormattingUtils.sizeToDisplaySize(fileSystemUsableSpace)));
                    response.flushBuffer();
                    return;
                }
            }

            // We also check the max data repository size,
            // To account for already in-progress tus file uploads,
            // the repository quota must have enough free space to hold the
            // entire upload of the current request
            Long quotaUsableSpace = repositoryUsableSpace.getQuotaUsableSpace();
            // The dataset's remaining space counts only when the per-dataset maximum is enabled.
            Long datasetUsableSpace = dataset.getUsableSpace();

            // Select the lower Data Set or Data Repository quota value
            Long usableSpace;
            // Without a per-dataset limit the repository quota applies, and it may be null; with a
            // limit the smaller of the two applies. Example: 5 GB left in the dataset and 20 GB in
            // the repository gives 5 GB.
            if (dataRepository.getDatasetMaxSizeEnabled() != Boolean.TRUE) {
                usableSpace = quotaUsableSpace;
            } else if (quotaUsableSpace == null) {
                usableSpace = datasetUsableSpace;
            } else {
                usableSpace = Math.min(datasetUsableSpace, quotaUsableSpace);
            }
            // A null usable space means no quota applies, so nothing is checked or reserved.
            if (usableSpace != null) {
                long oldFileSize = 0;
                // An overwrite credits back the file it replaces. Example: with 1 GB usable, a 300
                // MB existing file and a 1.2 GB upload, usable becomes 1.3 GB, the upload passes,
                // and 900 MB is reserved.
                if (overwrite && Files.exists(draftFilePath)) {
                    oldFileSize = Files.size(draftFilePath);
                    usableSpace += oldFileSize;
                }
                if (uploadSize > usableSpace) {
                    response.setStatus(400);
                    response.getWriter().write(iu.getFormattedString("Dataset.NotEnoughQuotaSpace",
                            FormattingUtils.sizeToDisplaySize(uploadSize),
                            FormattingUtils.sizeToDisplaySize(usableSpace)));
                    response.flushBuffer();
                    return;
                }
                // The reservation is taken from both the repository and the dataset in memory, and
                // the repository caches are reset so their views show the reduced space.
                repositoryUsableSpace.takeSpace(uploadSize - oldFileSize);
                dataset.takeSpace(uploadSize - oldFileSize);
                ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepository.getId());
                ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
            }
        }
        // The Draft folder's parent (the dataset folder) is given to the tus service as the upload
        // location.
        String uploadLocation = datasetDraftPath.getParent().toString();
        updatedRequest = new HttpServletRequestWrapper(updatedRequest) {
            @Override
            public String getHeader(String name) {
                if (name.equals("Upload-Location")) {
                    return uploadLocation;
                } else if (name.equals("Hash-Algorithm")) {
                    // The configured algorithms replace any Hash-Algorithm header the client sent.
                    return schedulerApplication.getConfiguration().getUploadHashAlgorithms();
                }
                return super.getHeader(name);
            }
        };

        try {
            processRequest(user, datasetId, updatedRequest, response);
        } finally {
            // The upload-list caches are reset in the finally block, so listings refresh even when
            // processing throws.
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, datasetId);
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, "");
        }
    }

    /**
     * Completes an upload for the authenticated user. It authenticates, runs the servlet-level
     * permission check, then finalizes the upload named by the request URI with the user's name as
     * owner and no hashes.
     */
    @PUT
    @Path("/{datasetId}/upload/{id}")
    public void processUploadFinish(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                    @PathParam("datasetId") String datasetId) throws IOException, TusException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        BearerUser user = getUser(request, response);
        if (user == null) {
            return;
        }

        if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
            response.flushBuffer();
            return;
        }

        String ownerKey = user.getName();
        tusFileUploadService.finalizeUpload(datasetId, request.getRequestURI(), ownerKey, null);
    }

    /**
     * Lets the API user complete an upload on behalf of another user. The owner name comes from
     * X-Forwarded-For-User and the hashes from the JSON body; "proxyUpload" is rewritten to
     * "upload" so the URI matches the upload URI pattern configured in the constructor.
     */
    @PUT
    @Path("/{datasetId}/proxyUpload/{id}")
    public void processProxyUploadFinish(@Auth BearerUser user,
                                         @Context HttpServletRequest request, @Context HttpServletResponse response,
                                         @PathParam("datasetId") String datasetId, Map<String, String> hashes) throws IOException, TusException {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.flushBuffer();
            return;
        }
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        String username = request.getHeader("X-Forwarded-For-User");
        tusFileUploadService.finalizeUpload(datasetId, request.getRequestURI().replace("proxyUpload", "upload"), username, hashes);
    }

    /**
     * The remaining tus verbs (OPTIONS, HEAD, POST with an ID, PATCH, DELETE) only authenticate
     * and delegate to processRequest; the size, extension and quota checks apply only to creation
     * in processPost.
     */
    @OPTIONS
    @Path("/{datasetId}/upload")
    public void processOptions(@Context HttpServletRequest request, @Context HttpServletResponse response,
                               @PathParam("datasetId") String datasetId) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        BearerUser user = getUser(request, response);
        if (user == null) {
            return;
        }
        processRequest(user, datasetId, request, response);
    }

    @HEAD
    @Path("/{datasetId}/upload/{id}")
    public void processHead(@Context HttpServletRequest request, @Context HttpServletResponse response,
                            @PathParam("datasetId") String datasetId) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        BearerUser user = getUser(request, response);
        if (user == null) {
            return;
        }
        processRequest(user, datasetId, request, response);
    }

    @POST
    @Path("/{datasetId}/upload/{id}")
    public void processPostWithId(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                  @PathParam("datasetId") String datasetId) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        BearerUser user = getUser(request, response);
        if (user == null) {
            return;
        }
        processRequest(user, datasetId, request, response);
    }

    /**
     * Consuming any content type lets tus chunk bodies, sent with their own media type, reach this
     * handler.
     */
    @PATCH
    @Path("/{datasetId}/upload/{id}")
    @Consumes("*/*")
    public void processPatch(@Context HttpServletRequest request, @Context HttpServletResponse response,
                             @PathParam("datasetId") String datasetId) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        BearerUser user = getUser(request, response);
        if (user == null) {
            return;
        }
        processRequest(user, datasetId, request, response);
    }

    @DELETE
    @Path("/{datasetId}/upload/{id}")
    public void processDelete(@Context HttpServletRequest request, @Context HttpServletResponse response,
                              @PathParam("datasetId") String datasetId) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        BearerUser user = getUser(request, response);
        if (user == null) {
            return;
        }
        processRequest(user, datasetId, request, response);
    }

    /**
     * Runs the servlet-level permission check before every tus call, so each chunk, query or
     * delete needs a draft dataset and MODIFY or notice RESPOND; the user's name becomes the
     * upload owner key.
     */
    private void processRequest(BearerUser user, String datasetId, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
            response.flushBuffer();
            return;
        }
        String ownerKey = user.getName();
        tusFileUploadService.process(request, response, ownerKey);
    }

    /**
     * Records usage for a finalized dataset. It registers the dataset, then builds one transfer
     * and one activity per uploader, plus one volume entry per transfer and known extension.
     * Transfers and volumes are stored, activities tracked, and the full set is sent
     * asynchronously through the licence session; folders are skipped.
     */
    private void trackFinalizedDataSetUtilization(Dataset dataset, Collection<FileInfo> fileInfos) {
        DataSet utilizationDataSet = new DataSet();
        utilizationDataSet.setDataSetId(dataset.getId());
        utilizationDataSet.setDataSetName(dataset.getName());
        utilizationDataSet.setMatterId(dataset.getMatterId());
        utilizationDataSet.setDataSetType(DataSetType.valueOf(dataset.getType().name()));
        utilizationDataSet.setDataRepositoryId(dataset.getDataRepositoryId());
        UtilizationDao utilization = null;
        utilization = schedulerApplication.getUtilizationDaoV2();
        utilization.addDataSet(utilizationDataSet);
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UidUtils.getRandom());
        Set<DataSet> dataSets = new HashSet<>();
        utilizationRecords.setDataSets(dataSets);
        dataSets.add(utilizationDataSet);
        Set<TransferVolume> transferVolumes = new HashSet<>();
        Map<String, Transfer> transfersByUser = new HashMap<>();
        Map<String, ActivityDetails> activityDetailsByUser = new HashMap<>();
        Map<String, Long> transferDurations = new HashMap<>();
        Map<String, Map<String, TransferVolume>> transferVolumesByExtension = new HashMap<>();
        // When the licence model carries no licence info, transfers are recorded without a licence
        // ID.
        AutomateLicenceModel automateLicense = schedulerApplication.getAutomateLicenceResource().getRampivaLicence();
        LicenceInfo licenceInfo = automateLicense.getLicenceInfo();
        String legalHoldNoticeUsername = null;
        NoticeEvent noticeEvent = null;
        for (FileInfo fileInfo : fileInfos) {
            if (fileInfo.getDirectory() == Boolean.TRUE) {
                continue;
            }
            // The notice event is looked up at the first non-folder file; if none is found, the
            // lookup is repeated on later files because noticeEvent stays null.
            if (noticeEvent == null && dataset.getNoticeEventId() != null) {
                noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvent(dataset.getNoticeEventId());
                if (noticeEvent != null) {
                    UserAccount legalHoldUser = schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
                    legalHoldNoticeUsername = legalHoldUser.getName();
                }
            }
            String username = fileInfo.getAddedBy();
            // When the dataset came from a legal-hold notice, every file is credited to the notice
            // user instead of the uploader, so there is a single transfer.
            if (legalHoldNoticeUsername != null) {
                username = legalHoldNoticeUsername;
            }
            Transfer transfer = transfersByUser.get(username);
            ActivityDetails activityDetails = activityDetailsByUser.get(username);
            if (transfer == null) {
                transfer = new Transfer();
                transfer.setTransferId(UidUtils.getRandom());
                transfersByUser.put(username, transfer);
                transfer.setTransferType(TransferType.DATA_UPLOAD);
                ActivityType activityType = ActivityType.DATA_UPLOAD;
                // A notice-linked transfer is also passed to the notice utilities and recorded as
                // a legal-hold upload instead of a data upload.
                if (noticeEvent != null) {
                    schedulerApplication.getNoticeUtils().trackDataSetUtilization(transfer, noticeEvent);
                    activityType = ActivityType.LEGAL_HOLD_UPLOAD;
                }
                transfer.setDataSetId(utilizationDataSet.getDataSetId());
                if (licenceInfo != null) {
                    transfer.setLicenseId(licenceInfo.getId());
                }
                transferDurations.put(transfer.getTransferId(), 0L);
                activityDetails = new ActivityDetails();
                activityDetails.setActivityType(activityType);
                // Activities carry an ID derived from the username and the diagnostic key secret
                // instead of the username itself.
                String userId = User.getIdFromName(username,
                        schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret());

                activityDetails.setUserId(userId);
                activityDetails.setMatterId(dataset.getMatterId());
                activityDetails.setActivityKey(transfer.getActivityKey());
                activityDetailsByUser.put(username, activityDetails);
            }

            Map<String, TransferVolume> transferVolumesByTransferId = transferVolumesByExtension.get(transfer.getTransferId());
            if (transferVolumesByTransferId == null) {
                transferVolumesByTransferId = new HashMap<>();
                transferVolumesByExtension.put(transfer.getTransferId(), transferVolumesByTransferId);
            }
            // Volumes are grouped by the known extension of the file name, one entry per extension
            // per transfer.
            String extension = FileNameUtils.getFilenameKnownExtension(fileInfo.getName());
            TransferVolume transferVolume = transferVolumesByTransferId.get(extension);
            if (transferVolume == null) {
                transferVolume = new TransferVolume();
                transferVolume.setFileExtension(extension);
                transferVolume.setTransferId(transfer.getTransferId());
                transferVolumesByTransferId.put(extension, transferVolume);
                transferVolumes.add(transferVolume);
            }
            transferVolume.addItemsCount(1L);
            transferVolume.addFileSize(fileInfo.getSize());

            // A file spans from its added time minus its upload duration to its added time.
            // Example: added at 10,000 ms after a 4,000 ms upload spans 6,000 to 10,000.
            long fileStartEpoch = fileInfo.getAddedDate() - fileInfo.getUploadDuration();
            long fileEndEpoch = fileInfo.getAddedDate();
            // An epoch of 0 means not yet set, so the first file always sets it; later files only
            // widen the span.
            if (transfer.getTransferStartEpoch() == 0 || transfer.getTransferStartEpoch() > fileStartEpoch) {
                transfer.setTransferStartEpoch(fileStartEpoch);
            }
            if (transfer.getTransferEndEpoch() == 0 || transfer.getTransferEndEpoch() < fileEndEpoch) {
                transfer.setTransferEndEpoch(fileEndEpoch);
            }

            if (activityDetails.getStartEpoch() == 0 || activityDetails.getStartEpoch() > fileStartEpoch) {
                activityDetails.setStartEpoch(fileStartEpoch);
            }
            if (activityDetails.getLastEpoch() == 0 || activityDetails.getLastEpoch() < fileEndEpoch) {
                activityDetails.setLastEpoch(fileEndEpoch);
            }

            transfer.setFilesCount(transfer.getFilesCount() + 1);
            transfer.setTransferVolume(transfer.getTransferVolume() + fileInfo.getSize());

            // Durations are summed per transfer, so overlapping uploads add up rather than merge.
            transferDurations.put(transfer.getTransferId(), transferDurations.get(transfer.getTransferId()) + fileInfo.getUploadDuration());
        }
        Set<Transfer> transfers = new HashSet<>();
        for (String user : transfersByUser.keySet()) {
            Transfer transfer = transfersByUser.get(user);
            // Example: 5,000,000 bytes over summed durations of 2,500 ms is 2.5 s, giving
            // 2,000,000 bytes per second.
            double durationSeconds = ((double) transferDurations.get(transfer.getTransferId())) / 1000;
            if (durationSeconds == 0) {
                // Avoid zero division, set it to 1 so that the value is just 0 (and not something like Infinity)
                durationSeconds = 1;
            }
            double transferSpeed = transfer.getTransferVolume() / durationSeconds;
            transfer.setTransferSpeed(transferSpeed);
            transfers.add(transfer);
        }
        Set<ActivityDetails> activityDetailsSet = new HashSet<>();
        for (ActivityDetails activityDetails : activityDetailsByUser.values()) {
            schedulerApplication.getUserResource().trackFinishedActivity(activityDetails);
        }
        activityDetailsSet.addAll(activityDetailsByUser.values());
        for (Transfer transfer : transfers) {
            schedulerApplication.getUtilizationDaoV2().addTransfer(transfer);
        }
        for (TransferVolume transferVolume : transferVolumes) {
            schedulerApplication.getUtilizationDaoV2().addTransferVolume(transferVolume);
        }
        utilizationRecords.setActivityDetails(activityDetailsSet);
        utilizationRecords.setTransfers(transfers);
        utilizationRecords.setTransferVolumes(transferVolumes);
        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Checks that a dataset can be finalized and moves its data. MANAGED datasets must have no
     * active uploads (and no idle ones unless forced) and must pass the integrity check. Every
     * dataset must then pass the metadata rules; MANAGED data is moved from Draft to Final, and
     * usage is tracked. Returns null on success or the error response.
     */
    private Response finalizeDataset(BearerUser user, Dataset dataset, boolean force, String remoteAddress) {
        String datasetId = dataset.getId();
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());

        // All file infos, nested ones included, are keyed by relative path; Collectors.toMap
        // throws IllegalStateException if two share the same path.
        Map<String, FileInfo> relativePathToFileInfo = schedulerApplication.getClientMatterDao().getDatasetFileInfos(datasetId)
                .stream().collect(Collectors.toMap(FileInfo::getRelativePath, fileInfo -> fileInfo));

        Response errorResponse;
        switch (dataRepository.getType()) {
            case MANAGED:
                // When this check passes it also deletes the dataset's upload records (see
                // verifyActiveIdleUploads).
                if ((errorResponse = verifyActiveIdleUploads(datasetId, force)) != null) {
                    return errorResponse;
                }
                if ((errorResponse = verifyManagedDatasetIntegrity(user, dataset, relativePathToFileInfo, remoteAddress)) != null) {
                    return errorResponse;
                }
                break;
            case IN_PLACE:
                // No integrity verification for in-place Data Sets
                break;
            // Any repository type other than MANAGED or IN_PLACE throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("DatasetType not yet implemented");
        }
        if ((errorResponse = verifyDatasetMetadata(dataset, relativePathToFileInfo)) != null) {
            return errorResponse;
        }
        switch (dataRepository.getType()) {
            case MANAGED:
                try {
                    // The InProgress folder is deleted before Draft is renamed to Final;
                    // Files.move without options throws an IOException if the Final path already
                    // exists, which is handled below.
                    org.apache.commons.io.FileUtils.deleteDirectory(datasetUtils.getDatasetInProgressPath(dataset).toFile());
                    java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
                    java.nio.file.Path datasetFinalPath = datasetUtils.getDatasetFinalPath(dataset);
                    Files.move(datasetDraftPath, datasetFinalPath);
                    // Usage is tracked only after the move succeeds.
                    trackFinalizedDataSetUtilization(dataset, relativePathToFileInfo.values());
                } catch (IOException e) {
                    LOGGER.error("Error finalizing dataset", e);
                    String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED)
                            + "\n" + iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(UidUtils.getRandom(),
                                    dataset.getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_ERROR,
                                    eventDetails,
                                    remoteAddress));
                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
                    return ExceptionUtils.toResponse("renameDraftToFinalError", e);
                }
                break;
            case IN_PLACE:
                trackFinalizedDataSetUtilization(dataset, relativePathToFileInfo.values());
                break;
        }
        return null;
    }

    /**
     * Checks a MANAGED dataset on disk before finalizing. The dataset folder must hold only Draft
     * and InProgress folders. Every regular file under Draft must have a file info of the same
     * size, and every file info must exist on disk. Problems are audited and sent as a webhook;
     * ECC-type datasets are still allowed through.
     */
    private Response verifyManagedDatasetIntegrity(BearerUser user, Dataset dataset, Map<String, FileInfo> relativePathToFileInfo, String remoteAddress) {
        try {
            java.nio.file.Path datasetPath = datasetUtils.getDatasetPath(dataset);
            try (Stream<java.nio.file.Path> datasetList = Files.list(datasetPath)) {
                List<java.nio.file.Path> datasetFolderPaths = datasetList.collect(Collectors.toList());
                // allMatch is true on an empty stream, which is why an empty dataset folder is
                // rejected by the separate size check below.
                boolean onlyContainsDraftAndProgress = datasetFolderPaths.stream().allMatch(path -> {
                    String fileName = path.getFileName().toString();
                    return Files.isDirectory(path) && (fileName.equals("Draft") || fileName.equals("InProgress"));
                });
                if (dataset.getType() != DatasetType.ECC && (datasetFolderPaths.size() == 0 || !onlyContainsDraftAndProgress)) {
                    LOGGER.error("Cannot finalize, Data Set contains files and/or folders other than the Draft and InProgress folders");
                    String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED)
                            + "\n" + iu.getFormattedString("DatasetResource.AuditLog.Error.Message", "Unexpected folders detected in the Data Set");
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(UidUtils.getRandom(),
                                    dataset.getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_ERROR,
                                    eventDetails,
                                    remoteAddress));
                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
                    return ExceptionUtils.toResponse("datasetUnexpectedInDirectory");
                }
            }
            List<String> missingFilePaths = new ArrayList<>();
            List<String> unexpectedFilePaths = new ArrayList<>();
            List<String> unexpectedFileSizes = new ArrayList<>();

            java.nio.file.Path datasetDraftPath = FileUtils.safeResolve(datasetPath, "Draft");
            try (Stream<java.nio.file.Path> draftFilePathStream = Files.walk(datasetDraftPath)) {
                Iterator<java.nio.file.Path> it = draftFilePathStream.iterator();
                // Files.walk returns the start folder first, so one next() call skips Draft
                // itself.
                it.next(); // To skip the Draft path
                while (it.hasNext()) {
                    java.nio.file.Path draftFilePath = it.next();
                    // Only regular files are compared; folder entries have no size to check.
                    if (!Files.isRegularFile(draftFilePath)) continue;
                    // The relative path must equal the stored key exactly for the file to count as
                    // known.
                    String relativePath = datasetDraftPath.relativize(draftFilePath).toString();
                    FileInfo fileInfo = relativePathToFileInfo.get(relativePath);
                    if (fileInfo == null) {
                        unexpectedFilePaths.add(relativePath);
                    } else {
                        long expectedSize = fileInfo.getSize();
                        long actualSize = Files.size(draftFilePath);
                        if (expectedSize != actualSize) {
                            String expected = FormattingUtils.sizeToDisplaySize(expectedSize);
                            String actual = FormattingUtils.sizeToDisplaySize(actualSize);
                            unexpectedFileSizes.add(iu.getFormattedString("Dataset.UnexpectedFileSize", relativePath, expected, actual));
                        }
                    }
                }
            }
            for (FileInfo fileInfo : relativePathToFileInfo.values()) {
                String relativePath = fileInfo.getRelativePath();
                java.nio.file.Path draftFilePath = datasetDraftPath.resolve(relativePath);
                // Files.exists is also true for folders, so a folder file info passes as long as
                // the folder exists.
                if (!Files.exists(draftFilePath)) {
                    missingFilePaths.add(relativePath);
                }
            }
            String errorKey = null;
            String errorMessage = null;
            Map<String, String> values = null;
            // The categories are checked in order and each overwrites the previous one, so the
            // last non-empty category decides the key and values. Example: both missing files and
            // size mismatches give datasetUnexpectedFileSizes.
            if (missingFilePaths.size() > 0) {
                values = new HashMap<>();
                values.put("fileNames", String.join("\n", missingFilePaths));
                errorMessage = iu.getFormattedString("Dataset.MissingDraftFile", String.join(", ", missingFilePaths));
                errorKey = "datasetMissingFiles";
            }
            if (unexpectedFilePaths.size() > 0) {
                values = new HashMap<>();
                values.put("fileNames", String.join("\n", unexpectedFilePaths));
                errorMessage = iu.getFormattedString("Dataset.UnexpectedDraftFile", String.join(", ", unexpectedFilePaths));
                errorKey = "datasetUnexpectedFiles";
            }
            if (unexpectedFileSizes.size() > 0) {
                values = new HashMap<>();
                values.put("unexpectedFileSizes", String.join("\n", unexpectedFileSizes));
                errorMessage = "Found file size mismatches: " + String.join(", ", unexpectedFileSizes);
                errorKey = "datasetUnexpectedFileSizes";
            }
            if (errorKey == null) {
                return null;
            }
            String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED)
                    + "\n" + iu.getFormattedString("DatasetResource.AuditLog.Error.Message", errorMessage);
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(UidUtils.getRandom(),
                            dataset.getId(),
                            new DateTime(DateTimeZone.UTC).getMillis(),
                            user.getName(),
                            EventType.Type.DATA_SET_ERROR,
                            eventDetails,
                            remoteAddress));
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
            LOGGER.error(errorMessage);
            // ECC-type datasets are audited and logged but still allowed to finalize.
            if (dataset.getType() == DatasetType.ECC) {
                return null;
            }
            return ExceptionUtils.toResponse(errorKey, values);
        } catch (IOException e) {
            LOGGER.error("Error finalizing dataset", e);
            String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED)
                    + "\n" + iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
            schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(UidUtils.getRandom(),
                            dataset.getId(),
                            new DateTime(DateTimeZone.UTC).getMillis(),
                            user.getName(),
                            EventType.Type.DATA_SET_ERROR,
                            eventDetails,
                            remoteAddress));
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
            if (dataset.getType() == DatasetType.ECC) {
                return null;
            }
            return ExceptionUtils.toResponse("datasetErrorVerifyingIntegrity", e);
        }
    }

    /**
     * Checks each file's metadata against the required headers' patterns. A required header the
     * dataset lacks is appended, so every file's value for it is "". Each value must match every
     * non-empty pattern in its set. Example: pattern [A-Z]+ accepts "HR" and rejects "hr" or "".
     * Failures are collected per path into one error response.
     */
    private Response verifyDatasetMetadata(Dataset dataset, Map<String, FileInfo> relativePathToFileInfo) {
        Map<String, Set<String>> requiredMetadataHeaders = datasetUtils.getRequiredMetadataHeaders(dataset);
        if (requiredMetadataHeaders.size() > 0) {
            List<String> datasetMetadataHeaders = new ArrayList<>();
            if (dataset.getFileMetadataHeaders() != null) {
                datasetMetadataHeaders.addAll(dataset.getFileMetadataHeaders());
            }
            List<Integer> requiredHeaderIndices = new ArrayList<>();
            for (String requiredHeader : requiredMetadataHeaders.keySet()) {
                int index = datasetMetadataHeaders.indexOf(requiredHeader);
                if (index < 0) {
                    datasetMetadataHeaders.add(requiredHeader);
                    index = datasetMetadataHeaders.size() - 1;
                }
                requiredHeaderIndices.add(index);
            }
            ExecutorService regexExecutor = Executors.newFixedThreadPool(2);
            List<Future<?>> regexFutures = new ArrayList<>();
            Map<String, Set<String>> fileErrorsMap = Collections.synchronizedMap(new HashMap<>());
            for (FileInfo fileInfo : relativePathToFileInfo.values()) {
                List<String> fileMetadata = new ArrayList<>();
                if (fileInfo.getMetadata() != null) {
                    fileMetadata.addAll(fileInfo.getMetadata());
                }
                // Padding with "" makes every index in the extended header list valid for every
                // file.
                while (fileMetadata.size() < datasetMetadataHeaders.size()) {
                    fileMetadata.add("");
                }
                for (int requiredHeaderIndex : requiredHeaderIndices) {
                    String metadata = fileMetadata.get(requiredHeaderIndex);
                    String requiredHeader = datasetMetadataHeaders.get(requiredHeaderIndex);
                    Set<String> regexps = requiredMetadataHeaders.get(requiredHeader);
                    // A header whose patterns are all null or empty is never checked, so it cannot
                    // fail.
                    boolean empty = regexps.stream().allMatch(regex -> regex == null || regex.length() == 0);
                    if (empty) {
                        continue;
                    }
                    regexFutures.add(regexExecutor.submit(() -> {
                        boolean matches = regexps.stream().allMatch((regex) -> {
                            try {
                                // Pattern.matches requires the whole value to match. A bad pattern
                                // or any other exception is logged and counts as no match.
                                return Pattern.matches(regex, new InterruptibleCharSequence(metadata));
                            } catch (Exception e) {
                                LOGGER.info("Exception matching regex", e);
                            }
                            return false;
                        });
                        if (!matches) {
                            Set<String> invalidValues = fileErrorsMap.computeIfAbsent(fileInfo.getRelativePath(), k -> new HashSet<>());
                            invalidValues.add(requiredHeader);
                        }
                    }));
                }
            }
            for (Future<?> regexFuture : regexFutures) {
                try {
                    // Each future gets up to one second from the moment it is awaited. A task that
                    // times out or throws is logged and cancelled, and no error is recorded for
                    // it.
                    regexFuture.get(1, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    LOGGER.info("Regex matching task exception", e);
                }
                if (!regexFuture.isDone()) {
                    regexFuture.cancel(true);
                }
            }
            // shutdown lets the pool's threads end once queued tasks finish; cancelled tasks are
            // not waited on.
            regexExecutor.shutdown();
            if (fileErrorsMap.keySet().size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String relativePath : fileErrorsMap.keySet()) {
                    String invalidMetadataString = iu.getFormattedString("Dataset.InvalidMetadata",
                            new Object[]{relativePath, String.join(", ", fileErrorsMap.get(relativePath))});
                    // Each failing file becomes an indented bullet line listing its path and the
                    // headers whose values did not match.
                    sb.append("  ").append("\u2022 ").append(invalidMetadataString).append("\n");
                }
                return ExceptionUtils.toResponse("filesMetadataErrors", new HashMap<String, String>() {{
                    put("fileErrors", sb.toString());
                }});
            }
        }
        return null;
    }

    /**
     * Returns the names of non-finished jobs using the dataset, sorted because of the TreeSet. A
     * null user gets only the placeholder name, and jobs the user cannot view are also shown by
     * that placeholder, so they collapse into one entry. Example: job A (viewable) plus hidden
     * jobs B and C gives {A, placeholder}.
     */
    public Set<String> getNamesOfJobsUsingDataset(BearerUser user, String datasetId) {
        Set<String> jobNames = new TreeSet<>();
        List<JobDetailsModel> nonFinishedJobsUsingDataSet = schedulerApplication.getJobResource().getNonFinishedJobsUsingDataSet(datasetId);
        if (nonFinishedJobsUsingDataSet.size() == 0) {
            return jobNames;
        } else if (user == null) {
            jobNames.add(iu.getString("Job.Name.Other"));
        } else {
            for (JobDetailsModel jobDetailsModel : nonFinishedJobsUsingDataSet) {
                JobModel jobModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobDetailsModel.getSettings());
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
     * Returns null when no job uses the dataset. The singular or plural message depends on the
     * number of distinct names, not jobs: in the example above, three jobs give two names and the
     * plural message.
     */
    private Response verifyNotUsedInJobs(BearerUser user, String datasetId) {
        Set<String> jobNames = getNamesOfJobsUsingDataset(user, datasetId);
        if (jobNames.size() == 0) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("jobNames", String.join(", ", jobNames));
        if (jobNames.size() == 1) {
            return ExceptionUtils.toResponse("errorDeletingDataSetUsedByJob", properties);
        } else {
            return ExceptionUtils.toResponse("errorDeletingDataSetUsedByJobs", properties);
        }
    }

    /**
     * Counts in-progress uploads: those in ACTIVE state or locked by the tus service are active,
     * the rest idle. Active uploads always block; idle ones block unless force is set. When
     * nothing blocks, every upload record of the dataset, finished ones included, is deleted and
     * null is returned; deletion failures are only logged.
     */
    private Response verifyActiveIdleUploads(String datasetId, boolean force) {
        List<UploadInfo> datasetUploadInfos = storageService.getDatasetUploadInfos(datasetId);
        int activeUploads = 0;
        int idleUploads = 0;
        for (UploadInfo uploadInfo : datasetUploadInfos) {
            if (uploadInfo.isUploadInProgress()) {
                if (uploadInfo.getState() == UploadInfoState.ACTIVE || tusFileUploadService.isLocked(uploadInfo)) {
                    activeUploads++;
                } else {
                    idleUploads++;
                }
            }
        }
        if (activeUploads > 0) {
            Map<String, String> values = new HashMap<>();
            values.put("count", String.valueOf(activeUploads));
            return ExceptionUtils.toResponse("datasetHasActiveUploads", values);
        }
        if (idleUploads > 0 && !force) {
            Map<String, String> values = new HashMap<>();
            values.put("count", String.valueOf(idleUploads));
            return ExceptionUtils.toResponse("datasetHasIdleUploads", values);
        }
        for (UploadInfo uploadInfo : datasetUploadInfos) {
            try {
                tusFileUploadService.deleteUpload(uploadInfo);
            } catch (IOException | TusException e) {
                LOGGER.error("Failed to delete upload: " + uploadInfo);
            }
        }
        return null;
    }

    /**
     * Verifies that the dataset exists, that it is Data Repository
     * is compatible with the Dataset, that the Dataset is a draft,
     * and that the user has modify permissions on the Dataset.
     * This method handles populating the response appropriately.
     * @param user The user to check permissions with
     * @param datasetId The Dataset ID to find
     * @param response The response to return
     *
     * @return True if the there was no errors and the Dataset is accessible, false otherwise
     * @throws IOException If writing to the response fails
     */
    private boolean verifyMatterAndDatasetPermissions(BearerUser user, String datasetId, HttpServletResponse response) throws IOException {
        // Requires MODIFY, with notice RESPOND as the only fallback, and no user type is exempt.
        // Any non-draft dataset fails with 400. Status and message are written but not flushed;
        // each caller in this class flushes the buffer itself.
        Dataset dataset = datasets.get(datasetId);
        if (dataset == null) {
            response.setStatus(404);
            response.getWriter().write(iu.getFormattedString("Dataset.CannotFind", datasetId));
            return false;
        }
        String dataRepositoryId = dataset.getDataRepositoryId();
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataRepositoryId);
        if (dataRepository == null) {
            response.setStatus(404);
            response.getWriter().write(iu.getFormattedString("DataRepository.CannotFind", dataRepositoryId));
            return false;
        }
        String matterId = dataset.getMatterId();
        Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
        if (matter == null) {
            response.setStatus(404);
            response.getWriter().write(iu.getFormattedString("Matter.CannotFind", matterId));
            return false;
        }

        // We require dataset modify permissions or one of the notice response permissions on the associated notice data set
        Set<Permission> datasetPermissions = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, dataset)
                .getUserPermissions();
        if (!datasetPermissions.contains(Permission.MODIFY)) {
            Set<Permission> noticeDatasetPermissions = schedulerApplication.getSecurityPolicyUtil()
                    .getNoticeDatasetPermissions(user, dataset);
            if (!noticeDatasetPermissions.contains(Permission.RESPOND)) {
                response.setStatus(403);
                response.getWriter().write(iu.getString("User.DoesNotHavePermissions"));
                return false;
            }
        }
        if (!dataRepository.isCompatible(dataset)) {
            response.setStatus(400);
            response.getWriter().write(iu.getString("Dataset.IncompatibleWithDataRepository"));
            return false;
        }
        if (!dataset.isDraft()) {
            response.setStatus(400);
            response.getWriter().write(iu.getString("Dataset.NotFinalized"));
            return false;
        }
        return true;
    }

    /**
     * Verifies that the dataset exists, that it is Data Repository
     * is compatible with the Dataset, and that the user has
     * the specified permission on the Dataset.
     * This method handles populating the response appropriately.
     * @param user The user to check permissions with
     * @param datasetId The Dataset ID to find
     * @param permission The permission to check on the data set
     * @return A non-null response if there is an error, otherwise null (success)
     */
    private Response verifyMatterAndDatasetPermissions(BearerUser user, String datasetId, Permission permission) {
        // Delegates with notice permissions considered.
        return verifyMatterAndDatasetPermissions(user, datasetId, permission, false);
    }

    /**
     * Verifies that the dataset exists, that it is Data Repository
     * is compatible with the Dataset, and that the user has
     * the specified permission on the Dataset.
     * This method handles populating the response appropriately.
     * @param user The user to check permissions with
     * @param datasetId The Dataset ID to find
     * @param permission The permission to check on the data set
     * @param ignoreNoticePermissions If true, the notice's permissions are not considered
     * @return A non-null response if there is an error, otherwise null (success)
     */
    private Response verifyMatterAndDatasetPermissions(BearerUser user, String datasetId,
                                                       Permission permission, boolean ignoreNoticePermissions) {
        // Checks run in order: dataset, repository and matter must exist (each failure answers
        // 404), then permission, then repository compatibility.
        Dataset dataset = datasets.get(datasetId);
        if (dataset == null) {
            return ExceptionUtils.toResponse("cannotFindDataset",
                    new HashMap<String, String>() {{ put("datasetId", datasetId); }},
                    Response.Status.NOT_FOUND);
        }
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                .getDataRepository(dataset.getDataRepositoryId());
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataset.getDataRepositoryId());
            }}, Response.Status.NOT_FOUND);
        }
        Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
        if (matter == null) {
            return ExceptionUtils.toResponse("cannotFindMatter",
                    new HashMap<String, String>() {{ put("matterId", dataset.getMatterId()); }},
                    Response.Status.NOT_FOUND);
        }

        Set<Permission> datasetPermissions = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, dataset)
                .getUserPermissions();
        // A SystemBearerUser skips the permission check entirely but still goes through the
        // existence and compatibility checks.
        if (!(user instanceof SystemBearerUser) && !datasetPermissions.contains(permission)) {
            boolean hasNoticePermission = false;
            if (!ignoreNoticePermissions) {
                Set<Permission> noticeDatasetPermissions = schedulerApplication.getSecurityPolicyUtil()
                        .getNoticeDatasetPermissions(user, dataset);
                // The notice fallback applies only when MODIFY or VIEW is requested. MODIFY is
                // granted to a RESPOND holder only while the dataset is a draft; VIEW is granted
                // to RESPOND, MANAGE or VIEW holders. Any other requested permission gets no
                // fallback and is refused.
                switch (permission) {
                    case MODIFY:
                        // Ensure the state is draft, so a notice user can only modify a Data Set when it is in draft state
                        hasNoticePermission = DatasetState.DRAFT.equals(dataset.getState()) && noticeDatasetPermissions.contains(Permission.RESPOND);
                        break;
                    case VIEW:
                        hasNoticePermission = noticeDatasetPermissions.contains(Permission.RESPOND) ||
                                noticeDatasetPermissions.contains(Permission.MANAGE) ||
                                noticeDatasetPermissions.contains(Permission.VIEW);
                        break;
                }
            }
            if (!hasNoticePermission) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), datasetId);
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
        }
        if (!dataRepository.isCompatible(dataset)) {
            return ExceptionUtils.toResponse("datasetIncompatibleWithDataRepository", Response.Status.BAD_REQUEST);
        }
        return null;
    }
}
