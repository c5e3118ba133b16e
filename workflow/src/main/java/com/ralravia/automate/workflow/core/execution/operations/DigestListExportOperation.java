/*
 * Holds the form settings for exporting a named digest list to a file location, with an overwrite
 * flag. It rejects the run when either text field is blank. A separate implementation subclass
 * does the export work on its own thread.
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

@OperationMetadata(alias = OperationAlias.DIGEST_LIST_EXPORT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
		@OperationTag(name = "Category", value = "CULLING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class DigestListExportOperation extends Operation {

	@FormField
	public String digestListName;

	@FormField
	public String exportLocation;

	@FormField
	public boolean overwriteIfExists;

	public DigestListExportOperation() {
		// Clears requiresCase at construction, so the export does not depend on a case being set
		// up.
		requiresCase = false;
		digestListName = "";
		exportLocation = "";
		overwriteIfExists = false;
	}

	@Override
	public String getOperationName() {
		return iu.getString("DigestListExportOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.DIGEST_LIST_EXPORT;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Adds to the base class's prerequisite list instead of building a new one, so base-class
		// messages come first.
		List<String> prerequisites = super.getPrerequisites(activity);

		// Trimming means a name made only of spaces counts as missing. The two checks are
		// independent, so both messages can be returned together.
		if (digestListName.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListExportOperation.Prerequisites.ListNameMustBeSpecified"));
		}

		if (exportLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListExportOperation.Prerequisites.ExportLocationMustBeSpecified"));
		}

	    return prerequisites;
	}
}
