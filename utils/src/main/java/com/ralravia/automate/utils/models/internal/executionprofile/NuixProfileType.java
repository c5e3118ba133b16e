/*
 * Maps each kind of profile to its folder under the user data store, the file extension its files
 * use and a short lowercase type name.
 */
package com.ralravia.automate.utils.models.internal.executionprofile;

/**
 * Used to map different profile types and directories to a given type of profile.
 */
public enum NuixProfileType {
    /**
     * The arguments are, in order, the directory name, the extension and the type name.
     */
    CONFIGURATION_PROFILE("Configuration Profiles", ".npf", "configuration"),
    PRODUCTION_PROFILE("Production Profiles", ".xml", "production"),
    PROCESSING_PROFILE("Processing Profiles", ".xml", "processing"),
    METADATA_PROFILE("Metadata Profiles", ".profile", "metadata"),
    METADATA_IMPORT_PROFILE("Metadata Import Profiles", ".profile", "metadataimport"),
    PLAYBOOK("Playbooks", ".yml", "playbook"),
    IMAGING_PROFILE("Imaging Profiles", ".xml", "imaging"),
    OCR_PROFILE("OCR Profiles", ".xml", "ocr");

    private final String profileDirectory;
    private final String profileExtension;
    private final String type;

    NuixProfileType(String profileDirectory, String profileExtension, String type) {
        this.profileDirectory = profileDirectory;
        this.profileExtension = profileExtension;
        this.type = type;
    }

    /**
     * Wraps the directory name in the store path, so PLAYBOOK gives "/Stores/User
     * Data/Playbooks/".
     */
    public String getProfileDirectory() {
        return "/Stores/User Data/" + profileDirectory + "/";
    }

    public String getType() {
        return type;
    }

    public String getProfileExtension() {
        return profileExtension;
    }
}
