/*
 * Holds the options and pre-run checks for sending search results into a review set. Both the
 * review set and the search are identified by a PurviewIdentifierType plus a value, and form rows
 * pair each selector with its field. Creating a missing review set is offered only for name
 * lookup, and its description field is enabled only when creation is on. The search identifier
 * defaults to the {purview_search_id} parameter. The prerequisite check demands both identifiers
 * when field overwrite is off, and it always adds what getMissingRequiredOperations reports for
 * PurviewUseCaseOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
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
 * Adds the items of a Purview search to a Purview review set.
 */
@FormFieldRows({
		// Each row puts an identifier type selector beside its value field.
		@FormFieldRow(
				name = "reviewSetIdentifierRow",
				children = {
						"reviewSetIdentifierType",
						"reviewSetIdentifier"
				}),
		@FormFieldRow(
				name = "searchIdentifierRow",
				children = {
						"searchIdentifierType",
						"searchIdentifier"
				})
})
@OperationMetadata(
		alias = OperationAlias.PURVIEW_ADD_TO_REVIEW_SET,
		mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "PRODUCTION")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
@SuppressWarnings("unused")
public class PurviewAddToReviewSetOperation extends PurviewOperation {
	@FormField
	@ExcludeFromPrintableOptions
	public PurviewIdentifierType reviewSetIdentifierType = PurviewIdentifierType.NAME;
	@FormField
	public String reviewSetIdentifier;
	// The field is enabled only when the review set is looked up by NAME, and it defaults to true.
	@FormField(enableOn = @OnField(name = "reviewSetIdentifierType", value = "NAME"))
	public boolean createReviewSetIfNotExists = true;
	// This optional textarea is enabled only while createReviewSetIfNotExists is checked, and it
	// is left out of printable options.
	@FormField(
			required = false,
			componentType = FieldComponentType.TEXTAREA,
			enableOn = @OnField(name = "createReviewSetIfNotExists")
	)
	@ExcludeFromPrintableOptions
	public String reviewSetDescription;

	// The search is identified by ID by default, unlike the review set, which defaults to NAME.
	@FormField
	@ExcludeFromPrintableOptions
	public PurviewIdentifierType searchIdentifierType = PurviewIdentifierType.ID;
	// The default is a workflow parameter placeholder rather than a literal id, so by default the
	// search is taken from the workflow parameter.
	@FormField
	public String searchIdentifier = "{purview_search_id}";

	@FormField
	public boolean allVersions;
	@FormField
	public boolean linkedFiles;
	// It defaults to true; it is a plain form option with no check in this class.
	@FormField
	public boolean waitForCompletion = true;

	@Override
	public String getOperationName() {
		return iu.getString("PurviewAddToReviewSetOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// The two identifiers are checked independently, so both messages can appear together. A
		// null type, a null value or a whitespace-only value each fail.
		if (!this.enableFieldOverwrite) {
			if (searchIdentifierType == null
					|| searchIdentifier == null || searchIdentifier.trim().isEmpty()) {
				prerequisites.add(iu.getString("PurviewAddToReviewSetOperation.Prerequisites.SearchIdentifierRequired"));
			}
			if (reviewSetIdentifierType == null
					|| reviewSetIdentifier == null || reviewSetIdentifier.trim().isEmpty()) {
				prerequisites.add(iu.getString("PurviewAddToReviewSetOperation.Prerequisites.ReviewSetIdentifierRequired"));
			}
		}

		// This is outside the overwrite guard, so a missing PurviewUseCaseOperation is always
		// reported.
		prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

		return prerequisites;
	}
}
