/*
 * Declares the settings and validation for an operation that selects an ECC collection
 * configuration by identifier type and identifier. It defaults to a NAME lookup with an empty
 * identifier. The annotations register its alias, mode and tags, place the two identifier fields
 * on one form row, and declare the two parameters it publishes. getPrerequisites reports a missing
 * ECC connection or case operation at or before this one in the workflow. It also reports a blank
 * identifier.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccIdentifierType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.SET_ECC_COLLECTION_CONFIGURATION, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags(
{
	@OperationTag(name = "Platform", value = "ECC"),
	@OperationTag(name = "Category", value = "CONFIGURATION")
})
@FormFieldRow(name = "configurationIdentifierRow", children =
{
	"configurationIdentifierType",
	"configurationIdentifier"
})
@OperationParameters(
{
	// These match the parameters the implementation puts into the execution context after a
	// successful lookup.
	@OperationParameter(label = "configurationId", parameter = "{ecc_configuration_id}"),
	@OperationParameter(label = "configurationName", parameter = "{ecc_configuration_name}")
})
public class SetEccCollectionConfigurationOperation extends EccOperation
{
	public SetEccCollectionConfigurationOperation()
	{
		// The empty default identifier keeps getPrerequisites reporting a missing identifier until
		// the user fills it in.
		requiresCase = false;
		configurationIdentifierType = EccIdentifierType.NAME;
		configurationIdentifier = "";
	}

	@FormField
	public EccIdentifierType configurationIdentifierType;

	@FormField
	public String configurationIdentifier;

	@Override
	public String getOperationName()
	{
		return iu.getString("SetEccCollectionConfiguration.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigureEccConnectionOperation = false;
		boolean detectedSetEccCaseOperation = false;

		// Operations are scanned in workflow order and the scan stops at this one, so only
		// operations at or before it count; e.g. [connection, this, set case] still reports a
		// missing case.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i ++)
		{
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

			if(o instanceof ConfigureEccConnectionOperation)
			{
				detectedConfigureEccConnectionOperation = true;
			}

			if(o instanceof SetEccCaseOperation)
			{
				detectedSetEccCaseOperation = true;
			}

			if(o == this)
			{
				break;
			}
		}

		if(!detectedConfigureEccConnectionOperation)
		{
			prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccConnection"));
		}

		if(!detectedSetEccCaseOperation)
		{
			prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccCase"));
		}

		// Null, empty and whitespace-only values all count as missing, since "  " trims to length
		// 0.
		if(configurationIdentifier == null || configurationIdentifier.trim().length() == 0)
		{
			prerequisites.add(iu.getString("SetEccCollectionConfiguration.Prerequisites.MissingConfigurationIdentifier"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures()
	{
		// A fresh empty set: this operation needs no extra features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
