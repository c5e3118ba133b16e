/*
 * Defines the form and checks for an operation that creates or updates a review set query in a
 * Purview eDiscovery case; the run-time steps are in
 * PurviewCreateReviewSetQueryOperationImplementation. The public fields are form inputs. The
 * review set is chosen by an identifier type and an identifier value. The query is given a display
 * name, a KQL content query and an update-or-create switch. getPrerequisites checks those inputs
 * before the operation can run, and the class-level annotations declare the three built-in
 * parameters that the implementation publishes.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

/**
 * Operation that creates or updates a review set query in Microsoft Purview eDiscovery
 *
 * <ul>
 *     <li>reviewSetQueryId = {purview_review_set_query_id} - The id of the created or updated review set query</li>
 *     <li>reviewSetQueryName = {purview_review_set_query_name} - The name of the created or updated review set query</li>
 *     <li>reviewSetQueryCreated = {purview_review_set_query_created} - Indicates whether the review set query was created (true) or updated (false)</li>
 * </ul>
 */
@FormFieldRow(
        name = "reviewSetIdentifierRow",
        children = { "reviewSetIdentifierType", "reviewSetIdentifier" }
)
@OperationMetadata(
        alias = OperationAlias.PURVIEW_CREATE_REVIEW_SET_QUERY,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
        @OperationTag(name = "Category", value = "CULLING")
})
@OperationParameters({
        // These labels match the three StaticParameter keys that the implementation puts into the
        // execution's built-in parameters when it finishes.
        @OperationParameter(label = "reviewSetQueryId", parameter = "{purview_review_set_query_id}"),
        @OperationParameter(label = "reviewSetQueryName", parameter = "{purview_review_set_query_name}"),
        @OperationParameter(label = "reviewSetQueryCreated", parameter = "{purview_review_set_query_created}")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewCreateReviewSetQueryOperation extends PurviewOperation {

    // Tells getReviewSet how to read reviewSetIdentifier. It sits in the same form row as that
    // field, as set by the FormFieldRow annotation on the class.
    @FormField
    @ExcludeFromPrintableOptions
    public PurviewIdentifierType reviewSetIdentifierType = PurviewIdentifierType.ID;

    // The default is a parameter reference, not a literal id. It is resolved through
    // executionContext.evalParameters when the operation starts.
    @FormField
    public String reviewSetIdentifier = "{purview_review_set_id}";

    // When updateIfExists is true, this name is also the key used to look up an existing query in
    // the review set.
    @FormField
    public String reviewSetQueryName;

    // The KQL text stored as the query's content. It is also parameter-evaluated at start and
    // written to the execution log.
    @FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 2, placeholder = "(Author=\"jsmith\")")
    public String kqlContentQuery;

    // If true, a query with the same name in the review set is looked up and has its content
    // overwritten. If false, the lookup is skipped and a new query is always created.
    @FormField
    public boolean updateIfExists = true;

    @Override
    public String getOperationName() {
        return iu.getString("PurviewCreateReviewSetQueryOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // The field checks run only when field overwrite is off. With it on, empty fields do not
        // block the operation here.
        if (!enableFieldOverwrite) {
            // trim() makes a whitespace-only value such as "  " count as missing, the same as
            // null.
            if (reviewSetIdentifierType == null || reviewSetIdentifier == null || reviewSetIdentifier.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewCreateReviewSetQueryOperation.Prerequisites.ReviewSetIdentifierRequired"));
            }
            if (reviewSetQueryName == null || reviewSetQueryName.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewCreateReviewSetQueryOperation.Prerequisites.ReviewSetQueryNameRequired"));
            }
            if (kqlContentQuery == null || kqlContentQuery.trim().isEmpty()) {
                prerequisites.add(iu.getString("PurviewCreateReviewSetQueryOperation.Prerequisites.KqlContentQueryRequired"));
            }
        }
        // This sits outside the enableFieldOverwrite check, so a missing PurviewUseCaseOperation
        // is reported in either mode.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));
        return prerequisites;
    }
}
