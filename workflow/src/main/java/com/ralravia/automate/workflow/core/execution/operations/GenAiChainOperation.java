/*
 * Declares the settings for a GenAI chain operation that works on items in a Nuix scope, with
 * defaults for sampling, the output metadata field, tagging of analyzed and failed items, the
 * chain JSON and an optional metadata profile. Class annotations group these fields into form rows
 * and register the operation's alias, execution mode, platform and category tags, and licence
 * module. getPrerequisites adds a message when no connection-configure operation comes before this
 * one in the workflow.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

/**
 * This workflow operation will perform a multi-step analysis chain on items within the current scope.
 * It allows configuring a document sample.
 */
@FormFieldRows({
	// Each row puts a toggle first, followed by the fields that the toggle enables.
	@FormFieldRow(name="tagAnalyzedItemsRow",children={"tagAnalyzedItems","analyzedItemsTagName","untagUnanalyzedItems"}),
	@FormFieldRow(name="tagFailedItemsRow",children={"tagFailedItems","failedItemTagName","untagSuccessfulItems"}),
	@FormFieldRow(name="sampleRow",children={"sampleEnabled","sampleSize"}),
	@FormFieldRow(name="metadataProfileRow",children={"createMetadataProfileEnabled","metadataProfileName"}),
})
@OperationMetadata(alias = OperationAlias.GEN_AI_CHAIN, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({@OperationTag(name="Platform", value={"NUIX_ENGINE","GEN_AI"}),@OperationTag(name="Category", value={"METADATA"})})
@OperationLicenseModule(module=ModuleType.GEN_AI_EXPERIMENTAL)
public class GenAiChainOperation extends NuixQueryMimeTypeVolumesUtilizationOperation{
	@FormField(required=false)
	public String scope = "flag:audited AND content:* AND NOT tag:\"Automate|Analyzed Items|GenAI Chain\"";
	
	@FormField
	public boolean sampleEnabled = true;
	
	// Enabled only while sampleEnabled is set, with a minimum of 1, and left out of the printable
	// options.
	@FormField(enableOn = @OnField(name = "sampleEnabled"), positionLabel = @PositionLabel(right = "documents"), min = 1)
	@ExcludeFromPrintableOptions
	public int sampleSize = 10;
	
	@FormField
	public String metadataFieldName = "SampleChain";
	
	@FormField @ExcludeFromPrintableOptions
	public boolean tagAnalyzedItems = true;
	
	@FormField(enableOn = @OnField(name = "tagAnalyzedItems")) @ExcludeFromPrintableOptions
	public String analyzedItemsTagName = "Automate|Analyzed Items|GenAI Chain";
	
	@FormField(enableOn = @OnField(name = "tagAnalyzedItems")) @ExcludeFromPrintableOptions
	public boolean untagUnanalyzedItems = true;

	@FormField @ExcludeFromPrintableOptions
	public boolean tagFailedItems = true;
	
	@FormField(enableOn = @OnField(name = "tagFailedItems")) @ExcludeFromPrintableOptions
	public String failedItemTagName = "Automate|Failed Items|GenAI Chain";
	
	@FormField(enableOn = @OnField(name = "tagFailedItems")) @ExcludeFromPrintableOptions
	public boolean untagSuccessfulItems = true;
	
	@FormField(componentType = FieldComponentType.SCRIPT_PANE, scriptLanguage = "json")
	public String chainJson;
	
	@FormField
	public boolean createMetadataProfileEnabled = true;
	
	@FormField(enableOn = @OnField(name = "createMetadataProfileEnabled"))
	public String metadataProfileName = "Chain Analysis";
	
	@Override
	public String getOperationName() {
		return iu.getString("GenAiChainOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.GEN_AI_CHAIN;
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity){
		// Builds on the list from the parent class and only appends to it.
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigure = false;
		// The configure operation must come before this one in the workflow
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof GenAiConfigureConnectionOperation){
				detectedConfigure = true;
				break;
			}
			else if(o == this){
				break;
			}
		}

		if (!detectedConfigure){
			// Uses the message key of GenAiPromptOnDocumentsOperation, so both operations show the
			// same prerequisite text.
			prerequisites.add(iu.getString("GenAiPromptOnDocumentsOperation.Prerequisites.MissingConfigureOperation"));
		}
		
		return prerequisites;
	}

	@Override
	public String getUtilizationScopeQuery() {
		// Supplies no utilization scope query, so callers receive null.
		return null;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.LLM_PROMPT;
	}

	@Override
	public Activity getActivity() {
		return Activity.AI;
	}
}
