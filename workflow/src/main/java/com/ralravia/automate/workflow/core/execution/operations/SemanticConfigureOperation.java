/*
 * Holds the settings for configuring semantic processing: whether a semantic service is used and
 * its identifier, default model identifiers for text embeddings, image embeddings and
 * transcription, and a face detection flag. The operation does not require a case and declares no
 * required features. getPrerequisites adds a message when the engine version in the execution
 * context orders below the fixed version it compares against.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldLicenseModule;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
	alias= OperationAlias.SEMANTIC_CONFIGURE,
	mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
	@OperationTag(name = "Platform", value = "SEMANTIC"),
    @OperationTag(name = "Category", value = {"CONFIGURATION"}),
})
@OperationLicenseModule(module = ModuleType.SEMANTIC)
public class SemanticConfigureOperation extends Operation {
	@FormField
	public boolean useSemanticService;
	// Its visibility is tied to useSemanticService; the default is the braced placeholder
	// {semantic_service_id}.
	@FormField(visibleOn = @OnField(name = "useSemanticService"))
	public String semanticServiceId;

	// Optional; each of the four fields from here on is tied to its own licence module through
	// FieldLicenseModule.
	@FormField(required = false)
	@FieldLicenseModule(ModuleType.SEMANTIC_TEXT_SEARCH)
	public String textEmbeddingsModel;

	@FormField(required = false)
	@FieldLicenseModule(ModuleType.SEMANTIC_IMAGE_SEARCH)
	public String imageEmbeddingsModel;

	@FormField(required = false)
	@FieldLicenseModule(ModuleType.SEMANTIC_FACE_VECTORIZATION)
	public boolean detectFaces;

	@FormField(required = false)
	@FieldLicenseModule(ModuleType.SEMANTIC_TRANSCRIPTION)
	public String transcriptionModel;

	public SemanticConfigureOperation() {
		// Setting requiresCase to false marks the operation as not needing a case; the model
		// defaults are identifier strings kept as they are given.
		requiresCase = false;
		useSemanticService = true;
		semanticServiceId = "{semantic_service_id}";
		textEmbeddingsModel = "intfloat/multilingual-e5-large-instruct";
		imageEmbeddingsModel = "openai/clip-vit-large-patch14";
		detectFaces = false;
		transcriptionModel = "openai/whisper-small";
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("SemanticConfigureOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.SEMANTIC_CONFIGURE;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// A new empty set on every call, so no features are required.
		Set<Feature> features = new HashSet<>();

		return features;
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		// Version.compareTo decides: an engine version ordering below 100.11.0 adds the message,
		// while an equal or higher one adds nothing. executionContext and its nuixVersion must be
		// set before this runs.
		if (executionContext.nuixVersion.compareTo(new Version("100.11.0")) < 0) {
			prerequisites.add(iu.getString("SemanticSearch.Prerequisites.RequiresNuixEngineOneHundredTwelve"));
		}

		return prerequisites;
	}

}
