/*
 * Holds the settings for running PowerShell, either from inline code or from a script file with
 * arguments, using the executable path in applicationLocation. A radio group on usePowerShellFile
 * switches between the two inputs, and the getDisplay methods follow that flag so only the
 * matching fields are shown. The constructor picks a default executable path by operating system,
 * and getPrerequisites rejects file mode when no file name is given. The declared {last_exit_code}
 * parameter lets later steps read the exit code.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRadioButtonGroup(
    name = "usePowerShellFileRadioButtonGroup",
    radioButton = "usePowerShellFile",
    values = {
        @RadioButtonValue(value = "false", component = "powerShellCode"),
        @RadioButtonValue(value = "true", component = "powerShellFileName")
    }
)
@OperationMetadata(
        alias = OperationAlias.POWER_SHELL,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = {"SCRIPT", "EXTERNAL_COMMAND"})
})
@OperationParameter(
        label = "queryRetrieveTheExitCode",
        parameter = "{last_exit_code}"
)
@OperationLicenseModule(module = ModuleType.WORKFLOW_NATIVE)
public class PowerShellOperation extends Operation {

    // True selects file mode and false selects inline code. The flag drives the radio group, which
    // fields are enabled and the display getters.
    @FormField
    public boolean usePowerShellFile;

    // The display getters come in opposite pairs: the inline code shows only when the flag is
    // false, and the file name and arguments only when it is true.
    public boolean getDisplayPowerShellCode() {
        return !usePowerShellFile;
    }

    // Shown in a script pane with PowerShell highlighting and enabled only in inline mode.
    @FormField(
            enableOn = @OnField(name = "usePowerShellFile", value = "false"),
            componentType = FieldComponentType.SCRIPT_PANE,
            scriptLanguage = "powershell"
    )
    public String powerShellCode;

    public boolean getDisplayPowerShellFileName() {
        return usePowerShellFile;
    }

    @FormField(
            enableOn = @OnField(name = "usePowerShellFile")
    )
    public String powerShellFileName;

    public boolean getDisplayPowerShellArguments() {
        return usePowerShellFile;
    }

    // Arguments are optional and, like the file name, enabled only in file mode.
    @FormField(
            required = false,
            enableOn = @OnField(name = "usePowerShellFile")
    )
    public String powerShellArguments;
    // Path of the PowerShell executable. It is required, and the constructor sets a default for
    // each operating system.
    @FormField
    public String applicationLocation;

    public PowerShellOperation() {
        // No open case is needed, so the operation can run in a workflow without one.
        requiresCase = false;
        usePowerShellFile = false;
        // Sample script using the {operation_position} and {date_time_local} workflow parameters;
        // it ends with a network reachability test.
        powerShellCode = "Write-Host \"Powershell script is running at operation #{operation_position}\"\n" +
                "Write-Host \"The current time is {date_time_local}\"\n" +
                "\n" +
                "Test-Connection google.com";
        powerShellFileName = "";
        powerShellArguments = "";
        // On Windows the default is the built-in Windows PowerShell path; elsewhere it is the pwsh
        // binary under /usr/local/bin.
        if (OsUtils.getOsWindows()) {
            applicationLocation = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
        } else {
            applicationLocation = "/usr/local/bin/pwsh";
        }
    }

    @Override
    public String getOperationName() {
        return iu.getString("PowerShellOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.POWER_SHELL;
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // The file-mode check trims the name, so a name made only of spaces is reported the same
        // as an empty one; inline mode adds no check here.
        if (usePowerShellFile && powerShellFileName.trim().length() == 0)
            prerequisites.add(iu.getString("PowerShellOperation.Prerequisites.ScriptMustBeSpecified"));

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures()
    {
        // A new empty set is returned, so no feature is required for this operation.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
