/*
 * Configures a workflow step that writes user-entered text to the execution log. Its annotations
 * register it as a native, configuration-category step under the workflow engine module. The
 * printLogs and logRecords form fields carry the settings that LogOperationImplementation reads at
 * run time. The step needs no case and no features. It also drops the business-edition requirement
 * from the inherited prerequisite list.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("PackageAccessibility")
@OperationMetadata(
        alias = OperationAlias.LOG,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class LogOperation extends Operation {
    @FormField
    public boolean printLogs;
    // The log text is edited in a 24-row text area.
    @FormField(componentType= FieldComponentType.TEXTAREA,rowSize = 24)
    public String logRecords;

    public boolean getDisplayOperationNotes() {
        return false;
    }

    // By default no case is needed and printing is on, so a new step logs its text, initially
    // empty.
    public LogOperation() {
        requiresCase = false;
        printLogs = true;
        logRecords = "";
    }

    @Override
    public String getOperationName() {
        return iu.getString("LogOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // List.remove drops the first matching business-edition message, which lets this step run
        // without that edition. If the message is absent the list is unchanged.
        prerequisites.remove(iu.getString("AutomateLicenseResource.Info.OperationRequiresBusinessEdition"));
        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // An empty set means the step needs no optional feature.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
