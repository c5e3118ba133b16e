/*
 * Session for a Derby Control third-party service that authenticates with an OIDC JWT token. Both
 * proxying and the connectivity test POST a DerbyControlCaseInfo to the service's
 * /svc/derbyServers endpoint and expect status 201. The token is brought up to date first in each
 * case. Use requires the instance licence to include the NEO management module.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.DerbyControlService;
import com.ralravia.automate.utils.models.api.thirdparty.JwtTokenUserCredential;
import com.ralravia.automate.workflow.core.utils.derbycontrol.DerbyControlCaseInfo;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class DerbyControlServiceSession extends OidcJwtTokenThirdPartyServiceSession<DerbyControlService> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DerbyControlServiceSession.class);

    public DerbyControlServiceSession(String userId, DerbyControlService service, JwtTokenUserCredential userCredential, SchedulerApplication schedulerApplication) {
        super(userId, service, userCredential, schedulerApplication);
    }

    public DerbyControlServiceSession(OidcThirdPartyServiceSession<DerbyControlService, JwtTokenUserCredential> thirdPartySession) {
        super(thirdPartySession);
    }

    @Override
    public void assertInstanceLicensed() throws LicenseException {
        // The licence is read fresh from the running application, and NEO_MANAGEMENT is then
        // asserted. assertLicenceInfo or assertModuleLicensed throws LicenseException when the
        // licence does not allow it.
        LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
        LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
        licenceUtils.assertModuleLicensed(ModuleType.NEO_MANAGEMENT, false);
    }

    @Override
    public Object proxy(ApiProxyRequest apiProxyRequest) throws IOException {

        // refreshInvalidToken runs before any request is sent, so the proxied call goes out with
        // the current token.
        refreshInvalidToken();

        if (apiProxyRequest.getBody() != null) {
            Entity<Object> requestBody;
            // A body that is already a DerbyControlCaseInfo is sent as is. Any other type, such as
            // a Map parsed from JSON, is converted by a round trip through JSON.
            if (apiProxyRequest.getBody() instanceof DerbyControlCaseInfo) {
                requestBody = Entity.json(apiProxyRequest.getBody());
            } else {
                try {
                    DerbyControlCaseInfo derbyControlCaseInfo = SerializationUtils.fromJson(SerializationUtils.toJson(apiProxyRequest.getBody()), DerbyControlCaseInfo.class);
                    requestBody = Entity.json(derbyControlCaseInfo);
                } catch (Exception e) {
                    // When the conversion fails, the cause is logged and an IOException is thrown
                    // that names only the body's class.
                    LOGGER.warn("Cannot deserialize " + apiProxyRequest.getBody().getClass().getSimpleName() + " as DerbyControlCaseInfo", e);
                    throw new IOException("Unexpected body type " + apiProxyRequest.getBody().getClass().getSimpleName());
                }
            }

            // The response is closed by try-with-resources, and only its status is logged. The
            // proxy returns no data to the caller.
            try (Response response = callApiResponse(service.getUrl() + "/svc/derbyServers", "POST", requestBody, 201)) {
                LOGGER.info("Derby Control service response " + response.getStatus());
            }
            return null;
        } else {
            throw new IOException("Missing proxy request body");
        }
    }

    @Override
    protected String testService(Map<String, Object> values) throws Exception {

        // The test calls refreshToken rather than refreshInvalidToken, so it renews the token even
        // when the current one is still valid.
        refreshToken();

        // This case info has a fixed name and path and serves only to prove the endpoint accepts a
        // create request.
        DerbyControlCaseInfo derbyControlCaseInfo = new DerbyControlCaseInfo("automate-connectivity-test", ".");

        try (Response response = callApiResponse(service.getUrl() + "/svc/derbyServers", "POST", Entity.json(derbyControlCaseInfo), 201)) {
            LOGGER.info("Test Derby Control service response " + response.getStatus());
        }

        return null;
    }

    /**
     * The copy is built through the copy constructor, so it shares the same service and credential
     * settings.
     */
    @Override
    public ThirdPartyServiceSession<DerbyControlService, JwtTokenUserCredential> clone() {
        return new DerbyControlServiceSession(this);
    }
}
