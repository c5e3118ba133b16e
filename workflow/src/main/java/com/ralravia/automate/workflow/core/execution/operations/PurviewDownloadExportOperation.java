/*
 * Defines the user-facing options for downloading the files of a finished Purview export job into
 * a local folder, and checks them before the workflow runs. The public annotated fields become the
 * operation's form, and getPrerequisites turns missing values into messages for the user. A
 * separate subclass does the actual download and reads these fields at start time.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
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
 * Groups the identifier type with its value, and the retry switch with its attempt count, so each
 * pair shows on one form row.
 */
@FormFieldRows
	(
		{
			@FormFieldRow(name = "exportJobIdentifierRow", children = { "exportJobIdentifierType", "exportJobIdentifier" }),
			@FormFieldRow(name = "retryFailedDownloadsRow", children = { "retryFailedDownloads", "retryAttempts" })
		}
	)
@OperationMetadata(alias = OperationAlias.PURVIEW_DOWNLOAD_EXPORT, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags
	(
		{
			@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
			@OperationTag(name = "Category", value = "EXPORT")
		}
	)
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewDownloadExportOperation extends PurviewOperation
{
	@FormField
	@ExcludeFromPrintableOptions
	public PurviewIdentifierType exportJobIdentifierType = PurviewIdentifierType.ID;
	@FormField
	public String exportJobIdentifier = "{purview_export_job_id}";

    @FormField
	public String downloadLocation = null;

	@FormField
	public boolean retryFailedDownloads = true;
	// Editable only while retryFailedDownloads is on; it counts retries after the first attempt,
	// so 10 allows up to 11 attempts per file.
	@FormField(enableOn = @OnField(name = "retryFailedDownloads"), positionLabel = @PositionLabel(right = "retries"))
	public int retryAttempts = 10;

	// When true, downloaded .zip files are not opened to count their entries.
	@FormField
	public boolean skipZipFileCountCheck = false;

	@Override
	public String getOperationName() {
		return iu.getString("PurviewDownloadExportOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// With field overwrite enabled, values may be supplied later, so the empty-value checks
		// are skipped.
		if (!enableFieldOverwrite) {
			if (exportJobIdentifierType == null || exportJobIdentifier == null || exportJobIdentifier.trim().isEmpty()) {
				prerequisites.add(iu.getString("PurviewDownloadExportOperation.Prerequisites.ExportJobIdentifierRequired"));
			}
			if (downloadLocation == null || downloadLocation.trim().isEmpty()) {
				prerequisites.add(iu.getString("PurviewDownloadExportOperation.Prerequisites.DownloadLocationRequired"));
			}
		}

		// Adds any messages that getMissingRequiredOperations reports for PurviewUseCaseOperation,
		// whatever the overwrite setting.
		prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

		return prerequisites;
	}
}
