/*
 * Declares the form fields, defaults and prerequisite checks of an operation tagged as a Google
 * Vault export that works from saved queries. The constructor seeds the identifier set and turns
 * waitForCompletion on. getPrerequisites adds messages for a blank name prefix or missing
 * identifiers unless field overwrite is enabled, and always adds any missing
 * VaultSetMatterOperation. The class annotations publish the export ids under {vault_export_ids}.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.vault.export.DriveExportOptions;
import com.ralravia.automate.utils.models.internal.vault.export.ExportFormat;
import com.ralravia.automate.utils.models.internal.vault.export.ExportRegion;
import com.ralravia.automate.utils.models.internal.vault.export.MailExportOptions;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.VAULT_EXPORT_SAVED_QUERIES, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
	@OperationTag(name = "Category", value = "EXPORT")
})
@OperationParameter(label = "exportIds", parameter = "{vault_export_ids}")
@OperationLicenseModule(module = ModuleType.GOOGLE_COLLECTIONS)
public class VaultExportSavedQueriesOperation extends VaultExportsOperation
{
	@FormField protected String exportNamePrefix;

	@FormField(excludeValues = "EXPORT_REGION_UNSPECIFIED")
	protected ExportRegion exportRegion = ExportRegion.ANY;

	@FormField(excludeValues = "EXPORT_FORMAT_UNSPECIFIED")
	protected ExportFormat exportFormat = ExportFormat.MBOX;

	@FormField protected MailExportOptions mailExportOptions = new MailExportOptions();
	@FormField protected DriveExportOptions driveExportOptions = new DriveExportOptions();

	@FormField @ExcludeFromPrintableOptions protected ObjectIdentifierType savedQueryIdentifierType = ObjectIdentifierType.ID;
	@FormField protected Set<String> savedQueryIdentifiers = new HashSet<>();

	@FormField public boolean waitForCompletion;

	public VaultExportSavedQueriesOperation()
	{
		// The set starts with the reference {vault_saved_query_ids}, which counts as a non-empty
		// identifier in getPrerequisites.
		savedQueryIdentifiers.add("{vault_saved_query_ids}");
		waitForCompletion = true;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);

		// With field overwrite enabled, the prefix and identifier checks are skipped, but the
		// required-operation check below still runs.
		if (!enableFieldOverwrite)
		{
			if (exportNamePrefix == null || exportNamePrefix.trim().isEmpty())
			{
				prerequisites.add(iu.getString("VaultExportSavedQueriesOperation.Prerequisites.ExportNamePrefixRequired"));
			}
			// allMatch is true on an empty stream, so an empty set is reported the same way as a
			// set holding only empty strings.
			if (savedQueryIdentifierType == null || savedQueryIdentifiers == null || savedQueryIdentifiers.stream().allMatch(String::isEmpty))
			{
				prerequisites.add(iu.getString("VaultExportSavedQueriesOperation.Prerequisites.SavedQueryIdentifiersRequired"));
			}
		}

		prerequisites.addAll(getMissingRequiredOperations(VaultSetMatterOperation.class));

		return prerequisites;
	}
}
