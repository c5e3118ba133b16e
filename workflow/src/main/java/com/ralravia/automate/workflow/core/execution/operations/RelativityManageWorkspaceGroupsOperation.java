/*
 * Holds the form settings for a workflow step that enables or disables a set of groups on the
 * current Relativity workspace, and checks its prerequisites. The groups come either from the
 * inline groupSettings table or from a file named in workspaceGroupsFileName, and
 * useWorkspaceGroupsFile picks between them. Each row's identifier is read as an artifact ID or a
 * name, depending on groupIdentifierType. The implementation subclass reads these public fields at
 * run time and turns groupAction into the enabled flag it sends. getPrerequisites only reports
 * connection and workspace steps that are missing before this step.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The radio group swaps components: the value "false" shows the inline groupSettings table, and
 * "true" shows the workspaceGroupsFileName input.
 */
@FormFieldRadioButtonGroup(
    name="useWorkspaceGroupsFileRadioButtonGroup",
    radioButton="useWorkspaceGroupsFile",
    
    values={
        @RadioButtonValue(
            value="false",
            component="groupSettings"),
        
        @RadioButtonValue(
            value="true",
            component="workspaceGroupsFileName")
    })
@OperationMetadata(
    alias = OperationAlias.RELATIVITY_MANAGE_WORKSPACE_GROUPS,
    mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
    @OperationTag(name="Platform", value="RELATIVITY"),
    @OperationTag(name="Category", value="PERMISSIONS")
})
@OperationLicenseModule(
        module = ModuleType.RELATIVITY_ADVANCED
)
public class RelativityManageWorkspaceGroupsOperation extends RelativityOperation {
    // Limited to ARTIFACT_ID or NAME, with NAME set in the constructor. It decides whether each
    // row's first column is parsed as a number or matched as a name against the workspace's
    // existing groups.
    @FormField(
            allowedValues={"ARTIFACT_ID", "NAME"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType groupIdentifierType;
    // Defaults to ADD. The implementation sends enabled=true only for ADD and enabled=false for
    // any other action.
    @FormField
    @ExcludeFromPrintableOptions
    public RelativityGroupAction groupAction;
    @FormField
    public boolean useWorkspaceGroupsFile;
    // Enabled only while useWorkspaceGroupsFile is on. It is null until set, and the
    // implementation replaces null with an empty string before evaluating parameters.
    @FormField(
            enableOn = @OnField(name = "useWorkspaceGroupsFile"))
    public String workspaceGroupsFileName;
    // Mirrors useWorkspaceGroupsFile, so the file-name field counts as displayed exactly when the
    // file option is chosen.
    public boolean getDisplayWorkspaceGroupsFileName(){
        return this.useWorkspaceGroupsFile;
    }
    // Each row is an Object[] whose first column is the group identifier. The implementation casts
    // group[0] to String and ignores any further columns.
    @FormField(
            label = "workspaceGroups",
            enableOn = @OnField(name = "useWorkspaceGroupsFile", value = "false"),
            columnFields = {
                    @FormFieldColumn(
                            label="groupIdentifier")
            })
    @ExcludeFromPrintableOptions
    public List<Object[]> groupSettings;

    // The defaults give an empty inline table, name matching, the ADD action and file input off.
    // requiresCase is set to false again here, although the superclass constructor already clears
    // it.
    public RelativityManageWorkspaceGroupsOperation() {
        this.requiresCase = false;
        this.groupSettings = new ArrayList<>();
        this.groupIdentifierType = RelativityIdentifierType.NAME;
        this.groupAction = RelativityGroupAction.ADD;
        this.workspaceGroupsFileName = null;
        this.useWorkspaceGroupsFile = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityManageWorkspaceGroupsOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedSetRelativityWorkspaceOperation = false;
        boolean detectedConfigureRelativityConnectionOperation = false;

        // The scan stops once it reaches this operation, so only steps at or before it count. A
        // connection or set-workspace step placed later still produces a missing message.
        for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if (o instanceof ConfigureRelativityConnectionOperation) {
                detectedConfigureRelativityConnectionOperation = true;
            }
            if (o instanceof RelativitySetWorkspaceOperation) {
                detectedSetRelativityWorkspaceOperation = true;
            }
            if (o == this) {
                break;
            }
        }

        // These messages are appended after whatever the superclass reported. Each message is
        // added at most once, because each flag is checked only once.
        if (!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }
        if (!detectedSetRelativityWorkspaceOperation) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }
        return prerequisites;
    }

    // Returns a new empty set on each call, so this step asks for no workflow features.
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
