/*
 * Declares the settings of a workflow step that picks a remote dataset by name or ID and, when
 * that dataset is missing, can clone it from a source dataset. The annotations lay the fields out
 * in rows and a clone-settings group tied to cloneDatasetIfNotExists, and name the three
 * parameters the step publishes. The public fields are the form's state: the constructor fills in
 * defaults, the getDisplay methods repeat the same visibility rules, and getPrerequisites checks
 * the combination before a run. BrainspaceUseDatasetOperationImplementation reads these same
 * fields when it executes the step.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;

import java.util.List;

/**
 * Each row pairs an identifier-type selector with its identifier value. The clone group nests two
 * of these rows plus copyGroups, and the whole group is visible only while cloneDatasetIfNotExists
 * is set.
 */
@FormFieldRows({
	@FormFieldRow(name = "datasetIdentifierRow", children = { "datasetIdentifierType", "datasetIdentifier" }),
	@FormFieldRow(name = "sourceDatasetIdentifierRow", children = { "sourceDatasetIdentifierType", "sourceDatasetIdentifier" }),
	@FormFieldRow(name = "addNewDatasetToGroupRow", children = { "addNewDatasetToGroup", "addToGroupIdentifierType", "addToGroupIdentifier" })
})
@FormFieldGroup(name = "cloneSettingsGroup", children = { "sourceDatasetIdentifierRow", "copyGroups", "addNewDatasetToGroupRow" }, visibleOn = @OnField(name = "cloneDatasetIfNotExists"))
@OperationMetadata(alias = OperationAlias.USE_BRAINSPACE_DATASET , mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "BRAINSPACE"),
	@OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationParameters({
	// These placeholders are filled by the implementation once the dataset is found or cloned, and
	// once the server version has been read.
	@OperationParameter(label = "brainspaceDatasetId", parameter = "{brainspace_dataset_id}"),
	@OperationParameter(label = "brainspaceDatasetName", parameter = "{brainspace_dataset_name}"),
	@OperationParameter(label = "brainspaceVersion", parameter = "{brainspace_version}")
})
@OperationLicenseModule(module = ModuleType.BRAINSPACE_REVIEW)
public class BrainspaceUseDatasetOperation extends Operation {

	// Base address of the REST API; at run time parameters are evaluated in it and one trailing
	// slash is stripped.
	@FormField(helpers = @FormFieldHelper(location = "#_set_brainspace_dataset"))
	public String apiUrl;
	
	// Left empty by default; the run only tries its handshake fallback probe when this is blank.
	@FormField(required = false)
	@ExcludeFromPrintableOptions
	public String certificateFingerprint;

	// Defaults to a protected parameter reference that is resolved at run time; an empty resolved
	// value aborts the step.
	@FormField
	@ExcludeFromPrintableOptions
	@SensitiveField
	public String apiKey;
	
	@FormField
	@ExcludeFromPrintableOptions
	public BrainspaceIdentifierType datasetIdentifierType;
	
	// Used for the lookup and, if the lookup fails and cloning is on, also passed as the first
	// argument to cloneDataset.
	@FormField
	public String datasetIdentifier;

	// Gates the whole clone path: the clone group's visibility, the extra prerequisite checks and
	// the advanced licence check all depend on this flag.
	@FormField(componentType=FieldComponentType.RADIO_BUTTON)
	public boolean cloneDatasetIfNotExists;

	@FormField
	@ExcludeFromPrintableOptions
	public BrainspaceIdentifierType sourceDatasetIdentifierType;
	
	@FormField
	@ExcludeFromPrintableOptions
	public String sourceDatasetIdentifier;

	// Passed straight to cloneDataset, so it only has an effect when a clone actually happens.
	@FormField
	@ExcludeFromPrintableOptions
	public boolean copyGroups;

	@FormField
	public boolean addNewDatasetToGroup;

	// Enabled only while addNewDatasetToGroup is set; the run looks the group up before cloning
	// and fails if it cannot be found.
	@FormField(enableOn = @OnField(name = "addNewDatasetToGroup"))
	@ExcludeFromPrintableOptions
	public BrainspaceIdentifierType addToGroupIdentifierType;

