/*
 * Holds the settings of a workflow step that configures the Nuix engine: configuration and
 * processing profiles, parallel worker counts, password sources and keystores, laid out in form
 * groups and rows by the class annotations. Each getDisplay method returns true only when its
 * controlling field holds the value that shows the matching field. normalize folds
 * nuixSettingsType into useConfigurationProfile and fills in a broker worker count.
 * getPrerequisites reports blocking problems: password settings on a Nuix version below 7.2.0, or
 * a workflow-sourced worker count of zero or less.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.configuration.KeystoreFile;
import com.ralravia.automate.workflow.core.execution.options.configuration.NuixSettingsType;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.ralravia.automate.workflow.core.execution.options.configuration.PasswordSettingsType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Group children name either fields or the rows declared below, so a row name used here must match
 * a FormFieldRow name exactly.
 */
@FormFieldGroups({
	@FormFieldGroup(
		name="profiles",
		children={
		"configurationProfileRow",
		"processingProfileRow",
		"requireFilesInExecutionProfile",
		"parallelProcessingSettingsSource",
		"workflowLocalWorkersCount",
		"workflowLocalWorkersMemoryMb",
		"workflowBrokerWorkersCount"
			}),
	@FormFieldGroup(
		name="passwords",
		children={
		"passwordSettingsType",
		"passwordList",
		"passwordFilePath"
			}),
	@FormFieldGroup(
		name="keystores",
		children={"keyStoreFilePath"})
})
@FormFieldRows({
	// Each row places a checkbox beside the field it enables, for example useConfigurationProfile
	// beside profileFilePath.
	@FormFieldRow(
		name="configurationProfileRow",
		children={"useConfigurationProfile","profileFilePath"}),
	@FormFieldRow(
		name="processingProfileRow",
		children={"useProcessingProfile","processingProfileName"})
})
@OperationMetadata(
	alias = OperationAlias.CONFIGURE_NUIX_ENGINE, 
	mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
	@OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ConfigureNuixOperation extends Operation implements Serializable {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureNuixOperation.class);

	/** Used to enable / disable the option to select a configuration profile **/
	@FormField
	public boolean useConfigurationProfile;

	// The profile path is shown only while the checkbox is ticked; this mirrors the field's
	// enableOn condition.
	public boolean getDisplayProfileFilePath()
	{
		return useConfigurationProfile;
	}

	/** Used to store path to a configuration profile if user selects to use one **/
	@FormField(
		componentType = FieldComponentType.NUIX_PROFILE,
		allowedValuesDynamicType = DynamicValuesType.CONFIGURATION_PROFILES,
		enableOn = @OnField(name="useConfigurationProfile"))
	public String profileFilePath;

	/** Used to enable / disable the option to select a processing profile **/
	@FormField
	public boolean useProcessingProfile;

	public boolean getDisplayProcessingProfileName()
	{
		return useProcessingProfile;
	}

	/** Used to store name of a processing profile if user selects to use one **/
	@FormField(
		componentType = FieldComponentType.NUIX_PROFILE,
		allowedValuesDynamicType = DynamicValuesType.PROCESSING_PROFILES,
		enableOn = @OnField(name="useProcessingProfile"))
	public String processingProfileName;

	/** Used to enable usage of remote workers **/
	public boolean useRemoteWorkers;
	

	// With the default PROFILE source, the three worker fields stay hidden; WORKFLOW reveals them
	// and enables the worker count check in getPrerequisites.
	@FormField
	public ParallelProcessingSettingsSource parallelProcessingSettingsSource;

	@FormField(
		visibleOn = @OnField(
			name = "parallelProcessingSettingsSource",
			value = "WORKFLOW"))
	@ExcludeFromPrintableOptions
	public int workflowLocalWorkersCount;

	public boolean getDisplayWorkflowLocalWorkersCount()
	{
		return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
	}

	// The memory field is enabled only when the local worker count is above zero, so with the
	// default count of 0 the 768 MB default cannot be edited until workers are added.
	@FormField(
			visibleOn = @OnField(
				name = "parallelProcessingSettingsSource",
				value = "WORKFLOW"),
				positionLabel = @PositionLabel(
						right = "MB"),
						enableOn = @OnField(name = "workflowLocalWorkersCount",
						comparisonOperator = ComparisonOperator.GREATER_THAN,
						value = "0"))
	@ExcludeFromPrintableOptions
	public int workflowLocalWorkersMemoryMb;

	public boolean getDisplayWorkflowLocalWorkersMemoryMb()
	{
		return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
	}

	@FormField(
		visibleOn = @OnField(
			name = "parallelProcessingSettingsSource",
			value = "WORKFLOW"))
	@ExcludeFromPrintableOptions
	public int workflowBrokerWorkersCount;

	// Requires both the WORKFLOW source and a positive broker count; for example, WORKFLOW with a
	// count of 0 returns false.
	public boolean getDisplayWorkflowBrokerWorkersCount()
	{
		return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) 
				&& workflowBrokerWorkersCount > 0;
	}

	// The broker address and port carry no FormField annotation, so they appear in no form group;
	// their display follows the same positive broker count rule.
	@ExcludeFromPrintableOptions
	public String workflowBrokerIp;

	public boolean getDisplayWorkflowBrokerIp()
	{
		return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) 
				&& workflowBrokerWorkersCount > 0;
	}

	@ExcludeFromPrintableOptions
	public int workflowBrokerPort;

	public boolean getDisplayWorkflowBrokerPort()
	{
		return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) 
				&& workflowBrokerWorkersCount > 0;
	}



	@FormField
	public boolean requireFilesInExecutionProfile;

	@FormField
	@ExcludeFromPrintableOptions
	public PasswordSettingsType passwordSettingsType;

	// Each entry is an Object array whose single column holds one password.
	@FormField(
		visibleOn = @OnField(
			name="passwordSettingsType",
			value="PASSWORD_LIST"),
		columnFields = {
			@FormFieldColumn(label="password")
		})
	@ExcludeFromPrintableOptions
	public List<Object[]> passwordList = new ArrayList<Object[]>();

	public boolean getDisplayPasswordList()
	{
		return PasswordSettingsType.PASSWORD_LIST.equals(this.passwordSettingsType);
	}

	@FormField(
		visibleOn = @OnField(
			name="passwordSettingsType",
			value="PASSWORDS_FILE"))
	@ExcludeFromPrintableOptions
	public String passwordFilePath;

	public boolean getDisplayPasswordFilePath()
	{
		return PasswordSettingsType.PASSWORDS_FILE.equals(this.passwordSettingsType);
	}

	/**
	 * Holds keyStoreFilePath address.
	 */
	@FormField(required=false)
	@ExcludeFromPrintableOptions
	public String keyStoreFilePath;

	@ExcludeFromPrintableOptions
	public List<KeystoreFile> keystoreList = new ArrayList<KeystoreFile>();

	// Clears the inherited requiresCase flag and selects the processing profile named "Default"
	// with password settings off, so a new instance needs no profile file or password source.
	public ConfigureNuixOperation() {
		requiresCase = false;
		
		nuixSettingsType = null;
		useConfigurationProfile = false;
		useProcessingProfile = true;
		processingProfileName = "Default";
		requireFilesInExecutionProfile = false;
		profileFilePath = "";
		passwordFilePath = "";
		passwordSettingsType = PasswordSettingsType.NONE;
		keyStoreFilePath = "";
		parallelProcessingSettingsSource = ParallelProcessingSettingsSource.PROFILE;
		
		workflowLocalWorkersCount = 0;
		workflowLocalWorkersMemoryMb = 768;
		workflowBrokerIp = "";
		workflowBrokerPort = 0;
		workflowBrokerWorkersCount = 0;
	}

	@Override
	public String getOperationName() {
		// The display name is looked up by resource key rather than stored as a literal.
		return iu.getString("ConfigureNuixOperation.Property.Name");
	}
	
	@Override
	public void normalize()
	{
		// The inherited normalization runs before this class adjusts its own fields.
		super.normalize();
		
		// FROM_FILE sets the flag and NUIX_DEFAULT clears it; any other value, including null,
		// leaves useConfigurationProfile unchanged.
		if(nuixSettingsType == NuixSettingsType.FROM_FILE)
		{
			useConfigurationProfile = true;
		}
		else if(nuixSettingsType == NuixSettingsType.NUIX_DEFAULT)
		{
			useConfigurationProfile = false;
		}
		// Clearing the type means a later call does not overwrite a useConfigurationProfile value
		// edited after the first normalization.
		nuixSettingsType = null;
		
		// Converts the marker value -1 into a concrete count: useRemoteWorkers true, count -1 and
		// source WORKFLOW become count 2 with useRemoteWorkers false. With the PROFILE source
		// nothing changes. Clearing the flag stops a second call from matching again.
		if(useRemoteWorkers && workflowBrokerWorkersCount == -1 
				&& ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource))
		{
			workflowBrokerWorkersCount = 2;
			useRemoteWorkers = false;
		}
	}

	@ExcludeFromPrintableOptions
	public NuixSettingsType nuixSettingsType;

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// The version check applies only to interactive or unattended runs, and only when a
		// password source other than NONE is chosen.
		if((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED)
				&& passwordSettingsType != PasswordSettingsType.NONE)
		{
			Version requiredNuixVersion = new Version("7.2.0");
			// compareTo gives a negative result when the running version is below 7.2.0; for
			// example, 7.1 against 7.2.0 adds the message below.
			int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);

			// if current Nuix version is less than 7.2
			if (requiredVersionSatisfied < 0)
			{
				prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.CannotUsePasswordSettings"));
			}
		}

		// A WORKFLOW source with the default count of 0, or any negative count, adds a message,
		// because running requires at least one local worker.
		if(parallelProcessingSettingsSource == ParallelProcessingSettingsSource.WORKFLOW 
				&& workflowLocalWorkersCount <= 0)
		{
			prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.WorkerCountCantBeZero"));
		}


		// Returns the inherited prerequisites with this class's messages appended; an empty list
		// means no blocking problems were found.
		return prerequisites;
	}

}
