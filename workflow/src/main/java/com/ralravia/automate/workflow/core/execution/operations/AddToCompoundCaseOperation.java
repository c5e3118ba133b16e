/*
 * Holds the settings for an operation that attaches existing cases, given by folder location, as
 * children of the open compound case. Its annotations register the alias, execution mode, tags and
 * licence module. childCaseLocations lists the cases to add, and skipReloadingCompoundCase decides
 * whether the compound case is reopened afterwards.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

@OperationMetadata(
		alias = OperationAlias.ADD_TO_COMPOUND_CASE,
		mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags(
		{
				@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
				@OperationTag(name = "Category", value = "MANAGEMENT")
		}
)
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class AddToCompoundCaseOperation extends Operation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToCompoundCaseOperation.class);

	@FormField(columnFields = @FormFieldColumn(label = "locations"))
	public List<String> childCaseLocations = new ArrayList<>();

	@FormField
	public boolean skipReloadingCompoundCase = false;

	@Override
	public String getOperationName()
	{
		return iu.getString("AddToCompoundCaseOperation.Property.Name");
	}

	// Trims every location, drops blank ones and removes duplicates, keeping first-seen order
	// through the LinkedHashSet. For example, [" a ", "", "a", "b"] becomes ["a", "b"]. The list
	// is refilled in place rather than replaced.
	@Override
	public void normalize()
	{
		super.normalize();

		LinkedHashSet<String> normalizedLocations = new LinkedHashSet<>();
		for (String location : childCaseLocations)
		{
			String normalizedLocation = location.trim();
			if (normalizedLocation.length() > 0)
			{
				normalizedLocations.add(normalizedLocation);
			}
		}

		childCaseLocations.clear();
		childCaseLocations.addAll(normalizedLocations);
	}
}
