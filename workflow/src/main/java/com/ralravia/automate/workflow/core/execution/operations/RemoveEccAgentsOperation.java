/*
 * Holds the form-editable settings for removing ECC agents: which computers to target,
 * credentials, the uninstall command template, retry and timeout. The class annotations lay out
 * the form. A radio group offers three target sources, each enabling its own input. A row pairs
 * the retry checkbox with its count, and a group gathers the deployment settings. The class also
 * declares the two output parameters that receive removed and failed computer names. The
 * constructor sets defaults, and getPrerequisites checks that the workflow and the chosen source
 * have what removal needs. The implementation subclass carries out the removal.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The three boolean fields below are this group's values; choosing the file or list option enables
 * the component named beside it.
 */
@FormFieldRadioButtonGroup(name = "useComputersFileRadioButtonGroup", componentType = FieldComponentType.RADIO_BUTTON_CHECKBOX_GROUP, values = {
        @RadioButtonValue(value = "useDeployedComputers"),
        @RadioButtonValue(value = "useComputerNamesFile", component = "computerNamesFileLocation"),
        @RadioButtonValue(value = "useComputerNamesList", component = "computerNames")})
@FormFieldRow(name = "retryCommandRow", children = {"retryRunningCommandIfFails", "retryCount"})
@FormFieldGroup(
        name = "deploymentSettingsGroup",
        children = {"username", "password", "uninstallCommand", "retryCommandRow", "timeout"}
)
@OperationMetadata(alias = OperationAlias.REMOVE_ECC_AGENTS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "ECC"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationParameters({
        // Parameters filled after execution with the names that were removed and the names that
        // failed.
        @OperationParameter(label = "computerNames", parameter = "{ecc_removed_computer_names}"),
        @OperationParameter(label = "failedComputerNames", parameter = "{ecc_failed_computer_names}")
})
public class RemoveEccAgentsOperation extends EccOperation {
    @FormField
    public boolean useDeployedComputers;

    @FormField
    public boolean useComputerNamesFile;

    @FormField
    public boolean useComputerNamesList;

    @FormField(enableOn = {@OnField(name = "useComputerNamesList")})
    @ExcludeFromPrintableOptions
    public List<String> computerNames;

    @FormField(enableOn = {@OnField(name = "useComputerNamesFile")})
    public String computerNamesFileLocation;

    @FormField(required = false)
    public String username;

    // Marked sensitive and kept out of printed options; the implementation evaluates it as a
    // protected parameter.
    @FormField(required = false)
    @SensitiveField
    @ExcludeFromPrintableOptions
    public String password;

    @FormField
    public String uninstallCommand;

    @FormField
    public boolean retryRunningCommandIfFails;

    // Enabled only when retrying is on; the implementation treats it as the cap on total attempts
    // per computer.
    @FormField(
            enableOn = @OnField(name = "retryRunningCommandIfFails"),
            positionLabel = @PositionLabel(right = "times")
    )
    public Integer retryCount;

    // Passed unchanged to every remote command, labelled in minutes on the form.
    @FormField(positionLabel = @PositionLabel(right = "minutes"))
    public Integer timeout;

    public RemoveEccAgentsOperation() {
        super();
        // Agent removal runs without an open case.
        requiresCase = false;

        // Targets
        useDeployedComputers = true;
        useComputerNamesFile = false;
        useComputerNamesList = false;

        // Settings
        username = "";
        password = "";
        computerNamesFileLocation = "";
        // Default template; the names in braces are placeholders, and the whole string is run
        // through parameter evaluation before use.
        uninstallCommand = "winrs /r:{computer_name} /u:{username} /p:{password} \"msiexec.exe /x PATH_TO_INSTALLER /q /norestart\"";
        retryRunningCommandIfFails = true;
        retryCount = 5;
        timeout = 2;
    }

    @Override
    public String getOperationName() {
        return iu.getString("RemoveEccAgentsOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        boolean detectedConfigureEccConnectionOperation = false;
        boolean detectedDeployEccAgentsOperation = false;

        // Operations are scanned up to and including this one, so only earlier operations count: a
        // Deploy operation placed after this one does not satisfy the check.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if(o instanceof ConfigureEccConnectionOperation){
                detectedConfigureEccConnectionOperation = true;
            }
            if(o instanceof DeployEccAgentsOperation){
                detectedDeployEccAgentsOperation = true;
            }
            if(o == this){
                break;
            }
        }

        if(!detectedConfigureEccConnectionOperation){
            prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccConnection"));
        }

        // Each source's input is checked only when that source is selected.
        if(useComputerNamesList) {
            if(computerNames == null || computerNames.size() == 0) {
                prerequisites.add(iu.getString("RemoveEccAgentsOperation.Prerequisites.MissingComputerNames"));
            }
        }

        if(useComputerNamesFile) {
            if(computerNamesFileLocation == null || computerNamesFileLocation.trim().equals("")) {
                prerequisites.add(iu.getString("RemoveEccAgentsOperation.Prerequisites.MissingComputerNamesFile"));
            }
        }

        if(useDeployedComputers){
            if(!detectedDeployEccAgentsOperation){
                prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingDeployAgents"));
            }
        }

        if(uninstallCommand == null || uninstallCommand.trim().equals("")) {
            prerequisites.add(iu.getString("RemoveEccAgentsOperation.Prerequisites.MissingUnInstallCommand"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
