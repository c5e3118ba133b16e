/*
 * Builds an Automate REST client for use by operations from a base URL, a bearer token and a set
 * of fingerprints, storing the URL and token directly in the inherited fields.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Set;

/**
 * This class is used to return an Automate rest client to use in operations.
 *
 */
public class OperationAutomateRestClient extends AutomateRestClient
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationAutomateRestClient.class);
	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public OperationAutomateRestClient(final String baseUrl, final String bearerToken, final Set<String> fingerprints)
	{
		// A DummyLogChannel is passed because this constructor takes no log channel; the
		// fingerprints go to the superclass.
		super(new DummyLogChannel(), fingerprints, "OperationAutomateRestClient");
		this.baseUrl = baseUrl;
		this.bearerToken = bearerToken;
	}
}
