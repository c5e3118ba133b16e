/*
 * Defines the settings form and utilization profile for a step that sends a folder of images to a
 * generative AI model and writes the returned transcriptions as text files. The class-level
 * annotations group each enable checkbox with the value it gates, and also set the operation's
 * alias, tags and licence module. The constructor supplies the starting value of every option. The
 * display getters expose the two enable flags. The utilization overrides report AI activity of
 * type TRANSCRIBE with a volume of 0 and no MIME-type volumes.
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
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The child strings are the names of the checkbox and value fields declared below, so renaming one
 * of those fields means changing the string here as well.
 */
@FormFieldRows({
        @FormFieldRow(name = "temperatureRow", children = { "temperatureEnabled", "temperature" }),
        @FormFieldRow(name = "maxTokensRow", children = { "maxTokensEnabled", "maxTokens" })
})
@OperationMetadata(alias = OperationAlias.GEN_AI_TRANSCRIBE_FILES, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = { "NUIX_AUTOMATE", "GEN_AI" }),
        @OperationTag(name = "Category", value = "OCR"),
})
@OperationLicenseModule(module = ModuleType.GEN_AI)
public class GenAiTranscribeFilesOperation extends NativeMimeTypeVolumesUtilizationOperation {
    @FormField
    public String sourceImagesFolder;
    @FormField
    public boolean scanFolderRecursively;
    @FormField
    public boolean skipImagesWithExistingText;
    // Marked not required, and the constructor leaves it empty, so a run can proceed with only the
    // transcription prompt.
    @FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 4, required = false)
    public String contextPrompt;
    @FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 8)
    public String transcriptionPrompt;
    @FormField
    public boolean temperatureEnabled;
    // Editable only while temperatureEnabled is checked, with entry capped at 100. Its default of
    // 0.2 comes from the constructor.
    @FormField(max = 100, enableOn = @OnField(name = "temperatureEnabled"), positionLabel = @PositionLabel(right = "temperatureRange"))
    @ExcludeFromPrintableOptions
    public double temperature;
    @FormField
    public boolean maxTokensEnabled;
    // Editable only while maxTokensEnabled is checked. The constructor sets its default to 1000.
    @FormField(enableOn = @OnField(name = "maxTokensEnabled"))
    @ExcludeFromPrintableOptions
    public int maxTokens;
    @FormField
    public String destinationTextFolder;
    @FormField
    public boolean keepIncompleteFiles;

    // Returns the checkbox state rather than the temperature, so the value is shown only when the
    // option is switched on.
    public boolean getDisplayTemperature() {
        return temperatureEnabled;
    }

    public boolean getDisplayMaxTokens() {
        return maxTokensEnabled;
    }

    // Builds a new empty set on each call, so the operation declares no required features, and a
    // caller that adds to the set changes nothing here.
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }

    public GenAiTranscribeFilesOperation() {
        // Clears the inherited requiresCase flag, so this operation does not ask for a case.
        this.requiresCase = false;
        this.sourceImagesFolder = "";
        this.scanFolderRecursively = false;
        this.destinationTextFolder = "";
        // Images that already have text are skipped by default, and incomplete output files are
        // not kept.
        this.skipImagesWithExistingText = true;
        this.keepIncompleteFiles = false;
        this.contextPrompt = "";
        // The default prompt asks for a thorough transcription formatted as GitHub Markdown, with
        // no explanation added.
        this.transcriptionPrompt = "Please transcribe all of the text in the document, doing your best to create every word in the image. Please be very thorough, and don't miss any text.\nCan you format the output as Github Markdown so that it looks as close to the original as possible?\nCan you just output the transcription, you do not need to explain what you have done.";
        this.temperatureEnabled = false;
        this.temperature = 0.2;
        this.maxTokensEnabled = false;
        this.maxTokens = 1000;
    }

    @Override
    public List<MimeTypeVolume> getMimeTypeVolumes() {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public Activity getActivity() {
        return Activity.AI;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.TRANSCRIBE;
    }

    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        // Always reports a volume of 0, whatever the workflow execution holds.
        return 0;
    }

    @Override
    public String getOperationName() {
        // The display name is looked up by resource key, using the same key as the implementation
        // class.
        return iu.getString("GenAiTranscribeFilesOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.GEN_AI_TRANSCRIBE_FILES;
    }

}
