/*
 * Declares the form options for an operation that overlays images into Relativity, along with
 * their defaults, and reports as prerequisites any missing connection or set-workspace operation
 * placed before it in the workflow.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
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
 * Shows the identifier type and identifier value side by side on one form row.
 */
@FormFieldRow(name = "identityFieldRow", children = { "identityFieldType", "identityField" })
@OperationMetadata(alias = OperationAlias.RELATIVITY_IMAGES_OVERLAY, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "LOAD")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_REVIEW)
public class RelativityImagesOverlayOperation extends RelativityOperation {

	@FormField
	public String loadfileLocation;
	
	// The only value offered is ARTIFACT_ID, which the constructor also sets as the default.
	@FormField(allowedValues = "ARTIFACT_ID")
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType identityFieldType;
	
	@FormField()
	public String identityField;
	
	@FormField()
	public boolean stripSuffixFromFirstPage;
	
	@FormField()
	@ExcludeFromPrintableOptions
	public boolean detectExportInParts;
	
	// requiresCase is false, so the operation does not need an open case; the export folder token
	// and the identity field are the starting form values.
	public RelativityImagesOverlayOperation() {
		requiresCase = false;
		loadfileLocation = "{last_export_folder}";
		identityField = "1003667";
		identityFieldType = RelativityIdentifierType.ARTIFACT_ID;
		detectExportInParts = true;
		stripSuffixFromFirstPage = true;
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityImagesOverlayOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Adds to the base class prerequisites instead of replacing them.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;

		// The scan stops at this operation, so only operations placed before it count; if this
		// operation is not in the list, the whole workflow is checked.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}

			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}
			if (o == this)
				break;
		}
		
		// Each missing operation adds its own localized message, so both can be reported at once.
		if (detectedConfigureRelativityConnectionOperation == false) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if (detectedSetRelativityWorkspaceOperation == false) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		// A new empty set is returned on every call, so this operation requires no workflow
		// features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
