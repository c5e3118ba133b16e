/*
 * Declares the operation that generates an account SAS token valid for a chosen number of hours.
 * The implementation publishes the token under {azure_storage_account_sas_token_protected}, which
 * the OperationParameter annotation exposes under the label azureStorageAccountSasTokenProtected.
 * Prerequisites extend the parent's list with a message for a non-positive expiry. They also add
 * any missing-operation messages for AzureStorageAccountConfigureConnectionOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(
    alias = OperationAlias.AZURE_STORAGE_ACCOUNT_GENERATE_SAS_TOKEN,
    mode=ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
    @OperationTag(name="Platform", value="AZURE_STORAGE"),
    @OperationTag(name="Category", value="CONFIGURATION")
})
@OperationParameter(label="azureStorageAccountSasTokenProtected", parameter="{azure_storage_account_sas_token_protected}")
@OperationLicenseModule(module = ModuleType.AZURE_STORAGE)
public class AzureStorageAccountGenerateSasTokenOperation extends AzureStorageAccountOperation {

	// Defaults to 24 hours; the form minimum is 0.01, and the implementation caps the value at 168
	// hours.
	@FormField(
		positionLabel=@PositionLabel(right="hours"),
		min=0.01
	)
	public double expireInHours = 24;
	
	@Override
	public String getOperationName() {
		return iu.getString("AzureStorageAccountGenerateSasTokenOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Validate expireInHours
		if(expireInHours <= 0) {
			prerequisites.add(iu.getString("AzureStorageAccountGenerateSasTokenOperation.Prerequisites.InvalidExpireInHours"));
		}
		
		// Check that the required operations have been added before this
		prerequisites.addAll(getMissingRequiredOperations(AzureStorageAccountConfigureConnectionOperation.class));
		
		return prerequisites;
	}
}
