/*
 * Holds the settings for an operation that adds items to a named item set, under a named batch,
 * with deduplication options. The form group shows deduplicateBy, deduplicationMethod and
 * itemSetDescription only when createIfNotExists is on. The OperationParameters entries offer two
 * ready-made queries that refer to the last item-set originals batch and the last item set name.
 * The constructor sets the defaults, and getPrerequisites adds a message when the item set name is
 * blank.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicateBy;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.ralravia.automate.workflow.core.execution.options.itemset.InclusionStrategy;

import java.util.List;

@FormFieldGroup(
	name = "createItemSetGroup",
	children = {
		"deduplicateBy",
		"deduplicationMethod",
		"itemSetDescription"
	},
	visibleOn = @OnField(name = "createIfNotExists")
)
@OperationMetadata(
		alias = OperationAlias.ADD_TO_ITEMSET,
		mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags(
		{
				@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
				@OperationTag(name = "Category", value = "DEDUPLICATION")
		}
)
@OperationParameters(
		{
			// Each entry pairs a label with query text. The text holds placeholder parameters such
			// as {last_item_set_name}, which are filled in when the query is used.
			@OperationParameter(
				label = "queryRetrieveDeduplicatedOriginalItems",
				parameter = "item-set-batch:\"{last_item_set_originals_batch}\""
			),
			@OperationParameter(
				label = "queryRetrieveAllDeduplicatedOriginal",
				parameter = "item-set-originals:\"{last_item_set_name}\""
			)
		}
)
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class AddToItemSetOperation extends Operation
{
	@FormField(required = false)
	public String scope;

	@FormField
	public String itemSetName;

	// allowedValues limits the form to SELECTED_ITEMS, the same value set as the default.
	@FormField(allowedValues = { "SELECTED_ITEMS" })
	@ExcludeFromPrintableOptions
	public InclusionStrategy inclusionStrategy = InclusionStrategy.SELECTED_ITEMS;

	@FormField
	public String batchName;

	// Shown as a radio button, and it also controls whether createItemSetGroup is visible.
	@FormField(componentType = FieldComponentType.RADIO_BUTTON)
	@ExcludeFromPrintableOptions
	public boolean createIfNotExists;

	@FormField
	public DeduplicateBy deduplicateBy;

	@FormField
	public DeduplicationMethod deduplicationMethod = DeduplicationMethod.MD5;

	@FormField(componentType = FieldComponentType.TEXTAREA, required = false)
	public String itemSetDescription;

	public AddToItemSetOperation()
	{
		// The default scope joins the last evidence GUID parameter with an audited flag. The
		// default batch name is the {date_time} parameter, resolved when the operation runs.
		deduplicateBy = DeduplicateBy.FAMILY;
		scope = "path-guid:{last_evidence_guid} AND flag:audited";
		itemSetName = "All Items";
		batchName = "{date_time}";
		itemSetDescription = "";
		createIfNotExists = true;
	}

	@Override
	public String getOperationName()
	{
		return iu.getString("AddToItemSetOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);

		// The name is trimmed before the check, so a name made only of spaces counts as missing
		// and adds a prerequisite message.
		if(itemSetName.trim().length() == 0)
		{
			prerequisites.add(iu.getString("AddToItemSetOperation.Prerequisites.ItemSetNameMustBeSpecified"));
		}

		return prerequisites;
	}
}
