/*
 * Holds the settings for an operation that maps user IDs to the computers they use, and validates
 * those settings. A boolean chooses where the user IDs come from: a file path or an inline list.
 * The radio-button group annotation links that boolean to which source field the form offers, and
 * the two display getters report the same choice. The authentication services list names the
 * services to query. getPrerequisites adds to the inherited messages when the chosen source is
 * empty or no service is configured.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.userservice.AuthenticationServiceTypeIdSubmission;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRadioButtonGroup(
        name = "userIdsRadioButtonGroup",
        radioButton = "useUserIdFile",
        values = {
                @RadioButtonValue(value = "true", component = "userIdsFile"),
                @RadioButtonValue(value = "false", component = "userIdList")
        }
)
@OperationMetadata(alias = OperationAlias.RESOLVE_USERS_TO_COMPUTERS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTag(name = "Category", value = "CONFIGURATION")
@OperationParameters({
        // These two labels match the parameters that the implementation subclass stores in the
        // execution custom parameters once at least one mapping has been resolved.
        @OperationParameter(label="userComputerMapping", parameter = "{ecc_user_computer_mapping}"),
        @OperationParameter(label="resolvedComputers", parameter = "{ecc_resolved_computer_names}")
})
@OperationLicenseModule(module = ModuleType.ECC_COLLECTIONS)
public class ResolveUsersToComputersOperation extends Operation {
    @FormField
    @ExcludeFromPrintableOptions
    public boolean useUserIdFile;

    @FormField(enableOn = @OnField(name = "useUserIdFile"))
    public String userIdsFile;

    // Enabled only when useUserIdFile is "false", the opposite state of the file field.
    @FormField(enableOn = @OnField(name = "useUserIdFile", value = "false"))
    public List<String> userIdList;

    @FormField(componentType = FieldComponentType.OBJECT_TABLE)
    public List<AuthenticationServiceTypeIdSubmission> authenticationServices;

    //customizing printable output
    public boolean getDisplayUserIdsFiles () {
        return useUserIdFile;
    }

    // This is always the inverse of getDisplayUserIdsFiles, so exactly one of the two sources
    // counts as displayed.
    public boolean getDisplayUserIdList () {
        return !useUserIdFile;
    }

    // With these defaults the inline-list source is selected with no entries and no services, so
    // getPrerequisites reports both the missing-users and the missing-services messages until the
    // operation is configured.
    public ResolveUsersToComputersOperation() {
        requiresCase = false;

        useUserIdFile = false;
        userIdsFile = "";
        userIdList = new ArrayList<>();
        authenticationServices = new ArrayList<>();
    }

    @Override
    public String getOperationName() {
        return iu.getString("ResolveUsersToComputersOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // Only the selected source is checked. For example, with useUserIdFile true, a filled
        // userIdList is ignored, and a blank or whitespace-only path still adds the missing-file
        // message.
        if (useUserIdFile) {
            if (userIdsFile == null || userIdsFile.trim().equals("")) {
                prerequisites.add(iu.getString("ResolveUsersToComputersOperation.Prerequisites.MissingFile"));
            }
        } else {
            if (userIdList == null || userIdList.size() == 0) {
                prerequisites.add(iu.getString("ResolveUsersToComputersOperation.Prerequisites.MissingUsers"));
            }
        }

        // This check runs whichever source is chosen, because resolution posts to each listed
        // service and does nothing without one.
        if (authenticationServices == null || authenticationServices.size() == 0) {
            prerequisites.add(iu.getString("ResolveUsersToComputersOperation.Prerequisites.MissingAuthenticationServices"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // Returns an empty set, so the operation declares no required features.
        Set<Feature> features = new HashSet<Feature>();
        return features;
    }

}
