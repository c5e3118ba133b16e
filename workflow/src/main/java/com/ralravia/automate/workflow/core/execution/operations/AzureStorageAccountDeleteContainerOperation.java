/*
 * Declares the operation that deletes a blob container from the configured storage account. Its
 * prerequisites extend the parent's list with a message for a null or blank container name. They
 * also add any messages from getMissingRequiredOperations for
 * AzureStorageAccountConfigureConnectionOperation, which supplies the account connection. The
 * implementation evaluates the name and passes it to deleteContainer.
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
    alias = OperationAlias.AZURE_STORAGE_ACCOUNT_DELETE_CONTAINER,
    mode=ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
    @OperationTag(name="Platform", value="AZURE_STORAGE"),
    @OperationTag(name="Category", value="CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.AZURE_STORAGE)
public class AzureStorageAccountDeleteContainerOperation extends AzureStorageAccountOperation {

	// Container to delete, possibly a placeholder that is evaluated at run time.
	@FormField
	public String containerName;
	
	@Override
	public String getOperationName() {
		return iu.getString("AzureStorageAccountDeleteContainerOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// The parent's list is extended in place and returned, so parent and child messages come
		// back together.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Validate containerName
		if(containerName == null || containerName.trim().isEmpty()) {
			prerequisites.add(iu.getString("AzureStorageAccountDeleteContainerOperation.Prerequisites.MissingContainerName"));
		}
		
		// Check that the required operations have been added before this
		prerequisites.addAll(getMissingRequiredOperations(AzureStorageAccountConfigureConnectionOperation.class));
		
		return prerequisites;
	}
}
