/*
 * Declares the settings and pre-run checks for an operation that lifts a Purview hold from
 * custodians of the current case. The radio group links the inputType choice to the one input
 * field it enables. getPrerequisites extends the parent's list with a message for a blank field
 * the chosen input type needs, plus any missing required PurviewUseCaseOperation. The
 * Implementation subclass reads these public fields when the operation runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;

import java.util.List;

/**
 * ALL_CASE maps to an empty component, so choosing it enables no input field; the run then targets
 * every custodian of the case.
 */
@FormFieldRadioButtonGroup(
		name = "inputTypeRadioButtonGroup",
		radioButton = "inputType",
		values = {
				@RadioButtonValue(component = "", value = "ALL_CASE"),
				@RadioButtonValue(component = "custodiansFileLocation", value = "FILE"),
				@RadioButtonValue(component = "custodianIdsJson", value = "IDS_JSON")
		}
)
@OperationMetadata
(
		alias = OperationAlias.PURVIEW_REMOVE_HOLD_FROM_CUSTODIANS,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_HOLD)
public class PurviewRemoveHoldFromCustodiansOperation extends PurviewCustodianOperation
{
	// Defaults to IDS_JSON, so a new operation takes its custodian ids from custodianIdsJson
	// unless the user picks another source.
	@FormField
	public DataSourceInputType inputType = DataSourceInputType.IDS_JSON;

	@FormField(enableOn = @OnField(name = "inputType", value = "FILE"))
	public String custodiansFileLocation;

	// The default is a parameter reference that is evaluated at run time; the result must parse as
	// a JSON list of custodian id strings.
	@FormField(enableOn = @OnField(name = "inputType", value = "IDS_JSON"))
	public String custodianIdsJson = "{purview_custodian_ids}";

	// False by default, so the run finishes once the removal job is submitted rather than waiting
	// for it to end.
	@FormField
	public boolean waitForCompletion;

	@Override
	public String getOperationName()
	{
		return iu.getString("PurviewRemoveHoldFromCustodiansOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity)
	{
		var prerequisites = super.getPrerequisites(activity);

		// With enableFieldOverwrite set, the blank-field checks are skipped and only the parent's
		// checks and the required-operation check remain.
		if (!enableFieldOverwrite)
		{
			if (inputType == DataSourceInputType.FILE)
			{
				// Because of trim(), a value made only of spaces counts as missing; ALL_CASE needs
				// no field and adds nothing here.
				if (custodiansFileLocation == null || custodiansFileLocation.trim().isEmpty())
					prerequisites.add(iu.getString("PurviewRemoveHoldFromCustodiansOperation.Prerequisites.MissingCustodiansFileLocation"));
			}

			if (inputType == DataSourceInputType.IDS_JSON)
			{
				if (custodianIdsJson == null || custodianIdsJson.trim().isEmpty())
					prerequisites.add(iu.getString("PurviewRemoveHoldFromCustodiansOperation.Prerequisites.MissingCustodianIdsJson"));
			}
		}

		// Applied whether or not field overwrite is enabled.
		prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

		return prerequisites;
	}
}
