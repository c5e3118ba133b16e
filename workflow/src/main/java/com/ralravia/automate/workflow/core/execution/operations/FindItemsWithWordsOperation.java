/*
 * Declares the configurable settings of an operation that finds items by the words in their
 * content. Public fields hold the scope query, the regex that splits text into words, bounds on
 * word length and word count, and tag names. The annotations supply the form layout, operation
 * metadata and tags, and the license module.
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

/**
 * Places the failed-item checkbox and its tag name on one form row.
 */
@FormFieldRow(name = "tagFailedItemsRow", children = {"tagFailedItems", "failedItemTagName"})
@OperationMetadata(alias = OperationAlias.FIND_ITEMS_WITH_WORDS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = {"CULLING", "TAG"})
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class FindItemsWithWordsOperation extends Operation {

    // Not required, so the form accepts a blank scope.
    @FormField(required = false)
    public String scope = "path-guid:{last_evidence_guid} AND content:*";

    // The default splits on any run of characters other than ASCII letters and digits, so
    // "foo-bar, baz" yields foo, bar and baz.
    @FormField
    public String splitRegex = "[^a-zA-Z0-9]+";

    // The form enforces a minimum of 1; the defaults allow words of 3 to 20 characters.
    @FormField(min=1, positionLabel = @PositionLabel(right = "characters"))
    public int minWordLength = 3;

    @FormField(min=1, positionLabel = @PositionLabel(right = "characters"))
    public int maxWordLength = 20;

    @FormField(positionLabel = @PositionLabel(right = "wordsPerDocument"))
    public int minWordCount = 5;

    // A very large default, so the upper word-count bound rarely excludes anything.
    @FormField(positionLabel = @PositionLabel(right = "wordsPerDocument"))
    public int maxWordCount = 1_000_000_000;

    @FormField
    public String responsiveTagName="Analysis|Items with Words";

    @FormField
    public Boolean tagFailedItems = true;

    // Editable only while tagFailedItems is checked, and left out of the printable options text.
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName = "Automate|Failed Items|Find Items with Words";

    // Has no @FormField annotation, so it is not shown on the form and keeps its default.
    public Boolean countUniqueWordsOnly = true;

    @Override
    public String getOperationName() {
        return iu.getString("FindItemsWithWordsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() { return OperationAlias.FIND_ITEMS_WITH_WORDS; }
}
