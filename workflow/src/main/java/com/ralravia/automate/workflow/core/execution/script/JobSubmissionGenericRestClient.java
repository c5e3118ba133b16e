/*
 * Concrete GenericRestClient identified only by a name; the base URL, authorization and custom
 * headers all come from later setter calls, and without a base URL each endpoint is used as the
 * full URL.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

public class JobSubmissionGenericRestClient extends GenericRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobSubmissionGenericRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public JobSubmissionGenericRestClient(String name) {
        super(name);
    }
}
