/*
 * Session for a link service, which only needs to appear in the service list: it opens no
 * connection, requires no licence, and its test returns null without making a request.
 * getServicesDefinition reports a single entry marked configured, carrying the service's name and
 * URL and the connection state from getConnected().
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.models.api.thirdparty.LinkService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceDefinition;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceType;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkServiceSession extends ThirdPartyServiceSession<LinkService, ThirdPartyUserCredential> {

    public LinkServiceSession(String userId, LinkService service, ThirdPartyUserCredential userCredential, SchedulerApplication schedulerApplication) {
        super(userId, service, userCredential, schedulerApplication);
    }

    /**
     * Accepts any session with the same type parameters; clone() passes this session.
     */
    public LinkServiceSession(ThirdPartyServiceSession<LinkService, ThirdPartyUserCredential> thirdPartyServiceSession) {
        super(thirdPartyServiceSession);
    }

    @Override
    public List<ThirdPartyServiceDefinition> getServicesDefinition(String bearerToken) {
        List<ThirdPartyServiceDefinition> serviceDefinitions = new ArrayList<>();

        // Fill Link Service Definition
        ThirdPartyServiceDefinition linkServiceDefinition =
            new ThirdPartyServiceDefinition(ThirdPartyServiceType.LINK_SERVICE, this.service.getName());
        linkServiceDefinition.setConfigured(true);
        linkServiceDefinition.setUrl(this.service.getUrl());
        linkServiceDefinition.setConnected(getConnected());

        serviceDefinitions.add(linkServiceDefinition);

        return serviceDefinitions;
    }

    @Override
    public void assertInstanceLicensed() throws LicenseException {
        // No licence check is needed for links
    }

    /**
     * No request is made, and null means the test reports no message.
     */
    @Override
    protected String testService(Map<String, Object> values) throws Exception {
        return null;
    }

    /**
     * There is no client to start, so closeSession has nothing to release either.
     */
    @Override
    protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception {

    }

    @Override
    protected void closeSession() {

    }

    @Override
    public ThirdPartyServiceSession<LinkService, ThirdPartyUserCredential> clone() {
        return new LinkServiceSession(this);
    }
}
