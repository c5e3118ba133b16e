/*
 * Runs the Discover connection step on a background thread. It resolves a hostname, an API token
 * and accepted certificate fingerprints, either from the stored service map given through
 * setThirdPartyServices or from the step's own parameters. These are published as built-in
 * execution parameters, and a REST client then records the service version and makes a
 * health-check call. setThirdPartyServices has to run before the step starts, because the thread
 * reads the map first. Progress and stage are read back through getPercentageComplete and
 * getPrintablePercentageComplete.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverRestClient;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverRestException;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConfigureDiscoverConnectionOperationImplementation extends ConfigureDiscoverConnectionOperation implements ThirdPartyServiceOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureDiscoverConnectionOperation.class);

    private transient Map<String, ThirdPartyService> thirdPartyServices;
    private transient DiscoverService discoverService;

    @Override
    protected void startTriggered() throws Exception {
        // First spin up a background thread which does the actual work
        startTriggerThread = new Thread(() -> {
            try {

                // Reads thirdPartyServices.values() at once, so the map must be set before start.
                // Any exception from here on is caught below and marks the step as ERROR.
                ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(
                        this,
                        thirdPartyServices.values(),
                        DiscoverService.class.getSimpleName(),
                        ParameterType.DISCOVER_SERVICE
                );

                stageName = iu.getString("ConfigureDiscoverConnectionOperation.Stage.InitializingRestClient");

                // Certificate fingerprints accepted by the Discover REST client
                Set<String> whitelistedCertificateFingerprints = null;

                if (useDiscoverService) {
                    // The id may itself contain parameters, so it is evaluated before the lookup;
                    // a null map or an unknown id fails with IllegalStateException.
                    discoverServiceId = executionContext.evalParameters(discoverServiceId, this);

                    if (thirdPartyServices == null || thirdPartyServices.get(discoverServiceId) == null) {
                        throw new IllegalStateException(iu.getFormattedString("ConfigureDiscoverConnectionOperation.Exception.MissingDiscoverService", discoverServiceId)
                        );
                    }

                    discoverService = (DiscoverService) thirdPartyServices.get(discoverServiceId);
                    // A credential of another type makes this cast throw ClassCastException, which
                    // ends in the ERROR state; a null or blank token is rejected next.
                    DiscoverUserCredential userCredential = (DiscoverUserCredential) (Object) discoverService.getUserCredential();

                    if (userCredential.getToken() == null || userCredential.getToken().trim().isEmpty()) {
                        throw new IllegalStateException(iu.getFormattedString("ConfigureDiscoverConnectionOperation.Exception.MissingApiToken", discoverServiceId));
                    }

                    addExecutionLog(iu.getFormattedString("ConfigureDiscoverConnectionOperation.Log.DiscoverService", discoverService.getName()));

                    // Values from the stored service overwrite this instance's hostname and token
                    // fields.
                    hostname = discoverService.getHostname();
                    apiToken = userCredential.getToken();
                    whitelistedCertificateFingerprints = discoverService.getWhitelistedCertFingerprints();
                } else {
                    hostname = executionContext.evalParameters(hostname, this);
                    apiToken = executionContext.evalProtectedParameter(apiToken);

                    // A token that is still an unresolved placeholder, such as the default
                    // "{discover_api_token_protected}", starts with "{" and is rejected, as is an
                    // empty one.
                    if (apiToken.length() == 0 || apiToken.startsWith("{")) {
                        throw new ParameterException(iu.getString("ConfigureDiscoverConnectionOperation.Error.DiscoverApiKeyIsInvalid"));
                    }
                }

                // Only the service branch can set the fingerprints, so the direct branch always
                // arrives here with null and gets an empty set; the client and the serialized
                // parameter then never receive null.
                if (whitelistedCertificateFingerprints == null) {
                    whitelistedCertificateFingerprints = new HashSet<>();
                }

                // Built-in parameters receive the resolved hostname, the token and the
                // fingerprints as JSON, each passed through trackParameter first.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_discover_hostname}", hostname)));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_discover_api_token_protected}", apiToken)));
                executionContext.getExecutionBuiltInParameters().put(
                        trackParameter(
                                new StaticParameter("{wfn_discover_whitelisted_cert_fingerprints}", SerializationUtils.toJson(whitelistedCertificateFingerprints))
                        )
                );

                // Initialize REST client for health check purposes
                DiscoverRestClient discoverRestClient = new DiscoverRestClient(
                        hostname,
                        apiToken,
                        new DummyLogChannel(),
                        whitelistedCertificateFingerprints
                );

                discoverRestClient.setOperation(this);

                // An unknown service version only produces a warning
                try {
                    // Only DiscoverRestException is caught here; any other exception from
                    // getVersion reaches the outer catch.
                    String discoverVersion = discoverRestClient.getVersion();
                    addExecutionLog(iu.getFormattedString("ConfigureDiscoverConnectionOperation.Log.DiscoverServiceVersion", discoverVersion));
                    executionContext.getExecutionCustomParameters().put(
                            trackParameter(
                                    new StaticParameter(
                                            "{discover_version}",
                                            discoverVersion
                                    )
                            )
                    );
                } catch (DiscoverRestException e) {
                    // On failure, the version parameter still exists with the value "unknown", so
                    // later use of {discover_version} has a value.
                    executionContext.getExecutionCustomParameters().put(
                            trackParameter(
                                    new StaticParameter("{discover_version}", "unknown")
                            )
                    );
                    addWarning(
                            iu.getFormattedString(
                                    "ConfigureDiscoverConnectionOperation.Warning.CannotDetermineServiceVersion",
                                    e.getMessage()
                            )
                    );
                }

                // Health check
                discoverRestClient.getMeId();

                // Reached only if the health check above returned without throwing; any failure
                // there skips both this and trackFinished.
                percentageComplete = 0.99;

                trackFinished();
            } catch (Throwable e){
                // Capture unchecked exceptions so we note operation error
                LOGGER.error("Operation unchecked exception",e);
                // Unlike the success path, trackFinished is not called; the stored exception and
                // the ERROR state record the failure.
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation "+getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete(){
        // Keeps its prior value until 0.99 is set just before trackFinished.
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = -1.0;
        // Same format as the close step: a normalized value of 0.99 with stage "S" gives "99.00% /
        // S", and NaN leaves only " / S".
        percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }
}
