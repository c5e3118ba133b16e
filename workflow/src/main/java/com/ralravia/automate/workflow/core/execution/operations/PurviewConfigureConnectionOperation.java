/*
 * Declares a workflow step that picks which configured Purview service later Purview steps connect
 * through. Its single field holds the service id and defaults to the {purview_service_id}
 * parameter reference. getPrerequisites reports a blank id unless field overwrite is enabled. It
 * is licensed under PURVIEW_COLLECTIONS, not the hold module.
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
        alias = OperationAlias.PURVIEW_CONFIGURE_CONNECTION,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewConfigureConnectionOperation extends PurviewOperation {
    // The placeholder is resolved at run time, and the result is used as the key into the
    // configured third-party services.
    @FormField
    public String purviewServiceId = "{purview_service_id}";
    
    @Override
    public String getOperationName() {
        return iu.getString("PurviewConfigureConnectionOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        var prerequisites = super.getPrerequisites(activity);

        // A value of only spaces counts as missing because of trim(), and the whole check is
        // skipped when enableFieldOverwrite is true.
        if (!enableFieldOverwrite && (purviewServiceId == null || purviewServiceId.trim().isEmpty())) {
            prerequisites.add(iu.getString("PurviewConfigureConnectionOperation.Prerequisites.MissingPurviewServiceId"));
        }
        
        return prerequisites;
    }
}
