/*
 * Holds the form options and pre-run checks for adding non-custodial data sources to a Purview
 * case. A radio group switches between a file of sources and an inline table of
 * NonCustodialDataSourceSubmission rows. The display getters follow that flag. The prerequisite
 * check requires a file location only when file mode is on and field overwrite is off, and it
 * always appends what getMissingRequiredOperations reports for PurviewUseCaseOperation.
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.NonCustodialDataSourceSubmission;

import java.util.List;

@FormFieldRadioButtonGroup(
		name = "useNonCustodialDataSourcesFileRadioButtonGroup",
		radioButton = "useNonCustodialDataSourcesFile",
		values = {
				@RadioButtonValue(value = "true", component = "nonCustodialDataSourcesFileLocation"),
				@RadioButtonValue(value = "false", component = "nonCustodialDataSources")
		}
)
@OperationMetadata(
		alias = OperationAlias.PURVIEW_ADD_NON_CUSTODIAL_DATA_SOURCES,
		mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
		@OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
		@OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
@SuppressWarnings("unused")
public class PurviewAddNonCustodialDataSourcesOperation extends PurviewOperation {
	// The table is displayed only when the file flag is false; the next getter is its exact
	// complement.
	public boolean getDisplayNonCustodialDataSources() {
		return !useNonCustodialDataSourcesFile;
	}
	public boolean getDisplayNonCustodialDataSourcesFileLocation() {
		return useNonCustodialDataSourcesFile;
	}

	// This defaults to true, so new operations start in file mode, and the location check below is
	// active until the user chooses the table.
	@FormField
	public boolean useNonCustodialDataSourcesFile = true;
	// The table is enabled when the flag is "false", while the location field below is enabled by
	// the flag being true. The table is excluded from printable options.
	@FormField(componentType = FieldComponentType.OBJECT_TABLE, enableOn = @OnField(name = "useNonCustodialDataSourcesFile", value = "false"))
	@ExcludeFromPrintableOptions
	public List<NonCustodialDataSourceSubmission> nonCustodialDataSources;
	@FormField(enableOn = @OnField(name = "useNonCustodialDataSourcesFile"))
	public String nonCustodialDataSourcesFileLocation;

	@Override
	public String getOperationName() {
		return iu.getString("PurviewAddNonCustodialDataSourcesOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		if (!this.enableFieldOverwrite) {
			// A null, empty or whitespace-only location is reported, but only in file mode. Table
			// mode is not checked for empty content here; the run itself warns and stops on an
			// empty list.
			if (useNonCustodialDataSourcesFile && (nonCustodialDataSourcesFileLocation == null || nonCustodialDataSourcesFileLocation.trim().isEmpty())) {
				prerequisites.add(iu.getString("PurviewAddNonCustodialDataSourcesOperation.Prerequisites.NonCustodialDataSourcesFileEmpty"));
			}
		}

		// This is added outside the overwrite guard, so a missing PurviewUseCaseOperation is
		// reported even when field overwrite is enabled.
		prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

		return prerequisites;
	}
}
