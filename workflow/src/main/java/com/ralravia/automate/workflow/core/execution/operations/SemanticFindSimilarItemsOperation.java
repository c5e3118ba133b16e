/*
 * Holds the form settings for finding items that are semantically similar to a scoped set of items
 * and tagging them. The annotations register it as a NUIX engine operation under the SEMANTIC
 * platform and TAG category. Running it requires the SEMANTIC licence module. Its prerequisite
 * check adds a message when the engine version is below the minimum it accepts.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(alias = OperationAlias.SEMANTIC_FIND_SIMILAR_ITEMS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = { "NUIX_ENGINE", "SEMANTIC" }),
        @OperationTag(name = "Category", value = "TAG")
})
@OperationLicenseModule(module = ModuleType.SEMANTIC)
public class SemanticFindSimilarItemsOperation extends Operation {
    // Optional search query whose hits become the seed items. The default selects items tagged
    // "Items of interest".
    @FormField(required = false) public String scope = "tag:\"Items of interest\"";
    // Capped at 1 by the form. The value is cast to float when passed to the similarity call.
    @FormField(max = 1) @ExcludeFromPrintableOptions public double similarityThreshold = 0.9;
    @FormField public String tagName = "Analysis|SimilarItems";
    // When true, the tag is created even if no similar items are found.
    @FormField public boolean createEmptyTags = false;

    @Override
    public String getOperationName() {
        return iu.getString("SemanticFindSimilarItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.SEMANTIC_FIND_SIMILAR_ITEMS;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Starts from the base class prerequisites and only appends to them.
        List<String> prerequisites = super.getPrerequisites(activity);

        // For example, version 100.10.5 compares below 100.11.0 and adds the message, while
        // 100.11.0 itself passes.
        if (executionContext.nuixVersion.compareTo(new Version("100.11.0")) < 0) {
            prerequisites.add(iu.getString("SemanticSearch.Prerequisites.RequiresNuixEngineOneHundredTwelve"));
        }

        return prerequisites;
    }
}
