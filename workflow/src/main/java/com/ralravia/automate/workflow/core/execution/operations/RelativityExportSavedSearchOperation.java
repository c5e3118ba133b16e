/*
 * Declares the settings of an operation that exports Relativity saved searches to a chosen
 * location, with an optional report. The report's location and custom template are enabled only
 * when writeReport is set. The class is annotated with the {relativity_saved_searches_file}
 * parameter under the label queryRetrieveSavedSearchesResult. Its prerequisite check needs a
 * connection step and a workspace-selection step earlier in the workflow, plus a non-blank export
 * location.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the report flag, report location and template path together in the form.
 */
@FormFieldGroup(name = "reportingGroup",
        children = {"writeReport", "reportLocation", "customReportTemplatePath"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_EXPORT_SAVED_SEARCH, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = { "SEARCH", "EXPORT" })})
@OperationParameter(label = "queryRetrieveSavedSearchesResult", parameter = "{relativity_saved_searches_file}")
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)


public class RelativityExportSavedSearchOperation extends RelativityOperation{

    @FormField
    public String savedSearchExportLocation;

    @FormField
    public boolean writeReport;

    // This field can be edited only while writeReport is true. The template path below has the
    // same condition and is also marked not required.
    @FormField(enableOn = @OnField(name = "writeReport"))
    public String reportLocation;

    @FormField(required = false, enableOn = @OnField(name = "writeReport"))
    public String customReportTemplatePath;

    // Both display getters return writeReport, so the report location and template path are shown
    // only when a report is requested, matching their enableOn conditions.
    public boolean getDisplayReportLocation(){
        return writeReport;
    }

    public boolean getDisplayCustomReportTemplatePath(){
        return writeReport;
    }

    // Every field starts empty or off, so a new operation fails the export-location prerequisite
    // until a path is entered.
    public RelativityExportSavedSearchOperation()  {
        requiresCase = false;
        this.savedSearchExportLocation = "";
        this.writeReport = false;
        this.reportLocation = "";
        this.customReportTemplatePath = "";
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityExportSavedSearchOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;

        // Only operations before this one are checked. For example, with [Set workspace, Export,
        // Configure connection] the workspace flag is true, but the connection flag stays false
        // and the missing-connection message is added.
        for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if(o instanceof ConfigureRelativityConnectionOperation){
                detectedConfigureRelativityConnectionOperation = true;
            }

            if(o instanceof RelativitySetWorkspaceOperation){
                detectedSetRelativityWorkspaceOperation = true;
            }

            if(o == this){
                // We've reached this operation on the list, we can stop now.
                break;
            }
        }
        if(!detectedConfigureRelativityConnectionOperation){
           prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        if(!detectedSetRelativityWorkspaceOperation){
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }

        // A null, empty or whitespace-only export location counts as missing.
        if (savedSearchExportLocation == null || savedSearchExportLocation.trim().equals("")) {
            prerequisites.add(iu.getString("RelativityExportSavedSearchOperation.Prerequisites.MissingSavedSearchExportLocation"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures(){
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
