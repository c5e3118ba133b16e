/*
 * Defines the settings for an operation that lists Relativity document IDs into a file. The
 * constructor switches off the inherited requiresCase flag and chooses a default output path for
 * the operating system. exportLocation is the only form field. getPrerequisites checks that a
 * Relativity connection operation and a workspace operation come earlier in the same workflow, and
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
import com.ralravia.automate.workflow.core.utils.general.OsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists Relativity document IDs.
 */
@OperationMetadata(alias = OperationAlias.LIST_RELATIVITY_DOCUMENTS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
		@OperationTag(name = "Platform", value = "RELATIVITY"),
		@OperationTag(name = "Category", value = "EXPORT") })
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class ListRelativityDocumentsOperation extends RelativityOperation {

	@FormField
	@ExcludeFromPrintableOptions
	public String exportLocation;
	// These four fields have no form annotation, and the constructor sets each one to null.
	public Boolean exportMatches;
	public Boolean tagMatches;
	public String tag;
	public String scope;

	public ListRelativityDocumentsOperation() {
		super();
		// Sets the inherited requiresCase flag to false for this operation.
		this.requiresCase = false;
		this.scope = null;
		this.tag = null;
		this.exportMatches = null;
		this.tagMatches = null;

		// The default output file is chosen per operating system: a Windows path when
		// OsUtils.getOsWindows is true, otherwise a path under /tmp.
		if (OsUtils.getOsWindows()) {
			exportLocation = "C:\\Temp\\RelativityDocIds.txt";
		} else {
			exportLocation = "/tmp/RelativityDocIds.txt";
		}

	}

	@Override
	public String getOperationName() {
		return iu.getString("ListRelativityDocumentsOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;

		// This is the same ordered scan as the Relativity check in the legal export operation, but
		// it runs for every activity. Operations after this one are ignored because of the break.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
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

		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites
					.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if (!detectedSetRelativityWorkspaceOperation) {
			prerequisites
					.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new, empty HashSet, so this operation declares no required features in place
		// of anything the parent would list.
		Set<Feature> features = new HashSet<>();

		return features;
	}

}
