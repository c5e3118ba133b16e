/*
 * Declares the settings form of a workflow operation with four fields: an optional search scope
 * for the items to process, a query that picks out metadata files, and two switches for the mail
 * and drive item types. The annotations register it for Nuix-mode execution on the engine
 * platform, in the metadata category, under the workflow engine license module.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

/**
 * Shows the two item-type switches together as one form group.
 */
@FormFieldGroup(
	name = "itemTypesGroup",
	children = {"handleGoogleMail", "handleGoogleDrive"}
)
@OperationMetadata(
	alias = OperationAlias.ASSOCIATE_GOOGLE_VAULT_METADATA,
	mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags(
	{
		@OperationTag(name = "Platform", value = {"NUIX_ENGINE"}),
		@OperationTag(name = "Category", value = "METADATA")
	}
)
@OperationLicenseModule(
	module = ModuleType.WORKFLOW_ENGINE
)
public class AssociateGoogleVaultMetadataOperation extends Operation {
	// Optional field whose default query joins a path-guid placeholder with the audited and
	// top_level flags.
	@FormField(required = false)
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND flag:top_level";
	
	// The default matches either a file named metadata.xml whose content holds Native, Text,
	// DateTime and Labels, or a file whose name ends in metadata.csv whose content holds
	// Rfc822MessageId, GmailMessageId and Labels.
	@FormField
	public String metadataScope = "(name:metadata.xml AND content:(Native AND Text AND DateTime AND Labels)) or "
			+ "(name:*metadata.csv AND content:(Rfc822MessageId AND GmailMessageId AND Labels))";
	
	@FormField
	public boolean handleGoogleMail = true;
	
	@FormField
	public boolean handleGoogleDrive = true;
	
	@Override
	public String getOperationName() {
		return iu.getString("AssociateGoogleVaultMetadata.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.ASSOCIATE_GOOGLE_VAULT_METADATA;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Adds nothing of its own, so the prerequisites are exactly those of the base operation.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		return prerequisites;
	}
}
