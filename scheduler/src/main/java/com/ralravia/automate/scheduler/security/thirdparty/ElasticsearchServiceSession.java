/*
 * Session for an Elasticsearch service that opens no connection of its own: startup and shutdown
 * do nothing, and its test only reports configuration. refreshToken calls the inherited
 * no-argument testService(), so the session counts as refreshed whenever that test does not throw.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchService;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;

import java.util.Map;
import java.util.Set;

public class ElasticsearchServiceSession extends ThirdPartyServiceSession<ElasticsearchService, ElasticsearchUserCredential> {

    public ElasticsearchServiceSession(String userId, ElasticsearchService genAiService, ElasticsearchUserCredential userCredential, SchedulerApplication schedulerApplication) {
        super(userId, genAiService, userCredential, schedulerApplication);
    }

    public ElasticsearchServiceSession(ElasticsearchServiceSession client) {
        super(client);
    }

    @Override
    public String getLogKey() {
        return "logApiElasticsearch";
    }

    /**
     * Lists only the secret property names, joined by ", ", in a localized message, and never
     * their values. Otherwise it returns an empty string.
     */
    @Override
    protected String testService(Map<String, Object> values) throws Exception {
        // Report which secret properties are in use when that authentication method is configured
        if (userCredential.getProperties() != null && service.getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.SECRET_PROPERTIES)) {
            String log = iu.getFormattedString("ElasticsearchServiceSession.Log.UsingSecretProperties", String.join(", ", userCredential.getProperties().keySet()));
            return log;
        }
        return "";
    }

    /**
     * Any exception from the test becomes false instead of propagating.
     */
    @Override
    public boolean refreshToken() {
        try {
            testService();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * There is nothing to open here, so closeSession likewise has nothing to release.
     */
    @Override
    protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception {

    }

    @Override
    protected void closeSession() {

    }

    @Override
    public ElasticsearchServiceSession clone() {
        return new ElasticsearchServiceSession(this);
    }

    /**
     * Throws LicenseException unless the ELASTICSEARCH module is licensed.
     */
    @Override
    public void assertInstanceLicensed() throws LicenseException {
        LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
        LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
        licenceUtils.assertModuleLicensed(ModuleType.ELASTICSEARCH, false);
    }
}
