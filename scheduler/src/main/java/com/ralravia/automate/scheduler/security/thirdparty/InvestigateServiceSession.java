/*
 * Session for an Investigate service using OIDC JWT tokens, relying on
 * OidcJwtTokenThirdPartyServiceSession for token handling and request execution. proxy and
 * testService both refresh the token before calling, and both build their URLs by appending to
 * service.getServiceUrlOrUrl(). getServicesDefinition reports one configured Investigate entry
 * with its connection state. testUrlAccess checks whether a given bearer token can reach a URL.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.InvestigateService;
import com.ralravia.automate.utils.models.api.thirdparty.JwtTokenUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceDefinition;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class InvestigateServiceSession extends OidcJwtTokenThirdPartyServiceSession<InvestigateService> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(InvestigateServiceSession.class);

    public InvestigateServiceSession(String userId, InvestigateService service, JwtTokenUserCredential jwtTokenUserCredential, SchedulerApplication schedulerApplication) {
        super(userId, service, jwtTokenUserCredential, schedulerApplication);
    }

    /**
     * Accepts any OIDC session with matching type parameters; clone() passes this session.
     */
    public InvestigateServiceSession(OidcThirdPartyServiceSession<InvestigateService, JwtTokenUserCredential> thirdPartySession) {
        super(thirdPartySession);
    }

    @Override
    public ThirdPartyServiceSession<InvestigateService, JwtTokenUserCredential> clone() {
        return new InvestigateServiceSession(this);
    }

    /**
     * Refreshes an invalid token before the request is built. A missing body becomes an empty JSON
     * object, and the Response is returned unread with the proxy flag set.
     */
    @Override
    public Object proxy(ApiProxyRequest apiProxyRequest) throws IOException {
        refreshInvalidToken();

        Entity<Object> requestBody;
        if (apiProxyRequest.getBody() != null) {
            requestBody = Entity.json(apiProxyRequest.getBody());
        } else {
            requestBody = Entity.json(new HashMap<>());
        }
        // The base and endpoint are joined with "/": a base X and endpoint "svc/a" give "X/svc/a",
        // while an endpoint with a leading slash produces "//".
        return callApiResponse(service.getServiceUrlOrUrl() + "/" + apiProxyRequest.getEndpoint(),
            apiProxyRequest.getMethod(), requestBody, apiProxyRequest.getExpectedStatus(), true);
    }

    /**
     * Refreshes the token, then GETs /svc/authenticatedUser expecting status 200 and logs the
     * status it received. The response is closed by try-with-resources, and null is returned, so
     * no message is reported.
     */
    @Override
    protected String testService(Map<String, Object> values) throws Exception {
        refreshToken();
        try (Response response = callApiResponse(service.getServiceUrlOrUrl() + "/svc/authenticatedUser",
            "GET", null, 200)) {
            LOGGER.info("Test Investigate service response " + response.getStatus());
        }
        return null;
    }

    /**
     * Always returns a one-element list, marked configured, with the service's name, its getUrl()
     * value and the connection state from getConnected().
     */
    @Override
    public List<ThirdPartyServiceDefinition> getServicesDefinition(String bearerToken) {
        List<ThirdPartyServiceDefinition> serviceDefinitions = new ArrayList<>();

        // Fill Investigate Service Definition
        ThirdPartyServiceDefinition investigateServiceDefinition =
            new ThirdPartyServiceDefinition(ThirdPartyServiceType.NUIX_INVESTIGATE, this.service.getName());
        investigateServiceDefinition.setConfigured(true);

        investigateServiceDefinition.setUrl(this.service.getUrl());

        serviceDefinitions.add(investigateServiceDefinition);

        investigateServiceDefinition.setConnected(getConnected());
        return serviceDefinitions;
    }

    /**
     * Initializes the inherited client lazily when it is null. Returns true only for a 2xx status;
     * a null token, a non-2xx status or any exception gives false, and exceptions are logged at
     * info level.
     */
    private boolean testUrlAccess(String url, String bearerToken) {
        if (bearerToken != null) {
            try {
                LOGGER.info("Testing URL " + url + " with access token");
                if (client == null) {
                    initialize();
                }
                WebTarget webTarget = client.target(url);
                Invocation.Builder invocationBuilder = webTarget.request(new String[]{MediaType.APPLICATION_JSON})
                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
                Response response = invocationBuilder.get();
                LOGGER.info("Received " + response.getStatusInfo());
                if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                    return false;
                }

                return true;

            } catch (Exception e) {
                LOGGER.info("Cannot test URL " + url + " access with token", e);
            }
        }
        return false;
    }

    /**
     * Throws LicenseException unless the NEO_MANAGEMENT module is licensed.
     */
    @Override
    public void assertInstanceLicensed() throws LicenseException {
        LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
        LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
        licenceUtils.assertModuleLicensed(ModuleType.NEO_MANAGEMENT, false);
    }
}
