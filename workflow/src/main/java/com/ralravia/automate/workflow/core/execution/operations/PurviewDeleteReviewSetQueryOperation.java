/*
 * Defines the form and checks for an operation that deletes one review set query from a Purview
 * eDiscovery case. Two identifier pairs, each a type plus a value, select the review set and then
 * the query inside it. Both default to ID and to parameter references, which are evaluated when
 * the operation runs. getPrerequisites validates both pairs, and the implementation publishes
 * {purview_review_set_query_deleted} as its outcome.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

/**
 * Groups each identifier type with its value into one form row, one row for the review set and one
 * for the query.
 */
@FormFieldRows({
        @FormFieldRow(
                name = "reviewSetIdentifierRow",
                children = { "reviewSetIdentifierType", "reviewSetIdentifier" }
        ),
        @FormFieldRow(
                name = "reviewSetQueryIdentifierRow",
                children = { "reviewSetQueryIdentifierType", "reviewSetQueryIdentifier" }
        )
})
@OperationMetadata(
        alias = OperationAlias.PURVIEW_DELETE_REVIEW_SET_QUERY,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
        @OperationTag(name = "Category", value = "CULLING")
})
@OperationParameter(label = "reviewSetQueryDeleted", parameter = "{purview_review_set_query_deleted}")
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewDeleteReviewSetQueryOperation extends PurviewOperation {

    // Passed unevaluated to getReviewSet together with the evaluated reviewSetIdentifier.
    @FormField
    @ExcludeFromPrintableOptions
    public PurviewIdentifierType reviewSetIdentifierType = PurviewIdentifierType.ID;

    @FormField
    public String reviewSetIdentifier = "{purview_review_set_id}";

    // Chooses how the implementation looks up the query: ID, NAME or NAME_REGEX. Its name() is
    // also part of the error-message key used when the query is not found.
    @FormField
    public PurviewIdentifierType reviewSetQueryIdentifierType = PurviewIdentifierType.ID;

    // Defaults to a reference to the id parameter that the create operation publishes. It is
    // resolved with evalParameters at start.
    @FormField
    public String reviewSetQueryIdentifier = "{purview_review_set_query_id}";

    @Override
    public String getOperationName() {
        return iu.getString("PurviewDeleteReviewSetQueryOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // The identifier checks are skipped when field overwrite is enabled.
        if (!enableFieldOverwrite) {
            if (reviewSetIdentifierType == null || reviewSetIdentifier == null || reviewSetIdentifier.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewDeleteReviewSetQueryOperation.Prerequisites.ReviewSetIdentifierRequired"));
            }
            // A null type, a null value or a blank value such as " " all add the same prerequisite
            // message.
            if (reviewSetQueryIdentifierType == null || reviewSetQueryIdentifier == null || reviewSetQueryIdentifier.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewDeleteReviewSetQueryOperation.Prerequisites.ReviewSetQueryNameRequired"));
            }
        }
        // The required PurviewUseCaseOperation check applies whether or not field overwrite is on.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));
        return prerequisites;
    }
}
