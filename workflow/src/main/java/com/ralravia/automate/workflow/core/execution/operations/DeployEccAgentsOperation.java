/*
 * Declares the options for running an install command against a set of computers on ECC, with the
 * computers taken either from a typed list or from a file. Its class annotations lay out the form:
 * a radio group switches between the file location and the name list, the retry checkbox and count
 * share a row, and the account, command, retry and timeout fields form one group. It publishes
 * three workflow parameters for deployed computer ids, deployed names and failed names.
 * getPrerequisites checks both the workflow order and the fields before a run.
 */
package com.ralravia.automate.workflow.core.execution.operations;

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

@FormFieldRadioButtonGroup(
		name="useComputersFileRadioButtonGroup",
		radioButton="useComputerNamesFile",
		values={
			@RadioButtonValue(value="true", component="computerNamesFileLocation"),
			@RadioButtonValue(value="false", component="computerNames"),
		}
)
@FormFieldRow(
		name="retryCommandRow",
		children={"retryRunningCommandIfFails", "retryCount"}
)
@FormFieldGroup(
		name="deploymentSettingsGroup",
		children={"username", "password", "installCommand", "retryCommandRow", "timeout"}
)
@OperationMetadata(alias = OperationAlias.DEPLOY_ECC_AGENTS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "ECC"), @OperationTag(name = "Category", value = "CONFIGURATION") })
@OperationParameters({ @OperationParameter(label = "computerIds", parameter = "{ecc_deployed_computer_ids}"),
					   @OperationParameter(label = "computerNames", parameter = "{ecc_deployed_computer_names}"),
					   @OperationParameter(label = "failedComputerNames", parameter = "{ecc_failed_computer_names}") })
public class DeployEccAgentsOperation extends EccOperation {

	// Selects the computer source; the two getDisplay getters below derive from it, and
	// getPrerequisites validates only the selected source.
	@FormField
	public boolean useComputerNamesFile;
	
	@FormField(enableOn = @OnField(name = "useComputerNamesFile", value="false"))
	@ExcludeFromPrintableOptions
	public List<String> computerNames;
	
	@FormField(enableOn = @OnField(name = "useComputerNamesFile"))
	public String computerNamesFileLocation;
	
	@FormField(required = false)
	public String username;

	// Marked sensitive and kept out of printable options; the constructor defaults it to an empty
	// string like username.
	@FormField(required = false)
	@SensitiveField
	@ExcludeFromPrintableOptions
	public String password;

	@FormField
	public String installCommand;
	
	@FormField
	public boolean retryRunningCommandIfFails;
	
	// Enabled only while retryRunningCommandIfFails is set; the constructor defaults it to 5, and
	// timeout to 2 minutes.
	@FormField(
			enableOn = @OnField(name = "retryRunningCommandIfFails"),
			positionLabel = @PositionLabel(right = "times")
	)
	public Integer retryCount;
	
	@FormField(positionLabel = @PositionLabel(right = "minutes"))
	public Integer timeout;

	// Always the inverse of getDisplayComputerNamesFileLocation, so exactly one of the two inputs
	// is shown.
	public boolean getDisplayComputerNames() {
		return !useComputerNamesFile;
	}
	
	public boolean getDisplayComputerNamesFileLocation() {
		return useComputerNamesFile;
	}
	
	public DeployEccAgentsOperation() {
		// Lets the operation run without an open case.
		this.requiresCase = false;
		this.username = "";
		this.password = "";
		this.useComputerNamesFile = false;
		this.computerNamesFileLocation = "";
		// The default command is a template with brace-delimited placeholders and a literal
		// PATH_TO_INSTALLER token in the msiexec arguments.
		this.installCommand = "winrs /r:{computer_name} /u:{username} /p:{password} \"msiexec.exe /i PATH_TO_INSTALLER /q /norestart\"";
		this.retryRunningCommandIfFails = true;
		this.retryCount = 5;
		this.timeout = 2;
	}

	@Override
	public String getOperationName() {
		return iu.getString("DeployEccAgentsOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigureEccConnectionOperation = false;
		// Scans the workflow's operations in order and stops at this one, so only a
		// ConfigureEccConnectionOperation placed earlier counts; [Configure, Deploy] passes while
		// [Deploy, Configure] adds the missing-connection message.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureEccConnectionOperation) {
				detectedConfigureEccConnectionOperation = true;
			}
			if (o == this) {
				// We are not going to consider ConfigureEccConnection operations that are after us!
				break;
			}
		}
		if (!detectedConfigureEccConnectionOperation) {
			prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccConnection"));
		}
		
		// Each failed check adds its own message, so several can be returned together; a list of
		// computer names is required only when no file is used, and a non-blank file path only
		// when one is.
		if (!useComputerNamesFile && (computerNames == null || computerNames.size() == 0)) {
			prerequisites.add(iu.getString("DeployEccAgentsOperation.Prerequisites.MissingComputerNames"));
		}
		
		if (useComputerNamesFile && (computerNamesFileLocation == null || computerNamesFileLocation.trim().equals(""))) {
			prerequisites.add(iu.getString("DeployEccAgentsOperation.Prerequisites.MissingComputerNamesFile"));
		}
		
		// A command of only whitespace counts as missing.
		if (installCommand == null || installCommand.trim().equals("")) {
			prerequisites.add(iu.getString("DeployEccAgentsOperation.Prerequisites.MissingInstallCommand"));
		}
		
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call, so this operation asks for no extra features.
		Set<Feature> features = new HashSet<>();

		return features;
	}
}
