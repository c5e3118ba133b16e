/*
 * Holds the settings a workflow's configuration step carries: parameters, Nuix settings and
 * profile choices, passwords and keystores, and the source of parallel processing settings with
 * its local worker and broker values. The getDisplay methods compute display conditions from
 * current field values for the fields they are named after. getPrerequisites drops the business
 * edition requirement the base class may add.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.options.configuration.KeystoreFile;
import com.ralravia.automate.workflow.core.execution.options.configuration.NuixSettingsType;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.ralravia.automate.workflow.core.execution.options.configuration.PasswordSettingsType;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationOperation extends Operation {

    /**
     * Kept out of printable options, and getDisplayPlaceholders returns false for it.
     */
    @ExcludeFromPrintableOptions
    public List<Object[]> placeholders = new ArrayList<>();
    public boolean promptAtExecution;
    public List<StaticParameter> parameters;
    @ExcludeFromPrintableOptions
    public NuixSettingsType nuixSettingsType;
    public boolean useConfigurationProfile;
    public String profileFilePath;
    public boolean useProcessingProfile;
    public String processingProfileName;
    public List<Object[]> passwordList;
    public List<KeystoreFile> keystoreList;
    public String keyStoreFilePath;
    public boolean requireFilesInExecutionProfile;
    public String passwordFilePath;
    public PasswordSettingsType passwordSettingsType;
    /**
     * When this equals WORKFLOW, the workflowLocal values below are displayed; the workflowBroker
     * ones also need a broker workers count above 0.
     */
    public ParallelProcessingSettingsSource parallelProcessingSettingsSource;
    @ExcludeFromPrintableOptions
    public int workflowLocalWorkersCount;
    @ExcludeFromPrintableOptions
    public int workflowLocalWorkersMemoryMb;
    @ExcludeFromPrintableOptions
    public String workflowLocalWorkersTempFolder;
    @ExcludeFromPrintableOptions
    public String workflowBrokerIp;
    @ExcludeFromPrintableOptions
    public int workflowBrokerPort;
    @ExcludeFromPrintableOptions
    public int workflowBrokerWorkersCount;

    /**
     * Returns false regardless of the field's value, as getDisplayNuixSettingsType does.
     */
    public boolean getDisplayPlaceholders() {
        return false;
    }

    public boolean getDisplayNuixSettingsType() {
        return false;
    }

    public boolean getDisplayProfileFilePath() {
        return useConfigurationProfile;
    }

    public boolean getDisplayProcessingProfileName() {
        return useProcessingProfile;
    }

    public boolean getDisplayPasswordFilePath() {
        // Comparing with == against the enum constant gives false for a null type, so the path
        // stays hidden until a type is chosen.
        return passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE;
    }

    public boolean getDisplayWorkflowLocalWorkersCount() {
        // Calling equals on the constant keeps a null source from throwing; a null source simply
        // hides the field.
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
    }

    public boolean getDisplayWorkflowLocalWorkersMemoryMb() {
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
    }

    public boolean getDisplayWorkflowLocalWorkersTempFolder() {
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
    }

    public boolean getDisplayWorkflowBrokerIp() {
        // Example: source WORKFLOW with 0 broker workers hides the IP, the port and the count
        // field itself; with 4 workers, all three are shown.
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource)
                && workflowBrokerWorkersCount > 0;
    }

    public boolean getDisplayWorkflowBrokerPort() {
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource)
                && workflowBrokerWorkersCount > 0;
    }

    public boolean getDisplayWorkflowBrokerWorkersCount() {
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource)
                && workflowBrokerWorkersCount > 0;
    }

    @Override
    public String getOperationName() {
        return iu.getString("Configuration.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.CONFIGURATION;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // The removal below drops only the first equal string and leaves the list unchanged when
        // the message is absent.
        List<String> prerequisites = super.getPrerequisites(activity);

        // The Configuration operation does not require the business edition
        prerequisites.remove(iu.getString("AutomateLicenseResource.Info.OperationRequiresBusinessEdition"));

        return prerequisites;
    }
}
