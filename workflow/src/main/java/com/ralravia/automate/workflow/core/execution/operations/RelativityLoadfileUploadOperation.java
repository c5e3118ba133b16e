/*
 * Holds the settings for an operation that uploads a load file, or a folder of load files, into
 * the current Relativity workspace, with an optional mapping file. The constructor points the
 * location at the {last_export_folder} parameter token and turns on detection of exports split
 * into parts. getPrerequisites scans the workflow's operations up to and including this one and
 * requires both a connection operation and a set-workspace operation among them.
 * getRequiredFeatures returns an empty set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This operation loads a loadfile into the current Relativity workspace.
 */
@OperationMetadata(alias = OperationAlias.RELATIVITY_LOADFILE_UPLOAD, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"),
		@OperationTag(name = "Category", value = "LOAD") })
@OperationLicenseModule(module = ModuleType.RELATIVITY_REVIEW)
public class RelativityLoadfileUploadOperation extends RelativityOperation {
	/**
	 * The location of the loadfile or the folder containing loadfiles.
	 */
	@FormField
	public String loadfileLocation;

	/** The location of the mapping file for use by the load file. */
	@FormField(required = false)
	public String relativityMappingLocation;

	/** Whether to detect exports split into parts. */
	@FormField
	@ExcludeFromPrintableOptions
	public boolean detectExportInParts;

	/** Sets default values for the operation. */
	public RelativityLoadfileUploadOperation() {
		requiresCase = false;
		// The default is a parameter token rather than a literal path.
		loadfileLocation = "{last_export_folder}";
		// Empty by default; the form marks this field as not required and getPrerequisites never
		// checks it.
		relativityMappingLocation = "";
		// Enabled by default; the field is left out of the printable options.
		detectExportInParts = true;
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityLoadfileUploadOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// Flags are set while walking the operations in workflow order.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}
			// Stopping here means operations placed after this one do not satisfy either check.
			if (o == this) {
				break;
			}
		}

		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// Unlike the dynamic objects load, there is no admin workspace option, so a set-workspace
		// operation is always required.
		if (!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		// Superclass messages come first, followed by any missing-operation messages added above.
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// The empty set means no workflow features are required.
		Set<Feature> features = new HashSet<>();

		return features;
	}
}
