/*
 * Holds the settings of an operation built around a page-transcription prompt, with a results
 * location restricted to TEXT or CUSTOM_METADATA and a separate option field shown for each
 * choice. The class annotations arrange the fields into groups and rows by name, declare a
 * parameter whose value is a tag query with a {last_failed_items_tag_name} token, and tag the
 * operation under the OCR category. The constructor supplies the long default prompt and the
 * multi-page defaults. The overrides return constants: a null utilization scope query, an empty
 * feature set, zero volume and the TRANSCRIBE type.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.genai.ResultsLocation;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents the Operation {@link OperationAlias#GEN_AI_TRANSCRIBE_ITEMS}
 *
 */
@FormFieldGroups(
		{
			// Unlike the prompt-on-images groups, maxPagesRow comes first here and there is no
			// JSON merge field; as there, children are field or row names written as strings.
			@FormFieldGroup(name="multiPageGroup", children = {
					"maxPagesRow", 
                    "repeatPromptForEachPage",
                    "keepIndividualPagesTranscriptions",		
					"skipExistingPages",
                    "multiPageOutputSeparator",
					"addPageSeparatorBeforeFirstPage"
                }
			),
			@FormFieldGroup(name="renderingGroup", children = {
					"nativeImagesScope",
					"nonNativeImagesPrintMP",
			})
		}
		)
@FormFieldRows(
		{
			@FormFieldRow(name="maxPagesRow", children = {"maxPagesEnabled", "maxPages"}),
			@FormFieldRow(name = "temperatureRow", children = { "temperatureEnabled", "temperature" }),
			@FormFieldRow(name = "maxResponseTokensRow", children = { "maxResponseTokensEnabled", "maxResponseTokens" }),
			@FormFieldRow(name = "tagAnalyzedItemsRow", children = { "tagAnalyzedItems", "analyzedItemsTagName", "untagUnanalyzedItems" }),
			@FormFieldRow(name = "tagFailedItemsRow", children = { "tagFailedItems", "failedItemTagName", "untagSuccessfulItems" }),
			@FormFieldRow(name = "sampleRow", children = { "sampleEnabled", "sampleSize" }),
		}
	)

@OperationParameter(
		label = "queryRetrieveFailedItems", 
		parameter = "tag:\"{last_failed_items_tag_name}\"")

@OperationMetadata
(
	alias = OperationAlias.GEN_AI_TRANSCRIBE_ITEMS,
	mode = ExecutionMode.AUTOMATE_NUIX)

@OperationTags(
		{
			@OperationTag(name = "Platform", value = { "NUIX_ENGINE", "GEN_AI" }),
			@OperationTag(name = "Category", value = { "OCR" }),
		}
		)


