/*
 * Holds the settings for an operation that combines digest lists A and B with a chosen
 * DigestOperation into a result list. The result is named resultName, stored at resultLocation,
 * and can overwrite an existing list. The prerequisite check rejects blank list names and rejects
 * the local-computer location off Windows. It also sets requiresCase from the chosen location, so
 * the case requirement follows the settings only after the check has run.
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
import com.ralravia.automate.workflow.core.utils.digestlist.DigestLocation;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestOperation;

import java.util.List;

@SuppressWarnings("unused")
@OperationMetadata(
        alias = OperationAlias.MANAGE_DIGEST_LISTS,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "CULLING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ManageDigestListsOperation extends Operation {
    @FormField
    public String digestListA;
    @FormField
    public String digestListB;
    @FormField
    public DigestOperation digestOperation;
    @FormField
    public String resultName;
    @FormField
    public DigestLocation resultLocation;
    @FormField
    public boolean overwriteIfExists;

    // All three names start empty, so a new operation fails the three name prerequisites until
    // they are filled in. The defaults are the ADD operation stored in the case.
    public ManageDigestListsOperation() {
        digestListA = "";
        digestListB = "";
        digestOperation = DigestOperation.ADD;
        resultName = "";
        resultLocation = DigestLocation.CASE;
        overwriteIfExists = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("ManageDigestListsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.MANAGE_DIGEST_LISTS;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Need to get general prerequisites results first
        List<String> prerequisites = super.getPrerequisites(activity);
        // The value is trimmed first, so a name of only spaces, such as "  ", counts as missing.
        if (digestListA.trim().length() == 0) {
            prerequisites.add(iu.getString("ManageDigestListsOperation.Prerequisites.DigestListAMustBeSpecified"));
        }

        if (digestListB.trim().length() == 0) {
            prerequisites.add(iu.getString("ManageDigestListsOperation.Prerequisites.DigestListBMustBeSpecified"));
        }

        if (resultName.trim().length() == 0) {
            prerequisites.add(iu.getString("ManageDigestListsOperation.Prerequisites.ResultDigestListNameMustBeSpecified"));
        }

        // The local-computer location is accepted only when os.name contains "Windows". For
        // example, "Linux" adds the location-not-supported message.
        if(resultLocation == DigestLocation.LOCAL_COMPUTER && !System.getProperty("os.name").contains("Windows")){
            prerequisites.add(iu.getFormattedString("ManageDigestListsOperation.Prerequisites.LocationNotSupported",
                    DigestLocation.LOCAL_COMPUTER));
        }

        // The operation requires a case only when the result digest list is stored in the case.
        boolean opensCase = DigestLocation.CASE == resultLocation;
        // This assignment is a side effect of getPrerequisites. After resultLocation changes,
        // requiresCase stays stale until this method is called again.
        this.requiresCase = opensCase;

        return prerequisites;
    }
}
