/*
 * Holds the settings of an operation that runs a list of named prompts against images. The class
 * annotations arrange its option fields into named groups and rows, referring to them by their
 * field names. The constructor sets most defaults, and a few fields are initialised where they are
 * declared. getPrerequisites walks the workflow's operation list up to this operation and adds a
 * message when no GenAiConfigureConnectionOperation comes before it. The other overrides return
 * fixed values for the name key, alias, operation type and activity.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Operation {@link OperationAlias#GEN_AI_PROMPT_ON_IMAGES}
 *
 */
@FormFieldGroups(
		{
			// Group children are field or row names written as strings, and "maxPagesRow" names
			// the row declared below rather than a field, so renaming a field or row means editing
			// these strings as well.
			@FormFieldGroup(name="multiPageGroup", children = {
                    "repeatPromptForEachPage",
                    "keepIndividualPagesTranscriptions",		
					"skipExistingPages",
                    "maxPagesRow", "multiPageAutoMergeJson", "multiPageOutputSeparator",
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
			// Each row puts an enable flag in front of the fields it controls, and those fields
			// name the same flag in their enableOn attributes.
			@FormFieldRow(name="maxPagesRow", children = {"maxPagesEnabled", "maxPages"}),
			@FormFieldRow(name = "temperatureRow", children = { "temperatureEnabled", "temperature" }),
			@FormFieldRow(name = "maxResponseTokensRow", children = { "maxResponseTokensEnabled", "maxResponseTokens" }),
			@FormFieldRow(name = "tagAnalyzedItemsRow", children = { "tagAnalyzedItems", "analyzedItemsTagName", "untagUnanalyzedItems" }),
			@FormFieldRow(name = "tagFailedItemsRow", children = { "tagFailedItems", "failedItemTagName", "untagSuccessfulItems" }),
			@FormFieldRow(name = "sampleRow", children = { "sampleEnabled", "sampleSize" }),
			@FormFieldRow(name = "jsonRow", children = { "jsonEnabled", "jsonSchema" }),
			@FormFieldRow(name = "metadataProfileRow", children = { "createMetadataProfileEnabled", "metadataProfileName" }),
		}
	)
@OperationMetadata
(
	alias = OperationAlias.GEN_AI_PROMPT_ON_IMAGES,
	mode = ExecutionMode.AUTOMATE_NUIX)

@OperationTags(
		{
			@OperationTag(name = "Platform", value = { "NUIX_ENGINE", "GEN_AI" }),
			@OperationTag(name = "Category", value = "METADATA"),
		}
		)

@OperationLicenseModule(module = ModuleType.GEN_AI)
public class GenAiPromptOnImagesOperation extends NuixQueryMimeTypeVolumesUtilizationOperation
{
	// The default scope excludes items tagged with the same text as the default
	// analyzedItemsTagName, so changing one without the other stops the query from excluding items
	// that carry the new tag.
	@FormField(required = false)
	public String scope = "flag:audited AND (mime-type:application/pdf OR kind:image) AND NOT tag:\"Automate|Analyzed Items|GenAI\"";
	
	
	@FormField
	public boolean sampleEnabled = true;
	
	@FormField(
			enableOn = @OnField(name="sampleEnabled"), positionLabel = @PositionLabel(right="items"), min = 1)
	@ExcludeFromPrintableOptions
	public int sampleSize = 10;
	
	@FormField(componentType = FieldComponentType.TEXTAREA, 
			            rowSize = 3, required = false)
	public String contextPrompt;
	
	// Each entry is one row of the two declared columns, name first and prompt second, and the
	// constructor's defaults follow that order as two-element String arrays.
	@FormField(columnFields = { @FormFieldColumn(label = "name"), @FormFieldColumn(label = "prompt", componentType = FieldComponentType.TEXTAREA) })
	public List<Object[]> prompts;

	@FormField
	public boolean parseJsonOutput;
	
	@FormField
	public boolean jsonEnabled;
	
	@FormField(
			visibleOn = @OnField(name="jsonEnabled"), componentType = FieldComponentType.SCRIPT_PANE, scriptLanguage = "json")
	public String jsonSchema;
	
	
	@FormField
	public boolean temperatureEnabled;
	
	// These three getters simply mirror the enable flags for sample size, temperature and maximum
	// response tokens; getDisplayMaxResponseTokens reads a field declared further down, which Java
	// allows for instance fields.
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
	
	// The max of 1000 equals the constructor's default of 1000, so the default already sits at the
	// upper bound.
	@FormField(max = 1000, enableOn = @OnField(name = "maxResponseTokensEnabled"))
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
	public int maxPages;
	
	
	@FormField
	public boolean repeatPromptForEachPage;
	
	
	// The enable flags form a chain: this field depends on repeatPromptForEachPage, and
	// skipExistingPages depends on this field.
	@FormField(enableOn = @OnField(name = "repeatPromptForEachPage"))
	public boolean keepIndividualPagesTranscriptions;
	
	
	@FormField(enableOn = @OnField(name = "keepIndividualPagesTranscriptions"))
	public boolean skipExistingPages;
	
	
	@FormField(required = false, 
			  enableOn = @OnField(name="repeatPromptForEachPage"))
	public boolean multiPageAutoMergeJson;
	
	
	@FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 3,
			   required = false,
			   enableOn = @OnField(name="repeatPromptForEachPage"))
	public String multiPageOutputSeparator;
	
	
	@FormField(enableOn = @OnField(name="repeatPromptForEachPage"))
	public boolean addPageSeparatorBeforeFirstPage;
	
	
	@FormField
	public boolean createMetadataProfileEnabled;
	
	@FormField(enableOn = @OnField(name = "createMetadataProfileEnabled"))
	public String metadataProfileName;
	
	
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

	
	
	
	// Field initialisers run before this body, but none of the fields assigned here has a
	// declaration initialiser, so each default is set in exactly one place.
	public GenAiPromptOnImagesOperation()
	{
		//Set defaults
		contextPrompt = "";
		
		temperatureEnabled = false;
		temperature = 0.2;
		
		maxResponseTokensEnabled = false;
		maxResponseTokens = 1000;
		
		nativeImagesScope = "mime-type:( image/jpeg OR image/png )";
				
		
		prompts = new ArrayList<>();
		prompts.add(new String[] { "Theme", "What's theme of the image, in no more than 2 words?" });
		prompts.add(new String[] { "Description", "Provide a very short description of the image, in no more than 10 words. Don't say \"the image shows\" or \"the image features\" or \"this appears to be\" or \"this is\". Start directly with the description." });
		prompts.add(new String[] { "Objects", "List the objects in the image. Don't say \"the image contains\" or \"the image shows\" or \"Here is the list\". Output only the objects, comma separated." });
		
		parseJsonOutput = true;
		
		createMetadataProfileEnabled = true;
		metadataProfileName = "Default";
		
		// The defaults here are a "; " separator and no separator before the first page, while the
		// transcription operation uses a page marker placed before page one.
		multiPageOutputSeparator = "; ";
		addPageSeparatorBeforeFirstPage = false;
		multiPageAutoMergeJson = true;
		
		nonNativeImagesPrintMP = 1.0;
		
		maxPagesEnabled = false;
		maxPages = 1;
				
		repeatPromptForEachPage = true;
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
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		// Starts from the parent class's list and appends at most one message of its own.
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigure = false;
		// Scans operations in workflow order and stops at whichever comes first, a
		// GenAiConfigureConnectionOperation or this operation, so a configure step placed later is
		// not counted: for [Configure, X, this] the flag becomes true, and for [X, this,
		// Configure] it stays false. If this operation is not in the list, the whole list is
		// scanned.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++)
		{
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof GenAiConfigureConnectionOperation)
			{
				detectedConfigure = true;
				break;
			}
			// if we've reached ourselves, stop iterating
			if (o == this)
			{
				break;
			}
		}

		if (!detectedConfigure)
			prerequisites.add(iu.getString("GenAiPromptOnDocumentsOperation.Prerequisites.MissingConfigureOperation"));

		return prerequisites;
	}
	
	
	@Override
	public String getUtilizationScopeQuery() {
		return null;
	}


	// The type and activity are constants, and GenAiPromptOnImagesOperationImplementation returns
	// the same LLM_PROMPT and AI values.
	@Override
	public OperationType getOperationType() {
		return OperationType.LLM_PROMPT;
	}

	@Override
	public Activity getActivity()
	{
		return Activity.AI;
	}
	
}
