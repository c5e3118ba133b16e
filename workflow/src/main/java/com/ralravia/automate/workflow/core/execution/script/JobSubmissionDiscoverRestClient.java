/*
 * Configures a DiscoverRestClient from an optional RestApplicationConfiguration. With a null
 * configuration the URL and token stay null, so every call fails in getCallUrl until both setters
 * have been used.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

/**
 * DiscoverRestClient, configured from a RestApplicationConfiguration
 */
public class JobSubmissionDiscoverRestClient extends DiscoverRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobSubmissionDiscoverRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public JobSubmissionDiscoverRestClient(RestApplicationConfiguration restApplicationConfiguration, LogChannel logChannel) {
        super(logChannel, "DiscoverRestClient");
        if (restApplicationConfiguration != null) {
            this.baseUrl = restApplicationConfiguration.getBaseUrl();
            this.bearerToken = restApplicationConfiguration.getSecret();

            String fingerprint = restApplicationConfiguration.getFingerprint();
            // A null or empty fingerprint leaves the fingerprint unset.
            if (fingerprint != null && fingerprint.length() > 0) {
                this.setFingerprint(fingerprint);
            }
        }
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        super.setBaseUrl(baseUrl);
        // Clearing the token means setBearerToken must be called again after any URL change before
        // calls succeed.
        this.bearerToken = null;
    }
}
