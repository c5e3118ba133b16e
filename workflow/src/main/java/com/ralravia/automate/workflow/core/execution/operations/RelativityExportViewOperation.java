/*
 * Holds the form settings and prerequisite checks of a Relativity operation that targets a
 * metadata type, by default a view, identified by artifact id, name or name pattern in the current
 * or admin workspace, with an optional custom condition and optional output. The annotations bind
 * it to the advanced Relativity licence module, give it an alias and tags, and arrange its fields
 * into two rows and an output group. The constructor sets the defaults, and getPrerequisites
 * checks the workflow for the connection and workspace operations placed before it and for a
 * non-blank identifier.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExportMetadataType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
@OperationMetadata(alias = OperationAlias.RELATIVITY_EXPORT_VIEW, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "RELATIVITY"),
        @OperationTag(name = "Category", value = "EXPORT")
})
@FormFieldRows({
        @FormFieldRow(name = "metadataTypeIdentifierRow", children = {"metadataTypeIdentifierType", "metadataTypeIdentifier"}),
        @FormFieldRow(name = "useCustomConditionRow", children = {"useCustomCondition", "customCondition"})
})
@FormFieldGroup(name = "outputGroup", children = {"writeOutput", "outputLocation", "customOutputTemplatePath"})
public class RelativityExportViewOperation extends RelativityOperation {

    @FormField
    public ExportMetadataType metadataType;
    // Only these three identifier kinds are offered in the form.
    @FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
    public RelativityIdentifierType metadataTypeIdentifierType;
    @FormField
    public String metadataTypeIdentifier;
    @FormField
    public boolean useCustomCondition;
    @FormField(enableOn = @OnField(name = "useCustomCondition"))
    public String customCondition;
    // Where the metadata is looked up; only CURRENT_WORKSPACE makes a set-workspace operation a
    // prerequisite.
    @FormField(allowedValues = {"CURRENT_WORKSPACE", "ADMIN_WORKSPACE"})
    public WorkspaceIdentifierType metadataTypeLocation;
    @FormField
    public boolean writeOutput;
    @FormField(enableOn = @OnField(name = "writeOutput"))
    public String outputLocation;
    // Not required even when writeOutput is on; it defaults to an empty string.
    @FormField(required = false, enableOn = @OnField(name = "writeOutput"))
    public String customOutputTemplatePath;

    // Both display getters mirror writeOutput, so the output path and template fields are shown
    // only when output is enabled.
    public boolean getDisplayOutputLocation() {
        return this.writeOutput;
    }

    public boolean getDisplayCustomOutputTemplatePath() {
        return this.writeOutput;
    }

    public RelativityExportViewOperation() {
        this.requiresCase = false;

        // By default the operation targets the VIEW type named "Documents" in the current
        // workspace, matched by name, with no custom condition and no output.
        this.metadataType = ExportMetadataType.VIEW;
        this.metadataTypeIdentifierType = RelativityIdentifierType.NAME;
        this.metadataTypeLocation = WorkspaceIdentifierType.CURRENT_WORKSPACE;
        this.metadataTypeIdentifier = "Documents";

        this.useCustomCondition = false;
        this.customCondition = "";

        this.writeOutput = false;
        this.outputLocation = "";
        this.customOutputTemplatePath = "";
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityExportViewOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;
        // Scans the workflow's operations in order and stops at this one, so only operations
        // placed earlier, or this operation itself, count toward the prerequisites.
        for (int i = 0; i < this.executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = this.executionContext.workflowExecution.getWorkflow().getOperations().get(i);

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

        if (!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        // A workspace operation is required only when the metadata comes from the current workspace.
        if (this.metadataTypeLocation == WorkspaceIdentifierType.CURRENT_WORKSPACE && !detectedSetRelativityWorkspaceOperation) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }

        // A null, empty or whitespace-only identifier is reported, with the message naming the
        // metadata type, for example VIEW.
        if (this.metadataTypeIdentifier == null || this.metadataTypeIdentifier.trim().equals("")) {
            prerequisites.add(iu.getFormattedString("RelativityExportViewOperation.Prerequisites.MissingMetadataTypeIdentifier", this.metadataType.toString()));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // No features are required; a new empty set is returned on each call.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
