/*
 * Defines the form and checks for an operation that deletes a search from the Purview eDiscovery
 * case. A single identifier type and value select the search. The identifier type defaults to NAME
 * and the value defaults to empty, so a new form fails the identifier check until a value is
 * entered. The run-time steps are in PurviewDeleteSearchOperationImplementation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

/**
 * Operation that deletes a search in Microsoft Purview eDiscovery
 */
@FormFieldRow(
        name = "searchIdentifierRow",
        children = { "searchIdentifierType", "searchIdentifier" }
)
@OperationMetadata(
        alias = OperationAlias.PURVIEW_DELETE_SEARCH,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
        @OperationTag(name = "Category", value = "SEARCH")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewDeleteSearchOperation extends PurviewOperation {
    // Passed to getSearch to decide how searchIdentifier is matched. It defaults to NAME, unlike
    // the ID defaults of the review set operations.
    @FormField
    @ExcludeFromPrintableOptions
    public PurviewIdentifierType searchIdentifierType = PurviewIdentifierType.NAME;

    // The empty default means a newly configured operation reports SearchIdentifierRequired while
    // field overwrite is off.
    @FormField
    public String searchIdentifier = "";

    @Override
    public String getOperationName() {
        return iu.getString("PurviewDeleteSearchOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // With field overwrite on, an empty identifier is not reported here.
        if (!enableFieldOverwrite) {
            // Whitespace-only text counts as empty because of trim().
            if (searchIdentifierType == null || searchIdentifier == null || searchIdentifier.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewDeleteSearchOperation.Prerequisites.SearchIdentifierRequired"));
            }
        }
        // The PurviewUseCaseOperation requirement is added in every mode.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));
        return prerequisites;
    }
}
