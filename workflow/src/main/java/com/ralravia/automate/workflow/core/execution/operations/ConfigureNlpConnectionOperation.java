/*
 * Declares the NLP connection configuration operation: its annotations tie it to the NLP licence
 * module and its platform and category tags, it needs no open case, and its single form field
 * holds the service id, which starts as and falls back to the "{nlp_service_id}" placeholder.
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
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

@OperationMetadata(
		alias = OperationAlias.CONFIGURE_NLP_CONNECTION,
		mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags(
		{ 
        		@OperationTag(
        				name = "Platform", 
        				value = "NUIX_NLP"),
        		@OperationTag(
        				name = "Category", 
        				value = "CONFIGURATION") 
		})
@OperationLicenseModule(module = ModuleType.NLP)
public class ConfigureNlpConnectionOperation extends Operation
{
	@FormField
	public String nlpServiceId;

	public ConfigureNlpConnectionOperation()
	{
		requiresCase = false;
		
		// The default is a parameter reference that the implementation resolves with
		// evalParameters when the operation runs.
		nlpServiceId = "{nlp_service_id}";
	}
	
	@Override
	public String getOperationName() 
	{
		return iu.getString("ConfigureNlpConnectionOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias()
	{
		return OperationAlias.CONFIGURE_NLP_CONNECTION;
	}

	@Override
	public Set<Feature> getRequiredFeatures() 
	{
		// A new empty set is built on each call, so no features are required and callers may
		// change the result without affecting others.
		Set<Feature> features = new HashSet<>();

		return features;
	}
	
	/**
	 * Restores the "{nlp_service_id}" placeholder when no NLP service id is set.
	 */
	@Override
	public void normalize()
	{
		super.normalize();
		// Because of trim(), a whitespace-only id counts as unset.
		if (nlpServiceId == null || nlpServiceId.trim().length() == 0)
		{
			nlpServiceId = "{nlp_service_id}";
		}
	}
}
