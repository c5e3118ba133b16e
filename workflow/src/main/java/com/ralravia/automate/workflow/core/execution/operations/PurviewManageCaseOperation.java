/*
 * Declares the case-management operation: the action to take on the Purview case, defaulting to
 * CLOSE, and a polling timeout in minutes. It is tagged for Purview management, requires the
 * PURVIEW_COLLECTIONS module, and checks that an action is chosen.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.ManageCaseAction;

import java.util.List;

@OperationMetadata(
        alias = OperationAlias.PURVIEW_MANAGE_CASE,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags(
        value = {
                @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
                @OperationTag(name = "Category", value = "MANAGEMENT")
        }
)
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewManageCaseOperation extends PurviewOperation {

    @FormField
    public ManageCaseAction manageCaseAction = ManageCaseAction.CLOSE;

    // Shown only for CLOSE and DELETE, with a minutes label, and defaults to 90. The prerequisites
    // do not check this value, so zero or negative numbers pass them.
    @FormField(
            positionLabel = @PositionLabel(right = "minutes"),
            visibleOn = @OnField(name = "manageCaseAction", value = {"CLOSE", "DELETE"})
    )
    public int pollingTimeout = 90;

    @Override
    public String getOperationName() {
        return iu.getString("PurviewManageCaseOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // The action check is skipped when enableFieldOverwrite is true.
        if (!enableFieldOverwrite) {
            if (manageCaseAction == null) {
                prerequisites.add(iu.getString("PurviewManageCaseOperation.Prerequisites.ManageCaseActionRequired"));
            }
        }

        // Runs whatever the value of enableFieldOverwrite, after any message about a missing
        // action.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));

        return prerequisites;
    }

}
