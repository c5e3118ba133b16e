/*
 * Configures the parent RelativityRestClient for a running workflow. The constructor reads the
 * host, endpoint type, username, password and a JSON list of pinned certificate fingerprints from
 * workflow parameters. initializeUrl builds baseUrl from a scheme and the host,
 * initializeBearerToken stores the username and the protected password, and applyFingerprints pins
 * fingerprints only when that parameter resolves to a non-empty list. getCallUrl then requires
 * both baseUrl and bearerToken before joining the base and the endpoint.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperationImplementation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper class for {@link RelativityRestClient} that handles workflow parameters like bearer token
 */
public class WorkflowExecutionRelativityRestClient extends RelativityRestClient {
	private WorkflowExecution workflowExecution;
	private ScriptOperationImplementation operation;
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionRelativityRestClient.class);

	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public WorkflowExecutionRelativityRestClient(WorkflowExecution workflowExecution,
	                                           ScriptOperationImplementation operation) {
		super(new DummyLogChannel(), "RelativityRestClient");
		this.workflowExecution = workflowExecution;
		this.operation = operation;

		initializeUrl();
		initializeBearerToken();
		applyFingerprints();
	}

	/**
	 * An unresolved parameter comes back as its own placeholder text, so the trimmed comparison
	 * against the literal treats it as unset and leaves the parent's fingerprint settings
	 * untouched.
	 */
	private void applyFingerprints() {
		try {
			String certificateFingerprints = workflowExecution.getExecutionContext()
					.evalParameters("{wfn_relativity_whitelisted_cert_fingerprints}", operation);

			if (certificateFingerprints == null || certificateFingerprints.trim().equals("{wfn_relativity_whitelisted_cert_fingerprints}")) {
				return;
			}

			// Duplicates collapse in the set; every fingerprint in it is pinned.
			Set<String> fingerprints = new HashSet<>((Collection<String>) SerializationUtils.fromJson(certificateFingerprints));

			// An empty JSON array also returns early, so no empty fingerprint set is ever applied.
			if (fingerprints == null || fingerprints.size() < 1) {
				return;
			}

			setFingerprints(fingerprints);
		} catch (ParameterException e) {
			LOGGER.error("Cannot set Relativity fingerprints from parameters");
		}
	}

	private void initializeUrl() {
		try {
			String relativityHostname =
					workflowExecution.getExecutionContext().evalParameters("{wfn_relativity_hostname}", operation);
			String relativityEndpointType =
					workflowExecution.getExecutionContext().evalParametersIfSet("{wfn_relativity_endpoint_type}", operation);

			EndpointType endpointType = EndpointType.valueOf(relativityEndpointType);

			if (endpointType == EndpointType.HTTP) {
				baseUrl = "http://";
			} else {
				baseUrl = "https://";
			}

			baseUrl += relativityHostname;
		} catch (ParameterException e) {
			LOGGER.debug("Cannot set Relativity URL from parameters");
		}
	}

	private void initializeBearerToken() {
		// The password goes into bearerToken, the field getCallUrl checks, so a missing password
		// makes calls fail there. If evaluating the username throws, the password is never read.
		try {
			relativityUsername =
					workflowExecution.getExecutionContext().evalParameters("{wfn_relativity_username}", operation);
			bearerToken =
					workflowExecution.getExecutionContext().evalProtectedParameterIfSet("{wfn_relativity_password}");
		} catch (ParameterException e) {
			LOGGER.debug("Cannot evaluate parameter {wfn_relativity_password}");
		}
	}

	@Override
	public void setBasicAuth(String username, String password) throws ParameterException {
		this.relativityUsername = username;
		this.bearerToken = workflowExecution.getExecutionContext().evalProtectedParameter(password);
	}

	@Override
	protected String getCallUrl(String endpoint) throws IOException {
		if (baseUrl == null) {
			throw new IOException("Relativity API URL is not defined. Add the Configure Relativity Connection " +
					"operation or call relativityRest.setBaseUrl(String s) before calling this method.");
		}

		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}

		if (bearerToken == null) {
			throw new IOException("Relativity API bearer token is not defined. Add the Configure Relativity Connection " +
					"operation or call relativityRest.setBearerToken(String s) before calling this method.");
		}

		final String callUrl;

		if (endpoint.startsWith("/")) {
			callUrl = baseUrl + endpoint;
		} else {
			callUrl = baseUrl + "/" + endpoint;
		}

		return callUrl;
	}
}
