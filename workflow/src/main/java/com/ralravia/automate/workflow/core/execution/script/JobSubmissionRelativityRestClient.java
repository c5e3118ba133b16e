package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

/**
 * This class is used to return a relativity rest client to use in job submission.
 *
 */
public class JobSubmissionRelativityRestClient extends RelativityRestClient
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobSubmissionRelativityRestClient.class);
	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Constructor sets the username, base url, and secret.
	 *
	 * @param restApplicationConfiguration the configuration to be set in the relativity rest client.
	 * @param logChannel The log channel where log messages should be sent
	 */
	public JobSubmissionRelativityRestClient(final RestApplicationConfiguration restApplicationConfiguration, final LogChannel logChannel)
	{
		super(logChannel, "RelativityRestClient");
		// A null configuration leaves the username, base URL and secret unset, so later calls fail
		// in getCallUrl until they are supplied.
		if (restApplicationConfiguration != null)
		{
			this.relativityUsername = restApplicationConfiguration.getUsername();
			this.baseUrl = restApplicationConfiguration.getBaseUrl();
			// The configured secret is stored as the bearer token; getAuthHeaders uses it either
			// as a bearer token or as the basic auth password.
			this.bearerToken = restApplicationConfiguration.getSecret();
			this.setAuthenticationMethod(restApplicationConfiguration.getAuthenticationMethod());
			final String fingerprint = restApplicationConfiguration.getFingerprint();
			// An empty fingerprint is treated the same as a null one and leaves the inherited
			// fingerprint untouched.
			if (fingerprint != null && fingerprint.length() > 0)
			{
				this.setFingerprint(fingerprint);
			}
		}
	}
	
	@Override
	public void setBaseUrl(final String baseUrl)
	{
		super.setBaseUrl(baseUrl);
		// Clearing the token forces credentials to be set again after the URL changes, so a secret
		// is not sent to a different host.
		this.bearerToken = null;
	}
}
