/*
 * Connects the workflow to a Purview service. It verifies the third-party service settings,
 * resolves the service id and looks it up in the map given through setThirdPartyServices. It then
 * publishes the id and the service's whitelisted certificate fingerprints as built-in parameters,
 * initializes the REST client and tests it. The test queries the delegated user and lists
 * eDiscovery cases, logging what it finds. setThirdPartyServices has to be called before
 * startTriggered, because the map is used without a null check.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCase;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.util.List;
import java.util.Map;

public class PurviewConfigureConnectionOperationImplementation extends PurviewConfigureConnectionOperation implements ThirdPartyServiceOperation {
    /**
     * The logger is keyed to the base operation class, not this implementation class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewConfigureConnectionOperation.class);

    /**
     * It is marked transient, so Java serialization leaves it out. It is filled only by
     * setThirdPartyServices.
     */
    private transient Map<String, ThirdPartyService> thirdPartyServices;

    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {

            // The settings are verified against every configured service before the id is resolved
            // or any stage name is set.
            ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this, thirdPartyServices.values(),
                    PurviewService.class.getSimpleName(), ParameterType.PURVIEW_SERVICE);

            stageName = iu.getString("PurviewConfigureConnectionOperation.Stage.InitializingRestClient");

            // The resolved id overwrites the field, so the published parameter holds the concrete
            // id and not the placeholder.
            purviewServiceId = executionContext.evalParameters(purviewServiceId, this);

            PurviewService purviewService = (PurviewService) thirdPartyServices.get(purviewServiceId);

            // An unknown id throws before any parameter is published or the REST client is
            // created.
            if(purviewService == null)
                throw new ThirdPartyRestException(iu.getFormattedString("PurviewConfigureConnectionOperation.Prerequisites.MissingPurviewServiceId"));

            executionContext.getExecutionBuiltInParameters().put(
                    trackParameter(new StaticParameter("{purview_service_id}", purviewServiceId)));
            // The fingerprints are stored as a JSON string produced by toJson, not as a list.
            executionContext.getExecutionBuiltInParameters().put(
                    trackParameter(new StaticParameter("{purview_whitelisted_cert_fingerprints}",
                            SerializationUtils.toJson(purviewService.getWhitelistedCertFingerprints()))));

            initializePurviewRestClient();

            stageName = iu.getString("PurviewConfigureConnectionOperation.Stage.TestingRestClient");
            percentageComplete = 0.3;

            // Failure here does not stop the run. The error is logged, the configured credential's
            // username is logged instead when one exists, and execution goes on to list cases.
            try {
                var delegatedUser = purviewRestClient.getDelegatedUser();

                addExecutionLog(iu.getFormattedString("PurviewConfigureConnectionOperation.Log.eDiscoveryManager",
                        delegatedUser.getDisplayName(), delegatedUser.getUserPrincipalName()));
            } catch (Exception e) {
                LOGGER.error("Error querying for delegated user (/me endpoint)", e);

                ThirdPartyUserCredential userCredential = purviewService.getUserCredential();

                if (userCredential != null) {
                    addExecutionLog(iu.getFormattedString("PurviewConfigureConnectionOperation.Log.eDiscoveryManagerUsername",
                            userCredential.getUsername()));
                }
            }

            percentageComplete = 0.6;

            // This call is outside the try block, so a failure here ends the operation. On
            // success, only the number of cases is logged.
            List<EDiscoveryCase> purviewCases = purviewRestClient.getCases();
            addExecutionLog(iu.getNumeralString("PurviewConfigureConnectionOperation.Log.FoundEDiscoveryCases",
                    purviewCases.size()));
        });
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }
}
