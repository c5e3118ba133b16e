/*
 * Declares a workflow operation whose public fields, marked with form annotations, are its
 * user-set options: the item scope, an optional sample size, where item content is read from, the
 * results metadata field, metadata-profile creation and tagging of analyzed and failed items. The
 * getDisplay getters report whether the dependent fields apply under the current settings.
 * getPrerequisites returns a list of error messages. It flags a workflow with no
 * connection-configuring operation ahead of this one. When content comes from a metadata profile
 * field, it resolves the profile name and field through parameter evaluation and checks that the
 * field exists in that profile.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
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
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.util.List;

/**
 * Each row names a controlling checkbox first and then the fields it governs, so they are laid out
 * together in the form.
 */
@FormFieldRows({
	@FormFieldRow(name = "tagAnalyzedItemsRow", children = { "tagAnalyzedItems", "analyzedItemsTagName", "untagUnanalyzedItems" }),
	@FormFieldRow(name = "tagFailedItemsRow", children = { "tagFailedItems", "failedItemTagName", "untagSuccessfulItems" }),
	@FormFieldRow(name = "sampleRow", children = { "sampleEnabled", "sampleSize" }),
	@FormFieldRow(name = "metadataProfileRow", children = { "createMetadataProfileEnabled", "metadataProfileName" })
})
@OperationMetadata(
	alias = OperationAlias.GEN_AI_ESTIMATE_TOKENS,
	mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name = "Platform", value = {"NUIX_ENGINE", "GEN_AI"}),
	@OperationTag(name = "Category", value = "ENTITY")
})
@OperationLicenseModule(module = ModuleType.GEN_AI)
public class GenAiEstimateTokensOperation extends Operation {
	// Not required, so the form accepts an empty scope; the default is the query string shown.
	@FormField(required = false)
	public String scope = "flag:audited";

	@FormField
	@ExcludeFromPrintableOptions
	public boolean sampleEnabled = true;

	// Editable only while sampleEnabled is set, and the form rejects values below 1.
	@FormField(enableOn = @OnField(name = "sampleEnabled"), positionLabel = @PositionLabel(right = "items"), min = 1)
	public int sampleSize = 10;

	// Only these four SourceTextLocation constants can be chosen in the form.
	@FormField(allowedValues = {
		"TEXT",
		"CUSTOM_METADATA",
		"IMAGES",
		"METADATA_PROFILE_FIELD"
	})
	public SourceTextLocation contentLocation = SourceTextLocation.TEXT;

	// Shown only when contentLocation is CUSTOM_METADATA.
	@FormField(visibleOn = @OnField(name = "contentLocation", value = "CUSTOM_METADATA"))
	public String contentMetadataFieldName = "GenAI|Transcription";

	// Offered choices are the metadata profiles available at run time; shown only for
	// METADATA_PROFILE_FIELD.
	@FormField(
		componentType = FieldComponentType.NUIX_PROFILE,
		allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES,
		visibleOn = @OnField(name = "contentLocation", value = "METADATA_PROFILE_FIELD"))
	public String contentMetadataProfileName;
	@FormField(visibleOn = @OnField(name = "contentLocation", value = "METADATA_PROFILE_FIELD"))
	public String contentMetadataProfileField;

	@FormField
	public String resultsMetadataFieldName = "GenAI|EstimateTokens";

	@FormField
	@ExcludeFromPrintableOptions
	public boolean createMetadataProfileEnabled;
	@FormField(enableOn = @OnField(name = "createMetadataProfileEnabled"))
	public String metadataProfileName;

	@FormField
	@ExcludeFromPrintableOptions
	public boolean tagAnalyzedItems = true;
	@FormField(enableOn = @OnField(name = "tagAnalyzedItems"))
	@ExcludeFromPrintableOptions
	public String analyzedItemsTagName = "Automate|Analyzed Items|GenAI";
	@FormField(enableOn = @OnField(name = "tagAnalyzedItems"))
	@ExcludeFromPrintableOptions
	public boolean untagUnanalyzedItems = true;

