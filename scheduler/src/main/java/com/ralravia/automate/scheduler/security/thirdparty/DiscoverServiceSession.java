/*
 * Session for a Discover third-party service, backed by a DiscoverRestClient. The client is
 * created in startSession from the service, the user credential and the log channel, and it is
 * released in closeSession. getServicesDefinition creates the client on demand when it is missing,
 * then reports the service name, its base URL and the connected state. Use requires the instance
 * licence to include the advanced Discover module.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.StringUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceDefinition;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceType;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverRestClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiscoverServiceSession extends ThirdPartyServiceSession<DiscoverService, DiscoverUserCredential> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DiscoverServiceSession.class);

    private DiscoverRestClient discoverRestClient;

    public DiscoverServiceSession(String userId, DiscoverService discoverService, DiscoverUserCredential userCredential, SchedulerApplication schedulerApplication) {
        super(userId, discoverService, userCredential, schedulerApplication);
    }

    public DiscoverServiceSession(DiscoverServiceSession client) {
        super(client);
        // A clone starts without a client, so it opens its own connection rather than sharing the
        // original's.
        this.discoverRestClient = null;
    }

    @Override
    public DiscoverRestClient getClient() {
        return this.discoverRestClient;
    }

    @Override
    public List<ThirdPartyServiceDefinition> getServicesDefinition(String bearerToken) {

        ThirdPartyServiceDefinition discoverServiceDefinition = new ThirdPartyServiceDefinition(ThirdPartyServiceType.NUIX_DISCOVER, this.service.getName());

        discoverServiceDefinition.setConfigured(true);

		// When no client exists yet, initialization is tried here. A failure is only logged, so
		// the definition is still returned, just without a URL.
		if (discoverRestClient == null) {
			try {
				initialize();
			} catch (IOException e) {
				LOGGER.error("Cannot initialize client", e);
			}
		}
        if (this.discoverRestClient != null) {
            String apiUrl = this.discoverRestClient.getApiUrl();
            if (apiUrl != null) {
                // The query path is removed regardless of case, so an API URL ending in
                // "/Ringtail-Svc-Portal/api/query" yields the base URL of the service.
                discoverServiceDefinition.setUrl(StringUtils.caseInsensitiveReplace(apiUrl, "/ringtail-svc-portal/api/query", ""));
            }
        }

        // The connected flag comes from the base session, independent of whether a URL was found
        // above.
        discoverServiceDefinition.setConnected(getConnected());

        return List.of(discoverServiceDefinition);
    }

    @Override
    public String getLogKey() {
        return "logApiDiscover";
    }

    @Override
    protected String testService(Map<String, Object> values) throws Exception {
        // The test needs an existing client and throws when there is none.
        if (this.discoverRestClient == null) {
            throw new IOException("Cannot initialize service");
        }
        // Fetching the current user's id is the connectivity check. Its value is discarded, and
        // any exception fails the test.
        this.discoverRestClient.getMeId();
        return null;
    }

    @Override
    protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception {
        // The client is built with the certificate fingerprint whitelist, so only those
        // certificates are accepted in addition to normal validation.
        this.discoverRestClient = new DiscoverRestClient(service, userCredential, getClientName(), logChannel, whitelistedCertFingerprints);
    }

    @Override
    protected void closeSession() {
        // Closing before any session was started is a no-op.
        if (this.discoverRestClient != null) {
            this.discoverRestClient.close();
        }
    }

    @Override
    public DiscoverServiceSession clone() {
        return new DiscoverServiceSession(this);
    }

    @Override
    public void assertInstanceLicensed() throws LicenseException {
        LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
        // This check calls assertModuleLicensed on the LicenceInfo directly, while the Derby
        // Control session wraps it in LicenceUtils.
        licenseInfo.assertModuleLicensed(ModuleType.DISCOVER_ADVANCED);
    }
}
