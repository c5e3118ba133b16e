/*
 * Declares the form-driven settings for an operation that runs a Relativity imaging set: how the
 * set is identified, what to do with an existing imaging job, whether QC is enabled and whether to
 * wait for completion. Its annotations register it under the imaging-set alias with native
 * execution, Relativity platform and export category tags, and the advanced Relativity license
 * module. getPrerequisites checks that the workflow has a connection operation and a workspace
 * operation no later than this one, and that an identifier is set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExistingImagingJobAction;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRow(
	name = "imagingSetIdentifierRow",
	children = { "imagingSetIdentifierType", "imagingSetIdentifier" }
)
@OperationMetadata(
	alias = OperationAlias.RELATIVITY_RUN_IMAGING_SET,
	mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "EXPORT")
})
@OperationLicenseModule(
	module = ModuleType.RELATIVITY_ADVANCED
)
public class RelativityRunImagingSetOperation extends RelativityOperation {

	// The identifier type is limited to these three values; the row annotation above groups it
	// with the identifier field on one form row.
	@FormField(allowedValues={"ARTIFACT_ID","NAME","NAME_LIKE"})
	public RelativityIdentifierType imagingSetIdentifierType;
	@FormField
	public String imagingSetIdentifier;
	@FormField
	public ExistingImagingJobAction existingImagingJobAction;
	@FormField
	public boolean qcEnabled;
	@FormField
	public boolean waitForCompletion;
	
	// Defaults: no case required, identify by name, blank identifier (reported as a missing
	// prerequisite until set), wait for completion, QC off, skip an existing imaging job.
	public RelativityRunImagingSetOperation() {
		super.requiresCase = false;
		imagingSetIdentifierType = RelativityIdentifierType.NAME;
		imagingSetIdentifier = "";
		waitForCompletion = true;
		qcEnabled = false;
		existingImagingJobAction = ExistingImagingJobAction.SKIP;
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityRunImagingSetOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;

		// Scans operations in workflow order and stops at this one, so only operations placed
		// before it can satisfy the connection and workspace checks.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}
			if (o == this) {
				break;
			}
		}

		if(!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if(!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		// A null, empty or whitespace-only identifier is reported as missing.
		if(imagingSetIdentifier == null || imagingSetIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityRunImagingSetOperation.Prerequisites.MissingImagingSetIdentifier"));
		}
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// No workflow features are required; each call returns a new empty set.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
