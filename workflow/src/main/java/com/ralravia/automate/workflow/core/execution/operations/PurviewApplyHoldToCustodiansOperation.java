/*
 * Declares the settings for a workflow step that places a Purview hold on custodians of the
 * current case. A radio group offers three inputs (the whole case, a file of custodians, or a JSON
 * list of ids), and choosing one enables only its matching text field. The implementation subclass
 * reads these public fields at run time. getPrerequisites adds to the superclass checks: a blank
 * field for the chosen input is reported unless field overwrite is on, and any missing
 * PurviewUseCaseOperation is always reported.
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
 * ALL_CASE has an empty component, so selecting it enables no extra field; FILE and IDS_JSON each
 * enable the one field named in their component.
 */
@FormFieldRadioButtonGroup(
        name = "inputTypeRadioButtonGroup",
        radioButton = "inputType",
        values = {
                @RadioButtonValue(component = "", value = "ALL_CASE"),
                @RadioButtonValue(component = "custodiansFileLocation", value = "FILE"),
                @RadioButtonValue(component = "custodianIdsJson", value = "IDS_JSON")
        }
)
@OperationMetadata(
        alias = OperationAlias.PURVIEW_APPLY_HOLD_TO_CUSTODIANS,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_HOLD)
public class PurviewApplyHoldToCustodiansOperation extends PurviewCustodianOperation {
    // IDS_JSON is the default, and it pairs with the placeholder default of custodianIdsJson, so
    // the step needs no editing when that parameter is set at run time.
    @FormField
    public DataSourceInputType inputType = DataSourceInputType.IDS_JSON; //Default selected type

    @FormField(enableOn = @OnField(name = "inputType", value = "FILE"))
    public String custodiansFileLocation;

    // The default is a parameter reference, not JSON. The implementation resolves it with
    // evalParameters and only then parses the result as a collection of ids.
    @FormField(enableOn = @OnField(name = "inputType", value = "IDS_JSON"))
    public String custodianIdsJson = "{purview_custodian_ids}";

    // When true, the run blocks in waitForOperationToComplete after submitting the hold; when
    // false it ends once the hold is submitted.
    @FormField
    public boolean waitForCompletion;

    @Override
    public String getOperationName() {
        return iu.getString("PurviewApplyHoldToCustodiansOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        var prerequisites = super.getPrerequisites(activity);

        // With enableFieldOverwrite set, blank fields are not reported at all. Only the field of
        // the selected input type is checked, so a blank file path is fine while IDS_JSON is
        // selected, and a value of only spaces counts as blank because of trim().
        if(!enableFieldOverwrite) {
            if (inputType == DataSourceInputType.FILE && (custodiansFileLocation == null || custodiansFileLocation.trim().isEmpty())) {
                prerequisites.add(iu.getString("PurviewApplyHoldToCustodiansOperation.Prerequisites.MissingCustodiansFileLocation"));
            }

            if (inputType == DataSourceInputType.IDS_JSON && (custodianIdsJson == null || custodianIdsJson.trim().isEmpty())) {
                prerequisites.add(iu.getString("PurviewApplyHoldToCustodiansOperation.Prerequisites.MissingCustodianIdsJson"));
            }
        }

        // This check runs outside the overwrite guard, so getMissingRequiredOperations still
        // reports a missing PurviewUseCaseOperation when the field checks are skipped.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

        return prerequisites;
    }
}
