/*
 * Holds the settings and pre-run checks for the workflow step that retrieves metadata from
 * Brainspace. The class annotations lay out the form: a scope radio group that enables the
 * notebook row only for NOTEBOOK, and rows pairing each checkbox with its text field. The
 * constructor fills in defaults, including a preset list of Brainspace field names. The getDisplay
 * getters repeat the form's enable rules from the current field values, and getPrerequisites
 * checks the operation's place in the workflow and the notebook identifier before it runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset.BrainspaceScopeType;

import java.util.ArrayList;
import java.util.List;

/**
 * ALL_ITEMS has an empty component, so choosing it shows no extra row; only NOTEBOOK brings in
 * notebookIdentifierRow and enables it.
 */
@FormFieldRadioButtonGroup(name = "brainspaceScopeRadioButtonGroup", radioButton = "brainspaceScopeType", positionLabel = @PositionLabel(left = "brainspaceScope"), values = {
		@RadioButtonValue(value = "ALL_ITEMS", component = ""),
		@RadioButtonValue(value = "NOTEBOOK", component = "notebookIdentifierRow", enableOn = @OnField(name = "brainspaceScopeType", value = "NOTEBOOK")) })

@FormFieldRows({ @FormFieldRow(name = "notebookIdentifierRow", children = { "notebookIdentifierType",
				"notebookIdentifier" }, enableOn = @OnField(name = "brainspaceScopeType", value = "NOTEBOOK")),
		@FormFieldRow(name = "tagMatchingItemsRow", children = { "tagMatchingItems", "matchingItemsTagName" }),
		@FormFieldRow(name = "retrieveBrainspaceTagsRow", children = { "retrieveBrainspaceTags",
				"retrieveBrainspaceTagsAddPrefixName" }) })

