/*
 * Declares the settings and pre-run checks for an operation that picks up an existing Purview
 * export job, identified by name by default, and optionally waits for it to finish. The identifier
 * type and value are shown together in one form row. getPrerequisites requires a non-blank
 * identifier unless field overwrite is enabled, and always adds any missing required
 * PurviewUseCaseOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

/**
 * Places the identifier-type selector and the identifier text on the same form row.
 */
@FormFieldRow(
		name = "exportJobIdentifierRow",
		children = {"exportJobIdentifierType", "exportJobIdentifier"}
)
@OperationMetadata
(
		alias = OperationAlias.PURVIEW_SET_EXPORT,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "EXPORT")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewSetExportOperation extends PurviewOperation
{
	// Selects how exportJobIdentifier is matched; the implementation also builds its not-found
	// message key from this value's name.
	@FormField
	@ExcludeFromPrintableOptions
	public PurviewIdentifierType exportJobIdentifierType = PurviewIdentifierType.NAME;

	@FormField
	public String exportJobIdentifier;

	// Unlike the hold-removal operations, this defaults to waiting, so the run normally ends with
	// the export's final state.
	@FormField
	public boolean waitForCompletion = true;

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity)
	{
		var prerequisites = super.getPrerequisites(activity);

		// With field overwrite enabled, a blank identifier is not reported here.
		if (!enableFieldOverwrite)
		{
			if (exportJobIdentifier == null || exportJobIdentifier.trim().isEmpty())
				prerequisites.add(iu.getString("PurviewSetExportOperation.Prerequisites.ExportIdentifierRequired"));
		}

		// Checked even when the identifier test is skipped.
		prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

		return prerequisites;
	}
}
