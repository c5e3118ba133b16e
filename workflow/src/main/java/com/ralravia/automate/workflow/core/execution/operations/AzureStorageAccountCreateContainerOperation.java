/*
 * Declares the operation that creates a blob container in the configured storage account. Its
 * prerequisites extend the parent's list with a message for a null or blank container name. They
 * also add any messages from getMissingRequiredOperations for
 * AzureStorageAccountConfigureConnectionOperation, which supplies the account connection. The name
 * entered here is normalized by the implementation before the container is created.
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
    alias = OperationAlias.AZURE_STORAGE_ACCOUNT_CREATE_CONTAINER,
    mode=ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
    @OperationTag(name="Platform", value="AZURE_STORAGE"),
    @OperationTag(name="Category", value="CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.AZURE_STORAGE)
public class AzureStorageAccountCreateContainerOperation extends AzureStorageAccountOperation {

	// Raw container name, possibly a placeholder; at run time it is evaluated, lowercased and
	// reduced to letters, digits and hyphens.
	@FormField
	public String containerName;
	
	@Override
	public String getOperationName() {
		return iu.getString("AzureStorageAccountCreateContainerOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// The parent's list is extended in place and returned, so parent and child messages come
		// back together.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Validate containerName
		if(containerName == null || containerName.trim().isEmpty()) {
			prerequisites.add(iu.getString("AzureStorageAccountCreateContainerOperation.Prerequisites.MissingContainerName"));
		}
		
		// Check that the required operations have been added before this
		prerequisites.addAll(getMissingRequiredOperations(AzureStorageAccountConfigureConnectionOperation.class));
		
		return prerequisites;
	}
}
