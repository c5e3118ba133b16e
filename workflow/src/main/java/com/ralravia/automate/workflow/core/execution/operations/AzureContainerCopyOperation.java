/*
 * Declares the form-configured operation that copies one Azure storage container into another
 * using AzCopy, and leaves execution to the implementation subclass. Each form field defaults to a
 * parameter placeholder that is resolved at run time, and both SAS tokens are marked sensitive.
 * The annotations register the alias, tags, licence module and the {azcopy_log_file} parameter
 * that the base class publishes. The overrides report transfer activity, no required features,
 * null MIME volumes and zero volume.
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

@OperationMetadata(alias=OperationAlias.AZURE_CONTAINER_COPY, mode=ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name="Platform", value="AZURE_STORAGE"), @OperationTag(name="Category", value="EXTERNAL_COMMAND")})
@OperationParameter(label="azcopyLogFile", parameter="{azcopy_log_file}")
@OperationLicenseModule(module=ModuleType.AZURE_STORAGE)
public class AzureContainerCopyOperation extends AzCopyOperation{
	@FormField
	public String sourceContainerUrl = "{purview_storage_container_url}";
	
	@FormField
	@SensitiveField
	public String sourceContainerSasToken = "{purview_storage_container_sas_token_protected}";
	
	@FormField
	public String destinationContainerUrl = "{azure_storage_account_container_url}";
	
	@FormField
	@SensitiveField
	public String destinationContainerSasToken = "{azure_storage_account_sas_token_protected}";
	
	// Optional extra AzCopy arguments separated by whitespace, appended after the fixed ones.
	@FormField(required = false)
	public String flags = "";

	// This operation works on storage accounts only, so no case has to be open.
	public AzureContainerCopyOperation() {
		requiresCase = false;
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("AzureContainerCopyOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.AZURE_CONTAINER_COPY;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<>();

		return features;
	}

	// Overrides the base tallies with null, and getVolume below returns 0, so a container copy
	// reports no utilization volume.
	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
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
		return 0;
	}
}
