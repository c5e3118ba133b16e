/*
 * Holds the form options and pre-run checks for adding custodial data sources to a Purview case. A
 * radio group chooses between reading the sources from a file and entering them in an inline
 * table. The two display getters mirror that flag, so only one of the two inputs is shown at a
 * time. Prerequisite checking extends the parent's list: it asks for a file location only in file
 * mode with field overwrite off, and it always adds whatever getMissingRequiredOperations reports
 * for PurviewUseCaseOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.CustodialDataSourceSubmission;

import java.util.List;

/**
 * The radio group is bound to useCustodialDataSourcesFile: "true" reveals the file-location field
 * and "false" reveals the inline data source table.
 */
@FormFieldRadioButtonGroup(
		name = "useCustodialDataSourcesFileRadioButtonGroup",
		radioButton = "useCustodialDataSourcesFile",
		values = {
				@RadioButtonValue(value = "true", component = "custodialDataSourcesFileLocation"),
				@RadioButtonValue(value = "false", component = "custodialDataSources")
		}
)
@OperationMetadata(
		alias = OperationAlias.PURVIEW_ADD_CUSTODIAL_DATA_SOURCES,
		mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationParameters({
		// These are the workflow parameters declared for this operation; the last one has no
		// label.
		@OperationParameter(
				label = "custodianIds",
				parameter = "{purview_custodian_ids}"
		),
		@OperationParameter(
				label = "custodianEmails",
				parameter = "{purview_custodian_emails}"
		),
		@OperationParameter(
				label = "custodianDataSourceIds",
				parameter = "{purview_custodial_data_source_ids}"
		),
		@OperationParameter(
				parameter = "{purview_user_teams_json}"
		)
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
@SuppressWarnings("unused")
public class PurviewAddCustodialDataSourcesOperation extends PurviewCustodianOperation {
	// This is the inverse of the file flag, so the inline table is displayed only when no file is
	// used.
	public boolean getDisplayCustodialDataSources() {
		return !useCustodialDataSourcesFile;
	}
	public boolean getDisplayCustodialDataSourcesFileLocation() {
		return useCustodialDataSourcesFile;
	}

	// This always returns false, so trackTeamsForAllUserSources is never displayed through this
	// getter, even though it is still declared as a form field below.
	public boolean getDisplayTrackTeamsForAllUserSources() {
		return false;
	}

	// It defaults to true, so a new operation starts in file mode, and the empty-location
	// prerequisite applies until the user switches to the table.
	@FormField
	public boolean useCustodialDataSourcesFile = true;
	// The table is enabled only when the file flag is "false" and is left out of the printable
	// options.
	@FormField(componentType = FieldComponentType.OBJECT_TABLE, enableOn = @OnField(name = "useCustodialDataSourcesFile", value = "false"))
	@ExcludeFromPrintableOptions
	public List<CustodialDataSourceSubmission> custodialDataSources;
	@FormField(enableOn = @OnField(name = "useCustodialDataSourcesFile"))
	public String custodialDataSourcesFileLocation;

	@FormField
	@ExcludeFromPrintableOptions
	public boolean trackTeamsForAllUserSources;

	@Override
	public String getOperationName() {
		return iu.getString("PurviewAddCustodialDataSourcesOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// When enableFieldOverwrite is set, the location is not checked here, so an empty location
		// produces no message from this method.
		if (!this.enableFieldOverwrite) {
			// A null location or a whitespace-only one (e.g. "  " trims to "") is reported. In
			// table mode nothing is checked, so an empty table is not caught here.
			if (useCustodialDataSourcesFile && (custodialDataSourcesFileLocation == null || custodialDataSourcesFileLocation.trim().isEmpty())) {
				prerequisites.add(iu.getString("PurviewAddCustodialDataSourcesOperation.Prerequisites.CustodialDataSourcesFileEmpty"));
			}
		}

		// This runs whatever the overwrite setting, so a missing PurviewUseCaseOperation is always
		// reported.
		prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

		return prerequisites;
	}
}
