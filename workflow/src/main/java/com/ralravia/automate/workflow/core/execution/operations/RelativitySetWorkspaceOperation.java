/*
 * Declares the settings and form layout of the step that selects a Relativity workspace and can
 * clone one from a template when it does not exist. The class annotations arrange the fields into
 * rows and place the clone settings in a group shown only when cloneIfNotExists is on. The
 * getDisplay methods repeat the same visibility rules in code. The constructor fills in the
 * defaults. getPrerequisites scans the workflow for earlier connection and matter steps, checks
 * the identifier, and checks the licence needed for cloning, adding one message per problem
 * instead of stopping at the first.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each row pairs an enable flag with an identifier type and a value. The database, file repository
 * and cache rows are additionally enabled only when the resource pool flag is on, and all clone
 * rows sit in the group below that cloneIfNotExists shows or hides.
 */
@FormFieldRows({
        @FormFieldRow(name = "workspaceIdentifierRow", children = {
                "workspaceIdentifierType", "workspaceIdentifier"
        }),
        @FormFieldRow(name = "workspaceTemplateRow", children = {
                "workspaceTemplateIdentifierType", "workspaceTemplate"
        }),
        @FormFieldRow(name = "resourcePoolRow", children = {
                "enableResourcePool", "resourcePoolIdentifierType", "resourcePool"
        }),
        @FormFieldRow(name = "databaseLocationRow", enableOn = @OnField(name = "enableResourcePool"), children = {
                "enableDatabaseLocation", "databaseLocationIdentifierType", "databaseLocation"
        }),
        @FormFieldRow(name = "defaultFileRepositoryRow", enableOn = @OnField(name = "enableResourcePool"), children = {
                "enableDefaultFileRepository", "defaultFileRepositoryIdentifierType", "defaultFileRepository"
        }),
        @FormFieldRow(name = "defaultCacheLocationRow", enableOn = @OnField(name = "enableResourcePool"), children = {
                "enableDefaultCacheLocation", "defaultCacheLocationIdentifierType", "defaultCacheLocation"
        }),
        @FormFieldRow(name = "workspaceStatusRow", children ={
                "enableStatus", "workspaceStatusIdentifierType", "workspaceStatus"
        }),
        @FormFieldRow(name = "sqlFullTextLanguageRow", children ={
                "enableSqlFullTextLanguage", "workspaceSqlFullTextLanguageIdentifierType", "workspaceSqlFullTextLanguage"
        }),
})
@FormFieldGroup(name = "cloneSettingsGroup", visibleOn = @OnField(name = "cloneIfNotExists"), children = {"clonedWorkspaceName",
        "workspaceTemplateRow", "resourcePoolRow", "databaseLocationRow", "defaultFileRepositoryRow",
        "defaultCacheLocationRow", "workspaceStatusRow", "sqlFullTextLanguageRow"
})
@OperationMetadata(alias = OperationAlias.SET_RELATIVITY_WORKSPACE, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        // Classifies the operation by platform and category.
        @OperationTag(name = "Platform", value = "RELATIVITY"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationParameters({
        // Lists the parameters this operation names for later steps: the workspace ID, the folder
        // ID and the workspace name.
        @OperationParameter(label = "queryRetrieveRelativityWorkspaceId", parameter = "{relativity_workspace_id}"),
        @OperationParameter(label = "queryRetrieveRelativityFolderId", parameter = "{relativity_folder_id}"),
        @OperationParameter(label = "queryRelativityWorkspaceName", parameter = "{relativity_workspace_name}")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_REVIEW)
public class RelativitySetWorkspaceOperation extends RelativityOperation {

    // The workspace, template and SQL full-text language lookups accept NAME_LIKE, while the
    // resource pool and location lookups accept NAME_REGEX instead.
    @FormField(required = false, allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType workspaceIdentifierType;

    // Defaults to the {relativity_workspace} placeholder; getPrerequisites rejects a null or empty
    // value but accepts whitespace.
    @FormField
    public String workspaceIdentifier;

    @FormField(required = false)
    public String folderPath;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean createPathIfNotExists;

    // Shown as a false/true radio pair; every clone-related display getter below returns false
    // unless this is TRUE.
    @FormField(componentType = FieldComponentType.RADIO_BUTTON, allowedValues = {"false", "true"})
    public Boolean cloneIfNotExists;

    // Hidden in the form unless cloning is on.
    @FormField
    @ExcludeFromPrintableOptions
    public String clonedWorkspaceName;

    @FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType workspaceTemplateIdentifierType;

    @FormField
    @ExcludeFromPrintableOptions
    public String workspaceTemplate;

    // Gates the resource pool type and value fields, and through the row annotations also the
    // database, file repository and cache rows.
    @FormField
    @ExcludeFromPrintableOptions
    public Boolean enableResourcePool;

    // A resource pool can be matched by artifact ID, exact name or name regex.
    @FormField(enableOn = @OnField(name = "enableResourcePool"), allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType resourcePoolIdentifierType;

    @FormField(enableOn = @OnField(name = "enableResourcePool"))
    @ExcludeFromPrintableOptions
    public String resourcePool;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean enableDatabaseLocation;

    @FormField(enableOn = @OnField(name = "enableDatabaseLocation"), allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType databaseLocationIdentifierType;

    @FormField(enableOn = @OnField(name = "enableDatabaseLocation"))
    @ExcludeFromPrintableOptions
    public String databaseLocation;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean enableDefaultFileRepository;

    @FormField(enableOn = @OnField(name = "enableDefaultFileRepository"), allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType defaultFileRepositoryIdentifierType;

    @FormField(enableOn = @OnField(name = "enableDefaultFileRepository"))
    @ExcludeFromPrintableOptions
    public String defaultFileRepository;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean enableDefaultCacheLocation;

    @FormField(enableOn = @OnField(name = "enableDefaultCacheLocation"), allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType defaultCacheLocationIdentifierType;

    @FormField(enableOn = @OnField(name = "enableDefaultCacheLocation"))
    @ExcludeFromPrintableOptions
    public String defaultCacheLocation;

    // Gates the workspace status fields.
    @FormField
    @ExcludeFromPrintableOptions
    public Boolean enableStatus;

    @FormField(enableOn = @OnField(name = "enableStatus"), allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType workspaceStatusIdentifierType;

    @FormField(enableOn = @OnField(name = "enableStatus"))
    @ExcludeFromPrintableOptions
    public String workspaceStatus;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean enableSqlFullTextLanguage;

    // Matched by NAME by default, with "English" as the default value set in the constructor.
    @FormField(enableOn = @OnField(name = "enableSqlFullTextLanguage"), allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType workspaceSqlFullTextLanguageIdentifierType;

    @FormField(enableOn = @OnField(name = "enableSqlFullTextLanguage"))
    @ExcludeFromPrintableOptions
    public String workspaceSqlFullTextLanguage;

    // ##### To hide/show GUI elements #################
    public boolean getDisplayClonedWorkspaceName() {
        // Boolean.TRUE.equals treats a null flag as false, so an unset field hides the element
        // without a NullPointerException.
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayWorkspaceTemplateIdentifierType() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayWorkspaceTemplate() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayEnableResourcePool() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayResourcePoolIdentifierType() {
        // Needs both flags: with cloneIfNotExists TRUE and enableResourcePool null or false, this
        // returns false.
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableResourcePool);
    }

    public boolean getDisplayResourcePool() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableResourcePool);
    }

    public boolean getDisplayEnableDatabaseLocation() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayDatabaseLocationIdentifierType() {
        // Depends only on cloning and its own flag; the enableResourcePool condition on the row
        // comes from the row annotation, not from this getter.
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDatabaseLocation);
    }

    public boolean getDisplayDatabaseLocation() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDatabaseLocation);
    }

    public boolean getDisplayEnableDefaultFileRepository() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayDefaultFileRepositoryIdentifierType() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultFileRepository);
    }

    public boolean getDisplayDefaultFileRepository() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultFileRepository);
    }

    public boolean getDisplayEnableDefaultCacheLocation() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayDefaultCacheLocationIdentifierType() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultCacheLocation);
    }

    public boolean getDisplayDefaultCacheLocation() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultCacheLocation);
    }

    public boolean getDisplayEnableStatus() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayWorkspaceStatusIdentifierType() {
        // Status fields appear only when cloning and the status flag are both on.
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableStatus);
    }

    public boolean getDisplayWorkspaceStatus() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableStatus);
    }

    public boolean getDisplayEnableSqlFullTextLanguage() {
        return Boolean.TRUE.equals(cloneIfNotExists);
    }

    public boolean getDisplayWorkspaceSqlFullTextLanguageIdentifierType() {
        // Same two-flag rule for the SQL full-text language fields.
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableSqlFullTextLanguage);
    }

    public boolean getDisplayWorkspaceSqlFullTextLanguage() {
        return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableSqlFullTextLanguage);
    }

    // Sets every flag to false and every text value to empty, except the workspace placeholder and
    // the default language. Lookups default to NAME, except the workspace itself, which defaults
    // to ARTIFACT_ID.
    public RelativitySetWorkspaceOperation() {
        // Clears the inherited requiresCase flag for this operation.
        requiresCase = false;
        clonedWorkspaceName = "";
        // A placeholder resolved at run time, so by default the workspace comes from a parameter
        // set earlier in the workflow.
        workspaceIdentifier = "{relativity_workspace}";
        workspaceIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
        folderPath = "";
        createPathIfNotExists = false;
        cloneIfNotExists = false;
        enableResourcePool = false;
        enableDatabaseLocation = false;
        enableDefaultFileRepository = false;
        enableDefaultCacheLocation = false;
        enableSqlFullTextLanguage = false;
        enableStatus = false;
        workspaceTemplate = "";
        workspaceTemplateIdentifierType = RelativityIdentifierType.NAME;
        resourcePool = "";
        resourcePoolIdentifierType = RelativityIdentifierType.NAME;
        databaseLocation = "";
        databaseLocationIdentifierType = RelativityIdentifierType.NAME;
        defaultFileRepository = "";
        defaultFileRepositoryIdentifierType = RelativityIdentifierType.NAME;
        defaultCacheLocation = "";
        defaultCacheLocationIdentifierType = RelativityIdentifierType.NAME;
        workspaceStatus = "";
        workspaceStatusIdentifierType = RelativityIdentifierType.NAME;
        workspaceSqlFullTextLanguage = "English";
        workspaceSqlFullTextLanguageIdentifierType = RelativityIdentifierType.NAME;
    }

    @Override
    public String getOperationName() {
        // Looks up the display name by its resource key.
        return iu.getString("RelativitySetWorkspaceOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Adds to the parent's prerequisite list instead of replacing it.
        List<String> prerequisites = super.getPrerequisites(activity);

        // Workflow must configure the Relativity connection beforehand, and set
        // the Relativity matter beforehand when cloning
        boolean detectedSetRelativityMatterOperation = false;
        boolean detectedConfigureRelativityConnectionOperation = false;
        // Walks the operations in workflow order and stops at this one, so only earlier steps
        // count: for the order [connection, set workspace, set matter], the matter step is not
        // detected.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            // instanceof also matches subclasses, so RelativitySetMatterOperationImplementation
            // counts as a set-matter step.
            if (o instanceof ConfigureRelativityConnectionOperation) {
                detectedConfigureRelativityConnectionOperation = true;
            }
            if (o instanceof RelativitySetMatterOperation) {
                detectedSetRelativityMatterOperation = true;
            }
            if (o == this) {
                break;
            }
        }

        if (!detectedConfigureRelativityConnectionOperation)
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));

        // A matter step is required only when cloning; selecting an existing workspace needs only
        // the connection.
        if (cloneIfNotExists && !detectedSetRelativityMatterOperation) {
            prerequisites.add(iu.getString("Relativity.Prerequisites.MissingMatter"));
        }

        if (workspaceIdentifier == null || workspaceIdentifier.length() == 0) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.WorkspaceIdentifierMissing"));
        }

        // Cloning a workspace requires Relativity Advanced
        if (cloneIfNotExists && (activity == PrerequisitesActivity.RUN_INTERACTIVE
                || activity == PrerequisitesActivity.RUN_UNATTENDED)) {
            // The advanced licence is checked only for interactive and unattended runs. A failure
            // is added as a message so it is reported with the other problems.
            try {
                assertModuleLicensed(ModuleType.RELATIVITY_ADVANCED);
            } catch (LicenceValidationException e) {
                prerequisites.add(e.getMessage());
            }
        }

        // An empty list means the operation has no unmet prerequisites.
        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // Returns a new empty set on each call.
        Set<Feature> features = new HashSet<>();

        // No features required!
        return features;
    }
}
