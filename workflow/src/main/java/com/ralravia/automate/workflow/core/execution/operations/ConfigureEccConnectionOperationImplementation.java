/*
 * Runs the ECC connection operation on a background thread. It checks the third-party service
 * settings and resolves the service id. It then looks the service up in the map given to
 * setThirdPartyServices and publishes the id and the whitelisted certificate fingerprints as
 * built-in parameters. Finally it initializes the REST client and tests it by fetching the cases
 * and logging how many there are. Progress is reported through stageName and percentageComplete,
 * which getPrintablePercentageComplete formats. setThirdPartyServices must be called before
 * startTriggered, because the thread reads the map without a null check.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.responses.cases.Cases;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.EccService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.util.Map;

public class ConfigureEccConnectionOperationImplementation extends ConfigureEccConnectionOperation
                                                           implements ThirdPartyServiceOperation {

    /**
     * The logger is registered under the parent class, so log lines appear under that name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureEccConnectionOperation.class);

    /**
     * Marked transient, so it is not serialized with the operation's settings and has to be
     * supplied again through setThirdPartyServices.
     */
    private transient Map<String, ThirdPartyService> thirdPartyServices;

    @Override
    protected void startTriggered() throws Exception {

        // startTriggered returns as soon as the thread starts. Results reach the caller only
        // through shared fields such as exception, executionState and percentageComplete.
        startTriggerThread = new Thread(() -> {
            try {
                ThirdPartyUtils.getInstance()
                               .verifyThirdPartyServiceSettings(this,
                                                                thirdPartyServices.values(),
                                                                EccService.class.getSimpleName(),
                                                                ParameterType.ECC_SERVICE);


                stageName = iu.getString("ConfigureEccConnectionOperation.Stage.InitializingRestClient");

                // Overwrites the field with the evaluated value, so the placeholder is lost after
                // the first run.
                eccServiceId = executionContext.evalParameters(eccServiceId, this);
                EccService eccService = (EccService) thirdPartyServices.get(eccServiceId);

                // An id with no matching service throws here. The catch below turns that into an
                // ERROR state instead of letting it escape the thread.
                if(eccService == null){
                    throw new IllegalArgumentException(iu.getFormattedString("Ecc.Exception.InvalidService",
                                                                             eccServiceId));
                }

                // Publishing the resolved id under the same placeholder name lets later steps read
                // the concrete id.
                executionContext.getExecutionBuiltInParameters()
                                .put(trackParameter(new StaticParameter("{ecc_service_id}", eccServiceId)));

                // The fingerprint collection is stored as JSON text in a string parameter.
                executionContext.getExecutionBuiltInParameters()
                                .put(trackParameter(new StaticParameter("{ecc_whitelisted_cert_fingerprints}",
                                                                        SerializationUtils.toJson(eccService.getWhitelistedCertFingerprints()))));

                // Runs only after both parameters are published and before eccRestClient is used
                // for the test call.
                initializeEccClient();

                stageName = iu.getString("ConfigureEccConnectionOperation.Stage.TestingRestClient");
                percentageComplete = 0.30d;

                // Fetching the cases is the connection test. Any failure throws into the catch
                // block and marks the operation as errored.
                Cases cases = eccRestClient.getCases();

                addExecutionLog(iu.getFormattedString("ConfigureEccConnectionOperation.Log.CaseCount", cases.getCases().size()));

                percentageComplete = 0.99d;

                trackFinished();
            } catch(Throwable e){
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // The thread name includes the operation name, so it can be identified in thread dumps.
        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();

    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = -1.0d;

        // The initial -1.0 is always replaced here. A NaN result leaves the percentage out
        // entirely.
        percentageComplete = getNormalizedPercentageComplete();

        if(!Double.isNaN(percentageComplete)){
            // For example, a normalized value of 0.3 gives "30.00%".
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        // The stage is appended only when it is non-empty, giving for instance "30.00% / <stage>".
        // When the percentage is NaN but a stage exists, the result starts with " / ".
        if(stageName != null && stageName.length() > 0){
            result = result + " / " + stageName;
        }

        return result;
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }
}
