/*
 * Sends a case's ID and path to a third-party service through the proxy client it extends. The
 * constructor passes the service ID, URL, bearer token and certificate fingerprints straight to
 * the superclass. callDerbyControlService logs the case, wraps the case info in a proxy request
 * and hands it to the inherited proxyApiRequest.
 */
package com.ralravia.automate.workflow.core.utils.derbycontrol;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.workflow.core.utils.general.ThirdPartyProxyRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

public class DerbyControlServiceRestClient extends ThirdPartyProxyRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DerbyControlServiceRestClient.class);

    public DerbyControlServiceRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
        super(thirdPartyServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
    }

    @Override
    public String getLogFileName() {
        // Returns null when the property is not set.
        return System.getProperty("automate.derbycontrolservice.log");
    }

    @Override
    public String getServiceName() {
        return "Derby Control Service";
    }

    public void callDerbyControlService(DerbyControlCaseInfo derbyControlCaseInfo) throws IOException {

        LOGGER.info("Calling Derby Control Service on case " + derbyControlCaseInfo.getCaseId() + " at " + derbyControlCaseInfo.getCasePath());

        final ApiProxyRequest apiProxyRequest = new ApiProxyRequest();
        // The whole case info object is the request body, and no other request fields are set
        // here.
        apiProxyRequest.setBody(derbyControlCaseInfo);
        // Any IOException from the proxy call reaches the caller unhandled.
        proxyApiRequest(apiProxyRequest);
    }


}
