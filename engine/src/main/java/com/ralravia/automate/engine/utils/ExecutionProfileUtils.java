package com.ralravia.automate.engine.utils;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.executionprofile.NuixProfileType;
import com.ralravia.automate.utils.nuix.ProfileTypeNuix;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.general.FileParameterUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Writes the Nuix profiles and additional files of an execution profile
 */
public class ExecutionProfileUtils {
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileUtils.class);
    private ExecutionProfileModel executionProfile;
    private Map<String, FileLibraryFile> libraryFiles;
    private FileParameterUtils fileParameterUtils;
    private String casePath;

    public ExecutionProfileUtils(ExecutionProfileModel executionProfile, String casePath){
        this.executionProfile = executionProfile;
        this.casePath = casePath;
        this.fileParameterUtils = new FileParameterUtils();
    }

    public ExecutionProfileUtils(ExecutionProfileModel executionProfile, Map<String, FileLibraryFile> libraryFiles, String casePath) {
        this.executionProfile = executionProfile;
        this.libraryFiles = libraryFiles;
        this.casePath = casePath;
        this.fileParameterUtils = new FileParameterUtils();
    }

    public ExecutionProfileUtils() {
        this.fileParameterUtils = new FileParameterUtils();
    }

    /**
     * Returns the first duplicate found in the input list. If no duplicates are
     * found and empty string is returned.
     *
     * @param list
     *            List to search for duplicates
     * @return The duplicated value or an empty string if none are found
     */
    public String isUnique(Set<String> list) {
        if (list != null) {
            Set<String> set = new HashSet<String>();
            for (String item : list) {
                if (!set.add(item)) {
                    return item;
                }
            }
        }
        return "";
    }

    /**
     * Returns the first duplicate file name found in the input list for the
     * specified type. If no duplicates are found an empty string is returned.
     *
     * @param list
     *            List of File IDs to check for duplicate file names
     * @param existingFiles
     *            Map of existing file library files to check against
     * @param type
     *            LibraryNuixFileType to filter by (only check this type for
     *            duplicates)
     * @return The duplicated file name or an empty string if none are found
     */
    public String isUnique(Set<String> list, Map<String, FileLibraryFile> existingFiles, LibraryNuixFileType type) {
        if (list != null && existingFiles != null) {
            Set<String> set = new HashSet<String>();
            for (String item : list) {
                FileLibraryFile file = existingFiles.get(item);
                if (file.getNuixFileType() == type && !set.add(file.getName())) {
                    return file.getName();
                }
            }
        }
        return "";
    }

    /**
     * Any profile type not listed here becomes CUSTOM_FILE, so filterProfiles then selects custom
     * files for it.
     */
    private LibraryNuixFileType convertType(NuixProfileType type) {
        switch (type) {
            case CONFIGURATION_PROFILE:
                return LibraryNuixFileType.CONFIGURATION_PROFILE;
            case PRODUCTION_PROFILE:
                return LibraryNuixFileType.PRODUCTION_PROFILE;
            case PROCESSING_PROFILE:
                return LibraryNuixFileType.PROCESSING_PROFILE;
            case METADATA_PROFILE:
                return LibraryNuixFileType.METADATA_PROFILE;
            case METADATA_IMPORT_PROFILE:
                return LibraryNuixFileType.METADATA_IMPORT_PROFILE;
            case PLAYBOOK:
                return LibraryNuixFileType.PLAYBOOK;
            case IMAGING_PROFILE:
                return LibraryNuixFileType.IMAGING_PROFILE;
            case OCR_PROFILE:
                return LibraryNuixFileType.OCR_PROFILE;
            default:
                return LibraryNuixFileType.CUSTOM_FILE;
        }
    }

    /**
     * Keys are file names, so two files of the same type with the same name collapse into one
     * entry, and the last one iterated wins. With removeExtension, only the part after the last
     * dot is dropped, e.g. "a.b.xml" becomes "a.b".
     */
    private Map<String, String> filterProfiles(NuixProfileType typeFilter, boolean removeExtension) {
        Map<String, String> filteredProfiles = new HashMap<String, String>();
        LibraryNuixFileType type = convertType(typeFilter);
        if (libraryFiles != null) {
            for (FileLibraryFile file : libraryFiles.values()) {
                // Filter by the specified type
                if (file.getNuixFileType() == type) {
                    String fileName = file.getName();
                    if (fileName.contains(".") && removeExtension) {
                        fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                    }
                    filteredProfiles.put(fileName, file.getData());
                }
            }
        }

        return filteredProfiles;
    }

    /**
     * Groups the Nuix profiles of the execution profile by their ProfileTypeNuix.
     *
     * @return A map of ProfileTypeNuix to the profile names (file names
     *         without extension)
     */
    private Map<ProfileTypeNuix, Set<String>> getFileLibraryNuixProfiles() {
        Map<ProfileTypeNuix, Set<String>> typeToProfileNames = new HashMap<>();
        if (libraryFiles != null && executionProfile != null && executionProfile.getNuixProfiles() != null) {
            // Ids are looked up in libraryFiles without a null check, so each Nuix profile id must
            // be present there. File types with no ProfileTypeNuix are left out of the result.
            for (String fileLibraryFileId : executionProfile.getNuixProfiles().keySet()) {
                FileLibraryFile executionProfileFile = libraryFiles.get(fileLibraryFileId);
                String fileName = FilenameUtils.removeExtension(executionProfileFile.getName());
                ProfileTypeNuix profileTypeNuix = ProfileTypeNuix.getProfileTypeFromFileType(executionProfileFile.getNuixFileType());

                if (profileTypeNuix != null) {
                    Set<String> profileNames = typeToProfileNames.computeIfAbsent(profileTypeNuix, k -> new HashSet<>());
                    profileNames.add(fileName);
                }
            }
        }
        return typeToProfileNames;
    }

    /**
     * Maps the additional file keys of the execution profile to their file
     * library files.
     *
     * @return Map of additional file keys to file library files; empty if no
     *         library files are set
     */
    private Map<String, FileLibraryFile> getAdditionalFiles() {
        // When libraryFiles is set, ids not found in it are stored with a null value, not dropped.
        // Additional files must be non-null if libraryFiles is set.
        Map<String, String> additionalFiles = executionProfile.getAdditionalFiles();
        Map<String, FileLibraryFile> files = new HashMap<String, FileLibraryFile>();
        if (libraryFiles != null) {
            for (Map.Entry<String, String> entry : additionalFiles.entrySet()) {
                files.put(entry.getKey(), libraryFiles.get(entry.getValue()));
            }
        }
        return files;
    }

    /**
     * Creates the Nuix profiles (Configuration, Imaging, Metadata, Metadata
     * Import, OCR, Processing, Production) in their profile directories under
     * the case path.
     *
     * @param workflowExecution
     *            Workflow execution that this method will be running under
     */
    public void createNuixProfiles(WorkflowExecution workflowExecution) {
        // The map read here only gates the work. The profiles written come from libraryFiles
        // filtered by type, including library files not listed in the execution profile, and
        // extensions are kept in the written file names.
        Map<String, String> nuixProfiles = executionProfile.getNuixProfiles();
        if (nuixProfiles != null) {

            createProfiles(casePath, filterProfiles(NuixProfileType.CONFIGURATION_PROFILE, false), NuixProfileType.CONFIGURATION_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.IMAGING_PROFILE, false), NuixProfileType.IMAGING_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.METADATA_PROFILE, false), NuixProfileType.METADATA_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.METADATA_IMPORT_PROFILE, false), NuixProfileType.METADATA_IMPORT_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.OCR_PROFILE, false), NuixProfileType.OCR_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.PROCESSING_PROFILE, false), NuixProfileType.PROCESSING_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.PRODUCTION_PROFILE, false), NuixProfileType.PRODUCTION_PROFILE, workflowExecution);
        }
    }

    /**
     * Gets the custom Nuix profile names grouped by profile type. Without Nuix
     * profiles, each main type maps to an empty set.
     * 
     * @return A map of profile types to their profile names
     */
    public Map<ProfileTypeNuix, Set<String>> getNuixProfileList() {
        Map<ProfileTypeNuix, Set<String>> profiles = new HashMap<>();
        // A non-null but empty profile map gives an empty result, not the six empty sets below, so
        // callers cannot rely on every type being present.
        if (executionProfile != null && executionProfile.getNuixProfiles() != null) {
            profiles = getFileLibraryNuixProfiles();
        } else {
            profiles.put(ProfileTypeNuix.CONFIGURATION, new HashSet<>());
            profiles.put(ProfileTypeNuix.OCR, new HashSet<>());
            profiles.put(ProfileTypeNuix.IMAGING, new HashSet<>());
            profiles.put(ProfileTypeNuix.PROCESSING, new HashSet<>());
            profiles.put(ProfileTypeNuix.METADATA, new HashSet<>());
            profiles.put(ProfileTypeNuix.PRODUCTION, new HashSet<>());
        }

        return profiles;
    }

    /**
     * Creates the additional files of the execution profile
     *
     * @param workflowExecution
     *            Workflow execution that this method will be running under
     * @param additionalFilesTempDirectory
     *            Path to the temp directory for this session
     */
    public void createAdditionalFiles(WorkflowExecution workflowExecution, Path additionalFilesTempDirectory) {
        fileParameterUtils.createFiles(additionalFilesTempDirectory, getAdditionalFiles(), workflowExecution);
    }

    /**
     * Creates file parameters for the specified execution profile
     *
     * @param workflowExecution
     *            Workflow execution that this method will be running under
     * @param sessionParameters
     *            List of session parameters
     * @param additionalFilesTempDirectory
     *            Path to the temp directory for this session
     */
    public void createFileParameters(WorkflowExecution workflowExecution, List<Parameter> sessionParameters, Path additionalFilesTempDirectory) {
        Map<String, FileLibraryFile> fileParameters = new HashMap<String, FileLibraryFile>();
        // Exceptions are caught per parameter, so one bad parameter is logged and the rest are
        // still collected. A null libraryFiles is caught the same way for each file parameter, and
        // no file parameters are collected.
        for (Parameter parameter : sessionParameters) {
            try {
                if (parameter.isFile() && libraryFiles.get(parameter.getValue()) != null) {
                    fileParameters.put(parameter.getName(), libraryFiles.get(parameter.getValue()));
                }
            } catch (Exception e) {
                LOGGER.error("Unable to write " + parameter.getName() + " file", e);
            }
        }

        fileParameterUtils.createFileContentParameters(workflowExecution, sessionParameters, additionalFilesTempDirectory, fileParameters);
    }

    private void createProfiles(String casePath, Map<String, String> profiles, NuixProfileType profileType, WorkflowExecution workflowExecution) {
        if (profiles == null || profiles.size() == 0) {
            return;
        }

        // One exception stops every remaining profile of this type; it is only logged to the
        // workflow, and the other types are still attempted by the caller.
        try {
            Path profilesDirectory = Paths.get(casePath, profileType.getProfileDirectory());
            for (String profileName : profiles.keySet()) {
                File profilePath = profilesDirectory.resolve(profileName).toFile();
                Path userDirPath = Paths.get(profileName);
                // A profile name that resolves outside the profile directory is skipped without
                // being logged.
                if (fileParameterUtils.isSafePath(profilesDirectory, userDirPath)) {
                    byte[] fileData = FileUtils.decodeFileData(profiles.get(profileName));
                    boolean shouldCreateProfile;
                    if (profilePath.exists()) {
                        // A rewrite happens only when shouldReplace reports a difference, so an
                        // identical existing profile is left untouched.
                        if (fileParameterUtils.shouldReplace(profilePath, fileData)) {
                            LOGGER.info("Replacing profile: " + profileName + " at: " + profilePath.getAbsolutePath());
                            workflowExecution.log(iu.getFormattedString("ExecutionProfileUtils.ReplacingProfile", profileType.getType(), profileName));
                            shouldCreateProfile = true;
                        } else {
                            LOGGER.info("Existing Profile: " + profileName + " at: " + profilePath.getAbsolutePath() + " is the same");
                            shouldCreateProfile = false;
                        }
                    } else {
                        LOGGER.info("Creating profile: " + profileName + " at: " + profilePath.getAbsolutePath());
                        workflowExecution.log(iu.getFormattedString("ExecutionProfileUtils.CreatingProfile", profileType.getType(), profileName));
                        shouldCreateProfile = true;
                        // The parent directory is created only for new profiles, since an existing
                        // file already has one. The result of mkdirs is not checked, and a failed
                        // write lands in the catch below.
                        if (!profilePath.getParentFile().exists()) {
                            profilePath.getParentFile().mkdirs();
                        }
                    }
                    if (shouldCreateProfile) {
                        fileParameterUtils.writeFileToPath(profilePath, fileData);
                    }
                }
            }
        } catch (Exception e) {
            workflowExecution.log(e.getMessage(), LogLevel.ERROR);
        }
    }
}
