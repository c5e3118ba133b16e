/*
 * Runs the chosen matter action on a background thread. It reads the current state from the
 * {vault_matter_state} parameter and first runs any preparatory action the target needs. It then
 * runs the chosen action and logs the state the call returns. A DELETE on an OPEN matter is
 * preceded by CLOSE, and a REOPEN on a DELETED matter by UNDELETE. executeMatterAction maps each
 * action to one REST call and sets the stage name.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.vault.MatterState;
import com.ralravia.automate.utils.models.internal.vault.VaultMatter;
import com.ralravia.automate.workflow.core.execution.options.vault.ManageMatterAction;
import com.ralravia.automate.workflow.core.utils.vault.VaultOperationException;

import java.io.IOException;

/**
 * Implementation of {@link VaultManageMatterOperation}.
 */
public class VaultManageMatterOperationImplementation extends
	VaultManageMatterOperation
{
	@Override
	public void startTriggered()
	{
		runStartTriggeredThread(() -> {
			initialize();
			this.percentageComplete = 0.1;

			// valueOf throws IllegalArgumentException if the evaluated parameter is not the name
			// of a MatterState.
			MatterState matterState = MatterState.valueOf(executionContext.evalParameters("{vault_matter_state}", this));

			// manageMatterAction must be non-null here, or toLocalizedString fails; the
			// prerequisite check reports null only when field overwrite is off.
			addExecutionLog(iu.getFormattedString("VaultManageMatterOperation.Log.ManageMatterAction",
				manageMatterAction.toLocalizedString()));
			addExecutionLog(iu.getFormattedString("VaultManageMatterOperation.Log.PreviousMatterState",
				matterState.toLocalizedString()));

			// Sometimes we have to first close or undelete the matter before we can do the chosen action
			if (manageMatterAction == ManageMatterAction.DELETE && matterState == MatterState.OPEN) {
				executeMatterAction(ManageMatterAction.CLOSE);
			} else if (manageMatterAction == ManageMatterAction.REOPEN && matterState == MatterState.DELETED) {
				executeMatterAction(ManageMatterAction.UNDELETE);
			}

			// Runs after any preparatory call, e.g. DELETE on an OPEN matter: CLOSE, then DELETE,
			// and the logged state comes from the DELETE response.
			VaultMatter matter = executeMatterAction(manageMatterAction);

			addExecutionLog(iu.getFormattedString("VaultManageMatterOperation.Log.UpdatedMatterState",
				matter.getState().toLocalizedString()));
		});
	}

	/**
	 * Returns the matter from the REST call for the given action, and throws
	 * VaultOperationException for any action outside the four handled cases.
	 */
	private VaultMatter executeMatterAction(ManageMatterAction manageMatterAction) throws IOException
	{
		switch (manageMatterAction) {
			case CLOSE:
				stageName = iu.getString("VaultManageMatterOperation.Stage.ClosingCase");
				return vaultRestClient.closeMatter(vaultMatterId);

			case REOPEN:
				stageName = iu.getString("VaultManageMatterOperation.Stage.ReopeningCase");
				return vaultRestClient.reopenMatter(vaultMatterId);

			case DELETE:
				stageName = iu.getString("VaultManageMatterOperation.Stage.DeletingCase");
				return vaultRestClient.deleteMatter(vaultMatterId);

			case UNDELETE:
				stageName = iu.getString("VaultManageMatterOperation.Stage.UndeletingCase");
				return vaultRestClient.undeleteMatter(vaultMatterId);

			default:
				throw new VaultOperationException(iu.getFormattedString("VaultManageMatterOperation.Error.InvalidManageMatterAction",
					manageMatterAction));
		}
	}
}
