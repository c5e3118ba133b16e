/*
 * Builds a scheduler REST client for a running workflow. The constructor reads the base URL, the
 * certificate fingerprint and the bearer token from the execution context's parameters, resolving
 * them against the script operation. Every request URL comes from getCallUrl, which refuses to
 * build one until both the base URL and the token exist. The lock, file-library and download
 * helpers wrap the inherited post, delete and get calls and convert the response body. If a
 * parameter fails to evaluate, the error is logged and that value keeps whatever it held before.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.google.gson.reflect.TypeToken;
import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperationImplementation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Wrapper class for AutomateRestClient that handles workflow parameters like bearer token
 */
public class WorkflowExecutionAutomateRestClient extends AutomateRestClient {
	/**
	 * Source of every parameter evaluation in this class; operation is passed alongside each
	 * non-protected parameter given to evalParametersIfSet.
	 */
	private WorkflowExecution workflowExecution;
	private ScriptOperationImplementation operation;
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionAutomateRestClient.class);

	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public WorkflowExecutionAutomateRestClient(WorkflowExecution workflowExecution, ScriptOperationImplementation operation) {
		super(new DummyLogChannel(), "WorkflowExecutionAutomateRestClient");
		this.workflowExecution = workflowExecution;
		this.operation = operation;

		// These run after super, so the values they read from parameters replace whatever the
		// parent constructor set.
		initializeUrl();
		initializeFingerprint();
		initializeBearerToken();
	}

	@Override
	public void setBearerToken(String bearerToken) {
		try {
			this.bearerToken = workflowExecution.getExecutionContext().evalProtectedParameter(bearerToken);
		} catch (ParameterException e) {
			throw new RuntimeException(e);
		}
	}


	private void initializeUrl() {
		try {
			// Trimmed so that stray whitespace in the parameter value does not end up in every
			// call URL.
			baseUrl =
					workflowExecution.getExecutionContext().evalParametersIfSet("{scheduler_url}", operation).trim();
			LOGGER.info("Scheduler base URL: " + baseUrl);
		} catch (ParameterException e) {
			LOGGER.error("Cannot evaluate parameter {scheduler_url}");
		}
	}

	private void initializeFingerprint() {
		try {
			setFingerprint(workflowExecution.getExecutionContext()
					.evalParametersIfSet("{scheduler_cert_fingerprint}", operation).trim());
		} catch (ParameterException e) {
			LOGGER.error("Cannot evaluate parameter {scheduler_cert_fingerprint}");
		}
	}

	private void initializeBearerToken() {
		try {
			// Uses the protected evaluator because the value is a secret; unlike setBearerToken, a
			// failure here is only logged.
			bearerToken =
					workflowExecution.getExecutionContext().evalProtectedParameterIfSet("{job_bearer_token_protected}").trim();
		} catch (ParameterException e) {
			LOGGER.error("Cannot evaluate parameter {job_bearer_token_protected}");
		}
	}

	@Override
	protected String getCallUrl(String endpoint) throws IOException {
		if (baseUrl == null) {
			throw new IOException("Scheduler API URL is not defined. Define {scheduler_url} or call automateRest.setBaseUrl(String s) before calling this method.");
		}

		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}

		if (bearerToken == null) {
			throw new IOException("Scheduler API bearer token is not defined. Define {job_bearer_token_protected} or call automateRest.setBearerToken(String s) before calling this method.");
		}

		final String callUrl;

		if (endpoint.startsWith("/")) {
			callUrl = baseUrl + endpoint;
		} else {
			callUrl = baseUrl + "/" + endpoint;
		}

		return callUrl;
	}

	public String getUrl() {
		return this.baseUrl;
	}

	public boolean tryAcquireLock(String jobId, String lockName) throws IOException {
		// jobId and lockName are URL-encoded so that spaces or slashes stay inside one path
		// segment or query value. The body is expected to be a JSON boolean.
		Response response =
				this.post("/api/v1/scheduler/lock/" + FormattingUtils.encodeForUrl(jobId) + "?lockName="
						+ FormattingUtils.encodeForUrl(lockName), null);

		return (boolean)response.json();
	}

	public boolean releaseLock(String jobId, String lockName) throws IOException {
		// Uses DELETE on the same path as tryAcquireLock, so the same jobId and lockName pair
		// identifies the lock being released.
		Response response =
				this.delete("/api/v1/scheduler/lock/" + FormattingUtils.encodeForUrl(jobId) + "?lockName="
						+ FormattingUtils.encodeForUrl(lockName));

		return (boolean)response.json();
	}

	public List<FileLibrary> getFileLibraries() throws IOException {
		Response response =
				this.get("/api/v1/scheduler/resources/fileLibraries?includeFiles=true");

		// The anonymous TypeToken subclass keeps the generic List<FileLibrary> type, which erasure
		// would drop from a class literal, so each JSON element becomes a FileLibrary.
		Type fileLibraryType = new TypeToken<List<FileLibrary>>() {}.getType();
		return (List<FileLibrary>) response.getObject(fileLibraryType);
	}

	public String downloadLibraryFile(String fileLibraryId, String fileId) throws IOException {
		// Unlike the lock calls, these ids are not URL-encoded, so they must already be path-safe;
		// the raw body text is returned unparsed.
		Response response =
				this.get("/api/v1/scheduler/resources/fileLibraries/" + fileLibraryId
						+ "/files/" + fileId + "/download");

		return response.text;
	}
}
