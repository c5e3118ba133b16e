/*
 * Runs the Configure Parameters step. startTriggered copies session values into the local
 * parameters and prompts for user parameters. It then writes file-backed static parameters under a
 * per-job temp folder and publishes the other parameters into the execution's custom parameters.
 * Finally it checks and logs each value. protectSensitiveParameters and
 * unProtectSensitiveParameters work as a pair keyed by parameter name: the first moves masked or
 * protected values into transient maps and nulls them on the parameters, and the second writes
 * them back. Library files given through setLibraryFiles are used only when startTriggered handles
 * LIBRARY_FILE parameters, so they must be set before the run.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.workflow.UserCancelledException;
import com.ralravia.automate.workflow.core.utils.general.DisplayConditionUtils;
import com.ralravia.automate.workflow.core.utils.general.FileParameterUtils;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents the Configure parameters operation in a workflow.
 *
 */
public class ConfigureParametersOperationImplementation extends ConfigureParametersOperation implements Serializable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureParametersOperation.class);

    /**
     * Kept separate from the user-parameter map so that the same name in both lists cannot
     * overwrite one value with the other.
     */
    private transient Map<String, String> sensitiveStaticParameters;

    private transient Map<String, String> sensitiveUserParameters;

    private transient FileParameterUtils fileParameterUtils;

    private transient Map<String, FileLibraryFile> libraryFiles;

    /**
     * How long to wait until a given regex is considered invalid
     */
    static private final long regexTimeoutMs = 5000;

    public ConfigureParametersOperationImplementation() {
        // Only the two maps are created here; fileParameterUtils is set in startTriggered, and
        // libraryFiles stays null until setLibraryFiles is called.
        this.sensitiveStaticParameters = new HashMap<>();
        this.sensitiveUserParameters = new HashMap<>();
    }

    @Override
    public void startTriggered() {
        List<StaticParameter> parameters = this.getAllParameters();

        fileParameterUtils = new FileParameterUtils();

        Parameters sessionParameters = executionContext.getSessionConfigParameters();
        // Put all session parameters into matching local parameters
        for (StaticParameter localParameter : parameters) {
            // Session values are matched to local parameters by name. If evaluation fails, a
            // warning is added and the local value is kept.
            Parameter sessionParameter = sessionParameters.get(localParameter.getName());
            if (sessionParameter != null) {
                try {
                    localParameter.setUserDisplayableValue(sessionParameter.getUserDisplayableValue());
                    localParameter.setValue(sessionParameter.getProtectedValue());
                } catch (ParameterException e) {
                    LOGGER.error("Cannot evaluate session parameter " + sessionParameter.getFriendlyNameAndName() + " value", e);
                    addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateJobParameter",
                            sessionParameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                }
            }
        }

        Parameters executionCustomParameters = executionContext.getExecutionCustomParameters();

        // A cancelled prompt sets the ERROR state, stores the exception and returns before
        // anything is published, validated or logged. trackFinished is then never called.
        if (this.userParameters.size() > 0) {
            /*
             * Need to ask user for parameter value
             */
            try {
                executionContext.workflowExecution.fireOnConfigurationPrompt(this);
            } catch (UserCancelledException e) {
                executionState = ExecutionState.ERROR;
                exception = e;
                return;
            }
        }

        String shortId = null;
        Path additionalFilesTempDirectory = null;
        // Display conditions are evaluated here. Both the publish loop and the log loop below read
        // getDisplayable from this result.
        parameters = DisplayConditionUtils.getInstance().evaluateDisplayableParameters(parameters, executionContext, regexTimeoutMs);

        try{
            // Files go under java.io.tmpdir/Automate/job-<shortId>/AdditionalFiles. If the short
            // ID cannot be evaluated, the first group of a random UUID is used instead, giving a
            // path such as .../job-3f2a9c1e/AdditionalFiles.
            shortId = executionContext.evalParameters("{job_id_short}", this);
            additionalFilesTempDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "Automate","job-"+shortId, "AdditionalFiles");
        } catch (ParameterException pe) {
            //If this somehow happens we just make up a random ID.
            LOGGER.error("Unable to parse short ID for job", pe);
            shortId = UUID.randomUUID().toString().split("-")[0];
            additionalFilesTempDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "Automate","job-"+shortId, "AdditionalFiles");
        }
        for (StaticParameter parameter : parameters) {
            if (!parameter.getDisplayCondition().getDisplayable()) {
                // Invisible parameters are skipped
                continue;
            }

            if (this.isStaticParameter(parameter)) {
                boolean isFileParameter = false;
                // A library file is written only when the map is set and the parameter's value is
                // one of its keys. The file is stored under the parameter's name.
                if (ParameterType.LIBRARY_FILE.equals(parameter.getParameterType()) &&
                    libraryFiles != null){
                    String fileLibraryFileId = parameter.getValue();
                    if (fileLibraryFileId != null && libraryFiles.containsKey(fileLibraryFileId)) {
                        FileLibraryFile file = libraryFiles.get(parameter.getValue());
                        Map<String, FileLibraryFile> tempFiles = new HashMap<>();
                        tempFiles.put(parameter.getName(), file);
                        fileParameterUtils.createFiles(additionalFilesTempDirectory, tempFiles,
                                executionContext.workflowExecution);
                        isFileParameter = true;
                    }
                }
                // The parameter is converted to the job API parameter model, and an empty file map
                // is passed in for the utility to work with.
                if (ParameterType.FILE_CONTENTS.equals(parameter.getParameterType())) {
                    List<com.ralravia.automate.utils.models.api.job.Parameter> tempParameters = new ArrayList<>();
                    com.ralravia.automate.utils.models.api.job.Parameter tempParameter = new com.ralravia.automate.utils.models.api.job.Parameter(parameter);
                    tempParameters.add(tempParameter);
                    Map<String, FileLibraryFile> fileParameters = new HashMap<>();
                    fileParameterUtils.createFileContentParameters(executionContext.workflowExecution, tempParameters,
                            additionalFilesTempDirectory, fileParameters);
                    isFileParameter = true;
                }

                // For file parameters, the value is replaced only by a non-empty evaluated result.
                // An evaluation error leaves the previous value in place. These parameters are not
                // put into the custom parameters here.
                if (isFileParameter) {
                    try {
                        String updatedValue = executionContext.evalParameters(parameter.getName(), this);
                        if (updatedValue != null && updatedValue.length() > 0) {
                            parameter.setValue(updatedValue);
                        }
                    } catch (ParameterException e) {
                    }
                } else {
                    executionCustomParameters.put(parameter);
                }

                this.trackParameter(parameter);
            } else {
                // Track and put user parameters value
                this.trackParameter(parameter);
                // User parameters are always tracked and published, with no file handling.
                executionCustomParameters.put(parameter);
            }
        }

        /*
         * Verify the values submitted
         */
        for (Parameter parameter : parameters) {
            try {
                String value = executionContext.evalProtectedParameter(parameter.getName());
                try {
                    parameter.checkIfValueIsValid(value, regexTimeoutMs);
                } catch (IllegalArgumentException e) {
                    this.addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                }
            } catch (ParameterException e) {
                LOGGER.error("Parameter " + parameter.getName() + " cannot be evaluated" + e);
                this.addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateParameter",
                        parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
            }
        }

        /*
         * Add execution log
         */
        for (StaticParameter parameter : parameters) {
            // Invisible parameters are not logged
            if (parameter.getDisplayCondition().getDisplayable()) {
                // Only masked values are logged. A user-displayable value is logged next to the
                // masked value, not in place of it.
                if (parameter.getUserDisplayableValue() != null) {
                    this.addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.UserDisplayableParameter", parameter.getFriendlyNameAndName(), parameter.getUserDisplayableValue(), parameter.getMaskedValue()));
                } else {
                    String maskedValue = parameter.getMaskedValue();
                    this.addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.Parameter", parameter.getFriendlyNameAndName(), maskedValue));
                }
            }
        }

        // Reached only if the prompt was not cancelled.
        this.trackFinished();
    }

    /**
     * Moves the values of masked or protected parameters into memory and clears them from the parameters
     *
     */
    public void protectSensitiveParameters() {
        //For static parameters
        for ( StaticParameter localParameter : this.staticParameters) {
            // Values are keyed by name, so a later parameter with the same name in the same list
            // replaces the earlier stored value. Each parameter's own value is then set to null.
            if (localParameter.isEffectiveTypeMaskedOrProtected()) {
                sensitiveStaticParameters.put(localParameter.getName(),
                        localParameter.getProtectedValue());
                localParameter.setValue(null);
            }
        }
        for ( StaticParameter localParameter : this.userParameters) {
            if (localParameter.isEffectiveTypeMaskedOrProtected()) {
                sensitiveUserParameters.put(localParameter.getName(),
                        localParameter.getProtectedValue());
                localParameter.setValue(null);
            }
        }

    }

    /**
     * Restores the values removed by protectSensitiveParameters
     *
     */
    public void unProtectSensitiveParameters() {
        //For static parameters
        for ( StaticParameter localParameter : this.staticParameters) {
            // The type is checked again at restore time. A parameter that is no longer masked or
            // protected, or that has no stored value, is left as it is.
            if (localParameter.isEffectiveTypeMaskedOrProtected() ){
                String value = sensitiveStaticParameters.get(localParameter.getName());
                if (value != null) {
                    localParameter.setValue(value);
                }
            }
        }

        // Uses the user map, so user values come back only to user parameters.
        for ( StaticParameter localParameter : this.userParameters) {
            if(localParameter.isEffectiveTypeMaskedOrProtected()){
                String value = sensitiveUserParameters.get(localParameter.getName());
                if (value != null) {
                    localParameter.setValue(value);
                }
            }
        }
    }

    @Override
    public void setLibraryFiles(Map<String, FileLibraryFile> libraryFiles) {
        // Overrides the parent's no-op and keeps the given map for startTriggered to look up file
        // IDs.
        this.libraryFiles = libraryFiles;
    }
}
