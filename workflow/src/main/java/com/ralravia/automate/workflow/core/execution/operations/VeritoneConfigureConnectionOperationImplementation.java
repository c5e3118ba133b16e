/*
 * Runs a background check that a chosen Veritone service is configured and reachable. It looks up
 * the service by its evaluated id in the injected map and publishes the id and the service's
 * certificate fingerprints as execution built-in parameters so later operations can reference
 * them. It then builds the REST client, fetches organizations and engines as a connection test,
 * and logs their counts. setThirdPartyServices must be called before startTriggered, because the
 * background thread reads the map directly.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneService;
import com.ralravia.automate.utils.models.internal.veritone.EngineDetail;
import com.ralravia.automate.utils.models.internal.veritone.OrganizationDetail;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneOperationException;

import java.util.List;
import java.util.Map;

public class VeritoneConfigureConnectionOperationImplementation extends VeritoneConfigureConnectionOperation {

    /**
     * Map of configured third-party services keyed by service id, injected through
     * setThirdPartyServices; transient, so Java serialization skips it.
     */
    private transient Map<String, ThirdPartyService> thirdPartyServices;

    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            // Checks the injected services against the Veritone service type before anything else
            // runs, so bad settings stop the thread at the first stage.
            ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this, thirdPartyServices.values(), VeritoneService.class.getSimpleName(), ParameterType.VERITONE_SERVICE);
            stageName = iu.getString("VeritoneConfigureConnectionOperation.Stage.InitializingRestClient");
            // Overwrites the configured id with its evaluated form, so any placeholders in it are
            // resolved before the map lookup and before it is published as a built-in.
            veritoneServiceId = executionContext.evalParameters(veritoneServiceId, this);

            VeritoneService veritoneService = (VeritoneService) thirdPartyServices.get(veritoneServiceId);
            // An id with no entry in the map ends the run here, before any built-ins are
            // registered or progress moves.
            if (veritoneService == null) {
                throw new VeritoneOperationException(iu.getFormattedString("VeritoneConfigureConnectionOperation.Prerequisites.MissingVeritoneServiceId"));
            }
            // Progress is kept as a fraction, so 0.3 here and 0.6 below show as 30% and 60%.
            percentageComplete = 0.3;

            // Add built in parameters for configured service, so operations after can reference the specified service
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter(
                    "{veritone_service_id}",
                    veritoneServiceId
            )));
            // The fingerprint collection is stored as a JSON string because a static parameter
            // carries a single text value; a reader must parse it back from JSON.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter(
                    "{veritone_whitelisted_cert_fingerprints}",
                    SerializationUtils.toJson(veritoneService.getWhitelistedCertFingerprints())
            )));

            stageName = iu.getString("VeritoneConfigureConnectionOperation.Stage.TestingRestClient");
            // Runs only after both built-ins are put, so client setup that evaluates
            // {veritone_service_id} or {veritone_whitelisted_cert_fingerprints} sees the values
            // chosen above.
            initializeVeritoneRestClient();
            percentageComplete = 0.6;

            // These two calls are the actual connection test; any exception they throw leaves the
            // runnable and is handled by the thread wrapper instead of reaching the log lines
            // below.
            List<OrganizationDetail> organizations = veritoneRestClient.getOrganizations();
            addExecutionLog(iu.getNumeralString("VeritoneConfigureConnectionOperation.Log.FoundOrganizations", organizations.size()));

            List<EngineDetail> engines = veritoneRestClient.getEngines();
            addExecutionLog(iu.getNumeralString("VeritoneConfigureConnectionOperation.Log.FoundEngines", engines.size()));

            // A null list means the service defines no custom translation engines and nothing is
            // logged; an empty list still logs a count of zero.
            if (veritoneService.getTranslationEngines() != null) {
                // If the custom engines list for translation is defined in the service, raise an info notice
                addExecutionLog(iu.getNumeralString("VeritoneConfigureConnectionOperation.Log.VeritoneServiceTranslationEngineCount", veritoneService.getTranslationEngines().size()));
            }

            if (veritoneService.getTranscriptionEngines() != null) {
                // If the custom engines list for transcription is defined in the service, raise an info notice
                addExecutionLog(iu.getNumeralString("VeritoneConfigureConnectionOperation.Log.VeritoneServiceTranscriptionEngineCount", veritoneService.getTranscriptionEngines().size()));
            }
        });
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        // Only stores the reference; the lookup by id happens later, inside startTriggered.
        this.thirdPartyServices = thirdPartyServices;
    }
}
