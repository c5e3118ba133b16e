/*
 * Holds the settings for launching an external program: its location, optional arguments, a
 * working directory, and the exit values to accept. The operation declares an output label for the
 * last exit code. getPrerequisites checks only the location. normalize trims the exit values and
 * drops blank ones.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.RUN_EXTERNAL_APPLICATION, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = "EXTERNAL_COMMAND")
})
@OperationParameter(label = "queryRetrieveExitCode", parameter = "{last_exit_code}")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class RunExternalApplicationOperation extends Operation {
    @FormField
    public String applicationLocation;

    @FormField(required = false)
    public String applicationArguments;

    @FormField
    public String applicationWorkingDirectory;

    @FormField(required = false, columnFields = @FormFieldColumn(label = "validExitValue"))
    public List<String> validExitValues;

    // All of the string defaults are empty, so the location prerequisite fails until a location is
    // set. No check covers the working directory.
    public RunExternalApplicationOperation() {
        applicationLocation = "";
        applicationArguments = "";
        applicationWorkingDirectory = "";

        this.requiresCase = false;

        validExitValues = new ArrayList<>();
    }

    @Override
    public String getOperationName() {
        return iu.getString("RunExternalApplicationOperation.Property.Name");
    }

    // Returns the same alias that the metadata annotation declares.
    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.RUN_EXTERNAL_APPLICATION;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // Rejects null, empty and a single space. Other whitespace-only values, such as two spaces
        // or a tab, pass.
        if (applicationLocation == null || applicationLocation.equals("") || applicationLocation.equals(" ")) {
            prerequisites.add(iu.getString("RunExternalApplicationOperation.Prerequisites.ApplicationLocationMustBeSpecified"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<Feature>();
        return features;
    }

    @Override
    public void normalize() {
        // The parent's normalization runs first, and then the exit values list is rebuilt.
        super.normalize();

        List<String> normalizedValidExitValues = new ArrayList<>();

        // For example, [" 0", "", "1 "] becomes ["0", "1"].
        for (String validExitValue : validExitValues) {
            String value = validExitValue.trim();
            if (value.length() > 0) {
                normalizedValidExitValues.add(value);
            }
        }

        // The field now refers to a new list, so any code still holding the old list reference
        // does not see the normalized values.
        validExitValues = normalizedValidExitValues;
    }
}
