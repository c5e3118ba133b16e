/*
 * Declares the options and form layout for an operation that creates users in Relativity. Users
 * come either from an inline table or from a settings file, and a radio button group picks which
 * one the form enables. getPrerequisites scans the workflow's operations up to and including this
 * one. It reports a missing connection-configuration or client-setting operation, and it reports
 * missing users when the inline table is selected but empty.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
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
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "false" choice enables the inline user table and the "true" choice enables the file name
 * field.
 */
@FormFieldRadioButtonGroup(name = "useUserSettingsFileRadioButtonGroup", radioButton = "useUserSettingsFile", values = {
        @RadioButtonValue(value = "false", component = "userSettings"),
        @RadioButtonValue(value = "true", component = "userSettingsFileName") })
@FormFieldRow(name = "userIdentifierRow", children = { "userIdentifierType", "userIdentifier" })
@OperationMetadata(alias = OperationAlias.RELATIVITY_CREATE_USERS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"),
        @OperationTag(name = "Category", value = "PERMISSIONS") })
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityCreateUsersOperation extends RelativityOperation {
    // The form offers only these three identifier kinds; the constructor sets the default to NAME.
    @FormField(allowedValues = {"ARTIFACT_ID", "NAME", "EMAIL"})
    public RelativityIdentifierType userIdentifierType;
    @FormField
    public String userIdentifier;
    @FormField
    public boolean sendInvitationEmail;
    @FormField
    public boolean useUserSettingsFile;
    @FormField(enableOn = @OnField(name = "useUserSettingsFile"))
    public String userSettingsFileName;
    // Each row holds email, first name and last name, which are required, followed by optional
    // keywords, notes and login method identifier; the table is left out of the printable options.
    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "useUserSettingsFile", value = "false"), columnFields = {
            @FormFieldColumn(label = "email"), @FormFieldColumn(label = "firstName"),
            @FormFieldColumn(label = "lastName"), @FormFieldColumn(label = "keywords", required = false),
            @FormFieldColumn(label = "notes", required = false),
            @FormFieldColumn(label = "loginMethodUserIdentifier", required = false) })
    public List<Object[]> userSettings;

    // Mirrors useUserSettingsFile, so the file name is shown only while file mode is on.
    public boolean getDisplayUserSettingsFileName() {
        return this.useUserSettingsFile;
    }

    // Defaults: no case needed, the inline table is used and starts empty, and invitation emails
    // are sent.
    public RelativityCreateUsersOperation() {
        requiresCase = false;
        userIdentifierType = RelativityIdentifierType.NAME;
        userIdentifier = "";
        userSettings = new ArrayList<>();
        useUserSettingsFile = false;
        userSettingsFileName = null;
        sendInvitationEmail = true;
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityCreateUsersOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(final PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedSetRelativityClientOperation = false;
        boolean detectedConfigureRelativityConnectionOperation = false;

        // The scan stops at this operation, so a required operation placed after it still counts
        // as missing, e.g. a connection configured in a later step produces the missing-connection
        // message.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if (o instanceof ConfigureRelativityConnectionOperation) {
                detectedConfigureRelativityConnectionOperation = true;
            }

            if (o instanceof RelativitySetClientOperation) {
                detectedSetRelativityClientOperation = true;
            }

            if (o == this) {
                break;
            }
        }

        if (!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        if (!detectedSetRelativityClientOperation) {
            prerequisites.add(iu.getString("Relativity.Prerequisites.MissingClient"));
        }

        // In file mode no check is made here, even when no file name has been given.
        if (!useUserSettingsFile && (userSettings == null || userSettings.size() == 0)) {
            prerequisites.add(iu.getString("RelativityCreateUsersOperation.Prerequisites.MissingUsers"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
