/*
 * Declares the operation that selects an Azure storage account by its repository id; its
 * implementation subclass publishes the account details as parameters and tests the connection.
 * Its prerequisites extend the parent's list with a message when the id is null or blank. The
 * create container, delete container and SAS token operations list this class as a required
 * earlier operation.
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

import java.util.List;

@OperationMetadata(
    alias = OperationAlias.AZURE_STORAGE_ACCOUNT_CONFIGURE_CONNECTION,
    mode=ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
    @OperationTag(name="Platform", value="AZURE_STORAGE"),
    @OperationTag(name="Category", value="CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.AZURE_STORAGE)
public class AzureStorageAccountConfigureConnectionOperation extends AzureStorageAccountOperation {

	// Used at run time, after parameter evaluation, as the key into the injected data repository
	// map.
	@FormField
	public String azureStorageAccountId;

	@Override
	public String getOperationName() {
		return iu.getString("AzureStorageAccountConfigureConnectionOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Validate azureStorageAccountId
		if(azureStorageAccountId == null || azureStorageAccountId.trim().isEmpty()) {
			prerequisites.add(iu.getString("AzureStorageAccountConfigureConnectionOperation.Prerequisites.MissingAzureStorageAccountId"));
		}
		
		return prerequisites;
	}
}
