/*
 * Declares the workflow operation that closes, reopens, deletes or undeletes a Vault matter, with
 * the action taken from a form field that defaults to CLOSE. Its prerequisites report a missing
 * action when field overwrite is off. They also require VaultSetMatterOperation, since the
 * implementation uses the matter id and the {vault_matter_state} parameter.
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
import com.ralravia.automate.workflow.core.execution.options.vault.ManageMatterAction;

import java.util.List;

@OperationMetadata(alias = OperationAlias.VAULT_MANAGE_MATTER, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
	@OperationTag(name = "Category", value = "MANAGEMENT"),
})
@OperationLicenseModule(module = ModuleType.GOOGLE_COLLECTIONS)
public class VaultManageMatterOperation extends VaultOperation
{
	/** The action to perform upon the matter (e.g. closing, reopening, deleting, undeleting). */
	@FormField
	public ManageMatterAction manageMatterAction = ManageMatterAction.CLOSE;

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);

		// The null check is done only when enableFieldOverwrite is false.
		if (!enableFieldOverwrite) {
			if (manageMatterAction == null) {
				prerequisites.add(iu.getString("VaultManageMatterOperation.Prerequisites.ManageMatterActionRequired"));
			}
		}

		// Ensure the VaultSetMatterOperation has run first
		prerequisites.addAll(getMissingRequiredOperations(VaultSetMatterOperation.class));
		return prerequisites;
	}
}
