/*
 * Declares a workflow operation that copies the contents of a blob storage container into a local
 * folder using AzCopy, built on AzCopyOperation; the run-time work is in
 * AzureContainerDownloadOperationImplementation, which extends this class. The annotations
 * register the alias, native execution mode, platform and category tags, the licence module, and
 * an operation parameter that exposes {azcopy_log_file} under the label azcopyLogFile. The three
 * form fields start as placeholder parameters that are resolved only when the operation runs. The
 * overrides report a transfer activity and operation type, no required features and no volume
 * figures.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
    alias=OperationAlias.AZURE_CONTAINER_DOWNLOAD,
    mode=ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
    @OperationTag(name="Platform", value="AZURE_STORAGE"),
    @OperationTag(name="Category", value="EXPORT")
})
@OperationParameter(label="azcopyLogFile", parameter="{azcopy_log_file}")
@OperationLicenseModule(module = ModuleType.AZURE_STORAGE)
public class AzureContainerDownloadOperation extends AzCopyOperation {

	@FormField
	public String storageContainerUrl = "{purview_storage_container_url}";
	
	// Resolved through evalProtectedParameter rather than evalParameters, then prefixed with "?"
	// when the prefix is missing.
	@FormField
	@SensitiveField
	public String storageAccountSasToken = "{purview_storage_container_sas_token_protected}";
	
	// Local target folder; at run time it must either not exist or be an empty directory.
	@FormField
	public String downloadLocation = "{download_location}";

	public AzureContainerDownloadOperation(){
		requiresCase = false;
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("AzureContainerDownloadOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.AZURE_CONTAINER_DOWNLOAD;	
	}
	
	// A fresh empty set is returned on each call, so the operation declares no required features.
	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<>();
		return features;
	}
	
	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		// Returns null rather than an empty list, so callers reading MIME type volumes must allow
		// null.
		return null;
	}
	
	@Override
	public Activity getActivity() {
		return Activity.TRANSFER;
	}
	
	@Override
	public OperationType getOperationType() {
		return OperationType.TRANSFER;
	}
	
	@Override
	public long getVolume(WorkflowExecution workflowExecution) {
		// Reports zero no matter what the execution transferred.
		return 0;
	}
}