	@FormField(enableOn = @OnField(name = "addNewDatasetToGroup"))
	@ExcludeFromPrintableOptions
	public String addToGroupIdentifier;

	/*
	 * Getters to toggle form visibility of fields in Automate UI
	 */
	
	public boolean getDisplaySourceDatasetIdentifierType() {
		// Mirrors the visibleOn condition of cloneSettingsGroup as a getter for the form.
		return cloneDatasetIfNotExists;
	}
	
	public boolean getDisplaySourceDatasetIdentifier() {
		return cloneDatasetIfNotExists;
	}
	
	public boolean getDisplayCopyGroups() {
		return cloneDatasetIfNotExists;
	}
	
	public boolean getDisplayAddNewDatasetToGroup() {
		return cloneDatasetIfNotExists;
	}
	
	// Needs both flags, matching the enableOn rule of the group fields, which sit inside the clone
	// group.
	public boolean getDisplayAddToGroupIdentifierType() {
		return cloneDatasetIfNotExists && addNewDatasetToGroup;
	}
	
	public boolean getDisplayAddToGroupIdentifier() {
		return cloneDatasetIfNotExists && addNewDatasetToGroup;
	}
	
	/*
	 * Constructor(s)
	 */
	public BrainspaceUseDatasetOperation() {
		requiresCase = false;
		apiUrl = "https://app.brainspace.local";
		apiKey = "{brainspace_api_token_protected}";
		certificateFingerprint = "";
		
		// Defaults select a dataset by name with cloning off, so a new step only does a lookup
		// until it is configured further.
		datasetIdentifier = "Sample Dataset Name";
		datasetIdentifierType = BrainspaceIdentifierType.NAME;
		cloneDatasetIfNotExists = false;
		sourceDatasetIdentifierType = BrainspaceIdentifierType.ID;
		// The clone settings get usable defaults (source by ID, groups copied) so that switching
		// cloning on needs little further input.
		sourceDatasetIdentifier = "1";
		copyGroups = true;
		addNewDatasetToGroup = false;
		addToGroupIdentifierType = BrainspaceIdentifierType.NAME;
		addToGroupIdentifier = "";
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("UseBrainspaceDataset.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.USE_BRAINSPACE_DATASET;
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Starts from the base class list and appends one localized message for each rule that
		// fails.
		List<String> prerequisites = super.getPrerequisites(activity);

		// Whitespace-only values count as missing: for example "  " trims to length 0 and is
		// reported.
		if (datasetIdentifier == null || datasetIdentifier.trim().length() == 0) {
			prerequisites.add(iu.getString("UseBrainspaceDataset.Prerequisites.DatasetIdentifierRequired"));
		}

		// The source identifier is required only when cloning is enabled.
		if (cloneDatasetIfNotExists && (sourceDatasetIdentifier == null || sourceDatasetIdentifier.trim().length() == 0)) {
			prerequisites.add(iu.getString("UseBrainspaceDataset.Prerequisites.SourceDatasetIdentifierRequired"));
		}

		// The group identifier is required only when cloning and adding to a group are both on.
		if (cloneDatasetIfNotExists && addNewDatasetToGroup && (addToGroupIdentifier == null || addToGroupIdentifier.trim().length() == 0)) {
			prerequisites.add(iu.getString("UseBrainspaceDataset.Prerequisites.AddToGroupIdentifierRequired"));
		}

		// Make sure user is licensed for Brainspace Advanced Features if they're using
		// the cloning capabilities of this step and they are actually executing in Automate
		if (cloneDatasetIfNotExists && (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED)) {
			// A missing licence is added as a message instead of being thrown, and only for
			// interactive or unattended runs, so other checks still report normally.
			try {
				assertModuleLicensed(ModuleType.BRAINSPACE_ADVANCED);
			} catch (LicenceValidationException e) {
				prerequisites.add(e.getMessage());
			}
		}
		
		return prerequisites;
	}

	
}
