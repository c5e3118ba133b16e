/*
 * Declares a workflow operation that runs against a Nuix case, with an optional item search scope
 * and a root tag path as form fields. It checks that a BrainspaceUseDatasetOperation comes before
 * it in the same workflow. The subclass below does the execution work.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(alias = OperationAlias.PROPAGATE_TAGS_TO_BRAINSPACE, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name = "Platform", value = {"BRAINSPACE", "NUIX_ENGINE"}),
		@OperationTag(name = "Category", value = "TAG")
})
@OperationLicenseModule(module = ModuleType.BRAINSPACE_ADVANCED)
public class BrainspacePropagateTagsOperation extends Operation {
	public BrainspacePropagateTagsOperation() {
		requiresCase = true;
		// The scope field is marked not required on the form, so this default stands unless the
		// form supplies another query.
		scope = "flag:audited";
		// This is the tag path whose child tags are read as choices. A trailing pipe is added at
		// run time if it is missing.
		nuixRootTag = "Relevancy";
	}

	@Override
	public String getOperationName() {
		return iu.getString("BrainspacePropagateTagsOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.PROPAGATE_TAGS_TO_BRAINSPACE;
	}

	@FormField(required = false)
	public String scope;

	@FormField
	public String nuixRootTag;

	// Walks the workflow's operation list from the start and stops at the first
	// BrainspaceUseDatasetOperation or at this operation itself. If no such operation comes first,
	// a localized message is appended to the inherited prerequisites.
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedBrainspaceDatasetOperation = false;
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof BrainspaceUseDatasetOperation) {
				detectedBrainspaceDatasetOperation = true;
				break;
			}
			// Reaching this operation ends the search, so a dataset operation placed later in the
			// workflow does not satisfy the check.
			if (o == this) {
				break;
			}
		}
		if (!detectedBrainspaceDatasetOperation) {
			prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingBrainspaceDatasetOperation"));
		}
		return prerequisites;
	}
}
