/*
 * Resolves one Vault matter from the configured identifier and state. When a name lookup finds
 * nothing and creation is allowed, it creates the matter instead. It then logs the matter's
 * details and publishes its id, name, state and creation flag as built-in execution parameters for
 * later operations. A lookup that finds nothing and cannot create ends the run with
 * VaultOperationException.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.vault.VaultMatter;
import com.ralravia.automate.utils.models.internal.vault.VaultObject;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;
import com.ralravia.automate.workflow.core.utils.vault.VaultObjectDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.vault.VaultOperationException;

public class VaultSetMatterOperationImplementation extends VaultSetMatterOperation {
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initializeVaultRestClient();

            // The identifier may hold parameter references, so it is evaluated before the lookup.
            // The evaluated text is also the name given to a created matter.
            matterIdentifier = executionContext.evalParameters(matterIdentifier, this);

            stageName = iu.getString("VaultSetMatterOperation.Stage.GettingMatter");
            // Progress is set directly as a fraction, because there are no items to count.
            percentageComplete = 0.3;

            VaultMatter vaultMatter = null;
            boolean matterCreated = false;

            try {
                // Each identifier type uses its own lookup. The regex lookup is given accessors
                // for the matter id and name to match against.
                switch (matterIdentifierType) {
                    case ID:
                        vaultMatter = vaultRestClient.getMatterForId(matterIdentifier, matterState);
                        break;
                    case NAME:
                        vaultMatter = vaultRestClient.getMatterForName(matterIdentifier, matterState);
                        break;
                    case NAME_REGEX:
                        vaultMatter = vaultRestClient.getMatterForNameRegex(matterIdentifier, matterState, VaultObject::getMatterId, VaultObject::getName);
                        break;
                }
                addExecutionLog(iu.getFormattedString("VaultSetMatterOperation.Log.FoundExistingMatter", new Object[]{vaultMatter.getName(), vaultMatter.getMatterId()}));
            } catch (VaultObjectDoesNotExistException e) {
                // Creation happens only for exact-name lookups with the option set. Id and regex
                // misses fall through with vaultMatter still null.
                if (matterIdentifierType == ObjectIdentifierType.NAME && createMatterIfNotExists) {
                    stageName = iu.getString("VaultSetMatterOperation.Stage.CreatingMatter");
                    percentageComplete = 0.6;

                    addExecutionLog(iu.getString("VaultSetMatterOperation.Log.CouldNotFindMatterCreating"));
                    vaultMatter = new VaultMatter();
                    vaultMatter.setName(matterIdentifier);
                    vaultMatter.setDescription(matterDescription);
                    // The server's response replaces the local object, so the id logged and
                    // published is the one the server assigned.
                    vaultMatter = vaultRestClient.createMatter(vaultMatter);
                    matterCreated = true;

                    addExecutionLog(iu.getString("VaultSetMatterOperation.Log.CreatedMatter"));
                    addExecutionLog(iu.getFormattedString("VaultSetMatterOperation.Log.MatterName", vaultMatter.getName()));
                    addExecutionLog(iu.getFormattedString("VaultSetMatterOperation.Log.MatterId", vaultMatter.getMatterId()));
                }
            }

            // The error key is built from the type name; for example, NAME gives
            // VaultSetMatterOperation.Error.CannotFindMatterWithNAME.
            if (vaultMatter == null) {
                String errorMessage = iu.getFormattedString(
                        "VaultSetMatterOperation.Error.CannotFindMatterWith" + matterIdentifierType.name(), matterIdentifier);
                throw new VaultOperationException(errorMessage);
            }

            addExecutionLog(iu.getFormattedString("VaultSetMatterOperation.Log.MatterState", vaultMatter.getState().toLocalizedString()));

            // An overview address is built from the matter id and logged for the user.
            String matterOverviewUrl = "https://vault.google.com/matter/" + vaultMatter.getMatterId();
            addExecutionLog(iu.getFormattedString("VaultSetMatterOperation.Log.MatterOverviewUrl", matterOverviewUrl));

            // Each value passes through trackParameter before being stored, so later operations
            // can reference it through its placeholder.
            executionContext.getExecutionBuiltInParameters()
                    .put(trackParameter(new StaticParameter("{vault_matter_id}", vaultMatter.getMatterId())));
            executionContext.getExecutionBuiltInParameters()
                    .put(trackParameter(new StaticParameter("{vault_matter_name}", vaultMatter.getName())));
            executionContext.getExecutionBuiltInParameters()
                    .put(trackParameter(new StaticParameter("{vault_matter_state}", vaultMatter.getState().name())));
            executionContext.getExecutionBuiltInParameters()
                    .put(trackParameter(new StaticParameter("{vault_matter_created}", String.valueOf(matterCreated))));
        });
    }
}
