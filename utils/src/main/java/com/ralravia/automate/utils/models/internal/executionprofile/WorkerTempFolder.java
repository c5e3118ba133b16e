package com.ralravia.automate.utils.models.internal.executionprofile;

/**
 * The default temp folder paths if no paths are provided via workerTempFolder within an Execution Profile
 */
public enum WorkerTempFolder {
    /**
     * OTHER is chosen for every non-Windows system by ExecutionProfileModel.setDefaults.
     */
    OTHER("/var/tmp/nuix/automate/worker"),
    WINDOWS("C:\\Temp\\Nuix\\Automate\\Worker");

    private final String path;

    WorkerTempFolder(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }


}
