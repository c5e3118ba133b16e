/*
 * Extends GenAiGenericPromptOnImagesOperation and reports the same name key, alias, LLM_PROMPT
 * type and AI activity as GenAiPromptOnImagesOperation, while getPrompts returns the public
 * prompts list as is; that list has no initialiser here, so it is null until something assigns it.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;

import java.util.List;

public class GenAiPromptOnImagesOperationImplementation extends
		GenAiGenericPromptOnImagesOperation implements
		ThirdPartyServiceOperation
{
	public List<Object[]> prompts;

	@Override
	public OperationType getOperationType()
	{
		return OperationType.LLM_PROMPT;
	}
	
	@Override
	public Activity getActivity()
	{
		return Activity.AI;
	}

	@Override
	public String getOperationName()
	{
		return iu.getString("GenAiPromptOnImagesOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias()
	{
		return OperationAlias.GEN_AI_PROMPT_ON_IMAGES;
	}

	@Override
	public List<Object[]> getPrompts()
	{
		return prompts;
	}
}
