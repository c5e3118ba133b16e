/*
 * Declares an operation that assigns custom metadata to items, tags it for the Nuix engine, and
 * declares the form fields it takes. The prerequisite check adds to the base checks and fails when
 * no metadata file is given.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(
		alias = OperationAlias.ASSIGN_CUSTOM_METADATA, 
		mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
	@OperationTag(name = "Category", value = "METADATA")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class AssignCustomMetadataOperation extends Operation 
{
	// Optional. The default selects audited items under the last evidence path, through a
	// placeholder in braces.
	@FormField(required = false)
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited";
	@FormField
	public String metadataFile = "";
	@FormField
	public boolean appendToPreviousMetadata = false;
	// Both this field and maxFieldsLength are enabled on the form only when
	// appendToPreviousMetadata is set.
	@FormField(enableOn = @OnField(name = "appendToPreviousMetadata"))
	public String separator = ";";
	@FormField(enableOn = @OnField(name = "appendToPreviousMetadata"))
	public int maxFieldsLength = 10000;
		
	@Override
	public String getOperationName() 
	{
		return iu.getString("AssignCustomMetadataOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() 
	{
		return OperationAlias.ASSIGN_CUSTOM_METADATA;
	}
	
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) 
	{
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Trimming means a file name made only of whitespace also fails this check.
		if(metadataFile.trim().length() == 0){
			prerequisites.add(iu.getString("AssignCustomMetadataOperation.Prerequisites.MetadataFileMustBeSpecified"));
		}
		
		return prerequisites;  
	}
}
