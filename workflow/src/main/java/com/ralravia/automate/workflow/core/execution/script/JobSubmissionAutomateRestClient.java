/*
 * REST client whose base URL, bearer token and fingerprint come from a
 * RestApplicationConfiguration at construction; the fingerprint is wrapped in a one-element set
 * for RestClient.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Arrays;
import java.util.HashSet;

public class JobSubmissionAutomateRestClient extends AutomateRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobSubmissionAutomateRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public JobSubmissionAutomateRestClient(RestApplicationConfiguration restApplicationConfiguration, LogChannel logChannel) {
        super(logChannel, new HashSet<String>(Arrays.asList(restApplicationConfiguration.getFingerprint())), "JobSubmissionAutomateRestClient");
        this.baseUrl = restApplicationConfiguration.getBaseUrl();
        this.bearerToken = restApplicationConfiguration.getSecret();
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        super.setBaseUrl(baseUrl);
        // Changing the URL drops the configured token, so setBearerToken must be called again;
        // otherwise getCallUrl throws IOException on the next call.
        this.bearerToken = null;
    }
}
