/*
 * Declares the options form for a Relativity operation that creates an ARM archive. Its
 * annotations lay out the form, and its enableOn rules and getDisplay methods decide which
 * dependent fields are active or shown, based on the include switches. The constructor sets the
 * defaults. getPrerequisites checks that a connection operation and a workspace operation come
 * earlier in the workflow, and that an archive directory is given unless the default one is used.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.BooleanOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmMissingApplicationBehaviour;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmMissingFileBehaviour;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmPriority;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Choosing "false" for the default directory shows the archiveDirectory field; choosing "true"
 * shows no extra field.
 */
@FormFieldRadioButtonGroup
(
	name = "useDefaultArchiveDirectoryRadioButtonGroup",
	radioButton = "useDefaultArchiveDirectory",
	values =
	{
		@RadioButtonValue(value = "false", component = "archiveDirectory"),
		@RadioButtonValue
		(
			value = "true",
			component = ""
		)
	}
)
@FormFieldGroup(name = "optionsGroup", children = {"includeOptionsRow", "missingFileBehaviour", "missingProcessingFileBehaviour", "missingErrorExportBehaviour"})
@FormFieldRow(name = "includeOptionsRow", numberOfColumns = 2, children = {"includeDatabaseBackup", "includeRepositoryFiles", "includeDtSearch", "includeLinkedFiles", "includeConceptualAnalytics", "includeProcessing", "includeStructuralAnalytics", "includeProcessingFiles", "includeDataGrid", "includeExtendedWorkspaceData"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_CREATE_ARM_ARCHIVE, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags
(
    {
        @OperationTag(name = "Platform", value = "RELATIVITY"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
    }
)
@OperationParameter(label = "queryRetrieveLastArmArchive", parameter = "{last_arm_archive_path}")
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class CreateArmArchiveOperation extends RelativityOperation
{
	@FormField
	public boolean useDefaultArchiveDirectory;

	// Enabled only when the default archive directory is not used.
	@FormField
	(
		enableOn = @OnField
		(
			name = "useDefaultArchiveDirectory",
			value = "false"
		)
	)
	@ExcludeFromPrintableOptions
	public String archiveDirectory;

	@FormField
	public ArmPriority priority;

	@FormField
	public boolean waitForArchiveCompletion;

	@FormField
	public boolean lockUiJob;

	@FormField
	public boolean notifyJobCreator;

	@FormField
	public boolean notifyJobExecutor;

	// Archive Contents Options:
	@FormField
	public boolean includeDatabaseBackup;

	@FormField
	public boolean includeRepositoryFiles;

	@FormField
	public boolean includeDtSearch;

	@FormField
	public boolean includeLinkedFiles;

	@FormField
	public boolean includeConceptualAnalytics;

	@FormField
	public boolean includeProcessing;

	@FormField
	public boolean includeStructuralAnalytics;

	@FormField
	(
		enableOn = @OnField(name = "includeProcessing")
	)
	@ExcludeFromPrintableOptions
	public boolean includeProcessingFiles;

	@FormField
	public boolean includeDataGrid;

	@FormField
	public boolean includeExtendedWorkspaceData;

	// Enabled when linked files or repository files, or both, are included.
	@FormField
	(
		enableOnOperator = BooleanOperator.OR,
		enableOn =
		{
			@OnField(name = "includeLinkedFiles"),
			@OnField(name = "includeRepositoryFiles")
		}
	)
	@ExcludeFromPrintableOptions
	public ArmMissingFileBehaviour missingFileBehaviour;

	// Depends on two fields; the matching getDisplay method requires both includeProcessing and
	// includeProcessingFiles to be true.
	@FormField
	(
		enableOn =
		{
			@OnField(name = "includeProcessing"),
			@OnField(name = "includeProcessingFiles")
		}
	)
	@ExcludeFromPrintableOptions
	public ArmMissingFileBehaviour missingProcessingFileBehaviour;

	@FormField
	(
		enableOn = @OnField(name = "includeExtendedWorkspaceData")
	)
	@ExcludeFromPrintableOptions
	public ArmMissingApplicationBehaviour missingErrorExportBehaviour;

	// This and the other getDisplay methods compute the same visibility conditions as the enableOn
	// rules, from the current field values.
	@SuppressWarnings("unused")
	public boolean getDisplayArchiveDirectory()
	{
		return !this.useDefaultArchiveDirectory;
	}

	@SuppressWarnings("unused")
	public boolean getDisplayIncludeProcessingFiles()
	{
		return this.includeProcessing;
	}

	@SuppressWarnings("unused")
	public boolean getDisplayMissingFileBehaviour()
	{
		return this.includeLinkedFiles || this.includeRepositoryFiles;
	}

	@SuppressWarnings("unused")
	public boolean getDisplayMissingProcessingFileBehaviour()
	{
		return this.includeProcessing && this.includeProcessingFiles;
	}

	@SuppressWarnings("unused")
	public boolean getDisplayMissingErrorExportBehaviour()
	{
		return this.includeExtendedWorkspaceData;
	}

	// Defaults: a custom directory with an empty path, medium priority, no optional contents, skip
	// on missing files or applications, and waiting for the archive to complete.
	public CreateArmArchiveOperation()
	{
		// The operation is set not to require a case.
		this.requiresCase = false;
		this.archiveDirectory = "";
		this.useDefaultArchiveDirectory = false;
		this.priority = ArmPriority.MEDIUM;
		this.lockUiJob = false;
		this.notifyJobCreator = false;
		this.notifyJobExecutor = false;
		this.includeDatabaseBackup = false;
		this.includeDtSearch = false;
		this.includeConceptualAnalytics = false;
		this.includeStructuralAnalytics = false;
		this.includeDataGrid = false;
		this.includeRepositoryFiles = false;
		this.includeLinkedFiles = false;
		this.missingFileBehaviour = ArmMissingFileBehaviour.SKIP_FILE;
		this.includeProcessing = false;
		this.includeProcessingFiles = false;
		this.missingProcessingFileBehaviour = ArmMissingFileBehaviour.SKIP_FILE;
		this.includeExtendedWorkspaceData = false;
		this.missingErrorExportBehaviour = ArmMissingApplicationBehaviour.SKIP_APPLICATION;
		this.waitForArchiveCompletion = true;
	}

	@Override
	public String getOperationName()
	{
		return iu.getString("RelativityCreateArmArchiveOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Appends this operation's checks to the list from the superclass.
		List<String> prerequisites = super.getPrerequisites(activity);

		// Check if the connection and workspace operations appear before this one in the workflow
		boolean detectedSetRelativityWorkspaceOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		// Scans the workflow in order and stops at this operation, so a connection or workspace
		// operation placed after it does not count. If this operation is not in the list, the
		// whole list is scanned.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++)
    	{
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation)
    		{
    			detectedConfigureRelativityConnectionOperation = true;
    		}
    		if(o instanceof RelativitySetWorkspaceOperation)
    		{
    			detectedSetRelativityWorkspaceOperation = true;
    		}
			if(o == this)
    		{
    			break;
    		}
    	}

		if(!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		if(!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		// A directory of null, empty or only spaces (for example "   ") counts as missing, but
		// only when the default directory is not used.
		if (!this.useDefaultArchiveDirectory && (this.archiveDirectory == null || this.archiveDirectory.trim().equals("")))
		{
			prerequisites.add(iu.getString("RelativityCreateArmArchiveOperation.Prerequisites.MissingArchiveDirectory"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new, empty set on each call, so this operation requires no workflow features.
		Set<Feature> features = new HashSet<>();
		return features;
	}
}
