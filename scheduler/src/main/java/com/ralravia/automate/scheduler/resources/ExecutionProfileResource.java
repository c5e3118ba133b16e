/*
 * Keeps the scheduler's execution profiles in one shared in-memory map and serves them over a JSON
 * REST API for listing, reading, adding, updating, deleting and per-installation duplication. The
 * constructor fills the map first from the configured profile and then from the store, migrating
 * each stored profile's older embedded profile and file blobs into file-library files and writing
 * back only the profiles it changed. Every mutating endpoint follows the same order: licence
 * check, a MODIFY permission check over two built-in scopes, validation, a change to the map,
 * persistence through the configuration DAO, a webhook event, and then a reset of the
 * response-cache key and the inherited version. Duplicated profiles point back to their source
 * through a reference id and a reference version. The duplicate and delete-duplicates endpoints
 * use that link to find all copies of one source profile.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.configuration.Setting;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileLibraryUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.executionprofile.AdditionalFile;
import com.ralravia.automate.utils.models.api.executionprofile.AdditionalFiles;
import com.ralravia.automate.utils.models.api.executionprofile.ExecutionProfile;
import com.ralravia.automate.utils.models.api.executionprofile.ExecutionProfileSubmission;
import com.ralravia.automate.utils.models.api.executionprofile.JobProgressSettings;
import com.ralravia.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.ralravia.automate.utils.models.api.executionprofile.NuixProfiles;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.user.UserSettings;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.executionprofile.WorkerTempFolder;
import com.ralravia.automate.utils.resources.Versionable;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/resources/executionProfiles")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExecutionProfileResource extends Versionable
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileResource.class);

    /**
     * Message bundle used to build user-facing text, such as the re-enter-password status that the
     * update endpoint sets on a profile.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Gives access to the configuration, the configuration DAO, the file-library and library
     * resources, the security-policy helper, the webhook worker and the licence utilities that
     * every method here relies on.
     */
    private final SchedulerApplication schedulerApplication;

    /**
     * Profiles keyed by their id. Endpoints read from and write to this map directly, and
     * getExecutionProfiles hands out its live values view.
     */
    private Map<String, ExecutionProfileModel> executionProfiles;

    /**
     * Constructor
     *
     * @param schedulerApplication The SchedulerApplication parent object
     */
    public ExecutionProfileResource(SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
        // A ConcurrentHashMap lets requests read and change profiles at the same time. It does
        // not keep load or insert order.
        executionProfiles = new ConcurrentHashMap<>();
        // Order matters: the configured profile is loaded first, so a stored profile with the same
        // id replaces it when the store is loaded next.
        initializeExecutionProfilesFromConfiguration();
        initializeExecutionProfilesFromStore();
        // Marks the freshly loaded set as a new version once both sources are in the map.
        resetVersion();
    }

    /**
     *
     * Returns the Execution Profile with the specified ID.
     *
     * @param id - The id of an Execution Profile
     * @return The Execution Profile with the specified ID or null if not found
     */
    public ExecutionProfileModel getExecutionProfile(String id)
    {
        // The null guard is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key. A null or unknown id both give null.
        ExecutionProfileModel executionProfile = id == null ? null : executionProfiles.get(id);

        return executionProfile;
    }

    /**
     * Builds a profile with platform-dependent defaults, stores it in the map, adds it through the
     * DAO and returns the same object that is now held in the map.
     */
    public ExecutionProfileModel createDefaultExecutionProfile()
    {
        ExecutionProfileModel executionProfileModel = new ExecutionProfileModel();
        // Clears the status before any field is set, so the new profile starts with no error text.
        executionProfileModel.getStatus().reset();
        // The same literal id that addExecutionProfile gives the first profile added to an empty
        // map.
        executionProfileModel.setId("1000947c-0001-4825-8f3f-f1a071e1dcf8");
        executionProfileModel.setName("Default Profile");

        // Insertion order is kept, so the two folder parameters appear in the order they are put.
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

        // The platform flag from configuration picks between Windows-style and Unix-style paths
        // for the description, command line, parameters and log folder.
        if (schedulerApplication.getConfiguration().getOsWindows())
        {
            executionProfileModel.setDescription("This profile allocates 16GB of memory to the Nuix Engine and redirects the logs to C:\\Temp\\logs.");
            // The -Xmx16g option sets the engine's maximum heap to 16 GB, matching the description
            // text above.
            executionProfileModel.setEngineCommandLineParameters("-Xmx16g -Dnuix.logdir=c:\\Temp\\logs -Duser.language=en -Duser.country=US");
            parameters.put("{base_data_folder}", "C:\\Data");
            parameters.put("{base_case_folder}", "C:\\Cases");
            executionProfileModel.setEngineLogFolder("C:\\Temp\\Logs");
            executionProfileModel.setNuixEngineFolder(SystemUtils.getProgramFilesDir() + "\\Nuix\\Nuix Engine");
        }
        else
        {
            executionProfileModel.setDescription("This profile allocates 16GB of memory to the Nuix Engine and redirects the logs to /var/log/nuix/automate");
            executionProfileModel.setEngineCommandLineParameters("-Xmx16g -Dnuix.logdir=/var/log/nuix/automate");
            parameters.put("{base_data_folder}", "/mnt/source-data");
            parameters.put("{base_case_folder}", "/mnt/cases");
            executionProfileModel.setEngineLogFolder("/var/log/nuix/automate");
            executionProfileModel.setNuixEngineFolder("/opt/nuix/engine");
        }

        // Weighs the last run at 33 percent when estimating operation progress. The store
        // migration below uses the same value when a stored profile has no progress settings.
        JobProgressSettings jobProgressSettings = new JobProgressSettings();
        jobProgressSettings.setUpdateOperationsProgressWeightLastRunWeightPercentage(33d);
        executionProfileModel.setJobProgressSettings(jobProgressSettings);

        executionProfileModel.setWorkflowParameters(parameters);
        // Applied after the platform branch, so the configured engine path is the folder this
        // profile keeps.
        executionProfileModel.setNuixEngineFolder(schedulerApplication.getConfiguration().getNuixEnginePath());

        // Only the operation-level limit is given values: at least 1 percent progress within 24
        // hours. The job-level fields are left null.
        JobTimeoutSettings jobTimeoutSettings = new JobTimeoutSettings();
        jobTimeoutSettings.setJobProgressMinPercentage(null);
        jobTimeoutSettings.setJobProgressTimeoutHours(null);
        jobTimeoutSettings.setOperationProgressMinPercentage(1d);
        jobTimeoutSettings.setOperationProgressTimeoutHours(24d);
        jobTimeoutSettings.setSkipOperationProgressMinPercentage(null);
        jobTimeoutSettings.setSkipOperationProgressMinPercentage(null);
        executionProfileModel.setJobTimeoutSettings(jobTimeoutSettings);

        // Empty maps rather than null, so code that checks these maps for null sees a profile that
        // has no profile files or additional files.
        Map<String,String> nuixProfiles = new HashMap<>();
        executionProfileModel.setNuixProfiles(nuixProfiles);

        Map<String,String> additionalFiles = new HashMap<>();
        executionProfileModel.setAdditionalFiles(additionalFiles);

        // The map entry is made before the store insert, so readers of the map can see the profile
        // as soon as it is put.
        executionProfiles.put(executionProfileModel.getId(), executionProfileModel);

        schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(executionProfileModel);

        return executionProfileModel;
    }

    /**
     * Copies the configured loopback certificate fingerprint onto every profile in memory. Nothing
     * is written to the store here; only the version is reset.
     */
    public void updateExecutionProfilesCertificateFingerprints()
    {
        for(ExecutionProfileModel executionProfileModel : executionProfiles.values())
        {
            executionProfileModel.setSchedulerCertFingeprint(schedulerApplication.getConfiguration().getLoopbackFingerprint());
        }
        resetVersion();
    }

    /**
     * The configuration may hold at most one profile. When it does, it is put into the map under
     * its own id.
     */
    public void initializeExecutionProfilesFromConfiguration()
    {
        ExecutionProfileModel executionProfile = this.schedulerApplication.getConfiguration().getExecutionProfile();
        if (executionProfile != null)
        {
            executionProfiles.put(executionProfile.getId(), executionProfile);
        }
    }

    /**
     * Loads every stored profile into the map and migrates older data on the way. A profile-map or
     * additional-file map that holds the single key UPDATE_V1 carries a JSON blob. Each entry in
     * that blob becomes a file-library file, and the map is rebuilt to point at those files.
     * Missing progress settings and worker temp folder are then filled in, and a profile is
     * written back only when one of these steps changed it.
     */
    public void initializeExecutionProfilesFromStore()
    {
        LOGGER.info("Initializing Execution Profiles from store");

        List<ExecutionProfileModel> executionProfiles = schedulerApplication.getSchedulerConfigurationDao().getExecutionProfiles();

        for (ExecutionProfileModel executionProfileModel : executionProfiles)
        {
            // Per-profile migration state. The library is created at most once, on the first file
            // that must be added, and is then shared by all profile types and additional files of
            // this profile. The existingFiles map lets identical content be stored only once.
            FileLibrary library = null;
            boolean didUpdate = false;
            Map<String, FileLibraryFile> existingFiles =  new HashMap<>();

            if(executionProfileModel.getNuixProfiles() != null)
            {
                // The UPDATE_V1 key marks the older layout, where the whole profile-map holds one
                // JSON value instead of file-id entries.
                if(executionProfileModel.getNuixProfiles().containsKey("UPDATE_V1"))
                {
                    // Deserializes the blob into per-type maps of profile name to profile content.
                    // Each type is handled by an identical block below.
                    NuixProfiles nuixProfiles = SerializationUtils.fromJson(executionProfileModel.getNuixProfiles().get("UPDATE_V1"), NuixProfiles.class);
                    Map<String, String> updatedNuixProfiles =  new HashMap<>();
                    if(nuixProfiles.getConfigurationProfiles() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getConfigurationProfiles().entrySet())
                        {
                            // Returns either an already-added file judged the same by isSameFile,
                            // which already carries a library id, or a new unsaved file with no
                            // library id. A null library id is therefore the sign that the file
                            // still has to be stored.
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.CONFIGURATION_PROFILE, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    // Created lazily and named after the profile. For a profile
                                    // named "Main" the library is called "Main-File Library". The
                                    // remote address is recorded as "N/A", since no request is
                                    // involved.
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                // Stores the file in the new library through the internal system
                                // path. The returned file is remembered so that a later identical
                                // entry reuses it instead of adding a second copy.
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            // The rebuilt map keeps the old profile name as key and the file id as
                            // value. The normalising pass further down turns this into file id to
                            // file name.
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // Same add-or-reuse steps for imaging profiles, sharing the library and the
                    // existingFiles map.
                    if(nuixProfiles.getImagingProfiles() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getImagingProfiles().entrySet())
                        {
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.IMAGING_PROFILE, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // Same steps for OCR profiles.
                    if(nuixProfiles.getOcrProfiles() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getOcrProfiles().entrySet())
                        {
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.OCR_PROFILE, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // Same steps for processing profiles.
                    if(nuixProfiles.getProcessingProfiles() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getProcessingProfiles().entrySet())
                        {
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.PROCESSING_PROFILE, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // Same steps for production profiles.
                    if(nuixProfiles.getProductionProfiles() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getProductionProfiles().entrySet())
                        {
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.PRODUCTION_PROFILE, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // Same steps for metadata profiles.
                    if(nuixProfiles.getMetadataProfiles() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getMetadataProfiles().entrySet())
                        {
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.METADATA_PROFILE, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // Same steps for metadata import profiles.
                    if(nuixProfiles.getMetadataImportProfiles() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getMetadataImportProfiles().entrySet())
                        {
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.METADATA_IMPORT_PROFILE, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // Same steps for playbooks.
                    if(nuixProfiles.getPlaybooks() != null)
                    {
                        for(Map.Entry<String, String> entry : nuixProfiles.getPlaybooks().entrySet())
                        {
                            FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.PLAYBOOK, existingFiles);

                            if(file.getFileLibraryId() == null)
                            {
                                if(library == null)
                                {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                            "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                            "N/A");
                                }

                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }
                            updatedNuixProfiles.put(entry.getKey(), file.getId());
                        }
                    }

                    // The UPDATE_V1 entry is dropped by replacing the whole map, and didUpdate
                    // makes sure the new form is written to the store.
                    executionProfileModel.setNuixProfiles(updatedNuixProfiles);
                    didUpdate = true;
                }
            }

            // Additional files use the same UPDATE_V1 marker, but their blob maps parameter names
            // to file records instead of names to content.
            if(executionProfileModel.getAdditionalFiles() != null)
            {
                if(executionProfileModel.getAdditionalFiles().containsKey("UPDATE_V1"))
                {
                    Map<String, String> updatedAdditionalFiles =  new HashMap<>();
                    AdditionalFiles additionalFiles = SerializationUtils.fromJson(executionProfileModel.getAdditionalFiles().get("UPDATE_V1"), AdditionalFiles.class);

                    if(additionalFiles != null)
                    {
                        Map<String, AdditionalFile> existingAdditionalFiles = additionalFiles.getFiles();

                        // The records are read from the files map, or from fileParameters when
                        // files is null, so either serialized shape migrates.
                        if(existingAdditionalFiles == null) {
                            existingAdditionalFiles = additionalFiles.getFileParameters();
                        }

                        if(existingAdditionalFiles != null)
                        {
                            for(Map.Entry<String, AdditionalFile> entry : existingAdditionalFiles.entrySet())
                            {
                                // The library file takes its name and data from the record itself.
                                // The map key, which is the parameter name, is kept only as the
                                // key of the rebuilt map.
                                FileLibraryFile file = addLibraryFile(entry.getValue().getFileName(), entry.getValue().getFileData(), LibraryNuixFileType.CUSTOM_FILE, existingFiles);

                                if(file.getFileLibraryId() == null)
                                {
                                    if(library == null)
                                    {
                                        library = addFileLibrary(executionProfileModel.getName() + "-File Library",
                                                "The file library automatically created during migration for the execution profile " + executionProfileModel.getName() + ".",
                                                "N/A");
                                    }

                                    file.setFileLibraryId(library.getId());
                                    FileLibraryFile addedFile = schedulerApplication.getFileLibraryResource().addLibraryFileInternalSystem(file.getFileLibraryId(), file, "N/A");

                                    existingFiles.put(addedFile.getId(), addedFile);
                                }

                                updatedAdditionalFiles.put(entry.getKey(), file.getId());
                            }
                        }
                        // The map is replaced only when the blob deserialized to a non-null
                        // object. Otherwise the UPDATE_V1 entry stays as it is.
                        executionProfileModel.setAdditionalFiles(updatedAdditionalFiles);
                        didUpdate = true;
                    }
                }
            }

            // Normalises the profile-map to file id to library file name. A key that is not a
            // library file id is read as an old name whose value is the id. For example,
            // {"Default": "f1"}, with library file f1 named "Default" plus its type's extension,
            // becomes {"f1": that name}. Entries whose key and value both miss the library are
            // dropped.
            if(executionProfileModel.getNuixProfiles()!=null && executionProfileModel.getNuixProfiles().size()>0)
            {
                Map<String, String> updatedNuixProfiles = new HashMap<>();

                // One snapshot of all library files, used for every lookup in this profile's pass.
                Map<String, FileLibraryFile> libraryFiles = schedulerApplication.getFileLibraryResource().getAllLibraryFiles();
                for(String fileId : executionProfileModel.getNuixProfiles().keySet())
                {
                    if(!libraryFiles.containsKey(fileId))
                    {
                        // Reassigns only the loop variable, switching the lookup from the key to
                        // the mapped value. The map being iterated is not changed, so iteration
                        // stays valid.
                        fileId = executionProfileModel.getNuixProfiles().get(fileId);
                        didUpdate = true;
                    }

                    if(libraryFiles.containsKey(fileId))
                    {
                        String fileName = libraryFiles.get(fileId).getName();
                        updatedNuixProfiles.put(fileId, fileName);
                    }
                }

                // The rebuilt map always replaces the old one in memory. It reaches the store only
                // if some step set didUpdate.
                executionProfileModel.setNuixProfiles(updatedNuixProfiles);
            }

            // Older profiles without progress settings get the same 33 percent last-run weight
            // that createDefaultExecutionProfile uses.
            if(executionProfileModel.getJobProgressSettings()==null)
            {
                JobProgressSettings defaultJobProgressSettings = new JobProgressSettings();
                defaultJobProgressSettings.setUpdateOperationsProgressWeightLastRunWeightPercentage(33.0);
                executionProfileModel.setJobProgressSettings(defaultJobProgressSettings);
                didUpdate = true;
            }

            // Fills a missing worker temp folder with the platform's path from WorkerTempFolder.
            if(executionProfileModel.getWorkerTempFolder() == null)
            {
                if(schedulerApplication.getConfiguration().getOsWindows())
                {
                    executionProfileModel.setWorkerTempFolder(WorkerTempFolder.WINDOWS.getPath());
                }
                else
                {
                    executionProfileModel.setWorkerTempFolder(WorkerTempFolder.OTHER.getPath());
                }

                didUpdate = true;
            }

            // Only changed profiles are written back, so loading unchanged profiles causes no
            // store writes.
            if(didUpdate)
            {
                schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(executionProfileModel);
            }

            // Added even when unchanged. A stored profile with the configured profile's id
            // replaces that entry.
            this.executionProfiles.put(executionProfileModel.getId(), executionProfileModel);
        }

        resetVersion();
    }

    /**
     * Creates a file library through the file-library resource as the built-in system user, so no
     * requesting user's permissions apply.
     */
    public FileLibrary addFileLibrary(String name, String description, String remoteAddress)
    {
        FileLibrary fileLibrary = new FileLibrary();
        fileLibrary.setName(name);
        fileLibrary.setDescription(description);

        return schedulerApplication.getFileLibraryResource().addFileLibraryInternal(new SystemBearerUser(), fileLibrary, remoteAddress);
    }

    /**
     * Builds a candidate library file whose name is the given name plus the extension
     * FileLibraryUtils gives for the type. If isSameFile matches it to an entry of existingFiles,
     * that entry is returned instead. Nothing is stored here; callers store the candidate when its
     * library id is null.
     */
    public FileLibraryFile addLibraryFile(String name, String data, LibraryNuixFileType type, Map<String, FileLibraryFile> existingFiles)
    {
        FileLibraryUtils libraryUtils = FileLibraryUtils.getInstance();

        FileLibraryFile fileToAdd = new FileLibraryFile();

        String extension = libraryUtils.getExtension(type);
        fileToAdd.setName(name + extension);
        fileToAdd.setData(data);
        fileToAdd.setDescription("File created during migration of execution profile");
        fileToAdd.setNuixFileType(type);

        // Linear scan, and the first match wins. With an empty map the candidate is always
        // returned.
        for(FileLibraryFile existingFile: existingFiles.values())
        {
            if(libraryUtils.isSameFile(fileToAdd, existingFile))
            {
                return existingFile;
            }
        }

        return fileToAdd;
    }

    /**
     *
     * Gets a collection of the execution profiles.
     *
     * @return A collection of the execution profiles
     */
    public Collection<ExecutionProfileModel> getExecutionProfiles()
    {
        // Returns the map's live values view: later adds and removes show through it, and
        // iteration does not fail while other requests change the map.
        return executionProfiles.values();
    }

    /**
     * Groups the names of a profile's linked library files by file type, with any extension cut
     * off. All eight types are pre-filled with empty sets, so callers can read any of them without
     * a null check. An unknown id or a profile without files gives eight empty sets.
     */
    public Map<LibraryNuixFileType, Set<String>> getExecutionProfileNuixProfiles(String executionProfileId)
    {
        ExecutionProfileModel executionProfileModel = getExecutionProfile(executionProfileId);
        Map<LibraryNuixFileType, Set<String>> executionProfileProfiles =  new HashMap<>();

        executionProfileProfiles.put(LibraryNuixFileType.CONFIGURATION_PROFILE, new HashSet<>());
        executionProfileProfiles.put(LibraryNuixFileType.PROCESSING_PROFILE, new HashSet<>());
        executionProfileProfiles.put(LibraryNuixFileType.PRODUCTION_PROFILE, new HashSet<>());
        executionProfileProfiles.put(LibraryNuixFileType.METADATA_PROFILE, new HashSet<>());
        executionProfileProfiles.put(LibraryNuixFileType.METADATA_IMPORT_PROFILE, new HashSet<>());
        executionProfileProfiles.put(LibraryNuixFileType.PLAYBOOK, new HashSet<>());
        executionProfileProfiles.put(LibraryNuixFileType.IMAGING_PROFILE, new HashSet<>());
        executionProfileProfiles.put(LibraryNuixFileType.OCR_PROFILE, new HashSet<>());

        if(executionProfileModel!=null && executionProfileModel.getNuixProfiles() != null && executionProfileModel.getNuixProfiles().size()>0)
        {
            Map<String, FileLibraryFile> files = schedulerApplication.getFileLibraryResource().getAllLibraryFiles();
            // After migration, the profile-map keys are library file ids; the values are not used
            // here.
            for(String fileLibraryFileId : executionProfileModel.getNuixProfiles().keySet())
            {
                FileLibraryFile executionProfileFile = files.get(fileLibraryFileId);
                String fileName = executionProfileFile.getName();
                // Cuts only the last extension: "Default.xyz" becomes "Default" and "a.b.c"
                // becomes "a.b". A name without a dot is kept whole.
                if(fileName.contains("."))
                {
                    fileName = executionProfileFile.getName().substring(0, executionProfileFile.getName().lastIndexOf("."));
                }
                executionProfileProfiles.get(executionProfileFile.getNuixFileType()).add(fileName);
            }
        }

        return executionProfileProfiles;
    }

    /**
     * Looks up each file id in existingFiles and, among files of the given type, returns the first
     * name seen twice. For example, ids a and b that are both processing files named "X" give "X".
     * It returns the empty string when there is no repeat or either input is null, and callers
     * test the result's length.
     */
    public String isUnique(Set<String> list, Map<String, FileLibraryFile> existingFiles, LibraryNuixFileType type)
    {
        if(list!=null && existingFiles!=null)
        {
            Set<String> set = new HashSet<>();
            for(String item : list)
            {
                FileLibraryFile file = existingFiles.get(item);
                if(file.getNuixFileType()==type)
                {
                    // Set.add returns false when the name was already added, which is how a repeat
                    // is detected.
                    if(!set.add(file.getName()))
                    {
                        return file.getName();
                    }
                }
            }
        }

        return "";
    }

    /**
     * <p>
     * List the execution profiles.
     * </p>
     *
     * @return Response
     */
    @Operation(
        tags = {"Resources", "Job Submission"},
        operationId = "ListExecutionProfiles",
        summary = "List Execution Profiles",
        description = "List the execution profiles",
        responses = {
            @ApiResponse(
                description = "The list of execution profiles",
                content = @Content(
                    array = @ArraySchema(
                        schema = @Schema(implementation = ConciseObject.class)
                    )
                )
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/list")
    @GET
    public Response listExecutionProfiles(
            @Parameter(hidden = true)
            @Auth BearerUser user,
            @Parameter(hidden = true)
            @Context HttpServletRequest request)
    {
        // The licence check runs before the cache, so an unlicensed call never gets a cached list.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The last-modified stamp for the profile cache key. Each change in this class resets that
        // key, which gives later reads a new stamp.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.EXECUTION_PROFILES, "");
        try
        {
            // Serves the cached response for this stamp and session when ResponseCache can. A
            // CacheException sends control to the rebuild below.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            // Rebuilds the list. setUserPermissions returns an API view of the profile carrying
            // this user's permissions, and only views that include VIEW are kept.
            List<ExecutionProfile> allowedExecutionProfiles = new ArrayList<>();
            for (ExecutionProfileModel executionProfile : executionProfiles.values())
            {
                ExecutionProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile);
                if (result.getUserPermissions().contains(Permission.VIEW))
                {
                    allowedExecutionProfiles.add(result);
                }
            }

            // Sorted by name, so the output order does not depend on the map's unordered
            // iteration.
            SortingUtils.sortList(allowedExecutionProfiles, ExecutionProfile::getName);

            // The ETag joins the stamp and the short session id, for example "1712-abc", so each
            // session's permission-filtered list gets its own tag. The body is the concise form of
            // each profile.
            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(ResponseUtils.getConciseList(allowedExecutionProfiles))
                    .build();
        }
    }

    /**
     * Picks a default profile for the user. If the user can view exactly one profile, that
     * profile's id is returned. Otherwise the id saved under defaultValues.executionProfileId in
     * the user's settings is returned when that profile is viewable, and null in every other case,
     * including when no profile is viewable.
     */
    public String getDefaultExecutionProfileId(@Parameter(hidden = true) @Auth BearerUser user)
    {
        List<ExecutionProfile> allowedExecutionProfiles = new ArrayList<>();
        for (ExecutionProfileModel executionProfile : executionProfiles.values())
        {
            ExecutionProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile);
            if (result.getUserPermissions().contains(Permission.VIEW))
            {
                allowedExecutionProfiles.add(result);
            }
        }

        if (allowedExecutionProfiles.size() == 1)
        {
            return allowedExecutionProfiles.get(0).getId();
        }

        UserSettings userSettings = schedulerApplication.getUserSettingsResource().getUserSettingsInternal(user);
        Setting defaultValues = userSettings.get("defaultValues");

        if (defaultValues != null)
        {
            Object defaultExecutionProfileId = defaultValues.get("executionProfileId");
            if (defaultExecutionProfileId != null)
            {
                // String.valueOf turns whatever type the setting holds into text for comparison
                // with profile ids.
                String candidateExecutionProfileId = String.valueOf(defaultExecutionProfileId);
                for (ExecutionProfile executionProfile : allowedExecutionProfiles)
                {
                    if (executionProfile.getId().equals(candidateExecutionProfileId))
                    {
                        return candidateExecutionProfileId;
                    }
                }
            }
        }

        return null;
    }

    /**
     * <p>
     * Get the list of execution profiles.
     * </p>
     *
     * @return Response
     */
    @Operation(
        tags = "Resources",
        operationId = "GetExecutionProfiles",
        summary = "Get Execution Profiles",
        description = "Get full information of all execution profiles. Use ListExecutionProfiles unless full information is required",
        responses = {
            @ApiResponse(
                description = "The list of execution profiles",
                content = @Content(
                    array = @ArraySchema(
                        schema = @Schema(implementation = ExecutionProfile.class)
                    )
                )
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getExecutionProfiles(
            @Parameter(hidden = true)
            @Auth BearerUser user,
            @Parameter(hidden = true)
            @Context HttpServletRequest request)
    {
        // Same cache and permission flow as the list endpoint, but the entity is the full profile
        // objects instead of the concise list.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.EXECUTION_PROFILES, "");
        try
        {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            List<ExecutionProfile> allowedExecutionProfiles = new ArrayList<>();
            for (ExecutionProfileModel executionProfile : executionProfiles.values())
            {
                ExecutionProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile);
                if (result.getUserPermissions().contains(Permission.VIEW))
                {
                    allowedExecutionProfiles.add(result);
                }
            }

            SortingUtils.sortList(allowedExecutionProfiles, ExecutionProfile::getName);

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedExecutionProfiles)
                    .build();
        }
    }

    /**
     * <p>
     * Add the execution profile.
     * </p>
     *
     * @param executionProfileModel ExecutionProfile
     *
     * @return Response
     */
    @Operation(
        tags = "Resources",
        operationId = "AddExecutionProfile",
        summary = "Add Execution Profile",
        description = "Add a new execution profile",
        responses = {
            @ApiResponse(
                description = "The execution profile that was added",
                content = @Content(
                    schema = @Schema(implementation = ExecutionProfile.class)
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "An execution profile with the same name already exists"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes("application/json")
    public Response addExecutionProfile(
            @Parameter(hidden = true)
            @Auth BearerUser user,
            @Parameter(
                description = "The execution profile to add",
                schema = @Schema(implementation = ExecutionProfileSubmission.class)
            )
            ExecutionProfileModel executionProfileModel)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The user's identifiers are checked for MODIFY against the built-in resources scope and
        // the all-execution-profiles scope through isAnyAllowed.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), executionProfileModel);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Any id in the request body is overwritten. The first profile added to an empty map gets
        // the fixed id that createDefaultExecutionProfile also uses, and later ones get a random
        // id.
        if(executionProfiles.size() == 0){
            executionProfileModel.setId("1000947c-0001-4825-8f3f-f1a071e1dcf8");
        } else {
            executionProfileModel.setId(UidUtils.getRandom());
        }
        // Defaults are applied before trimming and validation, so the checks below see the
        // filled-in values.
        executionProfileModel.setDefaults();

        // After trimming, a name of spaces is empty and is rejected by the next check.
        FormattingUtils.trimAllStrings(executionProfileModel);

        if(executionProfileModel.getName() == null || executionProfileModel.getName().trim().length() == 0)
        {
            return ExceptionUtils.toResponse("errorAddingExecutionProfile", Response.Status.BAD_REQUEST);
        }
        else
        {
            // Names are compared with equals, so the match is exact and case-sensitive: "Main" and
            // "main" can both exist.
            for(ExecutionProfileModel existingExecutionProfileModel:executionProfiles.values())
            {
                if(existingExecutionProfileModel.getName().equals(executionProfileModel.getName())){
                    return ExceptionUtils.toResponse("executionProfileSameNameExists", Response.Status.BAD_REQUEST);
                }
            }
        }
        // An engine log folder and a worker temp folder are required on add; null or empty gives a
        // 400.
        if(executionProfileModel.getEngineLogFolder() == null || executionProfileModel.getEngineLogFolder().length() == 0)
        {
            return ExceptionUtils.toResponse("executionProfileMissingLog", Response.Status.BAD_REQUEST);
        }
        if(executionProfileModel.getWorkerTempFolder() == null || executionProfileModel.getWorkerTempFolder().length() == 0)
        {
            return ExceptionUtils.toResponse("executionProfileMissingWorkerTempDirectory", Response.Status.BAD_REQUEST);
        }

        // Validates additional-file parameters, checking each entry in turn: reserved parameter
        // names are rejected, two parameters whose files share a name are rejected, and oversized
        // files are rejected. The first failure ends the request.
        Map<String, String> fileParameters = executionProfileModel.getAdditionalFiles();
        if(fileParameters!=null)
        {
            // These two names are reserved as built-in file parameters and may not be redefined by
            // a profile.
            String[] builtInFileParameters = {"{last_metadata_export_file}", "{last_report_file}"};
            Set<String> fileNames = new HashSet<>();
            for(String parameterName : fileParameters.keySet())
            {
                // Resolves the library file id stored as the parameter's value into the file,
                // whose name and data are checked below.
                FileLibraryFile additionalFile = schedulerApplication.getFileLibraryResource().resolveFileId(fileParameters.get(parameterName));

                boolean isBuiltInParameter = Arrays.asList(builtInFileParameters).contains(parameterName);

                if(isBuiltInParameter)
                {
                    return ExceptionUtils.toResponse("parameterNameNotAllowed", new HashMap<String, String>()
                    {{
                        put("existingParameter", parameterName);
                    }});
                }

                if(!fileNames.add(additionalFile.getName()))
                {
                    return ExceptionUtils.toResponse("duplicateFileName", new HashMap<String, String>()
                    {{
                        put("fileName", additionalFile.getName());
                    }});
                }

                // The size is measured after decoding, so the limit applies to the real file
                // bytes, not to the encoded text. With a limit of 1000, a file that decodes to
                // 1001 bytes is rejected.
                byte[] fileData = FileUtils.decodeFileData(additionalFile.getData());

                long fileSize = fileData.length;
                if (fileSize > schedulerApplication.getConfiguration().getLibraryFileMaxSize())
                {
                    return ExceptionUtils.toResponse("additionalFileTooLarge");
                }

            }

        }

        // When the body names a profile it was copied from, that profile supplies masked or
        // protected values the client left null. getExecutionProfile returns null for a null or
        // unknown reference id.
        ExecutionProfileModel referenceProfile = getExecutionProfile(executionProfileModel.getDuplicateReferenceId());

        Set<String> protectedParameterNames = new HashSet<>();
        Map<String, String> workflowParameters = executionProfileModel.getWorkflowParameters();
        for (String parameterName : workflowParameters.keySet())
        {
            // Built with an empty value only to read the effective parameter type from the name.
            StaticParameter staticParameter = new StaticParameter(parameterName, "");
            String parameterValue = workflowParameters.get(parameterName);

            // For an add operation we will use previous parameter value if masked or protected, but they haven't resubmitted it
            if (staticParameter.isEffectiveTypeMaskedOrProtected() == true && parameterValue == null && referenceProfile != null && referenceProfile.getWorkflowParameters().containsKey(parameterName))
            {
                // Copied back into the submitted map, so the new profile stores the secret value
                // without the client ever seeing it.
                parameterValue = referenceProfile.getWorkflowParameters().get(parameterName);
                workflowParameters.put(parameterName, parameterValue);
            }

            // Protected names are collected for the check below.
            if (staticParameter.getEffectiveParameterType() == ParameterType.TEXT_PROTECTED)
            {
                protectedParameterNames.add(parameterName);
            }
        }

        // Protected parameters may not be used in the execution profile's own settings
        if (protectedParameterNames.size() > 0)
        {
            // With false, every {name} pattern in the log folder, command line and engine folder
            // counts, including ones the profile defines. For example, a command line holding
            // {db_secret} is rejected when {db_secret} is a protected parameter.
            Set<String> executionProfileRequiredParameters = getExecutionProfileRequiredParameters(executionProfileModel, false);
            if (executionProfileRequiredParameters.size() > 0)
            {
                for (String parameterName : executionProfileRequiredParameters)
                {
                    if (protectedParameterNames.contains(parameterName))
                    {
                        return ExceptionUtils.toResponse("executionProfileInvalidRequiredParameter", new HashMap<String, String>()
                        {{
                                put("parameterName", parameterName);
                            }}, Response.Status.BAD_REQUEST);
                    }
                }
            }
        }

        // Rejects workflow parameter names that clash with built-in ones. A non-null response is
        // the error to return.
        Response errorResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(executionProfileModel.getWorkflowParameters().keySet());
        if (errorResponse != null)
        {
            return errorResponse;
        }

        // Each file type's names must be unique among the linked files. Types are checked in a
        // fixed order, and the first type with a repeated name decides the error.
        if(executionProfileModel.getNuixProfiles() != null)
        {
            Map<String, String> nuixProfiles = executionProfileModel.getNuixProfiles();

            Map<String, FileLibraryFile> existingFiles =  schedulerApplication.getFileLibraryResource().getAllLibraryFiles();
            // A copy of the keys, which are library file ids, checked against one snapshot of all
            // library files.
            Set<String> fileIds = new HashSet<>(nuixProfiles.keySet());

            String duplicateConfigurationProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.CONFIGURATION_PROFILE);

            if(duplicateConfigurationProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Configuration");
                    put("existingProfileName", duplicateConfigurationProfileName );
                }});
            }

            String duplicateProductionProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PRODUCTION_PROFILE);

            if(duplicateProductionProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Production");
                    put("existingProfileName", duplicateProductionProfileName );
                }});
            }

            String duplicateProcessingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PROCESSING_PROFILE);

            if(duplicateProcessingProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Processing");
                    put("existingProfileName", duplicateProcessingProfileName );
                }});
            }

            String duplicateMetadataProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.METADATA_PROFILE);

            if(duplicateMetadataProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicateMetadataProfileName );
                }});
            }

            String duplicateMetadataImportProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.METADATA_IMPORT_PROFILE);

            if(duplicateMetadataImportProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicateMetadataImportProfileName);
                }});
            }

            String duplicatePlaybookName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PLAYBOOK);

            if(duplicatePlaybookName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicatePlaybookName );
                }});
            }

            String duplicateImagingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.IMAGING_PROFILE);

            if(duplicateImagingProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Imaging");
                    put("existingProfileName", duplicateImagingProfileName );
                }});
            }

            String duplicateOcrProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.OCR_PROFILE);

            if(duplicateOcrProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "OCR");
                    put("existingProfileName", duplicateOcrProfileName );
                }});
            }
        }

        // The map is updated before the store. The update-then-insert pattern treats a zero result
        // from updateExecutionProfile as no stored row and inserts one, so the same code works
        // whether or not a row exists.
        executionProfiles.put(executionProfileModel.getId(), executionProfileModel);

        if (schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(executionProfileModel) == 0)
        {
            schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(executionProfileModel);
        }

        // The loopback fingerprint is set on the in-memory model after the store call.
        executionProfileModel.setSchedulerCertFingeprint(schedulerApplication.getConfiguration().getLoopbackFingerprint());

        // The webhook event carries the profile as seen with this user's permissions, together
        // with the user's name.
        ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfileModel);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_ADDED, eventResult, user.getName());
        trackExecutionProfileUtilization(executionProfileModel);
        // Resetting the cache key gives the next list request a new stamp, so that request
        // rebuilds the list instead of reusing the cached response.
        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        // A second permission-decorated view is built for the response body.
        ExecutionProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfileModel);
        resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Updates the Execution Profile with the specified ID with the specified information.
     *
     * @param executionProfileId Id of the Execution Profile to update.
     * @param executionProfileModel The information to update the Execution Profile with.
     * @return Response
     */
    @Operation(
        tags = "Resources",
        operationId = "UpdateExecutionProfile",
        summary = "Update Execution Profile",
        description = "Update the execution profile with the specified ID",
        responses = @ApiResponse(
            description = "The updated execution profile",
            content = @Content(
                schema = @Schema(implementation = ExecutionProfile.class)
            )
        )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}")
    @PUT
    public Response updateExecutionProfileId(
            @Parameter(hidden = true)
            @Auth BearerUser user,
            @Parameter(description = "The ID of the execution profile to update")
            @PathParam("executionProfileId") String executionProfileId,
            @Parameter(
                    description = "The information to update the execution profile with",
                    schema = @Schema(implementation = ExecutionProfileSubmission.class)
            )
            ExecutionProfileModel executionProfileModel)
    {
        // A partial update: each field left null in the body keeps its stored value. Changes are
        // written onto the stored object in the map, and it is persisted only after all checks
        // pass.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), executionProfileModel);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // An unknown id gives 400 here, while delete and duplicate answer 404.
        ExecutionProfileModel originalExecutionProfile = executionProfiles.get(executionProfileId);
        if (originalExecutionProfile == null)
        {
            return ExceptionUtils.toResponse("invalidExecutionProfileId", Response.Status.BAD_REQUEST);
        }

        FormattingUtils.trimAllStrings(executionProfileModel);

        if (executionProfileModel.getName() != null)
        {
            for(ExecutionProfileModel existingExecutionProfile : executionProfiles.values())
            {
                // The profile being updated is skipped, so keeping its current name is not a
                // clash.
                if (!existingExecutionProfile.getId().equals(executionProfileId))
                {
                    if (executionProfileModel.getName().equals(existingExecutionProfile.getName()))
                    {
                        return ExceptionUtils.toResponse("executionProfileSameNameExists", Response.Status.BAD_REQUEST);
                    }
                }
            }

            // The name is applied only after no other profile was found with it.
            originalExecutionProfile.setName(executionProfileModel.getName());
        }

        if (executionProfileModel.getDescription() != null)
        {
            originalExecutionProfile.setDescription(executionProfileModel.getDescription());
        }

        if (executionProfileModel.getEngineAccountUsername() != null)
        {
            originalExecutionProfile.setEngineAccountUsername(executionProfileModel.getEngineAccountUsername());
        }

        // A null password keeps the stored one. An empty string is not null and replaces it.
        if (executionProfileModel.getEngineAccountPassword() != null)
        {
            originalExecutionProfile.setEngineAccountPassword(executionProfileModel.getEngineAccountPassword());
        }

        if (executionProfileModel.getEngineCommandLineParameters() != null)
        {
            originalExecutionProfile.setEngineCommandLineParameters(executionProfileModel.getEngineCommandLineParameters());
        }

        // Because strings were trimmed above, a log folder of only spaces is empty here and is
        // rejected with 400.
        if (executionProfileModel.getEngineLogFolder() != null)
        {
            if(executionProfileModel.getEngineLogFolder().length() == 0)
            {
                return ExceptionUtils.toResponse("executionProfileMissingLog", Response.Status.BAD_REQUEST);
            }
            String logFolder = executionProfileModel.getEngineLogFolder().trim();
            originalExecutionProfile.setEngineLogFolder(logFolder);
        }

        // Same rule as the log folder: a non-null value must not be empty.
        if (executionProfileModel.getWorkerTempFolder() != null)
        {
            if(executionProfileModel.getWorkerTempFolder().length() == 0)
            {
                return ExceptionUtils.toResponse("executionProfileMissingWorkerTempDirectory", Response.Status.BAD_REQUEST);
            }
            String workerTempFolder = executionProfileModel.getWorkerTempFolder().trim();
            originalExecutionProfile.setWorkerTempFolder(workerTempFolder);
        }

        // Progress and timeout settings are replaced as whole objects, not merged field by field.
        if (executionProfileModel.getJobProgressSettings() != null)
        {
            originalExecutionProfile.setJobProgressSettings(executionProfileModel.getJobProgressSettings());
        }

        if (executionProfileModel.getJobTimeoutSettings() != null)
        {
            originalExecutionProfile.setJobTimeoutSettings(executionProfileModel.getJobTimeoutSettings());
        }

        // Profile files get the same per-type unique-name checks as on add, run against the
        // submitted map.
        if(executionProfileModel.getNuixProfiles() != null)
        {
            Map<String, String> originalNuixProfiles = originalExecutionProfile.getNuixProfiles();
            Map<String, String> updatedNuixProfiles = executionProfileModel.getNuixProfiles();

            Map<String, FileLibraryFile> existingFiles =  schedulerApplication.getFileLibraryResource().getAllLibraryFiles();
            Set<String> fileIds = new HashSet<>(updatedNuixProfiles.keySet());

            String duplicateConfigurationProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.CONFIGURATION_PROFILE);

            if(duplicateConfigurationProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Configuration");
                    put("existingProfileName", duplicateConfigurationProfileName );
                }});
            }

            String duplicateProductionProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PRODUCTION_PROFILE);

            if(duplicateProductionProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Production");
                    put("existingProfileName", duplicateProductionProfileName );
                }});
            }

            String duplicateProcessingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PROCESSING_PROFILE);

            if(duplicateProcessingProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Processing");
                    put("existingProfileName", duplicateProcessingProfileName );
                }});
            }

            String duplicateMetadataProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.METADATA_PROFILE);

            if(duplicateMetadataProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicateMetadataProfileName );
                }});
            }

            String duplicateMetadataImportProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.METADATA_IMPORT_PROFILE);

            if(duplicateMetadataImportProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicateMetadataImportProfileName );
                }});
            }

            String duplicatePlaybookName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PLAYBOOK);

            if(duplicatePlaybookName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicatePlaybookName );
                }});
            }

            String duplicateImagingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.IMAGING_PROFILE);

            if(duplicateImagingProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "Imaging");
                    put("existingProfileName", duplicateImagingProfileName );
                }});
            }

            String duplicateOcrProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.OCR_PROFILE);

            if(duplicateOcrProfileName.length() > 0)
            {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>()
                {{
                    put("existingProfileType", "OCR");
                    put("existingProfileName", duplicateOcrProfileName );
                }});
            }

            if(originalExecutionProfile.getNuixProfiles() != null)
            {
                originalExecutionProfile.setNuixProfiles(mergeProfiles(originalNuixProfiles, updatedNuixProfiles));
            }

            originalExecutionProfile.setNuixProfiles(updatedNuixProfiles);
        }

        // Additional files are checked as on add, except that the size check runs only when the
        // resolved file has data.
        if(executionProfileModel.getAdditionalFiles() != null)
        {
            Map<String, String> originalAdditionalFiles = originalExecutionProfile.getAdditionalFiles();
            Map<String, String> updatedAdditionalFiles = executionProfileModel.getAdditionalFiles();

            String[] builtInFileParameters = {"{last_metadata_export_file}", "{last_report_file}"};
            Set<String> fileNames = new HashSet<>();
            for(String parameterName : updatedAdditionalFiles.keySet())
            {
                FileLibraryFile additionalFile = schedulerApplication.getFileLibraryResource().resolveFileId(updatedAdditionalFiles.get(parameterName));

                boolean isBuiltInParameter = Arrays.asList(builtInFileParameters).contains(parameterName);

                if(isBuiltInParameter)
                {
                    return ExceptionUtils.toResponse("parameterNameNotAllowed", new HashMap<String, String>()
                    {{
                        put("existingParameter", parameterName);
                    }});
                }

                if(!fileNames.add(additionalFile.getName()))
                {
                    return ExceptionUtils.toResponse("duplicateFileName", new HashMap<String, String>()
                    {{
                        put("fileName", additionalFile.getName());
                    }});
                }

                if(additionalFile.getData() != null)
                {
                    byte[] fileData = FileUtils.decodeFileData(additionalFile.getData());

                    long fileSize = fileData.length;
                    if (fileSize > schedulerApplication.getConfiguration().getLibraryFileMaxSize())
                    {
                        return ExceptionUtils.toResponse("additionalFileTooLarge");
                    }
                }
            }

            // Keeps the stored file for any parameter sent with a null value and drops parameters
            // missing from the request; mergeProfiles shows a worked example.
            Map<String,String> merged = mergeProfiles(originalAdditionalFiles, updatedAdditionalFiles);
            originalExecutionProfile.setAdditionalFiles(merged);
        }

        // Clears any previous error before the password check below, which may set a new one.
        originalExecutionProfile.getStatus().reset();

        if (executionProfileModel.getNuixEngineFolder() != null)
        {
            originalExecutionProfile.setNuixEngineFolder(executionProfileModel.getNuixEngineFolder());
        }

        if (executionProfileModel.getJavaFolder() != null)
        {
            originalExecutionProfile.setJavaFolder(executionProfileModel.getJavaFolder());
        }

        if (executionProfileModel.getSchedulerUrl() != null)
        {
            originalExecutionProfile.setSchedulerUrl(executionProfileModel.getSchedulerUrl());
        }

        // Workflow parameters: the submitted map replaces the stored one, so any parameter missing
        // from the request is removed, while a parameter sent with a null value keeps its old
        // value.
        if (executionProfileModel.getWorkflowParameters() != null)
        {
            Map<String, String> originalWorkflowParameters = originalExecutionProfile.getWorkflowParameters();
            LinkedHashMap<String, String> updatedWorkflowParameters = executionProfileModel.getWorkflowParameters();

            // The loop runs over a copy of the keys because put may add a normalised key to the
            // map being iterated, which would otherwise make the iterator fail.
            for (String parameterName : new ArrayList<>(updatedWorkflowParameters.keySet()))
            {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);

                // If there's no concrete value, use the previous one...
                String parameterValue = updatedWorkflowParameters.get(normalizedParameterName);
                if (parameterValue == null)
                {
                    updatedWorkflowParameters.put(normalizedParameterName, originalWorkflowParameters.get(parameterName));
                }
            }

            // Built-in names are rejected after the fill-in, against the final set of keys.
            Response errorResponse = schedulerApplication.getLibraryResource().verifyNoBuiltInParameters(updatedWorkflowParameters.keySet());
            if (errorResponse != null)
            {
                return errorResponse;
            }

            originalExecutionProfile.setWorkflowParameters(updatedWorkflowParameters);
        }

        if (executionProfileModel.getNotificationRuleIds() != null)
        {
            originalExecutionProfile.setNotificationRuleIds(executionProfileModel.getNotificationRuleIds());
        }

        // A username without a password does not fail the request; the profile is saved with an
        // error status asking for the password again.
        if (originalExecutionProfile.getEngineAccountUsername() != null && originalExecutionProfile.getEngineAccountUsername().length() > 0)
        {
            if (originalExecutionProfile.getEngineAccountPassword() == null || originalExecutionProfile.getEngineAccountPassword().length() == 0)
            {
                originalExecutionProfile.getStatus().setError(iu.getString("ExecutionProfile.ReenterPassword"));
            }
        }

        // Re-runs the protected-parameter rule on the merged profile, so the check applies to the
        // values that will be saved, not just the request body.
        Set<String> protectedParameterNames = new HashSet<>();
        for (String param : originalExecutionProfile.getWorkflowParameters().keySet())
        {
            StaticParameter staticParameter = new StaticParameter(param, "");
            if (staticParameter.getEffectiveParameterType() == ParameterType.TEXT_PROTECTED)
            {
                protectedParameterNames.add(param);
            }
        }

        if(protectedParameterNames.size() > 0){
            Set<String> executionProfileRequiredParameters = getExecutionProfileRequiredParameters(originalExecutionProfile, false);
            if (executionProfileRequiredParameters.size() > 0)
            {
                for (String parameterName : executionProfileRequiredParameters)
                {
                    if (protectedParameterNames.contains(parameterName))
                    {
                        return ExceptionUtils.toResponse("executionProfileInvalidRequiredParameter", new HashMap<String, String>()
                        {{
                                put("parameterName", parameterName);
                            }}, Response.Status.BAD_REQUEST);
                    }
                }
            }
        }

        // The same update-then-insert pattern as on add.
        if (schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(originalExecutionProfile) == 0)
        {
            schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(originalExecutionProfile);
        }

        executionProfileModel.setSchedulerCertFingeprint(schedulerApplication.getConfiguration().getLoopbackFingerprint());

        ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalExecutionProfile);
        // A modified event carrying the updated profile as seen with this user's permissions.
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_MODIFIED, eventResult, user.getName());
        trackExecutionProfileUtilization(originalExecutionProfile);
        ExecutionProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalExecutionProfile);
        //mask parameters that are secure
        Map<String, String> workflowParameters = result.getWorkflowParameters();
        // Values of masked or protected parameters are set to null in the response, so secret
        // values are not sent back to the client.
        for (String workflowParameterName : workflowParameters.keySet())
        {
            StaticParameter dummyParameter = new StaticParameter(workflowParameterName, "");
            if (dummyParameter.isEffectiveTypeMaskedOrProtected())
            {
                workflowParameters.put(workflowParameterName,null);
            }
        }
        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Persists a profile for other server code without permission checks, validation or a webhook
     * event, using the same update-then-insert pattern. It also sets the fingerprint and resets
     * the version and the cache key.
     */
    public void updateExecutionProfileInternal(ExecutionProfileModel executionProfile)
    {
        if (schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(executionProfile) == 0)
        {
            schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(executionProfile);
        }

        executionProfile.setSchedulerCertFingeprint(schedulerApplication.getConfiguration().getLoopbackFingerprint());
        resetVersion();

        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
    }

    /**
     * <p> Delete the Execution Profile with the specified ID.</p>
     *
     * @param executionProfileId - The ID of the Execution Profile to delete.
     * @return Response
     */
    @Operation(
        tags = "Resources",
        operationId = "DeleteExecutionProfile",
        summary = "Delete Execution Profile",
        description = "Delete the execution profile with the specified ID",
        responses = {
            @ApiResponse(
                description = "The deletion status",
                content = @Content(
                    schema = @Schema(implementation = ResponseStatus.class)
                )
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Cannot find the execution profile with the specified ID"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}")
    @DELETE
    public Response deleteExecutionProfile(
        @Parameter(hidden = true)
        @Auth BearerUser user,
        @Parameter(description = "The ID of the execution profile to delete")
        @PathParam("executionProfileId") String executionProfileId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), executionProfileId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Removing first and testing the result makes the lookup and the removal one step. The
        // store row is deleted only when the id was present in the map.
        ExecutionProfileModel deletedExecutionProfile = executionProfiles.remove(executionProfileId);

        if (deletedExecutionProfile == null)
        {
            return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                put("executionProfileId", executionProfileId);
            }}, Response.Status.NOT_FOUND);
        }
        else
        {
            // Only this profile's row is deleted. Profiles whose reference points at this id are
            // left in place; deleteDuplicateExecutionProfiles removes those.
            schedulerApplication.getSchedulerConfigurationDao().deleteExecutionProfile(executionProfileId);
        }

        // The removed object still supplies the event data after it has left the map.
        ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedExecutionProfile);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_DELETED, eventResult, user.getName());
        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("executionProfileDeleted")).build();
    }

    /**
     * Duplicate an execution profile for each nuix installation found on the system
     *
     * @param user the authenticated user object from Bearer token
     * @param executionProfileId The id of the execution profile to reference
     * @param force Boolean flag indicating that the user wishes to duplicate new profiles (without this, only a confirmation message naming the scanned folder is returned)
     * @return response status
     */
    @Operation(
        tags = "Resources",
        operationId = "DuplicateExecutionProfile",
        summary = "Duplicate Execution Profile",
        description = "Duplicate the execution profile with the specified ID for each Nuix version on system",
        responses = {
            @ApiResponse(
                description = "Duplication Status",
                content = @Content(
                    schema = @Schema(implementation = ResponseStatus.class)
                )
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Cannot find the execution profile with the specified ID"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}/duplicate")
    @PUT
    public Response duplicateExecutionProfile(
            @Parameter(hidden = true)
            @Auth BearerUser user,
            @Parameter(description = "The ID of the execution profile to duplicate")
            @PathParam("executionProfileId") String executionProfileId,
            @QueryParam("force") boolean force)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), executionProfileId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        ExecutionProfileModel baseProfile = executionProfiles.get(executionProfileId);
        if (baseProfile == null)
        {
            return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                put("executionProfileId", executionProfileId);
            }}, Response.Status.NOT_FOUND);
        }

        // The install root is scanned only when the configured engine path is one of the two
        // standard locations, the Windows folder under Program Files or the Unix folder under
        // /opt. For those, the parent folder is scanned; for any other path the scan path stays
        // empty.
        String engineInstallScanPath = "";
        String engineInstallPath = schedulerApplication.getConfiguration().getNuixEnginePath();

        if(engineInstallPath.equalsIgnoreCase(SystemUtils.getProgramFilesDir() + "\\Nuix\\Nuix Engine"))
        {
            engineInstallScanPath = SystemUtils.getProgramFilesDir() + "\\Nuix";
        }
        else if(engineInstallPath.equalsIgnoreCase("/opt/nuix/engine"))
        {
            engineInstallScanPath = "/opt/nuix/";
        }

        // Without force nothing is changed: the response only names the folder that would be
        // scanned, so the client can ask for confirmation.
        if (!force)
        {
            Map<String, String> values = new HashMap<>();
            values.put("folder", engineInstallScanPath);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("propagateAllNuixVersions", values)).build();
        }


        // Duplicates always hang off the original. If the given profile is itself a duplicate and
        // its source still exists, the source becomes the base. If the source is gone, referenceId
        // keeps the old reference while the duplicate stays the base.
        String referenceId = "";
        // If we've been given a duplicate profile as the profile to duplicate, duplicate from the original profile
        if (baseProfile.getReference() != null)
        {
            referenceId = baseProfile.getReference();
            ExecutionProfileModel referenceProfile = executionProfiles.get(referenceId);
            if (referenceProfile != null)
            {
                baseProfile = referenceProfile;
                referenceId = baseProfile.getId();
            }
        }
        else
        {
            referenceId = baseProfile.getId();
        }

        // Try to determine what part of profile name is version information so that we can substitute with different
        // version number appropriately
        String cloneSafeProfileName = "";
        // Matches any name holding at least one digit, such as "Default 9.10". Such names are
        // assumed to already contain a version, which is swapped for {version} below.
        if (baseProfile.getName().matches("[^\\d]*\\d.*"))
        {
            // A profile name containing a digit may already include the version
            String engineVersion = null;
            // The version comes from the profile's reference version or, failing that, from the
            // engine folder's own name.
            if (baseProfile.getReferenceVersion() != null && !baseProfile.getReferenceVersion().isEmpty())
            {
                engineVersion = baseProfile.getReferenceVersion();
            }
            else if (baseProfile.getNuixEngineFolder() != null && !baseProfile.getNuixEngineFolder().isEmpty())
            {
                // Splits the folder name around the case-insensitive engine marker, which allows
                // one optional character between its two words. Only a two-part result is used,
                // and the part after the marker is taken as the version.
                String[] engineSplit = new File(baseProfile.getNuixEngineFolder()).getName().split("(?i)Nuix.?Engine");
                if (engineSplit.length == 2)
                {
                    engineVersion = engineSplit[1];
                }
            }

            if (engineVersion == null || engineVersion.isEmpty())
            {
                // With no known version, the template becomes the name plus " ({version})", so
                // "Prod 2" gives "Prod 2 ({version})".
                cloneSafeProfileName = baseProfile.getName() + " ({version})";
            }
            else
            {
                // Drops one leading separator from the version. "_9.10" becomes "9.10", while
                // "9.10" and a one-character version stay as they are.
                if (!Character.isAlphabetic(engineVersion.charAt(0)) && !Character.isDigit(engineVersion.charAt(0)) && engineVersion.length() >= 2)
                {
                    engineVersion = engineVersion.substring(1);
                }
                // Replaces every occurrence of the version in the name. "Default 9.10" with
                // version "9.10" becomes "Default {version}", and installation version "9.12"
                // later yields "Default 9.12".
                cloneSafeProfileName = baseProfile.getName().replace(engineVersion, "{version}");
            }
        }
        else
        {
            // A name without digits gets the version appended: "Default" gives the template
            // "Default {version}".
            cloneSafeProfileName = baseProfile.getName() + " {version}";
        }

        // Update any duplicates that already exist
        Set<String> existingProfileVersions = new HashSet<>();
        // Refreshes every existing duplicate of this source. Each one is replaced by a fresh clone
        // of the base that keeps the duplicate's own id, engine folder, reference and version,
        // with its name rebuilt from the template. The raw versions are recorded so the scan below
        // does not duplicate them again.
        for (ExecutionProfileModel model:executionProfiles.values())
        {
            if (model.getReference() != null && model.getReference().equals(referenceId))
            {
                existingProfileVersions.add(model.getReferenceVersion());

                ExecutionProfileModel clonedObject = baseProfile.clone();
                clonedObject.setId(model.getId());

                String engineVersion = model.getReferenceVersion();
                if (engineVersion != null && !engineVersion.isEmpty() && !Character.isAlphabetic(engineVersion.charAt(0)) && !Character.isDigit(engineVersion.charAt(0)) && engineVersion.length() >= 2)
                {
                    engineVersion = engineVersion.substring(1);
                }
                clonedObject.setName(cloneSafeProfileName.replace("{version}", engineVersion));

                clonedObject.setNuixEngineFolder(model.getNuixEngineFolder());
                clonedObject.setReference(model.getReference());
                clonedObject.setReferenceVersion(model.getReferenceVersion());

                // The refreshed clone replaces the old object in the map and is saved through
                // updateExecutionProfile only, with no insert fallback.
                executionProfiles.put(clonedObject.getId(), clonedObject);
                schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(clonedObject);
            }
        }

        // Scan for installations that have no duplicate yet
        File[] nuixInstallations = (new File(engineInstallScanPath)).listFiles();
        if(nuixInstallations == null)
        {
            return ExceptionUtils.toResponse("cannotDuplicate");
        }

        Set<String> profileVersionsAdded = new HashSet<>();
        // A folder counts as an installation only if it has all four subfolders bin, lib, doc and
        // user-data. Extra entries do not matter.
        Set<String> validSubFolders = new HashSet<>(Arrays.asList("bin", "lib", "doc", "user-data"));
        for(File nuixFolder: nuixInstallations)
        {
            String[] engineFolder = nuixFolder.getName().split("(?i)Nuix.?Engine");
            if(engineFolder.length == 2)
            {
                // The version is taken trimmed but before the separator is stripped, which is the
                // same form stored as the reference version and compared against existing
                // duplicates.
                String engineVersion = engineFolder[1].trim();

                // Skip the installation folder the base execution profile already uses
                if(baseProfile.getNuixEngineFolder() != null && nuixFolder.getAbsolutePath().equals(baseProfile.getNuixEngineFolder()))
                {
                    continue;
                }

                if(!isValidNuixEngineInstallation(nuixFolder, validSubFolders))
                {
                    continue;
                }

                if (existingProfileVersions.contains(engineVersion))
                {
                    // An execution profile for this version already exists
                    continue;
                }

                // The clone gets a new random id, this installation's folder and the link back to
                // the source, so later duplicate calls refresh it.
                ExecutionProfileModel clonedExecutionProfile = baseProfile.clone();
                clonedExecutionProfile.setReferenceVersion(engineVersion);
                clonedExecutionProfile.setId(UidUtils.getRandom());
                clonedExecutionProfile.setNuixEngineFolder(nuixFolder.getAbsolutePath());
                clonedExecutionProfile.setReference(referenceId);

                // Exclude character which commonly precedes the engine version in the name
                if (!Character.isAlphabetic(engineVersion.charAt(0)) && !Character.isDigit(engineVersion.charAt(0)) && engineVersion.length() >= 2)
                {
                    engineVersion = engineVersion.substring(1);
                }

                String versionedProfileName = cloneSafeProfileName.replace("{version}", engineVersion);
                // Skips an installation whose rebuilt name equals the base's name, for example
                // when the template had no {version} to fill because the name did not contain the
                // detected version text.
                if(baseProfile.getName().equals(versionedProfileName))
                {
                    continue;
                }

                clonedExecutionProfile.setName(versionedProfileName);

                // The map receives its own clone, separate from the object passed to the store and
                // to the webhook event.
                ExecutionProfileModel clonedExecutionProfileModel = clonedExecutionProfile.clone();

                executionProfiles.put(clonedExecutionProfileModel.getId(), clonedExecutionProfileModel);
                schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(clonedExecutionProfile);

                clonedExecutionProfile.setSchedulerCertFingeprint(schedulerApplication.getConfiguration().getLoopbackFingerprint());

                ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clonedExecutionProfile);
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_ADDED, eventResult, user.getName());
                // The stripped version is what is listed in the response message.
                profileVersionsAdded.add(engineVersion);
            }
        }

        Map<String, String> executionProfilesAdded = new HashMap<>();
        String translationKey = "";

        // Picks the message by count: 0 means only existing duplicates were refreshed, 1 uses the
        // singular form, and more uses the plural form.
        if(profileVersionsAdded.size() == 0)
            translationKey = "executionProfilesUpdated";
        else if(profileVersionsAdded.size() == 1)
            translationKey = "executionProfileDuplicatedSingle";
        else
            translationKey = "executionProfileDuplicated";

        // The versions come from a HashSet, so their order in the joined text is not fixed.
        executionProfilesAdded.put("versionList", String.join(", ", profileVersionsAdded));

        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(translationKey, executionProfilesAdded)).build();
    }

    /**
     * <p> Delete all duplicates of the Execution Profile with the specified ID.</p>
     *
     * @param executionProfileId - The ID of the Execution Profile whose duplicates to delete.
     * @return Response
     */
    @Operation(
        tags = "Resources",
        operationId = "DeleteDuplicateExecutionProfiles",
        summary = "Delete Duplicates of Execution Profile",
        description = "Delete duplicates of the execution profile with the specified ID",
        responses = {
            @ApiResponse(
                description = "The deletion status",
                content = @Content(
                    schema = @Schema(implementation = ResponseStatus.class)
                )
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Cannot find the execution profile with the specified ID"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}/duplicate")
    @DELETE
    public Response deleteDuplicateExecutionProfiles(
        @Parameter(hidden = true)
        @Auth BearerUser user,
        @Parameter(description = "The ID of the execution profile to duplicate")
        @PathParam("executionProfileId") String executionProfileId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
        {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), executionProfileId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        ExecutionProfileModel baseProfile = executionProfiles.get(executionProfileId);
        if (baseProfile == null)
        {
            return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                put("executionProfileId", executionProfileId);
            }}, Response.Status.NOT_FOUND);
        }

        String referenceId = "";
        Set<String> deletedVersions = new HashSet<>();

        // A profile with neither a reference nor a reference version is treated as the source, and
        // its own id is used. Otherwise its reference is used, so calling this on one duplicate
        // removes it and all its sibling duplicates. The source itself never matches, because its
        // reference is null.
        if(baseProfile.getReference() == null && baseProfile.getReferenceVersion() == null)
        {
            referenceId = baseProfile.getId();
        }
        else
        {
            referenceId = baseProfile.getReference();
        }

        // Iterates a snapshot copy, so removing entries from the live map inside the loop cannot
        // affect the iteration.
        Map<String, ExecutionProfileModel> existingExecutionProfiles = new ConcurrentHashMap<>(executionProfiles);

        for (ExecutionProfileModel model:existingExecutionProfiles.values())
        {
            if (model.getReference() != null && model.getReference().equals(referenceId))
            {
                // Each duplicate leaves the map and the store and raises its own deleted event.
                executionProfiles.remove(model.getId());
                schedulerApplication.getSchedulerConfigurationDao().deleteExecutionProfile(model.getId());

                ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, model);
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_DELETED, eventResult, user.getName());
                String version = model.getReferenceVersion();

                // Strips one leading separator for display, as in the duplicate endpoint: "_9.10"
                // becomes "9.10".
                if (!Character.isAlphabetic(version.charAt(0)) && !Character.isDigit(version.charAt(0)) && version.length() >= 2)
                {
                    version = version.substring(1);
                }

                deletedVersions.add(version);
            }
        }

        Map<String, String> executionProfileDuplicatesDeleted = new HashMap<>();
        String translationKey = "";

        // When nothing matched, an error message is returned, and the cache and version are left
        // alone since nothing changed.
        if(deletedVersions.size() == 0)
        {
            return ExceptionUtils.toResponse("executionProfileNoDuplicates");
        }
        else if (deletedVersions.size() == 1)
        {
            translationKey = "executionProfileDuplicateDeletedSingle";
        }
        else
        {
            translationKey = "executionProfileDuplicateDeleted";
        }

        executionProfileDuplicatesDeleted.put("deletedVersions", String.join(", ", deletedVersions));

        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(translationKey, executionProfileDuplicatesDeleted)).build();
    }

    /**
     * A path is an installation only when it is a directory whose entry names include every
     * required name. For example, a folder holding bin, lib and doc but no user-data is rejected.
     * Extra entries are allowed, and a listing that fails returns false.
     */
    private boolean isValidNuixEngineInstallation(File nuixInstallationFolder, Set<String> validSubFolders)
    {
        if(!nuixInstallationFolder.isDirectory())
        {
            return false;
        }

        File[] subFolders = nuixInstallationFolder.listFiles();
        Set<String> subFolderNames = new HashSet<>();

        if(subFolders == null)
        {
            return false;
        }

        for(File subFolder: subFolders)
        {
            subFolderNames.add(subFolder.getName());
        }

        return subFolderNames.containsAll(validSubFolders);
    }

    /**
     * Removes one notification rule id from every profile's rule list and writes every profile
     * back to the store, including those that never held the id. The version and the response
     * cache are not reset here.
     */
    public void removeNotificationRuleId(String notificationRuleId)
    {
        for (ExecutionProfileModel executionProfile:executionProfiles.values())
        {
            List<String> notificationRuleIds = executionProfile.getNotificationRuleIds();
            if (notificationRuleIds != null)
            {
                notificationRuleIds.remove(notificationRuleId);
            }

            schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(executionProfile);
        }
    }

    /**
     * Fills keys of updated that map to null with the original's value. Keys present only in
     * original are not added, and updated is changed in place. For example, original {a: 1, b: 2}
     * and updated {a: null, c: 3} give {a: 1, c: 3}. With a non-null original the result is a new
     * LinkedHashMap in updated's iteration order; with a null original, updated itself is
     * returned.
     */
    public Map<String,String> mergeProfiles(Map<String,String> original, Map<String,String> updated)
    {
        if(original != null)
        {
            original.forEach((key,value) -> {
                // computeIfAbsent calls this function for a key that is absent or mapped to null.
                // containsKey tells the two apart: a key mapped to null gets the original value,
                // while an absent key returns null and so no entry is added.
                updated.computeIfAbsent(key, n -> {
                    if(updated.containsKey(n)){
                        return value;
                    }
                    return null;
                });
            });
            return new LinkedHashMap<String, String>(updated);
        }
        return updated;
    }

    /**
     * Returns the {name} parameters the profile's own settings use but do not define, which must
     * be supplied from elsewhere. An unknown or null id gives an empty set.
     */
    public Set<String> getExecutionProfileRequiredParameters(String id)
    {
        ExecutionProfileModel executionProfileModel = getExecutionProfile(id);

        if (executionProfileModel == null)
            return new HashSet<>();

        return getExecutionProfileRequiredParameters(executionProfileModel, true);
    }

    /**
     * Collects {name} patterns from the log folder, command line and engine folder, joined into
     * one string. Null fields are skipped. With the flag set, names the profile defines are left
     * out.
     */
    public Set<String> getExecutionProfileRequiredParameters(ExecutionProfileModel executionProfileModel, boolean excludeExecutionProfileParameters)
    {
        Set<String> requiredParameters = new HashSet<>();
        // A copy of the profile's parameter names. This assumes the profile's workflow parameter
        // map is not null.
        Set<String> executionProfileParameters = new HashSet<>(executionProfileModel.getWorkflowParameters().keySet());
        String parameterText = "";
        if(executionProfileModel.getEngineLogFolder() != null)
        {
            parameterText += executionProfileModel.getEngineLogFolder();
        }
        if(executionProfileModel.getEngineCommandLineParameters() != null)
        {
            parameterText += executionProfileModel.getEngineCommandLineParameters();
        }
        if(executionProfileModel.getNuixEngineFolder() != null)
        {
            parameterText += executionProfileModel.getNuixEngineFolder();
        }

        // Matches only lowercase letters, digits and underscores between braces, so
        // {base_case_folder} counts but {Name} and {a-b} do not. For example,
        // "{base_case_folder}/logs" and "-Xmx{mem}" give {base_case_folder} and {mem}, or just
        // {mem} when excluding and the profile defines {base_case_folder}.
        Pattern parameterPattern = Pattern.compile("\\{[a-z0-9_]+\\}");
        Matcher matcher = parameterPattern.matcher(parameterText);

        while(matcher.find())
        {
            String parameterName = matcher.group().trim();
            if(excludeExecutionProfileParameters)
            {
                if(!executionProfileParameters.contains(parameterName))
                {
                    requiredParameters.add(matcher.group());
                }
            }
            else
            {
                requiredParameters.add(matcher.group());
            }
        }

        return requiredParameters;
    }

    /**
     * True when the text contains at least one {name} pattern of the same form used above.
     */
    private static boolean hasParameter(String text)
    {
        Pattern parameterPattern = Pattern.compile("\\{[a-z0-9_]+\\}");
        Matcher matcher = parameterPattern.matcher(text);
        return matcher.find();
    }

    /**
     * Records a profile in utilisation tracking. The profile id and name replace any earlier entry
     * in the utilisation store, and then a record batch with a random id and this single profile
     * is handed to the licence session to send asynchronously.
     */
    private void trackExecutionProfileUtilization(ExecutionProfileModel executionProfileModel)
    {
        com.ralravia.automate.utils.utilization.ExecutionProfile executionProfile = new com.ralravia.automate.utils.utilization.ExecutionProfile();
        executionProfile.setExecutionProfileId(executionProfileModel.getId());
        executionProfile.setExecutionProfileName(executionProfileModel.getName());
        schedulerApplication.getUtilizationDaoV2().replaceExecutionProfile(executionProfile);

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UidUtils.getRandom());
        Set<com.ralravia.automate.utils.utilization.ExecutionProfile> executionProfiles = new HashSet<>();
        utilizationRecords.setExecutionProfiles(executionProfiles);
        // The profile is added after the set is handed to the batch; the batch sees it if it keeps
        // that same set object.
        executionProfiles.add(executionProfile);

        schedulerApplication.getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
}
