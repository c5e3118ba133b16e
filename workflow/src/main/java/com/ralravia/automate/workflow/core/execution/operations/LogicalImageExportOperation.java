/*
 * Holds the settings for a Nuix logical image export: a scope query, export name and folder,
 * whether family members are added, and case and evidence numbers. The defaults contain
 * placeholders such as {case_folder} and {case_name}, which are resolved when the step runs. The
 * class annotation publishes the export folder as the {last_export_folder} parameter. When the
 * step is about to run, the prerequisite check also requires Nuix 7.0.0 or later.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@SuppressWarnings({"PackageAccessibility", "unused"})
@OperationMetadata(
        alias = OperationAlias.LOGICAL_IMAGE_EXPORT,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "EXPORT")
})
@OperationParameter(label = "queryRetrieveExportFolder", parameter = "{last_export_folder}")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class LogicalImageExportOperation extends Operation {
    // The scope is optional in the form and defaults to the audited-flag query.
    @FormField(required = false)
    public String scope;
    @FormField
    public String name;
    @FormField
    public String exportFolder;
    @FormField
    public Boolean includeFamilies;
    // Neither of these two fields is a form field, and the constructor leaves evidenceNumber null.
    public String caseNumber;
    public String evidenceNumber;

    // The default folder lies under the case folder in Export/Logical Image, and the case number
    // comes from the case name.
    public LogicalImageExportOperation() {
        scope = "flag:audited";
        name = "logical-image";
        exportFolder = "{case_folder}/Export/Logical Image";
        caseNumber = "{case_name}";
        includeFamilies = true;
    }

    @Override
    public String getOperationName() {
        return iu.getString("LogicalImageExportOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.LOGICAL_IMAGE_EXPORT;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Need to get general prerequisites results first
        List<String> prerequisites = super.getPrerequisites(activity);
        // Only include more if caller wants to run
        if (activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.RUN_INTERACTIVE) {
            Version requiredNuixVersion = new Version("7.0.0");
            // A negative compareTo result against 7.0.0 adds the update-Nuix message. For example,
            // a 6.x engine compares below 7.0.0 and gets the message.
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if (requiredVersionSatisfied < 0) {
                prerequisites.add(iu.getString("LogicalImageExportOperation.Prerequisites.UpdateNuixVersion"));
            }
        }
        return prerequisites;
    }
}
