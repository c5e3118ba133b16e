/*
 * Holds the settings for an operation that creates objects of a chosen object type in Relativity,
 * either in a workspace or in the admin workspace, from tab-separated rows typed inline or read
 * from a file. The form annotations tie the useObjectsFile radio choice to either the inline
 * script pane or the file path field, and place the identifier type and value side by side. The
 * constructor supplies defaults, and getPrerequisites checks the workflow's operations up to this
 * one and validates the fields needed by the chosen row source. getRequiredFeatures returns an
 * empty set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Use this operation to load custom objects in to Relativity.
 */
@FormFieldRadioButtonGroup(name = "useObjectsFileRadioButtonGroup", radioButton = "useObjectsFile", values = {
		@RadioButtonValue(value = "false", component = "objects"),
		@RadioButtonValue(value = "true", component = "objectsFile") })
@FormFieldRow(name = "objectTypeIdentifierRow", children = { "objectTypeIdentifierType", "objectTypeIdentifier" })
@OperationMetadata(alias = OperationAlias.RELATIVITY_LOAD_DYNAMIC_OBJECTS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"),
		@OperationTag(name = "Category", value = "LOAD") })
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityLoadDynamicObjectsOperation extends RelativityOperation {
	/** The type of identifier used for the object type for the workspace. */
	@FormField(allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" })
	public RelativityIdentifierType objectTypeIdentifierType;
	/** The identifier for the object type in the workspace. */
	@FormField
	public String objectTypeIdentifier;

	/**
	 * If true, load the objects to the workspace specified in the
	 * RelativitySetWorkspaceOperation. If false, load objects to the admin
	 * workspace.
	 */
	@FormField
	public boolean loadObjectsInWorkspace;

	/** If true, use the objects file option. If false, load from objects script. */
	@FormField
	public boolean useObjectsFile;

	/** A TSV file that contains the objects and values to create. */
	@FormField(enableOn = @OnField(name = "useObjectsFile"))
	public String objectsFile;

	/** A TSV string that contains the objects and values to create. */
	@FormField(componentType = FieldComponentType.SCRIPT_PANE, scriptLanguage = "text", enableOn = @OnField(name = "useObjectsFile", value = "false"))
	public String objects;

	/** Sets the defaults for this operation. */
	public RelativityLoadDynamicObjectsOperation() {
		requiresCase = false;
		// Empty by default, so getPrerequisites reports the object type identifier as missing
		// until the user fills it in.
		objectTypeIdentifier = "";
		// NAME is one of the three values allowed by the field's annotation; the identifier is
		// matched by name unless the user changes it.
		objectTypeIdentifierType = RelativityIdentifierType.NAME;
		objectsFile = "";
		// Loading into a workspace by default means getPrerequisites also demands a set-workspace
		// operation earlier in the workflow.
		loadObjectsInWorkspace = true;
		// The sample has a header row with Name and Date and one data row; the implementation
		// evaluates parameter tokens such as {date_time} before parsing, and the Name header is
		// mandatory there.
		objects = "Name\tDate\nExample\t{date_time}";
		// Inline rows are the default source, so the empty objectsFile raises no prerequisite
		// message.
		useObjectsFile = false;
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityLoadCustomObjectsOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// Both flags start false and are only set while scanning the workflow's operations in
		// order.
		boolean detectedSetRelativityWorkspaceOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}
			// The scan stops after checking this operation, so only operations at or before its
			// position count; a connection operation placed after it leaves the flag false and
			// still yields the missing-connection message.
			if (o == this) {
				break;
			}
		}

		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// Admin workspace loads, where loadObjectsInWorkspace is false, skip the workspace check.
		if (loadObjectsInWorkspace && !detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		// Whitespace-only input counts as missing because the value is trimmed before comparison.
		if (objectTypeIdentifier == null || objectTypeIdentifier.trim().equals("")) {
			prerequisites
					.add(iu.getString("RelativityLoadCustomObjectsOperation.Prerequisites.ObjectTypeIdentifierMissing"));
		}

		// Only the source chosen by useObjectsFile is validated; the other field may stay empty
		// without any message.
		if (useObjectsFile && (objectsFile == null || objectsFile.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityLoadCustomObjectsOperation.Prerequisites.CsvPathMissing"));
		}

		if (!useObjectsFile && (objects == null || objects.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityLoadCustomObjectsOperation.Prerequisites.MissingObjects"));
		}

		// The list holds the superclass messages first, then these in the order checked, and is
		// empty when nothing is missing.
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// No workflow features are required by this operation.
		Set<Feature> features = new HashSet<>();
		return features;
	}
}
