/*
 * Declares the settings form, tags, output parameter and validation for an operation that releases
 * Purview custodians; the implementation subclass reads these fields when it runs. The inputType
 * radio group chooses between the whole case, a submissions file and a JSON list of ids, and each
 * of the last two choices enables one text field. getPrerequisites turns empty required fields and
 * a missing PurviewUseCaseOperation into messages. The released ids are declared as the
 * {purview_released_custodian_ids} parameter.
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;

import java.util.List;

/**
 * Each value names the field it enables, and those names must match the field names below;
 * ALL_CASE names an empty component because that choice takes no further input.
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
                        component = "custodiansFileLocation",
                        value = "FILE"
                ),
                @RadioButtonValue(
                        component = "custodianIdsJson",
                        value = "IDS_JSON"
                )
        }
)
@OperationMetadata(
        alias = OperationAlias.PURVIEW_RELEASE_CUSTODIANS,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),// Platform-specific tag marker
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationParameter(
        label = "releasedCustodianIds",
        parameter = "{purview_released_custodian_ids}"
)
@OperationLicenseModule(
        module = ModuleType.PURVIEW_HOLD
)
public class PurviewReleaseCustodiansOperation extends PurviewCustodianOperation {

    // True only when inputType is FILE; a null inputType gives false.
    public boolean getDisplayCustodiansFileLocation() {
        return this.inputType == DataSourceInputType.FILE;
    }

    // Defaults to IDS_JSON, so a new instance is validated against custodianIdsJson, whose default
    // is a parameter reference.
    @FormField
    public DataSourceInputType inputType = DataSourceInputType.IDS_JSON;

    // Path of a submissions file; at run time parameters in it are resolved and custodian emails
    // are read from the file.
    @FormField(
            enableOn = @OnField(
                    name = "inputType",
                    value = "FILE"
            )
    )
    public String custodiansFileLocation;

    // Holds JSON text or a parameter reference that must evaluate to a collection of custodian
    // ids; the default reference is resolved only at run time.
    @FormField(
            enableOn = @OnField(
                    name = "inputType",
                    value = "IDS_JSON"
            )
    )
    public String custodianIdsJson = "{purview_custodian_ids}";

    /**
     * This method returns the name of the operation.
     *
     * @return A String representing the name of the operation.
     */
    @Override
    public String getOperationName() {
        return iu.getString("PurviewReleaseCustodiansOperation.Property.Name");
    }

    /**
     * Retrieves a list of prerequisites required for the execution mode.
     *
     * @param activity The prerequisites activity type.
     * @return A list of prerequisites for the specified activity.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Each returned string is a message for one unmet requirement, appended to the
        // superclass's messages.
        List<String> prerequisites = super.getPrerequisites(activity);

        if (!enableFieldOverwrite) {// Perform validations only when the override option is not activated
            // Null, empty and whitespace-only locations all count as missing, since the value is
            // trimmed before the check; ALL_CASE and a null inputType add neither field message.
            if (inputType == DataSourceInputType.FILE
                    && (this.custodiansFileLocation == null || this.custodiansFileLocation.trim().isEmpty())) {// Verify
                                                                                                               // that
                                                                                                               // the
                                                                                                               // necessary
                                                                                                               // input
                                                                                                               // is
                                                                                                               // established
                prerequisites
                        .add(iu.getString("PurviewReleaseCustodiansOperation.Prerequisites.MissingCustodiansFileLocation"));
            }

            // Only the presence of text is checked here; whether it parses to a collection shows
            // only when the run deserializes it.
            if (inputType == DataSourceInputType.IDS_JSON
                    && (this.custodianIdsJson == null || this.custodianIdsJson.trim().isEmpty())) {// Verify that the
                                                                                                   // necessary input is
                                                                                                   // established
                prerequisites.add(iu.getString("PurviewReleaseCustodiansOperation.Prerequisites.MissingCustodianIdsJson"));
            }
        }

        // Validate that the appropriate prerequisite operation is present
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

        // The PurviewUseCaseOperation check runs whatever enableFieldOverwrite is set to, so that
        // requirement is reported in every case where it is unmet.
        return prerequisites;
    }

}
