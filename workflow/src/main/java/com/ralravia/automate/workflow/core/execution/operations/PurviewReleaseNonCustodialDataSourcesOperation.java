/*
 * Declares the settings form, tags and validation for an operation that releases non-custodial
 * data sources from a Purview case; the implementation subclass reads these fields when it runs.
 * The inputType radio group chooses between the whole case, a submissions file and a JSON list of
 * ids, and each of the last two choices enables its own text field. getPrerequisites reports empty
 * required fields unless field overwrite is enabled, and in every case checks for a
 * PurviewUseCaseOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;

import java.util.List;

/**
 * ALL_CASE has an empty component because it enables no field; the other two component names must
 * match the field names declared below.
 */
@FormFieldRadioButtonGroup(
        name = "inputTypeRadioButtonGroup",
        radioButton = "inputType",
        values = {
                @RadioButtonValue(
                        component = "",
                        value = "ALL_CASE"
                ),
                @RadioButtonValue(
                        component = "nonCustodialDataSourcesFileLocation",
                        value = "FILE"
                ),
                @RadioButtonValue(
                        component = "nonCustodialDataSourceIdsJson",
                        value = "IDS_JSON"
                )
        }
)
@OperationMetadata(
        alias = OperationAlias.PURVIEW_RELEASE_NON_CUSTODIAL_DATA_SOURCES,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),// Platform-specific tag marker
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(
        module = ModuleType.PURVIEW_HOLD
)
public class PurviewReleaseNonCustodialDataSourcesOperation extends PurviewOperation {

    // True only when inputType is FILE; a null inputType gives false.
    public boolean getDisplayNonCustodialDataSourcesFileLocation() {
        return this.inputType == DataSourceInputType.FILE;
    }

    // Defaults to IDS_JSON, so a new instance is validated against nonCustodialDataSourceIdsJson,
    // whose default is a parameter reference.
    @FormField
    public DataSourceInputType inputType = DataSourceInputType.IDS_JSON;

    // Path of a submissions file whose values are compared at run time against each source's data
    // source value.
    @FormField(
            enableOn = @OnField(
                    name = "inputType",
                    value = "FILE"
            )
    )
    public String nonCustodialDataSourcesFileLocation;

    // Must be JSON text, or a parameter reference, that evaluates to a collection of data source
    // ids.
    @FormField(
            enableOn = @OnField(
                    name = "inputType",
                    value = "IDS_JSON"
            )
    )
    public String nonCustodialDataSourceIdsJson = "{purview_non_custodial_data_source_ids}";

    /**
     * This method returns the name of the operation.
     *
     * @return A String representing the name of the operation.
     */
    @Override
    public String getOperationName() {
        return iu.getString("PurviewReleaseNonCustodialDataSourcesOperation.Property.Name");
    }

    /**
     * Retrieves a list of prerequisites required for the execution mode.
     *
     * @param activity The prerequisites activity type.
     * @return A list of prerequisites for the specified activity.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Messages for unmet requirements are appended to those returned by PurviewOperation.
        List<String> prerequisites = super.getPrerequisites(activity);

        if (!enableFieldOverwrite) {// Perform validations only when the override option is not activated
            // Null, empty and whitespace-only locations all count as missing, because the value is
            // trimmed before the check.
            if (inputType == DataSourceInputType.FILE
                    && (this.nonCustodialDataSourcesFileLocation == null
                    || this.nonCustodialDataSourcesFileLocation.trim().isEmpty())) {// Verify that the necessary input
                                                                                    // exists
                prerequisites.add(iu.getString(
                        "PurviewReleaseNonCustodialDataSourcesOperation.Prerequisites.MissingNonCustodialDataSourcesFileLocation"));
            }

            // Only non-empty text is required; text that does not parse as a collection fails only
            // when the run deserializes it.
            if (inputType == DataSourceInputType.IDS_JSON
                    && (this.nonCustodialDataSourceIdsJson == null
                    || this.nonCustodialDataSourceIdsJson.trim().isEmpty())) {// Verify that the necessary input exists
                prerequisites.add(iu.getString(
                        "PurviewReleaseNonCustodialDataSourcesOperation.Prerequisites.NonCustodialDataSourceIdsJson"));
            }
        }

        // Validate that the appropriate prerequisite operation is present
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

        // The PurviewUseCaseOperation check is made whatever enableFieldOverwrite is set to.
        return prerequisites;
    }

}
