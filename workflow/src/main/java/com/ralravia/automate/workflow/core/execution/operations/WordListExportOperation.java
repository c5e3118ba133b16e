/*
 * Defines the options of a Nuix-engine operation that exports a word list from the items matched
 * by scope to a text file. The options cover how text is split into words, the allowed word
 * lengths, the output path and the tagging of failed items. Defaults are set in the constructor,
 * which also marks the operation as not modifying the case.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

@FormFieldRow( name = "tagFailedItemsRow", children = {"tagFailedItems", "failedItemTagName"})
@OperationMetadata(alias = OperationAlias.WORD_LIST_EXPORT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "EXPORT")
})
@OperationParameter(label = "queryRetrieveExportFile", parameter = "{last_word_list_export_file}")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class WordListExportOperation extends Operation {
    @FormField(required = false)
    public String scope = "path-guid:{last_evidence_guid} AND content:* AND NOT kind:system";

    @FormField
    public String splitRegex;

    @FormField(min = 1, positionLabel = @PositionLabel(right = "characters"))
    public int minLength;

    @FormField(min = 1, positionLabel = @PositionLabel(right = "characters"))
    public int maxLength;

    @FormField
    public String exportLocation = "{case_folder}/Export/{case_name} - Word-List {date_time}.txt";

    @FormField
    public Boolean tagFailedItems;

    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName;

    public WordListExportOperation() {
        // The default splits on runs of characters other than ASCII letters and digits, so
        // "don't-stop, ok" yields "don", "t", "stop" and "ok"; accented letters also act as
        // separators, so "café" gives "caf".
        splitRegex = "[^a-zA-Z0-9]+";
        // Both lengths have a form minimum of 1, but nothing here compares them, so a minLength
        // above maxLength is not rejected by this class.
        minLength = 4;
        maxLength = 99;
        tagFailedItems = true;
        // The tag name is used only when tagFailedItems is on, matching the enableOn rule of its
        // field.
        failedItemTagName = "Automate|Failed Items|Export Word-List";
        modifiesNuixCase = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("WordListExportOperation.Property.Name");
    }
    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.WORD_LIST_EXPORT;
    }
}