	@FormField
	@ExcludeFromPrintableOptions
	public boolean tagFailedItems = true;
	@FormField(enableOn = @OnField(name = "tagFailedItems"))
	@ExcludeFromPrintableOptions
	public String failedItemTagName = "Automate|Failed Items|GenAI";
	@FormField(enableOn = @OnField(name = "tagFailedItems"))
	@ExcludeFromPrintableOptions
	public boolean untagSuccessfulItems = true;

	// Returns the same condition that the enableOn annotation on sampleSize uses.
	@SuppressWarnings("unused")
	public boolean getDisplaySampleSize() {
		return sampleEnabled;
	}

	@SuppressWarnings("unused")
	public boolean getDisplayContentMetadataFieldName() {
		return contentLocation.equals(SourceTextLocation.CUSTOM_METADATA);
	}

	@SuppressWarnings("unused")
	public boolean getDisplayContentMetadataProfileName() {
		return contentLocation.equals(SourceTextLocation.METADATA_PROFILE_FIELD);
	}

	@SuppressWarnings("unused")
	public boolean getDisplayContentMetadataProfileField() {
		return contentLocation.equals(SourceTextLocation.METADATA_PROFILE_FIELD);
	}

	@SuppressWarnings("unused")
	public boolean getDisplayMetadataProfileName() {
		return createMetadataProfileEnabled;
	}

	// Field initializers run before this body, so profile creation ends up enabled and named
	// Tokens by default, even though the field declarations carry no initial value.
	public GenAiEstimateTokensOperation() {
		createMetadataProfileEnabled = true;
		metadataProfileName = "Tokens";
	}

	@Override
	public String getOperationName() {
		return iu.getString("GenAiEstimateTokensOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.GEN_AI_ESTIMATE_TOKENS;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedConfigure = false;
		// Walks the workflow's operations in order and stops at the first configure operation or
		// on reaching this one. Only a configure operation placed earlier counts. With [Load,
		// Configure, this] it is found. With [Load, this, Configure] the loop breaks at this and
		// the later one is ignored.
		for(int i=0; i<executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof GenAiConfigureConnectionOperation){
				detectedConfigure = true;
				break;
			} else if(o == this){
				// If we reach the current operation, then we know that we don't
				// have any GenAiConfigureConnectionOperation prior to this one,
				// so let's stop scanning through the list.
				break;
			}
		}

		if(!detectedConfigure) {
			// Reuses the message key of the prompt-on-documents operation for the same
			// missing-configuration case.
			prerequisites.add(iu.getString("GenAiPromptOnDocumentsOperation.Prerequisites.MissingConfigureOperation"));
		}

		if(contentLocation.equals(SourceTextLocation.METADATA_PROFILE_FIELD)) {
			try{
				// Overwrites the fields with the evaluated values, so later reads see resolved
				// names. A second call evaluates text that has already been resolved.
				contentMetadataProfileName = executionContext.evalParameters(contentMetadataProfileName, this);
				contentMetadataProfileField = executionContext.evalParameters(contentMetadataProfileField, this);
			} catch (ParameterException e) {
				// A parameter failure is recorded as a prerequisite message, and the profile check
				// below still runs with whatever values the fields hold.
				prerequisites.add(FormattingUtils.getExceptionPrintableMessage(e));
			}

			// A non-null result is an error message about the profile or field and is added to the
			// list. A null result means the field passed the check.
			String contentMetadataProfileFieldError = NuixUtils.getMetadataProfileFieldError(executionContext.nuixCase, executionContext.nuixUtilities, contentMetadataProfileName, contentMetadataProfileField);
			if(contentMetadataProfileFieldError != null){
				prerequisites.add(contentMetadataProfileFieldError);
			}
		}

		return prerequisites;
	}

	@Override
	public OperationType getOperationType() {
		// Reports this operation under the LLM_PROMPT operation type.
		return OperationType.LLM_PROMPT;
	}
}
