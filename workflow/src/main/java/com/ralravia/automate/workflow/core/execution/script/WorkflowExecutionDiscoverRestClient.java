/*
 * Builds a Discover REST client from workflow parameters. The constructor reads the protected API
 * token, takes the base URL from the token's apiUrl claim and checks it against the configured
 * hostname, stores the token, then pins certificate fingerprints taken from a JSON array
 * parameter. Parameter failures are only logged and leave fields unset. getCallUrl then refuses to
 * return a URL until both baseUrl and bearerToken are non-null.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.JwtUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperationImplementation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class for DiscoverRestClient that handles workflow parameters like bearer token
 */
public class WorkflowExecutionDiscoverRestClient extends DiscoverRestClient {
	/**
	 * Every parameter lookup uses workflowExecution and operation, so the constructor assigns them
	 * before calling any initializer.
	 */
	private WorkflowExecution workflowExecution;
	private ScriptOperationImplementation operation;
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionDiscoverRestClient.class);

	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Order matters: initializeUrl also sets the bearer token, then initializeBearerToken re-reads
	 * it, then fingerprints are applied.
	 */
	public WorkflowExecutionDiscoverRestClient(WorkflowExecution workflowExecution,
	                                           ScriptOperationImplementation operation) {
		super(new DummyLogChannel(), "WorkflowExecutionDiscoverRestClient");
		this.workflowExecution = workflowExecution;
		this.operation = operation;

		initializeUrl();
		initializeBearerToken();
		applyFingerprints();
	}

	private void applyFingerprints() {
		try {
			String certificateFingerprints = workflowExecution.getExecutionContext()
					.evalParameters("{wfn_discover_whitelisted_cert_fingerprints}", operation);

			// An unchanged placeholder means the parameter is not defined, so no fingerprint is
			// set.
			if (certificateFingerprints == null || certificateFingerprints.trim().equals("{wfn_discover_whitelisted_cert_fingerprints}")) {
				return;
			}

			// The JSON array is put into a set, so duplicates collapse; every fingerprint in it is
			// pinned.
			Set<String> fingerprints = new HashSet<>((Collection<String>) SerializationUtils.fromJson(certificateFingerprints));

			// An empty JSON array returns here, so the parent's fingerprints are left as they
			// were.
			if (fingerprints == null || fingerprints.size() < 1) {
				return;
			}

			setFingerprints(fingerprints);
		} catch (ParameterException e) {
			LOGGER.error("Cannot set Relativity fingerprints from parameters");
		}
	}

	@Override
	protected String getCallUrl() throws IOException {
		if (baseUrl == null) {
			LOGGER.error("Discover URL is null");
			throw new IOException("Discover API URL is not defined. Run the Configure Nuix Discover Connection operation " +
					"or call discoverRest.setBaseUrl(String s) before calling this method.");
		}

		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}

		// The URL is checked before the token, so when both are missing the URL error is the one
		// reported.
		if (bearerToken == null) {
			LOGGER.error("Discover token is null");
			throw new IOException("Discover API bearer token is not defined. Run the Configure Nuix Discover Connection " +
					"operation or call discoverRest.setBearerToken(String s) before calling this method.");
		}

		return baseUrl;
	}

	public void initializeUrl() {
		try {
			String hostname =
					workflowExecution.getExecutionContext().evalParametersIfSet("{wfn_discover_hostname}", operation).trim();
			// The API URL is taken from the token's claims, read without signature verification.
			bearerToken = workflowExecution.getExecutionContext().evalProtectedParameter("{wfn_discover_api_token_protected}").trim();

			Map<?, ?> claims = JwtUtils.getTokenClaimsNoVerify(bearerToken);

			baseUrl = claims.get("apiUrl").toString();

			// The API URL from the token must point at the configured host
			String lowerHostname = hostname.toLowerCase(Locale.ROOT);
			if (!baseUrl.toLowerCase(Locale.ROOT).startsWith("http://" + lowerHostname + "/")
					&& !baseUrl.toLowerCase(Locale.ROOT).startsWith("https://" + lowerHostname + "/")) {
				// Only ParameterException is caught below, so this exception leaves the
				// constructor and no client is created.
				throw new IllegalStateException(iu.getFormattedString("DiscoverRestClient.Error.InvalidHostname",
						this.baseUrl, hostname));
			}
		} catch (ParameterException e) {
			// Failing here leaves baseUrl unset, so a later getCallUrl call throws IOException
			// instead of building a URL.
			LOGGER.debug("Cannot evaluate parameter {wfn_discover_hostname}");
		}
	}

	public void initializeBearerToken() {
		try {
			// This assignment also sets the token when initializeUrl failed at the hostname lookup
			// before it reached the token.
			bearerToken =
					workflowExecution.getExecutionContext().evalProtectedParameter("{wfn_discover_api_token_protected}").trim();
		} catch (ParameterException e) {
			LOGGER.debug("Cannot evaluate parameter {wfn_discover_api_token_protected}");
		}
	}
}
