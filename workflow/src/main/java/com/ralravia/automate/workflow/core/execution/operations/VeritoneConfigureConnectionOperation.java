/*
 * Declares a Veritone configuration operation whose service id defaults to the
 * {veritone_service_id} parameter reference. Its prerequisite check reports a missing id when the
 * field is blank and field overwrite is off.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(
        alias = OperationAlias.VERITONE_CONFIGURE_CONNECTION,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "VERITONE"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.VERITONE)
public class VeritoneConfigureConnectionOperation extends VeritoneOperation {

    @FormField
    public String veritoneServiceId = "{veritone_service_id}";

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // A whitespace-only id counts as missing; for example, "  " adds the message.
        if (!enableFieldOverwrite && (veritoneServiceId == null || veritoneServiceId.trim().isEmpty())) {
            prerequisites.add(iu.getString(
                    "VeritoneConfigureConnectionOperation.Prerequisites.MissingVeritoneServiceId"));
        }

        return prerequisites;
    }
}
