/*
 * Configures a workflow step that selects a Discover case, and optionally clones it when it does
 * not exist, waits for it to become active and assigns the user to the case or a group. The class
 * annotations lay out the settings form: rows place named fields side by side, and groups show or
 * enable whole blocks based on other fields' values. Each getDisplay* method returns the boolean
 * flag that decides whether its dependent field is shown. The constructor sets every default, and
 * getPrerequisites checks the settings before a run, including whether an earlier workflow step
 * configures the Discover connection.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverUserCaseCategory;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"ConstantConditions", "unused"})
@FormFieldRows({
	// Row and group children are plain strings that match field names declared below, so renaming
	// a field means updating these strings too.
	@FormFieldRow(
		name = "caseIdentifierRow",
		children = {"caseIdentifierType", "caseIdentifier"}
	),
	@FormFieldRow(
		name = "discoverFileRepositoryRow",
		children = {"discoverFileRepositoryType", "windowsFileRepository"}
	),
	@FormFieldRow(
		name = "waitForCaseToBeActiveRow",
		children = {"waitForCaseToBeActive", "waitForCaseToBeActiveTimeout"}
	),
	@FormFieldRow(
		name = "assignUserToCaseRow",
		children = {"assignUserToCase", "assignUserToCaseCategory"}
	),
	@FormFieldRow(
		name = "assignUserToGroupRow",
		children = {"assignUserToGroup", "caseUserGroupIdentifierType", "caseUserGroupIdentifier"}
	),
	@FormFieldRow(
		name = "cloneSourceCaseIdentifierRow",
		children = {"cloneSourceCaseIdentifierType", "cloneSourceCaseIdentifier"}
	),
	@FormFieldRow(
		name = "clonedCaseOrgIdentifierRow",
		children = {"clonedCaseOrgIdentifierType", "clonedCaseOrgIdentifier"}
	)
})
@FormFieldGroups({
	// Permission assignment rows are visible only when waitForCaseToBeActive is set, so assignment
	// is offered only together with waiting for activation.
	@FormFieldGroup(
		name = "permissionAssignmentGroup",
		visibleOn = @OnField(name = "waitForCaseToBeActive"),
		children = {"assignUserToCaseRow", "assignUserToGroupRow"}
	),
	@FormFieldGroup(
		name = "cloneSettingsGroup",
		visibleOn = @OnField(name = "cloneCaseIfNotExists"),
		enableOn = @OnField(name = "caseIdentifierType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = "ID"),
		children = {
			"clonedCaseDescription",
			"clonedCaseName",
			"cloneSourceCaseIdentifierRow",
			"clonedCaseOrgIdentifierRow",
			"clonedCaseScheduleMetrics",
			"clonedCaseClearData"
		}
	)
})
@OperationMetadata(
		alias = OperationAlias.USE_DISCOVER_CASE,
		mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
		@OperationTag(name = "Platform", value = "NUIX_DISCOVER"),
		@OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationParameters({
		// These placeholders are exposed to later steps; {discover_case_name} is also used by the
		// default windowsFileRepository path.
		@OperationParameter(
				label = "queryRetrieveDiscoverCaseId",
				parameter = "{discover_case_id}"),
		@OperationParameter(
				label = "queryRetrieveDiscoverVersion",
				parameter = "{discover_version}"),
		@OperationParameter(
				label = "queryDiscoverCaseName",
				parameter = "{discover_case_name}")
})
@OperationLicenseModule(
		module = ModuleType.DISCOVER_REVIEW
)
public class UseDiscoverCaseOperation extends DiscoverOperation {
	// Discover connection settings
	@ExcludeFromPrintableOptions
	public boolean useDiscoverService;

	// The connection fields carry no @FormField, so they are not drawn on this form, and all are
	// left out of the printable options.
	@ExcludeFromPrintableOptions
	public String discoverServiceId;

	@ExcludeFromPrintableOptions
	public String connectApiUrl;

	@ExcludeFromPrintableOptions
	public String apiToken;

	// Case selection settings
	@FormField
	@ExcludeFromPrintableOptions
	public DiscoverIdentifierType caseIdentifierType;

	// The helper points to an in-page anchor that offers case selection help.
	@FormField(helpers = @FormFieldHelper(location = "#_set_discover_case"))
	public String caseIdentifier;

	@FormField
	public DiscoverFileRepositoryType discoverFileRepositoryType;

	// Enabled only while the repository type is WINDOWS; getDisplayWindowsFileRepository applies
	// the same test for visibility.
	@FormField(enableOn = @OnField(name = "discoverFileRepositoryType", value = "WINDOWS"))
	@ExcludeFromPrintableOptions
	public String windowsFileRepository;

	// Calling equals on the constant means a null repository type yields false instead of
	// throwing.
	public boolean getDisplayWindowsFileRepository() {
		return DiscoverFileRepositoryType.WINDOWS.equals(discoverFileRepositoryType);
	}

	// Case creation settings
	@FormField(componentType = FieldComponentType.RADIO_BUTTON)
	public boolean cloneCaseIfNotExists;

	// This getter and the other clone-related getDisplay* methods return cloneCaseIfNotExists,
	// hiding clone details until cloning is chosen.
	public boolean getDisplayClonedCaseDescription() {
		return cloneCaseIfNotExists;
	}

	public boolean getDisplayClonedCaseName() {
		return cloneCaseIfNotExists;
	}
	// Case initialization settings
	@FormField
	public boolean waitForCaseToBeActive;

	public boolean getDisplayClonedCaseOrgIdentifierType() {
		return cloneCaseIfNotExists;
	}

	public boolean getDisplayClonedCaseOrgIdentifier() {
		return cloneCaseIfNotExists;
	}

	// The timeout is counted in minutes and may not go below 1; the constructor default is 60.
	@FormField(min = 1, enableOn = @OnField(name = "waitForCaseToBeActive"), positionLabel = @PositionLabel(right = "minutes"))
	@ExcludeFromPrintableOptions
	public int waitForCaseToBeActiveTimeout;

	public boolean getDisplayWaitForCaseToBeActiveTimeout() {
		return waitForCaseToBeActive;
	}

	public boolean getDisplayCloneSourceCaseIdentifierType() {
		return cloneCaseIfNotExists;
	}

	public boolean getDisplayCloneSourceCaseIdentifier() {return cloneCaseIfNotExists;}

	@FormField
	public boolean assignUserToCase;

	@FormField(enableOn = @OnField(name = "assignUserToCase"))
	@ExcludeFromPrintableOptions
	public DiscoverUserCaseCategory assignUserToCaseCategory;

	public boolean getDisplayAssignUserToCaseCategory() {
		return assignUserToCase;
	}

	// The group identifier type is displayed only when group assignment is turned on.
	public boolean getDisplayCaseUserGroupIdentifierType() {
		return assignUserToGroup;
	}

	@FormField
	public boolean assignUserToGroup;

	// allowedValues limits this choice to ID and NAME, so identifier types such as NAME_REGEX
	// cannot be used for groups.
	@FormField(enableOn = @OnField(name = "assignUserToGroup"), allowedValues = {"ID", "NAME"})
	@ExcludeFromPrintableOptions
	public DiscoverIdentifierType caseUserGroupIdentifierType;

	@FormField(enableOn = @OnField(name = "assignUserToGroup"))
	@ExcludeFromPrintableOptions
	public String caseUserGroupIdentifier;

	@FormField(required = false, componentType = FieldComponentType.TEXTAREA)
	@ExcludeFromPrintableOptions
	public String clonedCaseDescription;

	// The cloned case name is editable only when the case is looked up by NAME or NAME_REGEX.
	@FormField(enableOn = @OnField(name = "caseIdentifierType", value = {"NAME_REGEX", "NAME"}))
	@ExcludeFromPrintableOptions
	public String clonedCaseName;

	@FormField(allowedValues = {"ID", "NAME"})
	@ExcludeFromPrintableOptions
	public DiscoverIdentifierType cloneSourceCaseIdentifierType;

	@FormField
	@ExcludeFromPrintableOptions
	public String cloneSourceCaseIdentifier;

	@FormField(allowedValues = {"ID", "NAME"})
	@ExcludeFromPrintableOptions
	public DiscoverIdentifierType clonedCaseOrgIdentifierType;

	// The organization identifier is optional and defaults to an empty string.
	@FormField(required = false)
	@ExcludeFromPrintableOptions
	public String clonedCaseOrgIdentifier;

	@FormField
	@ExcludeFromPrintableOptions
	public boolean clonedCaseScheduleMetrics;

	@FormField
	@ExcludeFromPrintableOptions
	public boolean clonedCaseClearData;

	public boolean getDisplayClonedCaseScheduleMetrics() {
		return cloneCaseIfNotExists;
	}

	public boolean getDisplayClonedCaseClearData() {
		return cloneCaseIfNotExists;
	}

	public UseDiscoverCaseOperation() {
		// Initialize settings
		requiresCase = false;
		// An empty identifier is the default, so getPrerequisites reports it as required until the
		// user enters one.
		caseIdentifier = "";
		caseIdentifierType = DiscoverIdentifierType.NAME;
		discoverFileRepositoryType = DiscoverFileRepositoryType.AMAZON_S3;
		// The escaped literal yields the UNC path
		// \\DISCOVER.local\Repository\Import\{discover_case_name}, with the case-name placeholder
		// left unresolved here.
		windowsFileRepository = "\\\\DISCOVER.local\\Repository\\Import\\{discover_case_name}";
		cloneCaseIfNotExists = false;
		clonedCaseDescription = "Case created by workflow";
		cloneSourceCaseIdentifier = "Template Case";
		cloneSourceCaseIdentifierType = DiscoverIdentifierType.NAME;
		clonedCaseOrgIdentifier = "";
		clonedCaseOrgIdentifierType = DiscoverIdentifierType.NAME;
		clonedCaseScheduleMetrics = false;
		// When a case is cloned, clearing its data is on by default, while scheduling metrics is
		// off.
		clonedCaseClearData = true;
		waitForCaseToBeActive = false;
		waitForCaseToBeActiveTimeout = 60;
		clonedCaseName = "";
		assignUserToCase = false;
		assignUserToCaseCategory = DiscoverUserCaseCategory.ADMINISTRATOR;
		assignUserToGroup = false;
		caseUserGroupIdentifierType = DiscoverIdentifierType.NAME;
		// By default the user is assigned to the group named "Case Manager", looked up by name.
		caseUserGroupIdentifier = "Case Manager";
	}

	@Override
	public String getOperationName() {
		// The display name comes from the localized resource bundle through iu.
		return iu.getString("UseDiscoverCaseOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.USE_DISCOVER_CASE;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Starts from the superclass's prerequisite list and appends a localized message for each
		// problem found here.
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedConfigureDiscoverConnectionOperation = false;
		// Walks the workflow's operations in order and stops at this one, so only a connection
		// operation placed before this step counts. For example, [Configure, Use] sets the flag,
		// while [Use, Configure] breaks at index 0 with the flag still false.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureDiscoverConnectionOperation) { detectedConfigureDiscoverConnectionOperation = true; }
			if (o == this) { break; }
		}

		// With no earlier connection operation, a missing-connection message is added.
		if (!detectedConfigureDiscoverConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureDiscoverConnectionOperation.Prerequisites.Missing"));
		}

		// trim() makes a whitespace-only identifier such as "   " count as empty.
		if (caseIdentifier == null || caseIdentifier.trim().length() == 0) {
			prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.CaseIdentifierRequired"));
		}

		// Source case and cloned case name are required only when cloning is enabled.
		if (cloneCaseIfNotExists) {
			if (cloneSourceCaseIdentifier == null || cloneSourceCaseIdentifier.trim().length() == 0) {
				prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.SourceCaseIdentifierRequired"));
			}

			if (clonedCaseName == null || clonedCaseName.trim().length() == 0) {
				prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.ClonedCaseNameRequired"));
			}
		}

		// The advanced module licence is checked only for interactive or unattended runs and only
		// when cloning or waiting is enabled.
		if ((cloneCaseIfNotExists || waitForCaseToBeActive) && (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED)) {
			try {
				// A licence failure is recorded as a prerequisite message instead of being
				// rethrown.
				assertModuleLicensed(ModuleType.DISCOVER_ADVANCED);
			} catch (LicenceValidationException e) {
				prerequisites.add(e.getMessage());
			}
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call, so this operation declares no required features.
		Set<Feature> features = new HashSet<>();

		return features;
	}


}