@OperationMetadata(alias = OperationAlias.RETRIEVE_METADATA_FROM_BRAINSPACE,
				   mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({ 
	@OperationTag(name = "Platform", value = { "BRAINSPACE", "NUIX_ENGINE" }),
	@OperationTag(name = "Category", value = "METADATA")
})
@OperationLicenseModule(module = ModuleType.BRAINSPACE_ADVANCED)
public class BrainspaceRetrieveMetadataOperation extends Operation {

	// Optional on the form; the constructor sets the default "flag:audited".
	@FormField(required = false)
	public String scope;

	// Matches the NOTEBOOK enableOn rule on the notebook row, so the identifier type is displayed
	// only for notebook scope.
	public boolean getDisplayNotebookIdentifierType() {
		return brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK);
	}

	public boolean getDisplayNotebookIdentifier() {
		return brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK);
	}

	// Follows the tagMatchingItems checkbox, the same field that enables matchingItemsTagName on
	// the form.
	public boolean getDisplayMatchingItemsTagName() {
		return tagMatchingItems;
	}

	// Follows the retrieveBrainspaceTags checkbox, which also enables the prefix field.
	public boolean getDisplayRetrieveBrainspaceTagsAddPrefixName() {
		return retrieveBrainspaceTags;
	}

	// Follows retrieveBrainspaceFields, the same checkbox the visibleOn rule of the field table
	// uses.
	public boolean getDisplayBrainspaceFields() {
		return retrieveBrainspaceFields;
	}

	@FormField
	public BrainspaceScopeType brainspaceScopeType;

	@FormField
	@ExcludeFromPrintableOptions
	public BrainspaceIdentifierType notebookIdentifierType;
	@FormField(enableOn = @OnField(name = "brainspaceScopeType", value = "NOTEBOOK"))
	public String notebookIdentifier;

	@FormField
	public boolean tagMatchingItems;
	// Enabled only while tagMatchingItems is checked; with the defaults, matching items get the
	// tag "Brainspace|Matched Items".
	@FormField(enableOn = @OnField(name = "tagMatchingItems"), positionLabel = @PositionLabel(left = "nuixTagName"))
	public String matchingItemsTagName;

	@FormField
	public boolean retrieveBrainspaceTags;
	// Enabled only while retrieveBrainspaceTags is checked; with the default "Brainspace|", the
	// value shown by its "addPrefixInNuix" label is this prefix.
	@FormField(enableOn = @OnField(name = "retrieveBrainspaceTags"), positionLabel = @PositionLabel(left = "addPrefixInNuix"))
	public String retrieveBrainspaceTagsAddPrefixName;

	@FormField
	public boolean retrieveBrainspaceClassifierScores;

	@FormField
	public boolean retrieveBrainspaceFields;
	// Each row is an Object[] whose single element fills the one fieldName column. The table is
	// visible only when retrieveBrainspaceFields is true.
	@FormField(visibleOn = @OnField(name = "retrieveBrainspaceFields"), columnFields = {
			@FormFieldColumn(label = "fieldName")})
	@ExcludeFromPrintableOptions
	public List<Object[]> brainspaceFields;

	// Sets every option to a usable default, so a new instance passes the notebook check, because
	// the scope starts as ALL_ITEMS.
	public BrainspaceRetrieveMetadataOperation() {
		super();

		requiresCase = true;
		scope = "flag:audited";

		brainspaceScopeType = BrainspaceScopeType.ALL_ITEMS;

		notebookIdentifierType = BrainspaceIdentifierType.NAME;
		// Empty is allowed while the scope is ALL_ITEMS; getPrerequisites rejects it only under
		// NOTEBOOK scope.
		notebookIdentifier = "";

		tagMatchingItems = true;
		matchingItemsTagName = "Brainspace|Matched Items";

		retrieveBrainspaceTags = true;
		retrieveBrainspaceTagsAddPrefixName = "Brainspace|";

		retrieveBrainspaceClassifierScores = true;

		retrieveBrainspaceFields = true;

		// Seeds 28 default field names, each as a one-element String[] to match the single table
		// column.
		brainspaceFields = new ArrayList<Object[]>();
		// EMT & Metadata Extraction
		brainspaceFields.add(new String[] { "brs_dup_type" });
		brainspaceFields.add(new String[] { "brs_emt_action" });
		brainspaceFields.add(new String[] { "brs_emt_digest" });
		brainspaceFields.add(new String[] { "brs_emt_is_message" });
		brainspaceFields.add(new String[] { "brs_emt_thread_id" });
		brainspaceFields.add(new String[] { "brs_emt_thread_sort" });
		brainspaceFields.add(new String[] { "brs_emt_unique" });
		brainspaceFields.add(new String[] { "brs_emt_unique_reason" });
		// Entity Identifier
		brainspaceFields.add(new String[] { "brs_has_entity_type" });
		// Content Analysis & Processing
		brainspaceFields.add(new String[] { "brs_language_segment" });
		// Near Duplicates
		brainspaceFields.add(new String[] { "brs_near_dup_pivot" });
		brainspaceFields.add(new String[] { "brs_near_dup_set_id" });
		brainspaceFields.add(new String[] { "brs_near_dup_similarity" });
		brainspaceFields.add(new String[] { "brs_near_dup_status" });
		// Content Analysis & Processing
		brainspaceFields.add(new String[] { "brs_primary_language" });
		// Entities
		brainspaceFields.add(new String[] { "Entity_Credit_Card_Num" });
		brainspaceFields.add(new String[] { "Entity_Email" });
		brainspaceFields.add(new String[] { "Entity_Location" });
		brainspaceFields.add(new String[] { "Entity_Money" });
		brainspaceFields.add(new String[] { "Entity_Nationality" });
		brainspaceFields.add(new String[] { "Entity_Organization" });
		brainspaceFields.add(new String[] { "Entity_Person" });
		brainspaceFields.add(new String[] { "Entity_Personal_ID_Num" });
		brainspaceFields.add(new String[] { "Entity_Phone_Number" });
		brainspaceFields.add(new String[] { "Entity_Product" });
		brainspaceFields.add(new String[] { "Entity_Religion" });
		brainspaceFields.add(new String[] { "Entity_Title" });
		brainspaceFields.add(new String[] { "Entity_Url" });

	}

	@Override
	public String getOperationName() {
		// The display name comes from the resource key through iu, not from a fixed string.
		return iu.getString("BrainspaceRetrieveMetadata.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.RETRIEVE_METADATA_FROM_BRAINSPACE;
	}

	@Override
	public List<String> getPrerequisites(
			PrerequisitesActivity activity) {
		// Starts from the base class list and appends this operation's own messages to it.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Check if Brainspace Use Dataset operation is before this BrainspaceRetrieveMetadataOperation operation
		
		boolean detectedBrainspaceDatasetOperation = false;
		
		// Walks the workflow's operations in order and stops at the first
		// BrainspaceUseDatasetOperation (found) or at this instance (not found). For example,
		// [UseDataset, Retrieve] passes, while [Retrieve, UseDataset] reaches this operation first
		// and adds the message.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof BrainspaceUseDatasetOperation) {
				detectedBrainspaceDatasetOperation = true;
				break;
			}
			else if (o == this) {
				break;
			}
		}
		
		if (!detectedBrainspaceDatasetOperation) {
			prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingBrainspaceDatasetOperation"));
		}

		// A whitespace-only identifier counts as missing: "  " trims to length 0, so NOTEBOOK
		// scope with it adds the message.
		if (brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK) && (notebookIdentifier == null || notebookIdentifier.trim().length() == 0)) {
			prerequisites.add(iu.getString("BrainspaceRetrieveMetadata.Prerequisites.NotebookIdentifierRequired"));
		}

		return prerequisites;
	}

}
