/*
 * Generic REST client that also exposes a GenAI service taken from the configuration's third-party
 * service. The helper that lists models is built on the service as it was obtained.
 * getGenAiService returns the object from clone() with its user credential set to null. With no
 * configuration both stay null and the model list is empty.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiModel;

import java.util.ArrayList;
import java.util.List;

public class JobSubmissionGenAiRestClient extends GenericRestClient {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobSubmissionGenAiRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    RestApplicationConfiguration restApplicationConfiguration;
    GenAiService genAiService;
    GenAiHelper genAiHelper;

    public JobSubmissionGenAiRestClient(RestApplicationConfiguration restApplicationConfiguration, LogChannel logChannel) {
        super("JobSubmissionGenAiRestClient");
        if (restApplicationConfiguration != null) {
            this.genAiService = (GenAiService)restApplicationConfiguration.getThirdPartyService();
            // The helper is created before clone() and the credential reset, so it receives the
            // service as configured rather than the credential-free object.
            this.genAiHelper = new GenAiHelper(this.genAiService);

            // Keep a copy of the GenAI service without the user credentials
            this.genAiService = this.genAiService.clone();
            this.genAiService.setUserCredential(null);
        }
    }

    public List<GenAiModel> getAvailableModels() {
        if (genAiHelper != null) {
            return genAiHelper.getAvailableModels();
        }
        // A new empty list is returned on each call, so callers may modify it.
        return new ArrayList<GenAiModel>();
    }

    public GenAiService getGenAiService() {
        return this.genAiService;
    }
}
