package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.ParameterSource;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FileParameterUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FileParameterUtils.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Creates any file content file parameters passed from the job request
     *
     * @param workflowExecution The currently running execution
     * @param sessionParameters The parameters for the session
     * @param additionalFilesTempDirectory Directory used to store file content parameter files
     * @param fileParameters Map of FileLibraryFile Objects associated with the job request
     */
    public void createFileContentParameters(
            WorkflowExecution workflowExecution,
            List<Parameter> sessionParameters,
            Path additionalFilesTempDirectory,
            Map<String, FileLibraryFile> fileParameters){

        for (Parameter parameter : sessionParameters) {

            try{
                if (parameter.isFileContents()) {

                    // The value must be exactly "name:data". Any extra colon, such as in a path or
                    // in the data, gives more than two parts and the parameter is skipped.
                    String[] fileDataSplit = parameter.getValue().split(":");
                    if (fileDataSplit.length == 2){
                        FileLibraryFile additionalFile = new FileLibraryFile();
                        additionalFile.setName(fileDataSplit[0]);
                        additionalFile.setData(fileDataSplit[1]);

                        fileParameters.put(parameter.getName(), additionalFile);
                    }
                }
            } catch(Exception e) {
                LOGGER.error("Unable to write " + parameter.getName() + " file", e);
            }
        }
        // Files are written even when fileParameters already held entries before this call.
        if (fileParameters.size() > 0){
            this.createFiles(additionalFilesTempDirectory, fileParameters, workflowExecution);
        }
    }

    /**
     * Create files associated with the job request and assign as workflow parameters
     * @param additionalFilesDirectory Base directory used to store file content parameter files
     * @param fileParameters Map of FileLibraryFile Objects associated with the job request
     * @param workflowExecution Current running workflow execution
     */
    public void createFiles(Path additionalFilesDirectory, Map<String, FileLibraryFile> fileParameters, WorkflowExecution workflowExecution) {
        if (fileParameters == null || fileParameters.size() == 0){
            return;
        }

        // A single try wraps the whole loop, so the first failure, an unsafe name included, stops
        // every remaining file.
        try{
            for (String parameterName : fileParameters.keySet()){
                FileLibraryFile additionalFile = fileParameters.get(parameterName);
                File filePath = additionalFilesDirectory.resolve(additionalFile.getName()).toFile();

                Path baseDirPath = additionalFilesDirectory;

                Path userDirPath = Paths.get(additionalFile.getName());

                // Throws instead of returning false for an unsafe name, so the else branch never
                // runs.
                if (this.isSafePath(baseDirPath, userDirPath)) {
                    byte[] fileData = FileUtils.decodeFileData(additionalFile.getData());

                    boolean shouldCreateFile;
                    if (filePath.exists()) {
                        if (shouldReplace(filePath, fileData)) {
                            LOGGER.info("Replacing file: " + additionalFile.getName() + " at: " + filePath.getAbsolutePath());
                            workflowExecution.log(this.iu.getFormattedString("ExecutionProfileUtils.ReplacingFile", new Object[]{additionalFile.getName(), filePath.getAbsolutePath(), FormattingUtils.sizeToDisplaySize(fileData.length)}));
                            shouldCreateFile = true;
                        } else {
                            LOGGER.info("Existing file: " + additionalFile.getName() + " at: " + filePath.getAbsolutePath() + " is the same");
                            shouldCreateFile = false;
                        }
                    } else {
                        LOGGER.info("Creating file: " + additionalFile.getName() + " at: " + filePath.getAbsolutePath());
                        workflowExecution.log(this.iu.getFormattedString("ExecutionProfileUtils.CreatingFile", new Object[]{additionalFile.getName(), filePath.getAbsolutePath(), FormattingUtils.sizeToDisplaySize(fileData.length)}));
                        shouldCreateFile = true;

                        // Parent folders are only created for new files; an existing file already
                        // has them.
                        if (!filePath.getParentFile().exists()) {
                            filePath.getParentFile().mkdirs();
                        }
                    }

                    if (shouldCreateFile) {
                        this.writeFileToPath(filePath, fileData);
                    }

                    // The parameter is set to the absolute path even when the existing file was
                    // left unchanged.
                    workflowExecution.log(this.iu.getFormattedString("ExecutionProfileUtils.SettingFileParameter", new Object[]{parameterName, filePath.getAbsolutePath()}));
                    StaticParameter fileParameter = new StaticParameter(parameterName, filePath.getAbsolutePath());
                    fileParameter.setSource(ParameterSource.FILE);

                    workflowExecution.getExecutionContext().getSessionConfigParameters().put(fileParameter);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot create file", e);
            workflowExecution.log(e.getMessage(), LogLevel.ERROR);
        }
    }

    /**
     * Check whether an existing file should be replaced by the new data
     * @param existingFile The existing file to compare against
     * @param newFileData The bytes of the new file
     * @return True if the data of the existing file and new file differ; False otherwise
     */
    public boolean shouldReplace(File existingFile, byte[] newFileData) throws IOException {
        try {
            // Reads the whole existing file into memory to compare it byte for byte.
            byte[] existingFileData = org.apache.commons.io.FileUtils.readFileToByteArray(existingFile);
            return !Arrays.equals(existingFileData, newFileData);
        } catch (Exception e){
            LOGGER.error("Failed to read existing file: " + existingFile.getAbsolutePath(), e);
            throw new IOException(this.iu.getFormattedString("ExecutionProfileUtils.FailedToReadExisting", new Object[]{existingFile.getAbsolutePath(), e.getMessage()}));
        }
    }

    /**
     * Write a byte array to a path
     * @param safePath Path where the data will be written
     * @param fileData Byte array to write to the path
     */
    public void writeFileToPath(File safePath, byte[] fileData) throws IOException{
        try {
            org.apache.commons.io.FileUtils.writeByteArrayToFile(safePath, fileData);
        } catch (IOException e){
            LOGGER.error("Failed to create file", e);
            throw new IOException(this.iu.getFormattedString("ExecutionProfileUtils.FailedToCreate", new Object[]{safePath.getAbsolutePath(), e.getMessage()}));
        }
    }

    /**
     * Compares the base path with the filename to prevent file parameters from being set outside of the base path
     * @param baseDirPath Base path to compare with the filename would be relative to
     * @param userPath Filename combined with the base path to write the file to
     */
    public boolean isSafePath(Path baseDirPath, Path userPath) throws IOException{
        // Check if baseDirPath is an absolute path
        if(!baseDirPath.isAbsolute()) {
            LOGGER.error("Base path must be absolute");
            throw new IOException(this.iu.getFormattedString("ExecutionProfileUtils.FailedToCreateBasePathNotAbsolute", baseDirPath.toString()));
        }

        // Check if userPath itself is an absolute path
        if (userPath.isAbsolute()) {
            LOGGER.error("Filename cannot be an absolute path");
            throw new IOException(this.iu.getFormattedString("ExecutionProfileUtils.FailedToCreateNameAbsolute", userPath.toString()));
        }

        // Resolve userPath against baseDirPath and normalize the result
        Path resolvedPath = baseDirPath.resolve(userPath).normalize();

        // Check if the resolved path starts with the baseDirPath
        if (!resolvedPath.startsWith(baseDirPath)) {
            LOGGER.error("Could not set file parameter, filename escapes base path");
            throw new IOException(this.iu.getFormattedString("ExecutionProfileUtils.FailedToCreateNameNotSafe", userPath.toString()));
        }

        return true;
    }

}
