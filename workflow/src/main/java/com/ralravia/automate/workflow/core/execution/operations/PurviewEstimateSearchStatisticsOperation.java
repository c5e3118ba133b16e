/*
 * Defines the options for an operation that estimates statistics for a Purview search, and
 * declares the workflow parameters it reports. The search is picked by an identifier type and
 * value, and waitForCompletion chooses whether to wait for the estimate. getPrerequisites reports
 * a missing identifier and any required operation that is absent. The code that runs the estimate
 * is a separate subclass.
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

/**
 * Shows the identifier type and its value side by side on one form row.
 */
@FormFieldRow(name = "searchIdentifierRow", children = { "searchIdentifierType", "searchIdentifier" })
@OperationMetadata(alias = OperationAlias.PURVIEW_ESTIMATE_SEARCH_STATISTICS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags
	(
		{
			@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
			@OperationTag(name = "Category", value = "SEARCH")
		}
	)
@OperationParameters
	(
		{
			// Lists the parameters this operation publishes, from the estimate job id through item
			// counts and sizes to mailbox and site counts, so later operations can reference them.
			@OperationParameter(label = "parameterJobId", parameter = "{purview_estimate_statistics_job_id}"),
			@OperationParameter(label = "indexedItemCount", parameter = "{purview_estimate_statistics_indexed_item_count}"),
			@OperationParameter(label = "indexedItemSize", parameter = "{purview_estimate_statistics_indexed_item_size}"),
			@OperationParameter(label = "unIndexedItemCount", parameter = "{purview_estimate_statistics_unindexed_item_count}"),
			@OperationParameter(label = "unIndexedItemSize", parameter = "{purview_estimate_statistics_unindexed_item_size}"),
			@OperationParameter(label = "mailBoxCount", parameter = "{purview_estimate_statistics_mailbox_count}"),
			@OperationParameter(label = "siteCount", parameter = "{purview_estimate_statistics_site_count}")
		}
	)
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewEstimateSearchStatisticsOperation extends PurviewOperation
{
	@FormField
	@ExcludeFromPrintableOptions
	public PurviewIdentifierType searchIdentifierType = PurviewIdentifierType.ID;
	@FormField
	public String searchIdentifier = "{purview_search_id}";
	@FormField
	public boolean waitForCompletion = true;

	@Override
	public String getOperationName()
	{
		return iu.getString("PurviewEstimateSearchStatisticsOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// Only the identifier value is checked, and only when field overwrite is off; a blank or
		// whitespace value counts as missing.
		if (!enableFieldOverwrite && (searchIdentifier == null || searchIdentifier.trim().isEmpty())) {
			prerequisites.add(iu.getString("PurviewEstimateSearchStatisticsOperation.Prerequisites.SearchIdentifierRequired"));
		}

		// Adds any messages that getMissingRequiredOperations reports for PurviewUseCaseOperation.
		prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

		return prerequisites;
	}
}
