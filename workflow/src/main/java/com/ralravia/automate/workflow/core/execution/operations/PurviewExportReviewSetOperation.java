/*
 * Declares the settings, form layout and checks for exporting a Purview review set;
 * PurviewExportReviewSetOperationImplementation reads these public fields to perform the run. The
 * class annotations put the identifier type and value on one form row, group the general export
 * flags, mark the operation as native, tag it for the Purview platform and export category, and
 * require the PURVIEW_COLLECTIONS licence module. The enableOn rules on fields tie the output
 * flags to the chosen exportStructure. getPrerequisites validates the fields before a run.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.purview.ReviewSetExportStructure;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

@FormFieldRow(name = "reviewSetIdentifierRow", children = {"reviewSetIdentifierType", "reviewSetIdentifier"})
@FormFieldGroup(name = "exportOptionsGroup", children = {"tags", "text", "originalFiles", "pdfReplacement"})
@OperationMetadata(
        alias = OperationAlias.PURVIEW_EXPORT_REVIEW_SET,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags(
        value = {
                @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
                @OperationTag(name = "Category", value = "EXPORT")
        }
)
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewExportReviewSetOperation extends PurviewOperation {

    @FormField
    public PurviewIdentifierType reviewSetIdentifierType = PurviewIdentifierType.ID;

    // By default the review set is looked up by ID, with this placeholder text evaluated against
    // the execution context when the run starts.
    @FormField
    public String reviewSetIdentifier = "{purview_review_set_id}";

    // Deprecated option, rejected by the prerequisites and at run time
    public boolean exportReviewSetQuery = false;

    @FormField
    public String exportName;

    @FormField(componentType = FieldComponentType.TEXTAREA, required = false)
    @ExcludeFromPrintableOptions
    public String exportDescription;

    @FormField(componentType = FieldComponentType.RADIO_BUTTON)
    public ReviewSetExportStructure exportStructure = ReviewSetExportStructure.MSG;

    @FormField
    public boolean tags;

    // text, originalFiles and pdfReplacement are enabled on the form only for CONDENSED_DIRECTORY,
    // while the run adds them to the export options for any structure other than NONE.
    @FormField(enableOn = @OnField(name = "exportStructure", value = "CONDENSED_DIRECTORY"))
    public boolean text;

    @FormField(enableOn = @OnField(name = "exportStructure", value = "CONDENSED_DIRECTORY"))
    public boolean originalFiles;

    @FormField(enableOn = @OnField(name = "exportStructure", value = "CONDENSED_DIRECTORY"))
    public boolean pdfReplacement;

    // These four path and naming flags are enabled only for MSG and LOOSE_FILES_AND_PST, and the
    // run sends them only for those same two structures.
    @FormField(enableOn = @OnField(name = "exportStructure", value = {"MSG", "LOOSE_FILES_AND_PST"}))
    public boolean splitSource;

    @FormField(enableOn = @OnField(name = "exportStructure", value = {"MSG", "LOOSE_FILES_AND_PST"}))
    public boolean includeFolderAndPath;

    @FormField(enableOn = @OnField(name = "exportStructure", value = {"MSG", "LOOSE_FILES_AND_PST"}))
    public boolean friendlyName;

    @FormField(enableOn = @OnField(name = "exportStructure", value = {"MSG", "LOOSE_FILES_AND_PST"}))
    public boolean condensePaths;

    // When true, the run blocks until the export operation finishes and then publishes the
    // finished operation's parameters.
    @FormField
    public boolean waitForCompletion = true;

    @Override
    public String getOperationName() {
        return iu.getString("PurviewExportReviewSetOperation.Property.Name");
    }

    @Override
    public java.util.List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Starts from the base class's list, so its messages come first and this method only
        // appends to it.
        java.util.List<String> prerequisites = super.getPrerequisites(activity);

        // When enableFieldOverwrite is true, every field check below is skipped; only the
        // required-operation check still applies.
        if (!enableFieldOverwrite) {
            // trim() makes a blank identifier such as "   " fail the same way as null.
            if (reviewSetIdentifierType == null || reviewSetIdentifier == null || reviewSetIdentifier.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewExportReviewSetOperation.Prerequisites.ReviewSetIdentifierRequired"));
            }
            // The deprecated flag is reported here and also makes the run throw, so it is blocked
            // both before and during execution.
            if (exportReviewSetQuery) {
                prerequisites.add(iu.getString("PurviewExportReviewSetOperation.Error.ExportReviewSetQueryDeprecated"));
            }
            if (exportName == null || exportName.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewExportReviewSetOperation.Prerequisites.ExportNameRequired"));
            }
        }

        // Runs whatever the value of enableFieldOverwrite, adding whatever
        // getMissingRequiredOperations reports for PurviewUseCaseOperation.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

        return prerequisites;
    }

}
