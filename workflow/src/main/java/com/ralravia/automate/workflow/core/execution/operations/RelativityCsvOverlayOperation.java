/*
 * Holds the form settings for overlaying a CSV file onto Relativity: the overlay file location, an
 * optional field-mapping location and the overlay behavior. The prerequisite check walks the
 * workflow's operations up to and including this one. It adds a missing-prerequisite message when
 * no connection operation appears before this one, and another when no set-workspace operation
 * does. The operation needs no case and declares no required features.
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
import com.ralravia.automate.workflow.core.execution.options.relativity.RelativityOverlayBehavior;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.RELATIVITY_CSV_OVERLAY, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = {"LOAD","METADATA"})})
@OperationLicenseModule(module = ModuleType.RELATIVITY_REVIEW)
public class RelativityCsvOverlayOperation extends RelativityOperation {

    @FormField
    public String overlayLocation;

    @FormField(required = false)
    public String relativityMappingLocation;

    @FormField
    public RelativityOverlayBehavior relativityOverlayBehavior;

    // Defaults: no case required, overlay file taken from the last metadata export parameter,
    // empty mapping location and Relativity's default overlay behavior.
    public RelativityCsvOverlayOperation(){
        this.requiresCase = false;
        this.overlayLocation = "{last_metadata_export_file}";
        this.relativityMappingLocation = "";
        this.relativityOverlayBehavior = RelativityOverlayBehavior.USE_RELATIVITY_DEFAULTS;
    }

    @Override
    public String getOperationName(){
        return iu.getString("RelativityCsvOverlayOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity){
        List<String> prerequisites = super.getPrerequisites(activity);

        //Check if the prerequisite connection and workspace operations have been defined prior to this operation
        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;

        // Only operations up to this one count; a connection or workspace operation placed later
        // does not satisfy the check.
        for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if(o instanceof ConfigureRelativityConnectionOperation){
                detectedConfigureRelativityConnectionOperation = true;
            }

            if(o instanceof RelativitySetWorkspaceOperation){
                detectedSetRelativityWorkspaceOperation = true;
            }

            // Identity comparison stops the scan at this instance; if it is absent from the list,
            // the whole list is scanned.
            if(o == this){
                break;
            }
        }

        // Messages are appended to whatever the superclass already reported.
        if(!detectedConfigureRelativityConnectionOperation){
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        if(!detectedSetRelativityWorkspaceOperation){
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // A new empty set is returned on each call.
        Set<Feature> features = new HashSet<Feature>();
        return features;
    }
}