@OperationLicenseModule(module = ModuleType.GEN_AI)
public class GenAiTranscribeItemsOperation 
				extends NuixQueryMimeTypeVolumesUtilizationOperation
{

	
	// This default scope also excludes the literal tag that analyzedItemsTagName defaults to, so
	// the two must change together for the exclusion to keep matching.
	@FormField(required = false)
	public String scope = "flag:audited AND (mime-type:application/pdf OR kind:image) AND NOT tag:\"Automate|Analyzed Items|GenAI\"";
	
	
	@FormField
	public boolean sampleEnabled = true;
	
	@FormField(
			enableOn = @OnField(name="sampleEnabled"), positionLabel = @PositionLabel(right="items"), min = 1)
	@ExcludeFromPrintableOptions
	public int sampleSize = 10;
	
	
	// allowedValues limits the choice to TEXT and CUSTOM_METADATA, and each of the next two fields
	// is visible for only one of them: replaceText for TEXT, metadataFieldName for
	// CUSTOM_METADATA.
	@FormField(
			allowedValues = { "TEXT", "CUSTOM_METADATA" })
	public ResultsLocation resultsLocation = ResultsLocation.CUSTOM_METADATA;
	
	
	// Shown as a radio pair whose allowed values are the strings "false" and "true", matching the
	// boolean's two states.
	@FormField(
			componentType = FieldComponentType.RADIO_BUTTON, 
			allowedValues = { "false", "true" },
			visibleOn = @OnField(name="resultsLocation", value="TEXT"))
	public boolean replaceText = false;
	
	@FormField(
			visibleOn = @OnField(name="resultsLocation", value="CUSTOM_METADATA"))
	public String metadataFieldName = "GenAI|Transcription";
	
	
	@FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 4, required = false)
	public String contextPrompt;
	
	// Unlike contextPrompt, this field does not set required = false, and the constructor gives it
	// a non-empty default.
	@FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 8)
	public String transcriptionPrompt ;
	
	
	
	@FormField
	public boolean temperatureEnabled;
	
	// These getters mirror the enable flags for sample size, temperature and maximum response
	// tokens.
	public boolean getDisplaySampleSize()
	{
		return sampleEnabled;
	}
	
	
	public boolean getDisplayTemperature()
	{
		return temperatureEnabled;
	}
	
	
	public boolean getDisplayMaxResponseTokens()
	{
		return maxResponseTokensEnabled;
	}
	
	
	@FormField(max = 100, enableOn = @OnField(name="temperatureEnabled"), positionLabel = @PositionLabel(right = "temperatureRange" ) )
	@ExcludeFromPrintableOptions
	public double temperature;
	
	
	@FormField
	public boolean maxResponseTokensEnabled;
	
	// Declares no max, unlike the cap of 1000 in GenAiPromptOnImagesOperation, so this annotation
	// places no bound on the constructor's default of 16000.
	@FormField( enableOn = @OnField(name = "maxResponseTokensEnabled") )
	@ExcludeFromPrintableOptions
	public int maxResponseTokens;
	
	
	/*
	 * Rendering Group
	 */
	
	@FormField(required = false)
	public String nativeImagesScope;
	
	@FormField(max=100)
	public double nonNativeImagesPrintMP;
	

		
	@FormField
	public boolean maxPagesEnabled;
	
	@FormField(enableOn = @OnField(name="maxPagesEnabled"), min=1)
	public int maxPages ;
	
	
	@FormField
	public boolean repeatPromptForEachPage;
	
	
	// The enable flags form a chain: this field depends on repeatPromptForEachPage, and
	// skipExistingPages depends on this field.
	@FormField(enableOn = @OnField(name = "repeatPromptForEachPage"))
	public boolean keepIndividualPagesTranscriptions;
	
	
	@FormField(enableOn = @OnField(name = "keepIndividualPagesTranscriptions"))
	public boolean skipExistingPages;
	
	
	@FormField( componentType = FieldComponentType.TEXTAREA, rowSize = 3,
            	required = false,
            	enableOn = @OnField(name="repeatPromptForEachPage"))
	public String multiPageOutputSeparator;
	
	
	@FormField(enableOn = @OnField(name="repeatPromptForEachPage"))
	public boolean addPageSeparatorBeforeFirstPage;
	
	
	@FormField
	@ExcludeFromPrintableOptions
	public boolean tagAnalyzedItems = true;
	
	@FormField(enableOn = @OnField(name="tagAnalyzedItems"))
	@ExcludeFromPrintableOptions
	public String analyzedItemsTagName = "Automate|Analyzed Items|GenAI";
	
	@FormField(enableOn = @OnField(name="tagAnalyzedItems"))
	@ExcludeFromPrintableOptions
	public boolean untagUnanalyzedItems = true;

	
	@FormField
	@ExcludeFromPrintableOptions
	public boolean tagFailedItems = true;
	
	@FormField(enableOn = @OnField(name="tagFailedItems"))
	@ExcludeFromPrintableOptions
	public String failedItemTagName = "Automate|Failed Items|GenAI";
	
	@FormField(enableOn = @OnField(name="tagFailedItems"))
	@ExcludeFromPrintableOptions
	public boolean untagSuccessfulItems = true;
	

	
	public GenAiTranscribeItemsOperation()
	{
		//Set defaults
		contextPrompt = "";
		
		
		// The paragraphs are joined with blank lines (\n\n), and the last one has no trailing
		// break.
		transcriptionPrompt = "You are a data entry expert and are tasked with transcribing an image of a page from a document into text as closely as possible.\n\n" +
				""+"The page might begin with text in the middle of a sentence, or it might end in the middle of a sentence. Keep the text as-is and do not attempt to complete the sentence.\n\n" +
				""+"If the paragraph is numbered, make sure to extract the number.\n\n" +
				""+"Flatten tables to plain text.\n\n" +
				""+"Do not describe the image. Do not output any comments\n\n" +
				""+"Do NOT say \"Here is the transcription of the text on the page\" or \"The image shows a page from a document\" or \"The page begins with the text\" or \"Transcription of the Image\". Start directly with the transcription text.\n\n" +
				""+"Do not use Markdown or formatting, use plain text.";
		
		
		temperatureEnabled = false;
		temperature = 0.7;
		
		maxResponseTokensEnabled = false;
		maxResponseTokens = 16000;
		
		
		nativeImagesScope = "mime-type:( image/jpeg OR image/png )";
		
		// The separator contains a {page_number} token, and it is set to appear before the first
		// page too, unlike the prompt-on-images defaults of "; " and false.
		multiPageOutputSeparator = "\n<|Page {page_number}|>\n";
		addPageSeparatorBeforeFirstPage = true;
		
		
		nonNativeImagesPrintMP = 1.0;
		
		maxPagesEnabled = false;
		maxPages = 1;
				
		repeatPromptForEachPage = true;
		
		// Both page-keeping flags default to true, which satisfies their enableOn chain back to
		// repeatPromptForEachPage, also set to true above.
		keepIndividualPagesTranscriptions = true;
	
		skipExistingPages = true;	
	}
	
	
	@Override
	public String getUtilizationScopeQuery() {
		return null;
	}


	@Override
	public String getOperationName()
	{
		return iu.getString("GenAiTranscribeItemsOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias()
	{
		return OperationAlias.GEN_AI_TRANSCRIBE_ITEMS;
	}
	
	

	// Builds a new empty HashSet on every call, so no features are declared and a caller changing
	// the returned set does not affect later calls.
	@Override
	public Set<Feature> getRequiredFeatures()
	{
		var features = new HashSet<Feature>();
		return features;
	}
	
	
	@Override
	public Activity getActivity()
	{
		return Activity.AI;
	}
	
	
	// Reports TRANSCRIBE, whereas both prompt-on-images classes report LLM_PROMPT; the activity is
	// AI in all three.
	@Override
	public OperationType getOperationType() {
		return OperationType.TRANSCRIBE;
	}

	
	// Returns 0 whatever workflowExecution is passed and never reads the argument.
	@Override
	public long getVolume(WorkflowExecution workflowExecution) {
		return 0;
	}
	

}
