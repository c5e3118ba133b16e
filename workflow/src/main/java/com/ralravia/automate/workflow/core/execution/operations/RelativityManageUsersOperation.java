/*
 * Declares the settings for a Relativity user-management operation: how users are identified
 * (artifact ID, full name or email), which action to take, and where the user identifiers come
 * from, either an inline table or a file. The radio button group switches the form between the
 * `userSettings` table and the `userSettingsFileName` field. `getPrerequisites` reports missing
 * setup before the workflow runs, and the implementation subclass reads these public fields at run
 * time.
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
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUserAction;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRadioButtonGroup( name="useUserSettingsFileRadioButtonGroup", radioButton="useUserSettingsFile", values={
        @RadioButtonValue(value="false",component="userSettings"),
        @RadioButtonValue(value="true",component="userSettingsFileName")})
@OperationMetadata(alias = OperationAlias.RELATIVITY_MANAGE_USERS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "RELATIVITY"),
        @OperationTag(name = "Category", value = "PERMISSIONS")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityManageUsersOperation extends com.ralravia.automate.workflow.core.execution.operations.RelativityOperation {


    @FormField(
            allowedValues = {"ARTIFACT_ID","NAME","EMAIL"}
    )
    public RelativityIdentifierType userIdentifierType;

    // The form offers only DELETE, even though `RelativityUserAction` also has other values.
    @FormField(
            allowedValues = {"DELETE"}
    )
    public RelativityUserAction userAction;

    @FormField
    public boolean useUserSettingsFile;

    @FormField(
            enableOn = {@OnField(name = "useUserSettingsFile")}
    )
    public String userSettingsFileName;

    // Each row is an `Object[]` with one column. Only element 0 is read at run time, as the user
    // identifier.
    @FormField(label = "users", columnFields = {@FormFieldColumn(label = "userIdentifier")}, enableOn = {@OnField(name = "useUserSettingsFile", value = "false")})
    @ExcludeFromPrintableOptions
    public List<Object[]> userSettings;

    // Mirrors `useUserSettingsFile`, so the file name is shown only when file mode is on.
    public boolean getDisplayUserSettingsFileName() {return useUserSettingsFile;}

    // The defaults are a name-based identifier, the DELETE action, an empty inline list and file
    // mode off. Because `requiresCase` is false, the operation can run without an open case.
    public RelativityManageUsersOperation(){
        requiresCase = false;
        userIdentifierType = RelativityIdentifierType.NAME;
        userAction = RelativityUserAction.DELETE;
        userSettings = new ArrayList<>();
        useUserSettingsFile = false;
        userSettingsFileName = null;
    }


    @Override
    public String getOperationName() {
       return iu.getString("RelativityManageUsersOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Starts from the parent's prerequisites and appends messages to that same list.
        List<String> prerequisites = super.getPrerequisites(activity);

        // Look for the connection and client operations before this one
        boolean detectedSetRelativityClientOperation = false;
        boolean detectedConfigureRelativityConnectionOperation = false;
        // Only operations up to and including this one are scanned, so a connection or client
        // operation placed after it does not count. For example, for the order [SetClient,
        // ManageUsers, ConfigureConnection], the loop stops at ManageUsers and the connection
        // message is added.
        for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if (o instanceof ConfigureRelativityConnectionOperation) {
                detectedConfigureRelativityConnectionOperation = true;
            }

            if (o instanceof RelativitySetClientOperation) {
                detectedSetRelativityClientOperation = true;
            }

            // Also, just break if we've reached this operation
            if(o == this){
                break;
            }
        }

        // Check if the Configure Relativity Connection operation is in the workflow
        if(!detectedConfigureRelativityConnectionOperation){
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        // Check if a client is connected
        if(!detectedSetRelativityClientOperation){
            prerequisites.add(iu.getString("Relativity.Prerequisites.MissingClient"));
        }

        // Check if we have users or users file specified
        if(!useUserSettingsFile && (userSettings == null || userSettings.size() == 0)){
            prerequisites.add(iu.getString("RelativityManageUsersOperation.Prerequisites.MissingUsers"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // Returns a new empty set on each call, so no extra features are required.
        Set<Feature> features = new HashSet<>();
        return features;
    }

}
