/*
 * Session for a generative AI service whose work is done by a GenAiServiceClient, which
 * startSession creates and closeSession closes. Until startSession runs, and in every copy made by
 * clone, the client is null, so testService fails and context-window detection is skipped.
 * getUpdatedThirdPartyService returns any detected context window as a modified copy of the
 * service configuration, leaving the session's own service object unchanged.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiServiceClient;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class GenAiServiceSession extends ThirdPartyServiceSession<GenAiService, GenAiUserCredential>{

    /**
     * Null until startSession runs; the copy constructor resets it, so each clone must be started
     * on its own.
     */
    private GenAiServiceClient genAiClient;

    public GenAiServiceSession(String userId, GenAiService genAiService, GenAiUserCredential userCredential, SchedulerApplication schedulerApplication) {
        super(userId, genAiService, userCredential, schedulerApplication);
    }

    public GenAiServiceSession(GenAiServiceSession client) {
        super(client);
        this.genAiClient = null;
    }

    /**
     * Locking on the service object serializes detection among threads holding the same instance.
     * The returned clone has detection switched off and the detected window set, so applying it
     * stops later calls from detecting again. Null means there is nothing to update.
     */
    @Override
    public ThirdPartyService getUpdatedThirdPartyService() {
        // Detects the context window length from the service when requested
        synchronized (service) {
            if (service.getDetectContextWindow() != null && service.getDetectContextWindow() && genAiClient != null) {
                int contextWindow = genAiClient.detectContextWindow(userCredential, logger);
                GenAiService updatedThirdPartyService = service.clone();
                updatedThirdPartyService.setDetectContextWindow(false);
                updatedThirdPartyService.setContextWindow(contextWindow);

                return updatedThirdPartyService;
            }

            return null;
        }
    }

    @Override
    public GenAiServiceClient getClient() {
        return genAiClient;
    }

    @Override
    public String getLogKey() {
        return "logApiGenAi";
    }

    /**
     * Fails with "Service is not enabled" before startSession; otherwise it returns whatever the
     * client's test reports.
     */
    @Override
    protected String testService(Map<String, Object> values) throws Exception {
        if (this.genAiClient == null) {
            throw new IOException("Service is not enabled");
        }
        return this.genAiClient.test(userCredential, this.logger);
    }

    /**
     * A failed or unstarted test yields false rather than an exception.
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

    @Override
    protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception {
        this.genAiClient = new GenAiServiceClient(service);
    }

    @Override
    protected void closeSession() {
        if (this.genAiClient != null) {
            this.genAiClient.close();
        }
    }

    @Override
    public GenAiServiceSession clone() {
        return new GenAiServiceSession(this);
    }

    /**
     * Throws LicenseException unless the GEN_AI module is licensed.
     */
    @Override
    public void assertInstanceLicensed() throws LicenseException {
        LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
        LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
        licenceUtils.assertModuleLicensed(ModuleType.GEN_AI, false);
    }
}
