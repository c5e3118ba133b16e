/*
 * At run time, the implementation first verifies the injected third-party service settings. It
 * then resolves vaultServiceId and looks up that service in the injected map. It publishes the
 * service ID and the service's certificate fingerprints as built-in parameters, initializes the
 * REST client, and tests it by fetching matters and logging their count. setThirdPartyServices
 * must have supplied the map before the thread runs, because each step reads it.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.VaultService;
import com.ralravia.automate.utils.models.internal.vault.VaultMatter;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.util.List;
import java.util.Map;

/**
 * Implementation class to set up and test the Vault REST API client.
 */
public class VaultConfigureConnectionOperationImplementation
        extends VaultConfigureConnectionOperation implements ThirdPartyServiceOperation {

    private transient Map<String, ThirdPartyService> thirdPartyServices;

    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            // Verify third party services
            ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(
                this,
                thirdPartyServices.values(),
                VaultService.class.getSimpleName(),
                ParameterType.VAULT_SERVICE);

            stageName = iu.getString("VaultConfigureConnectionOperation.Stage.InitializingRestClient");

            vaultServiceId = executionContext.evalParameters(vaultServiceId, this);
            // The lookup uses the resolved ID, and the result is cast to VaultService.
            VaultService vaultService = (VaultService) thirdPartyServices.get(vaultServiceId);

            executionContext.getExecutionBuiltInParameters().put(trackParameter(
                new StaticParameter("{vault_service_id}",
                    vaultServiceId)));
            // The fingerprints are stored as a JSON string. Both parameters are tracked and put
            // into the execution's built-in parameters before the client is initialized.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(
                new StaticParameter("{vault_whitelisted_cert_fingerprints}",
                    SerializationUtils.toJson(vaultService.getWhitelistedCertFingerprints()))));

            // Initialize Vault REST client
            initializeVaultRestClient();

            stageName = iu.getString("VaultConfigureConnectionOperation.Stage.TestingRestClient");
            // Progress is set by hand at fixed points, because this operation has no item stages.
            percentageComplete = 0.3;

            addExecutionLog(iu.getFormattedString("VaultConfigureConnectionOperation.Log.VaultUser",
                vaultService.getUserCredential().getUsername()));
            percentageComplete = 0.6;

            // Test connection to fetch matters.
            List<VaultMatter> vaultMatters = vaultRestClient.getMatters(null);
            // Fetching matters exercises the client end to end, and the number returned is logged.
            addExecutionLog(iu.getNumeralString(
                "VaultConfigureConnectionOperation.Log.FoundMatters", vaultMatters.size()));
        });
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        // This stores the map that startTriggered reads for both verification and lookup.
        this.thirdPartyServices = thirdPartyServices;
    }
}
