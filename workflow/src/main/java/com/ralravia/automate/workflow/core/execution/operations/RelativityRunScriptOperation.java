package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class-level annotations describe the form layout, so the script identifier type and value
 * sit in one row, and the output flag, location and template path form one group.
 */
@FormFieldRow(name = "scriptIdentifierRow", children = { "scriptIdentifierType", "scriptIdentifier" })
@FormFieldGroup(name = "outputGroup", children = { "writeOutput", "outputLocation", "customOutputTemplatePath" })
@OperationMetadata(alias = OperationAlias.RELATIVITY_RUN_SCRIPT, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = "SCRIPT")})
@OperationParameter(label = "queryRetrieveRelativityScriptError", parameter = "{last_relativity_script_error}")
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityRunScriptOperation extends RelativityOperation {

    /**
     * Allows identifying the Script by ArtifactID or by Name.
     */
    @FormField(allowedValues = { "ARTIFACT_ID", "NAME", "NAME_REGEX" }) public RelativityIdentifierType scriptIdentifierType;

    /**
     * Allows identifying the Script by the identifier defined by the <code>scriptIdentifierType</code>.
     */
    @FormField public String scriptIdentifier;

    /**
     * Whether to move to the admin workspace before running the script or to run the script in the current workspace.
     */
    @FormField(allowedValues = { "CURRENT_WORKSPACE", "ADMIN_WORKSPACE" }) public WorkspaceIdentifierType scriptLocation;

    /**
     * Whether to run the script at the workspace level or at the Admin level.
     */
    public Boolean runScriptInWorkspace;

    /**
     * The script parameter values.
     */
    @FormField(required = false, columnFields = { @FormFieldColumn(label = "inputId"), @FormFieldColumn(label = "value") })
    public List<Object[]> parameterValues;

    /**
     * Legacy export format of the script output, cleared on normalization.
     */
    public RelativityScriptExportType exportType;

    /**
     * Legacy export file path, migrated to <code>outputLocation</code> on normalization.
     */
    public String exportPath;

    /**
     * Whether to write a formatted report out.
     */
    @FormField public boolean writeOutput;

    /**
     * Where to save the report file.
     */
    @FormField(enableOn = @OnField(name = "writeOutput")) public String outputLocation;

    /**
     * Whether to use a custom template or the provided one.
     */
    @FormField(required = false, enableOn = @OnField(name = "writeOutput")) public String customOutputTemplatePath;

    /**
     * Whether to show the location for the report based on the 'writeOutput' flag.
     *
     * @return Whether to show the location for the report based on the 'writeOutput' flag.
     */
    public boolean getDisplayOutputLocation() {
        return writeOutput;
    }

    /**
     * Whether to show the template file used to export the output.
     *
     * @return Whether to show the template file used to export the output.
     */
    public boolean getDisplayCustomOutputTemplatePath() {
        return writeOutput;
    }

    // Defaults apply to new operations. The legacy export path stays empty, so normalize() only
    // migrates a path that was actually loaded.
    public RelativityRunScriptOperation() {
        requiresCase = false;
        scriptIdentifierType = RelativityIdentifierType.NAME;
        scriptIdentifier = "";
        scriptLocation = WorkspaceIdentifierType.CURRENT_WORKSPACE;
        exportType = RelativityScriptExportType.CSV;

        // The legacy export path is only set when a stored value is loaded.
        exportPath = null;

        parameterValues = new ArrayList<>();
        writeOutput = false;
        outputLocation = "";
        customOutputTemplatePath = "";
    }

    /**
     * Migrates the <code>runScriptInWorkspace</code> old field to the new <code>scriptLocation</code> field.
     */
    @Override
    public void normalize() {
        super.normalize();

        // The legacy exportPath is carried over only when outputLocation is still blank, so a
        // location the user already set is never overwritten. Carrying it over also turns
        // writeOutput on. outputLocation must not be null here, or trim() throws.
        if (exportPath != null && !exportPath.trim().equals("") && outputLocation.trim().equals("")) {
            writeOutput = true;
            outputLocation = exportPath;
        }

        // A null runScriptInWorkspace means no legacy value was loaded, so scriptLocation is left
        // as it is. True maps to CURRENT_WORKSPACE and false maps to ADMIN_WORKSPACE.
        if (runScriptInWorkspace != null) {
            scriptLocation = runScriptInWorkspace ? WorkspaceIdentifierType.CURRENT_WORKSPACE : WorkspaceIdentifierType.ADMIN_WORKSPACE;
        }

        // The legacy fields are cleared after migration, so a second normalize() sees nothing left
        // to migrate.
        runScriptInWorkspace = null;
        exportPath = null;
        exportType = null;
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityScriptOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;

        // Only operations up to and including this one are scanned, so a connection or workspace
        // operation placed later in the workflow does not satisfy the prerequisite.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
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

        if (!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        // Setting a workspace is required only when the script runs in the current workspace.
        // ADMIN_WORKSPACE needs no workspace operation.
        if (!detectedSetRelativityWorkspaceOperation && scriptLocation == WorkspaceIdentifierType.CURRENT_WORKSPACE) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // This operation adds no required features, and the set is always empty.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
