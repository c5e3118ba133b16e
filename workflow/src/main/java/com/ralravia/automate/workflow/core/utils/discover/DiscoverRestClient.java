/*
 * Wraps a token-authenticated HTTP client for a remote GraphQL API and uses it to look up cases,
 * organizations, groups, searches and documents, and to run import jobs built from local items.
 * The constructor reads the API URL out of the token and binds it to the given hostname. Query
 * methods then build GraphQL strings by concatenation and send them through one of the two callApi
 * overloads, which handle logging, status mapping, retries on 5xx and certificate diagnostics. An
 * import uses importJobCreate, then addDocumentsForImportJob to stream conversations, message
 * events and documents in size-capped mutation batches, then submitImportJob. Instances hold an
 * open client that close releases.
 */
package com.ralravia.automate.workflow.core.utils.discover;

import com.google.gson.Gson;
import com.ralravia.automate.utils.api.script.RestSSLException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.JwtUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverService;
import com.ralravia.automate.utils.models.api.thirdparty.DiscoverUserCredential;
import com.ralravia.automate.workflow.core.execution.events.ItemHandledCallback;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.discover.DiscoverItemSourceType;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.DiscoverDateFormat;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.DiscoverExportOptions;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.DocumentIdType;
import com.ralravia.automate.workflow.core.execution.options.promotetodiscover.LevelStrategy;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverUserCaseCategory;
import com.ralravia.automate.workflow.core.utils.discover.responses.BinderResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.Case;
import com.ralravia.automate.workflow.core.utils.discover.responses.CaseCloneResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.CaseGroups;
import com.ralravia.automate.workflow.core.utils.discover.responses.CaseGroupsResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.CaseResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.DiscoverDocument;
import com.ralravia.automate.workflow.core.utils.discover.responses.DiscoverFieldsResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.DiscoverObject;
import com.ralravia.automate.workflow.core.utils.discover.responses.DocumentSearchResultsResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.EntityResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.Group;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJob;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJobAddConversationsResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJobAddDocumentsResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJobAddMessageEventsResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJobCreateResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJobSubmitResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.Job;
import com.ralravia.automate.workflow.core.utils.discover.responses.MeResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.Org;
import com.ralravia.automate.workflow.core.utils.discover.responses.OrgResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.ProductionResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.RpfResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.SavedSearchResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.SearchRunResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.UserCaseAssignResponse;
import com.ralravia.automate.workflow.core.utils.discover.responses.UserGroupAssignResponse;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import nuix.Address;
import nuix.Communication;
import nuix.DocumentNumber;
import nuix.Item;
import nuix.MutablePrintedImage;
import nuix.ProductionSet;
import nuix.ProductionSetItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.MethodNotSupportedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Implements AutoCloseable so a try-with-resources block releases the underlying JAX-RS client.
 * The retry flag, maxAttempts and operation are read on each request, so setter changes take
 * effect on the next call.
 */
public class DiscoverRestClient implements AutoCloseable {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DiscoverRestClient.class);
	/**
	 * Supplies localized messages for user-facing errors. It is transient together with
	 * logHandler, so neither survives Java serialization of the client.
	 */
	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Full GraphQL endpoint URL taken from the token's apiUrl claim. Every query method posts to
	 * it, and getVersion derives the health URL from it.
	 */
	private String apiUrl;
	/**
	 * The raw token, sent unchanged both as a Bearer Authorization header and as an ApiKey header
	 * on every request.
	 */
	private String apiToken;
	private Client client;
	/**
	 * Default Gson instance. It renders values as JSON literals while GraphQL text is built, and
	 * serializes bodies for logging; response parsing goes through SerializationUtils instead.
	 */
	private Gson gson;

	/**
	 * The leading .* is greedy, so the group captures the text after the last '@' up to the next
	 * whitespace; for a value of the form name@domain, group 1 is domain.
	 */
	private Pattern emailDomain = Pattern.compile(".*@(\\S+).*");
	/**
	 * Fallback for directory-style addresses that have no '@'. It captures the text between "/ou="
	 * and the next '/', so a value like .../ou=Group/cn=... yields Group; with the greedy prefix,
	 * the last such segment that is followed by a slash wins.
	 */
	private Pattern emailOu = Pattern.compile(".*\\/ou=([^\\/]+)\\/.*");
	/**
	 * Set by the constructor when at least one fingerprint is whitelisted. On an SSL handshake
	 * failure it decides between throwing at once and probing with a throwaway client.
	 */
	private boolean usingCustomFingerprint = false;
	/**
	 * Retry on 5xx responses is on by default. maxAttempts comes from the
	 * automate.discover.maxAttempts system property or defaults to 5, and is read once at
	 * construction.
	 */
	private boolean reattemptEnabled; 
	private int maxAttempts;

	/**
	 * Optional. When set, callApi reports the first 5xx error as a transient warning and, if a
	 * later attempt succeeds, reports the same message again with the flag true.
	 */
	private Operation operation;
	/**
	 * Together with queryServiceEndpoint, used by getVersion to turn the query URL into the
	 * health-check URL.
	 */
	private static final String healthServiceEndpoint = "/health/test";
	private static final String queryServiceEndpoint = "/api/query";
	/**
	 * Spaced field names that are never sent in the generic fields list of a document or
	 * conversation. For documents, their values reach the request through the mainfields block
	 * instead.
	 */
	private static final Set<String> illegalFieldNames = new HashSet<>(Arrays.asList("Document Date", "Document Description", "Document Title", "Document Type", "Estimated Date"));

	private LogChannel logChannel;
	private transient LogHandler logHandler;
	/**
	 * Name passed to the client factory. The SSL probe client is created under this name plus
	 * "-dummyFingerprint".
	 */
	private String clientName;

	public DiscoverRestClient(final String hostname, final String apiToken, String clientName, LogChannel logChannel, final Set<String> whitelistedCertificateFingerprints) throws GeneralSecurityException {
		this.logChannel = logChannel;
		this.reattemptEnabled = true;
		// A non-numeric value in the system property makes getSystemProperty throw
		// NumberFormatException, which aborts construction.
		this.maxAttempts = getSystemProperty("automate.discover.maxAttempts", 5);

		final Map<String, Object> claims = JwtUtils.getTokenClaimsNoVerify(apiToken);
		final Object apiUrlClaim = claims.get("apiUrl");
		if(apiUrlClaim == null) {
			throw new GeneralSecurityException(this.iu.getFormattedString("DiscoverRestClient.Error.InvalidToken"));
		}

		this.apiUrl = apiUrlClaim.toString();
		// Requiring the '/' right after the hostname stops a host that merely starts with hostname
		// from matching: a claim whose host is hostname followed by ".other" is rejected because
		// the next character is not '/'.
		if((!this.apiUrl.toLowerCase(Locale.ROOT).startsWith("http://" + hostname + "/")) &&
				(!this.apiUrl.toLowerCase(Locale.ROOT).startsWith("https://" + hostname + "/"))) {
			throw new GeneralSecurityException(this.iu.getFormattedString("DiscoverRestClient.Error.InvalidHostname", new Object[] {this.apiUrl, hostname}));
		}

		this.apiToken = apiToken;
		// Null and empty names both fall back to "discover-api".
		if(clientName == null || clientName.isEmpty()) {
			clientName = "discover-api";
		}
		this.clientName = clientName;

		// The fingerprint set is passed to the factory as given, including null or empty. The
		// third argument here is false, while the SSL probe client below is built with true.
		this.client = WsRsRestClientFactory.getClientWithWhitelistValidation(this.clientName, whitelistedCertificateFingerprints, false);
		
		if(whitelistedCertificateFingerprints != null && whitelistedCertificateFingerprints.size() >= 1) {
			this.usingCustomFingerprint = true;
		}
		this.gson = new Gson();
		this.logHandler = LogHandler.getInstance();
	}

	/**
	 * Delegates with a null clientName, which the main constructor turns into the default name.
	 */
	public DiscoverRestClient(final String hostname, final String apiToken, LogChannel logChannel, final Set<String> whitelistedCertificateFingerprints) throws GeneralSecurityException {
		this(hostname, apiToken, null, logChannel, whitelistedCertificateFingerprints);
	}

	/**
	 * Takes the hostname and token from the service and credential objects; a null argument fails
	 * with NullPointerException before any validation.
	 */
	public DiscoverRestClient(final DiscoverService discoverService, final DiscoverUserCredential userCredential, final String clientName, LogChannel logChannel, final Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
		this(discoverService.getHostname(), userCredential.getToken(), clientName, logChannel, whitelistedCertFingerprints);
	}

	/**
	 * Any exception from closing is swallowed and logged only at debug level, so close never
	 * throws and is usable in finally blocks.
	 */
	@Override
	public void close() {
		try {
			if(this.client != null) {
				this.client.close();
			}
		} catch (Exception ex) {
			if (DiscoverRestClient.LOGGER.isDebugEnabled()) {
				DiscoverRestClient.LOGGER.debug("Unable to close client", ex);
			}
		}
	}

	/**
	 * With retries turned off, a 5xx fails on its first response.
	 */
	public void setReattemptEnabled(boolean reattemptEnabled) {
		this.reattemptEnabled = reattemptEnabled;
	}

	/**
	 * Takes effect on the next request. With retries enabled, a call makes at most maxAttempts + 1
	 * requests.
	 */
	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	/**
	 * Lets callApi attach transient warnings to the running workflow operation; null disables the
	 * warnings.
	 */
	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	/**
	 * Sends a POST or PUT with requestData serialized to JSON and returns the body, parsed into
	 * entityType or as the raw string when entityType is String. Each attempt rebuilds the target,
	 * logs the request and response to the log channel and an optional file, then maps the status.
	 * 401 and 403 become IOException, and 404 and 405 become connection errors. Other non-2xx
	 * codes become DiscoverRestException when the body carries an errors list, else IOException.
	 * Only 200, 201 and 202 count as success.
	 */
	public <ResponseType, RequestType> ResponseType callApi(String url, final String method, final RequestType requestData, final GenericType<ResponseType> entityType) throws IOException {

		LOGGER.info(method + " " + url);
		logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " " + url));
		// Query bodies are logged as their GraphQL text and variables separately so the mutation
		// stays readable; any other body is logged as one JSON document.
		if (requestData instanceof Query) {
			Query query = (Query)requestData;
			logHandler.addLogEvent(logChannel.getLogEvent(query.getQuery() + "\n"));
			logHandler.addLogEvent(logChannel.getLogEvent(gson.toJson(query.getVariables()) + "\n"));
		} else {
			logHandler.addLogEvent(logChannel.getLogEvent(gson.toJson(requestData) + "\n"));
		}
		Response response = null;
		// Read on each call, unlike maxAttempts, and defaults to 10 seconds between retries.
		int attemptDelaySeconds = getSystemProperty("automate.discover.attemptDelaySeconds", 10);
		int attempt = 1;
		String errorMessage = null;
		// Loops again only through the continue after a 5xx; every other path returns or throws.
		// The finally block closes the previous response before the next attempt.
		while (true) {
			try {
				WebTarget  webTarget = this.client.target(url);
				Invocation.Builder invocationBuilder = webTarget.request("application/json").header("Authorization", "Bearer " + this.apiToken).header("ApiKey", this.apiToken);
				// Setting automate.discover.log appends a plain-text trace of each request and
				// response to that file. Write failures are logged as warnings and never fail the
				// call.
				String logFileName = System.getProperty("automate.discover.log");
				File logFile = null;
				if (logFileName != null) {
					logFile = new File(logFileName);
				}
		
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC))+ "\n", StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, gson.toJson(requestData), StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
		
		
				// Any other verb throws NotImplementedException, which the generic catch below
				// turns into IOException. GET and DELETE go through the overload without a body.
				switch(method) {
					case "POST":
						response = invocationBuilder.post(Entity.entity(SerializationUtils.toJson(requestData, false), MediaType.APPLICATION_JSON));
						break;
					case "PUT":
						response = invocationBuilder.put(Entity.entity(SerializationUtils.toJson(requestData, false), MediaType.APPLICATION_JSON));
						break;
					default:
		
						throw new NotImplementedException("Method " + method + " not implemented in server API with body");
				}
		
				// The body is read once as a string so that the same text can be logged, checked
				// for an errors list and then parsed.
				String stringResponse = response.readEntity(String.class);
				// Status and body are logged to the workflow channel before any status check, so
				// failed responses appear in the log too.
				logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
				logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
				logHandler.addLogEvent(logChannel.getSeparator());
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
				// These exceptions are not caught by the DiscoverRestException or
				// ProcessingException handlers. They reach the generic catch and come out as a new
				// IOException that carries only the message.
				if (response.getStatus() == 401) {
					throw new IOException(iu.getString("DiscoverRestClient.Error.InvalidApiToken"));
				}
				if (response.getStatus() == 403) {
					throw new IOException("User does not have permissions to perform operation in Discover");
				}
				if (response.getStatus() == 404) {
					throw new NotFoundException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
				}
				if (response.getStatus() == 405) {
					throw new MethodNotSupportedException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
				}
				// Any 4xx other than 401, 403, 404 and 405 enters this branch, as does every 5xx.
				// 1xx and 3xx statuses land here as well, since only 200, 201 and 202 pass.
				if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
					LOGGER.error(method + ": " + apiUrl + "\n" + "Body: " + gson.toJson(requestData));
					LOGGER.error(apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
					if (logFile != null) {
						try {
							FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
							FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
						} catch (Exception e) {
							LOGGER.warn("Cannot write Discover log", e);
						}
					}
					// The body is probed for a structured errors list. When there is none, the raw
					// status line and body are used as the message instead.
					DiscoverErrors discoverErrors = SerializationUtils.fromJson(stringResponse, DiscoverErrors.class);
					if (discoverErrors != null && discoverErrors.getErrors() != null && discoverErrors.getErrors().size() > 0) {
						DiscoverRestException discoverRestException = new DiscoverRestException(discoverErrors);
						// Only the first failure's message is kept, so after several retries the
						// warning names the error that started them.
						if (errorMessage == null) {
							errorMessage = discoverRestException.getMessage();
						}
					} else {
						if (errorMessage == null) {
							errorMessage = "HTTP/" + response.getStatus() + " " + stringResponse;
						}
					}
					// If it's a 500 error (internal server error), then re-attempt
					if (response.getStatus() >= 500 && response.getStatus() < 600 && reattemptEnabled && attempt <= maxAttempts) {
						// With maxAttempts 5, attempt 1 fails, attempt becomes 2 and the loop
						// sleeps, and this repeats until attempt 6 fails. Then 6 <= 5 is false and
						// the error is thrown: six requests and five waits, 50 seconds at the
						// default delay. The transient warning is raised once, on the first
						// failure, with the flag false.
						if (operation != null && errorMessage != null) {
							if (attempt == 1) {
								operation.addTransientWarning(errorMessage, false);
							}
						}
						attempt += 1;
						try {
							Thread.sleep(attemptDelaySeconds * 1000);
							continue;
						} catch (InterruptedException e) {
							LOGGER.error(e);
							Thread.currentThread().interrupt();
						}
					} else {
						if (discoverErrors != null && discoverErrors.getErrors() != null && discoverErrors.getErrors().size() > 0) {
							throw new DiscoverRestException(discoverErrors);
						} else {
							throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
						}
					}
				} else {
					// Reached on success. A non-null errorMessage means an earlier attempt failed,
					// so the operation is given the same warning again with the flag true.
					if (operation != null && errorMessage != null) {
						operation.addTransientWarning(errorMessage, true);
					}
		
				}
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
				ResponseType responseData = null;
				// Parsing uses GenericType's raw type, so type arguments are dropped; a
				// GenericType of Map<String, Object> is parsed as a plain Map.
				if (entityType.getType().equals(String.class)) {
					responseData = (ResponseType) stringResponse;
				} else {
					responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
				}
				return responseData;
			} catch (DiscoverRestException e) {
				throw e;
			} catch (ProcessingException e) {
				if (e.getCause() != null) {
					// With a whitelist already in use, the handshake failure is final. Without
					// one, a probe client set up with a fingerprint that cannot match sends a GET
					// to the same URL, and the SSLHandshakeException it raises becomes a
					// RestSSLException. If the probe fails for another reason the original
					// exception is rethrown; if it succeeds, only its status is logged before the
					// rethrow below.
					if (e.getCause() instanceof SSLHandshakeException) {
						// If we were already using a custom fingerprint, then just throw exceptions as normal, otherwise, attempt to re-obtain the certificate
						if (this.usingCustomFingerprint) {
							throw new RestSSLException(e.getCause().getMessage());
						} else {
							// Create a Client which will raise the invalid certificate full of details we can display
							Set<String> dummyFingerprints = new HashSet<>();
							// Create a non-valid dummy fingerprint internally so that when we create the config, it is aware that the fingerprint list is not empty
							dummyFingerprints.add("dummy-invalid-fingerprint");
							try {
								Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(this.clientName + "-dummyFingerprint", dummyFingerprints, true);
								WebTarget dummyWebTarget = dummyClient.target(url);
								String dummyMediaType = MediaType.APPLICATION_JSON;
								Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
								Response dummyResponse = dummyInvocationBuilder.get();
								LOGGER.info("Got response code " + dummyResponse.getStatus());
							} catch (Exception ex) {
								// A probe exception with no cause falls through to the throw
								// below, so the original ProcessingException propagates.
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof SSLHandshakeException) {
										throw new RestSSLException(ex.getCause().getMessage());
									} else {
										throw e;
									}
								}
							}
						}
					}
				}
				throw e;
			} catch (Exception e) {
				// Everything else is wrapped in an IOException that keeps the message but not the
				// cause. This covers NotImplementedException, serializer failures and the status
				// mappings above.
				LOGGER.error("Cannot query Discover API, " + e.getMessage());
				throw new IOException(e.getMessage());
			} finally {
				// Runs on every exit, including each continue, so no response stays open across
				// retries.
				if (response != null)
					response.close();
			}
		}
	}

	/**
	 * Body-less counterpart for GET and DELETE, with the same status mapping, retries and SSL
	 * handling as the POST/PUT overload. No request body is logged, the error log records only
	 * method and URL, and the response is parsed before the trace file gets the body.
	 */
	public <ResponseType, RequestType> ResponseType callApi(String url, final String method, final GenericType<ResponseType> entityType) throws IOException {

		LOGGER.info(method + " " + url);
		logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " " + url + "\n"));
		Response response = null;
		int attemptDelaySeconds = getSystemProperty("automate.discover.attemptDelaySeconds", 10);
		int attempt = 1;
		String errorMessage = null;
		while (true) {
			try {
				WebTarget  webTarget = this.client.target(url);
				Invocation.Builder invocationBuilder = webTarget.request("application/json").header("Authorization", "Bearer " + this.apiToken).header("ApiKey", this.apiToken);
				String logFileName = System.getProperty("automate.discover.log");
				File logFile = null;
				if (logFileName != null) {
					logFile = new File(logFileName);
				}
		
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC))+ "\n", StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
		
		
				// Only GET and DELETE are accepted here; POST and PUT must use the overload that
				// takes a body.
				switch(method) {
					case "GET":
						response = invocationBuilder.get();
						break;
					case "DELETE":
						response = invocationBuilder.delete();
						break;
					default:
		
						throw new NotImplementedException("Method " + method + " not implemented in server API without body");
				}
		
				String stringResponse = response.readEntity(String.class);
				logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
				logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
				logHandler.addLogEvent(logChannel.getSeparator());
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
				if (response.getStatus() == 401) {
					throw new IOException(iu.getString("DiscoverRestClient.Error.InvalidApiToken"));
				}
				if (response.getStatus() == 403) {
					throw new IOException("User does not have permissions to perform operation in Discover");
				}
				if (response.getStatus() == 404) {
					throw new NotFoundException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
				}
				if (response.getStatus() == 405) {
					throw new MethodNotSupportedException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
				}
				// Same non-2xx handling as the body overload: structured errors become
				// DiscoverRestException, and 5xx responses are retried while attempts remain.
				if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
					LOGGER.error(method + ": " + apiUrl);
					LOGGER.error(apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
					if (logFile != null) {
						try {
							FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
							FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
						} catch (Exception e) {
							LOGGER.warn("Cannot write Discover log", e);
						}
					}
					DiscoverErrors discoverErrors = SerializationUtils.fromJson(stringResponse, DiscoverErrors.class);
					if (discoverErrors != null && discoverErrors.getErrors() != null && discoverErrors.getErrors().size() > 0) {
						DiscoverRestException discoverRestException = new DiscoverRestException(discoverErrors);
						if (errorMessage == null) {
							errorMessage = discoverRestException.getMessage();
						}
					} else {
						if (errorMessage == null) {
							errorMessage = "HTTP/" + response.getStatus() + " " + stringResponse;
						}
					}
					// If it's a 500 error (internal server error), then re-attempt
					if (response.getStatus() >= 500 && response.getStatus() < 600 && reattemptEnabled && attempt <= maxAttempts) {
						if (operation != null && errorMessage != null) {
							if (attempt == 1) {
								operation.addTransientWarning(errorMessage, false);
							}
						}
						attempt += 1;
						try {
							Thread.sleep(attemptDelaySeconds * 1000);
							continue;
						} catch (InterruptedException e) {
							LOGGER.error(e);
							Thread.currentThread().interrupt();
						}
					} else {
						if (discoverErrors != null && discoverErrors.getErrors() != null && discoverErrors.getErrors().size() > 0) {
							throw new DiscoverRestException(discoverErrors);
						} else {
							throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
						}
					}
				} else {
					if (operation != null && errorMessage != null) {
						operation.addTransientWarning(errorMessage, true);
					}
		
				}
				ResponseType responseData = null;
				if (entityType.getType().equals(String.class)) {
					responseData = (ResponseType) stringResponse;
				} else {
					responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
				}
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
				return responseData;
			} catch (DiscoverRestException e) {
				throw e;
			} catch (ProcessingException e) {
				if (e.getCause() != null) {
					if (e.getCause() instanceof SSLHandshakeException) {
						// If we were already using a custom fingerprint, then just throw exceptions as normal, otherwise, attempt to re-obtain the certificate
						if (this.usingCustomFingerprint) {
							throw new RestSSLException(e.getCause().getMessage());
						} else {
							// Create a Client which will raise the invalid certificate full of details we can display
							Set<String> dummyFingerprints = new HashSet<>();
							// Create a non-valid dummy fingerprint internally so that when we create the config, it is aware that the fingerprint list is not empty
							dummyFingerprints.add("dummy-invalid-fingerprint");
							try {
								Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(this.clientName + "-dummyFingerprint", dummyFingerprints, true);
								WebTarget dummyWebTarget = dummyClient.target(url);
								String dummyMediaType = MediaType.APPLICATION_JSON;
								Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
								Response dummyResponse = dummyInvocationBuilder.get();
								LOGGER.info("Got response code " + dummyResponse.getStatus());
							} catch (Exception ex) {
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof SSLHandshakeException) {
										throw new RestSSLException(ex.getCause().getMessage());
									} else {
										throw e;
									}
								}
							}
						}
					}
				}
				throw e;
			} catch (Exception e) {
				LOGGER.error("Cannot query Discover API", e);
				throw new IOException(e.getMessage());
			} finally {
				if (response != null)
					response.close();
			}
		}
	}

	/**
	 * Opens an importJobAddDocuments mutation up to the open documents array. Callers then append
	 * comma-separated document objects and must close the text with the matching footer, or it is
	 * not valid GraphQL.
	 */
	private void addDocumentsForImportJobHeader(StringBuilder query, int caseId, int rdxJobId) throws IOException {
		query.append("mutation {");
		query.append("\n  importJobAddDocuments (");
		query.append("\n   caseId:" +gson.toJson(caseId) + ", ");
		query.append("\n   input:{");
		query.append("\n   rdxJobId:" + gson.toJson(rdxJobId) + ", ");
		query.append("\n   documents:[");
	}

	/**
	 * Closes the documents array, the input object and the argument list, then selects
	 * documentCount so the submit step can log how many documents the server accepted.
	 */
	private void addDocumentsForImportJobFooter(StringBuilder query) throws IOException {
		query.append("]");
		query.append("}");
		query.append("\n  )");
		query.append("\n  {documentCount}");
		query.append("\n}");
	}

	/**
	 * Same shape as the documents header, but for importJobAddConversations and a conversations
	 * array; pair it with addConversationsForImportJobFooter.
	 */
	private void addConversationsForImportJobHeader(StringBuilder query, int caseId, int rdxJobId) throws IOException {
		query.append("mutation {");
		query.append("\n  importJobAddConversations (");
		query.append("\n   caseId:" +gson.toJson(caseId) + ", ");
		query.append("\n   input:{");
		query.append("\n   rdxJobId:" + gson.toJson(rdxJobId) + ", ");
		query.append("\n   conversations:[");
	}

	/**
	 * Closes the conversations array and the arguments and selects conversationCount for the
	 * submit log line.
	 */
	private void addConversationsForImportJobFooter(StringBuilder query) throws IOException {
		query.append("]");
		query.append("}");
		query.append("\n  )");
		query.append("\n  {conversationCount}");
		query.append("\n}");
	}

	/**
	 * Posts a finished conversation batch and logs the server's conversationCount. A failure
	 * propagates and stops the remaining batches.
	 */
	private void addConversationsForImportJobSubmit(StringBuilder query) throws IOException {
		ImportJobAddConversationsResponse response = callApi(apiUrl, "POST", new Query(query.toString()), new GenericType<ImportJobAddConversationsResponse>() {});
		LOGGER.info("Added " + response.getData().getImportJobAddConversations().getConversationCount() + " conversations to job");
	}

	/**
	 * Header for the messageEvents array of importJobAddMessageEvents; pair it with the
	 * message-event footer.
	 */
	private void addMessageEventsForImportJobHeader(StringBuilder query, int caseId, int rdxJobId) throws IOException {
		query.append("mutation {");
		query.append("\n  importJobAddMessageEvents (");
		query.append("\n   caseId:" +gson.toJson(caseId) + ", ");
		query.append("\n   input:{");
		query.append("\n   rdxJobId:" + gson.toJson(rdxJobId) + ", ");
		query.append("\n   messageEvents:[");
	}

	/**
	 * Closes the messageEvents array and selects messageEventCount for logging.
	 */
	private void addMessageEventsForImportJobFooter(StringBuilder query) throws IOException {
		query.append("]");
		query.append("}");
		query.append("\n  )");
		query.append("\n  {messageEventCount}");
		query.append("\n}");
	}

	/**
	 * Posts a message-event batch and logs the count the server reports back.
	 */
	private void addMessageEventsForImportJobSubmit(StringBuilder query) throws IOException {
		ImportJobAddMessageEventsResponse response = callApi(apiUrl, "POST", new Query(query.toString()), new GenericType<ImportJobAddMessageEventsResponse>() {});
		LOGGER.info("Added " + response.getData().getImportJobAddMessageEvents().getMessageEventCount() + " message events to job");
	}

	/**
	 * Posts a finished document batch. The returned documentCount is only logged, not compared
	 * with the number of items appended.
	 */
	private void addDocumentsForImportJobSubmit(StringBuilder query) throws IOException {
		ImportJobAddDocumentsResponse response = callApi(apiUrl, "POST", new Query(query.toString()), new GenericType<ImportJobAddDocumentsResponse>() {});
		LOGGER.info("Added " + response.getData().getImportJobAddDocuments().getDocumentCount() + " documents to job");
	}

	/**
	 * Prefers the docId stored in the item's mapping. When that is missing or empty, it uses the
	 * item's document number in productionSet. Returns null when the item has neither, which lets
	 * callers keep walking up the parent chain.
	 */
	private String getDocId(Item item, Map<String, DocumentMapping> documentsMapping, ProductionSet productionSet) {
		DocumentMapping itemMapping = documentsMapping.get(item.getGuid());
		String docId = null;
		if (itemMapping != null && itemMapping.getDocId() != null && itemMapping.getDocId().length() > 0) {
			docId = itemMapping.getDocId();
		} else {
			ProductionSetItem productionSetItem = NuixUtils.getProductionSetItem(item, productionSet);
			if (productionSetItem != null) {
				docId = productionSetItem.getDocumentNumber().toString();
			}
		}
		return docId;
	}

	/**
	 * Display strings go into a set, so repeated addresses collapse, and output order follows hash
	 * order rather than list order.
	 */
	private Set<String> getAddressesRepresentations(List<Address> addresses) {
		Set<String> people = new HashSet<>();
		if (addresses != null) {
			for (Address address: addresses) {
				people.add(address.toDisplayString());
			}
		}
		return people;
	}

	/**
	 * Returns an empty set when automate.discover.skipExportOrgDomains parses as true in any case,
	 * so the orgs list is then left out of every correspondence entry.
	 */
	private Set<String> getAddressesDomains(List<Address> addresses) {
		Set<String> domains = new HashSet<>();
		String exportOrgsDomains = System.getProperty("automate.discover.skipExportOrgDomains");
		if (exportOrgsDomains != null && Boolean.parseBoolean(exportOrgsDomains)) {
			return domains;
		}
		if (addresses != null) {
			for (Address address: addresses) {
				String emailAddress = address.getAddress();
				// matches() needs the whole address to fit the pattern; an address that matches
				// neither pattern adds nothing.
				Matcher matcher = emailDomain.matcher(emailAddress);
				if (matcher.matches()) {
					domains.add(matcher.group(1));
				} else {
					matcher = emailOu.matcher(emailAddress);
					if (matcher.matches()) {
						domains.add(matcher.group(1));
					}
				}
			}
		}
		return domains;
	}

	/**
	 * Joins JSON-quoted strings with commas and no brackets. Callers add the brackets and only
	 * call this for non-empty sets.
	 */
	private String getGraphqlList(Set<String> people) {
		StringBuilder query = new StringBuilder();
		boolean firstPerson = true;
		for(String person: people) {
			if (!firstPerson) {
				query.append(",");
			}
			query.append(gson.toJson(person));
			firstPerson = false;
		}
		return query.toString();
	}

	/**
	 * A String becomes one quoted value. Any other value is treated as a list of strings and
	 * encoded as a JSON array, so ["a","b"] stays a two-element list. A value that is not a list,
	 * or a list holding non-strings, raises a ClassCastException that is caught, and the value is
	 * encoded whole, so 42 becomes 42.
	 */
	private String encodeMultiValue(Object value) {
		if (value instanceof String) {
			return gson.toJson(value);
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			List <String> multiValue = (List<String>) value;
			boolean firstItem = true;
			for(final String v: multiValue) {
				if (!firstItem) {
					sb.append(",");
				}
				// String.valueOf turns a null element into the text "null" rather than a JSON
				// null.
				sb.append(gson.toJson((String.valueOf(v))));
				firstItem = false;
			}
			sb.append("]");
			return sb.toString();
		} catch (Exception e) {
			LOGGER.warn("Cannot convert field to multi-value", e);
			return gson.toJson(value);
		}
	}


	/**
	 * Appends one document object to an open importJobAddDocuments batch: id, nearest identified
	 * ancestor as parent, item and family MD5 hashes, optional level, the main fields, the
	 * remaining mapped fields, correspondence, content file paths and pages. The item must have a
	 * mapping in documentsMapping with non-null fields, because the main-field lookup dereferences
	 * it directly.
	 */
	private void addDocumentsForImportJobItem(StringBuilder query, Item item, ProductionSet productionSet, Map<String, DocumentMapping> documentsMapping, String exportFolderName,
	                                          DiscoverFileRepositoryType fileRepositoryType, String level, DateTimeZone caseDateTimeZone, DiscoverExportOptions exportOptions) throws IOException {
		DocumentMapping itemMapping = documentsMapping.get(item.getGuid());

		String docId = getDocId(item, documentsMapping, productionSet);

		String parentDocId = null;
		Item parentItem = null;
		// Walks upward until an ancestor yields a doc id, so an ancestor with no mapping and no
		// production number is skipped in favour of its own parent. parentItem ends on that
		// ancestor and is read only when an id was found.
		if (!item.isTopLevel()) {
			Item parent = item.getParent();

			while (parentDocId == null && parent != null) {
				parentDocId = getDocId(parent, documentsMapping, productionSet);
				parentItem = parent;
				parent = parent.getParent();
			}
		}

		// Keys are written unquoted and values as gson JSON literals, which are also valid GraphQL
		// string, number and boolean literals.
		query.append("{");
		query.append("documentId:" + gson.toJson(docId) + ", ");
		if (parentDocId != null) {
			query.append("parentId:" + gson.toJson(parentDocId) + ", ");
			// A document whose nearest identified ancestor is a chat message is marked as an
			// attachment of that message event.
			if (isChatMessage(parentItem)) {
				query.append("isMessageEventAttachment: true, ");
			}
		}
		// familyhash uses the top-level item's MD5, so every item in a family shares it; when
		// getTopLevelItem returns null, the item's own MD5 is used.
		query.append("hash:" + gson.toJson(item.getDigests().getMd5()) + ", ");
		Item topLevelItem = item.getTopLevelItem();
		if (topLevelItem == null) {
			topLevelItem = item;
		}
		query.append("familyhash:" + gson.toJson(topLevelItem.getDigests().getMd5()) + ", ");
		if (level != null) {
			query.append("level:" + gson.toJson(level) + ", ");
		}
		query.append("mainfields:[");
		// The item date is placed in the case time zone. It is used only when no date is mapped,
		// printed in ISO form with the zone offset.
		DateTime localDocumentDate = new DateTime(item.getDate(), caseDateTimeZone);
		// For each main field, the unspaced key is tried first and then the spaced one, so a
		// mapping may use either name.
		Map<String, Object> itemFields = documentsMapping.get(item.getGuid()).getFields();
		// DocumentDate comes from the mapped fields, falling back to the item date
		Object documentDate = itemFields.get("DocumentDate");
		if (documentDate == null) {
			documentDate = itemFields.get("Document Date");
		}
		if (documentDate == null) {
			// Example: an item dated 12:00 UTC in a case zone of UTC+2 prints as
			// ...T14:00:00.000+02:00.
			documentDate = ISODateTimeFormat.dateTime().print(localDocumentDate);
		}
		query.append("{name:DocumentDate,value:" + gson.toJson(String.valueOf(documentDate)) + ",action:Update},");

		// Description and estimated date are optional and written only when mapped. Title falls
		// back to the item name and type to the item's type name, so title, type and date are
		// always present.
		Object documentDescription = itemFields.get("DocumentDescription");
		if (documentDescription == null) {
			documentDescription = itemFields.get("Document Description");
		}
		if (documentDescription != null) {
			query.append("{name:DocumentDescription,value:" + gson.toJson(String.valueOf(documentDescription)) + ",action:Update},");
		}

		Object documentTitle = itemFields.get("DocumentTitle");
		if (documentTitle == null) {
			documentTitle = itemFields.get("Document Title");
		}
		if (documentTitle == null) {
			documentTitle = item.getName();
		}
		query.append("{name:DocumentTitle,value:" + gson.toJson(String.valueOf(documentTitle)) + ",action:Update},");

		Object documentType = itemFields.get("DocumentType");
		if (documentType == null) {
			documentType = itemFields.get("Document Type");
		}
		if (documentType == null) {
			documentType = item.getType().getName();
		}
		query.append("{name:DocumentType,value:" + gson.toJson(String.valueOf(documentType)) + ",action:Update},");

		Object estimatedDate = itemFields.get("EstimatedDate");
		if (estimatedDate == null) {
			estimatedDate = itemFields.get("Estimated Date");
		}
		if (estimatedDate != null) {
			query.append("{name:EstimatedDate,value:" + gson.toJson(String.valueOf(estimatedDate)) + ",action:Update},");
		}

		query.append(" ],");
		// Generic fields use action InsertUpdate, while main fields use Update. fieldCount drives
		// comma placement, so skipped entries leave no empty slots.
		query.append("fields:[");
		int fieldCount = 0;
		if (itemMapping != null && itemMapping.getFields() != null) {
			Map<String, Object> fields = itemMapping.getFields();
			Iterator<Map.Entry<String, Object>> iterator = fields.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();

				// Skips only the spaced spellings; an unspaced key such as DocumentTitle is sent
				// here as well as in mainfields.
				if (illegalFieldNames.contains(entry.getKey())) {
					continue;
				}

				Object value = entry.getValue();
				// Empty strings are treated like null and dropped, so this list cannot clear a
				// field to an empty value.
				if (value instanceof String && ((String) value).isEmpty()) {
					value = null;
				}
				if (value != null) {
					if (fieldCount > 0) {
						query.append(",");
					}
					query.append("{name:" + gson.toJson(entry.getKey()) + (",values:" + encodeMultiValue(value)) + ",action:InsertUpdate}");
					fieldCount += 1;
				}
			}

		}
		query.append("],");

		// Items without a communication get no correspondence key at all. With one, each of From,
		// To, CC and BCC is written only when it has at least one address.
		Communication communication = item.getCommunication();
		if (communication != null) {
			query.append("correspondence:[");
			boolean firstCommunication = true;
			Set<String> people = getAddressesRepresentations(communication.getFrom());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"From\",people:[");
				query.append(getGraphqlList(people));
				query.append("]");
				// Orgs come from the same address list: a From with two addresses at one domain
				// gives two people and one org.
				Set<String> domains = getAddressesDomains(communication.getFrom());
				if (domains.size() > 0) {
					query.append(",orgs:[");
					query.append(getGraphqlList(domains));
					query.append("]");
				}
				query.append("}");
				firstCommunication = false;
			}

			people = getAddressesRepresentations(communication.getTo());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"To\",people:[");
				query.append(getGraphqlList(people));
				query.append("]");
				Set<String> domains = getAddressesDomains(communication.getTo());
				if (domains.size() > 0) {
					query.append(",orgs:[");
					query.append(getGraphqlList(domains));
					query.append("]");
				}
				query.append("}");
				firstCommunication = false;
			}

			people = getAddressesRepresentations(communication.getCc());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"CC\",people:[");
				query.append(getGraphqlList(people));
				query.append("]");
				Set<String> domains = getAddressesDomains(communication.getCc());
				if (domains.size() > 0) {
					query.append(",orgs:[");
					query.append(getGraphqlList(domains));
					query.append("]");
				}
				query.append("}");
				firstCommunication = false;
			}

			people = getAddressesRepresentations(communication.getBcc());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"BCC\",people:[");
				query.append(getGraphqlList(people));
				query.append("]");
				Set<String> domains = getAddressesDomains(communication.getBcc());
				if (domains.size() > 0) {
					query.append(",orgs:[");
					query.append(getGraphqlList(domains));
					query.append("]");
				}
				query.append("}");
				firstCommunication = false;
			}
			query.append("],");
		}

		// Content files are listed when native export is on and a native path exists, or text
		// export is on and a text path exists; otherwise the contentfiles key is left out.
		if ((exportOptions.isExportContentNative() && itemMapping.getNativePath() != null) || (exportOptions.isExportContentText() && itemMapping.getTextPath() != null)) {
			query.append("contentfiles:[");
			int fileCount = 0;
			if (exportOptions.isExportContentNative() && itemMapping != null && itemMapping.getNativePath() != null) {
				// A mapped PDF rendition of the native replaces the doc-id based native path.
				String docIdBasedPath = itemMapping.getDocIdBasedNativePath();
				if (itemMapping.getPdfNativePath() != null) {
					docIdBasedPath = itemMapping.getPdfNativePath();
				}
				String path = exportFolderName + "/" + docIdBasedPath;
				// Paths are relative to exportFolderName and use backslash separators. Folder
				// Export1 and native NATIVES/0001.msg give Export1\NATIVES\0001.msg, which gson
				// then escapes to "Export1\\NATIVES\\0001.msg" in the literal.
				path = path.replace("/", "\\");

				query.append("{path:" + gson.toJson(path) + "}");
				fileCount += 1;
			}
			if (exportOptions.isExportContentText() && itemMapping != null && itemMapping.getTextPath() != null) {
				if (fileCount > 0) {
					query.append(",");
				}
				String path = exportFolderName + "/" + itemMapping.getDocIdBasedTextPath();
				path = path.replace("/", "\\");
				query.append("{path:" + gson.toJson(path) + "}");
				fileCount += 1;
			}
			query.append("]");
		}

		// Pages are built in a separate buffer and appended only when at least one page exists, so
		// an empty pages array is never sent.
		StringBuilder pagesQuery = new StringBuilder();
		pagesQuery.append("pages:[");
		int pageCount = 0;
		if (exportOptions.isExportPagePdf() && itemMapping.getImagePaths() != null) {
			for(String pagePath: itemMapping.getDocIdBasedImagePaths()) {
				String path = exportFolderName + "/" + pagePath;
				String fileExtension = com.ralravia.automate.utils.general.FileUtils.getFileExtension(path).toUpperCase();
				path = path.replace("/", "\\");
				pageCount += 1;
				// Page numbers start at 1 in image order, and each label is the upper-cased file
				// extension, so a second image ending in .tif gets pagenumber 2 and label "TIF".
				// No separator is written between page objects; GraphQL treats commas as optional,
				// so the list still parses.
				pagesQuery.append("{pagenumber: " + pageCount + ", path:" + gson.toJson(path) + ", pagelabel: " + "\"" + fileExtension + "\"" + "}");
			}
		}
		// A native page is added after any image pages when the all-documents option is set. With
		// the slip-sheet option it is added only for items whose printed image reports a slip
		// sheet.
		boolean exportPageNative = false;
		if (exportOptions.isExportPageNativeAllDocuments()) {
			exportPageNative = true;
		}
		if (exportOptions.isExportPageNativeSlipSheet()) {
			MutablePrintedImage printedImage = item.getPrintedImage();
			if (printedImage != null && printedImage.getInfo() != null && printedImage.getInfo().isSlipSheet()) {
				exportPageNative = true;
			}
		}
		if (exportPageNative && itemMapping.getNativePath() != null) {
			String docIdBasedPath = itemMapping.getDocIdBasedNativePath();
			if (itemMapping.getPdfNativePath() != null) {
				docIdBasedPath = itemMapping.getPdfNativePath();
			}
			String path = exportFolderName + "/" + docIdBasedPath;
			path = path.replace("/", "\\");
			pageCount += 1;
			pagesQuery.append("{pagenumber: " + pageCount + ", path:" + gson.toJson(path) + ", pagelabel: " + "\"Native\"" + "}");
		}
		pagesQuery.append("]");
		if (pageCount > 0) {
			query.append(pagesQuery);
		}
		query.append("}");
	}

	/**
	 * Messages and their conversation resolve through the same top-level item, so they share one
	 * id. Lookup order: the Conversation ID property, then Channel Identity Channel ID, then the
	 * top-level GUID.
	 */
	private String getConversationId(Item item) {
		Item tlItem = item.getTopLevelItem();
		if (tlItem == null) {
			tlItem = item;
		}
		Object conversationId = tlItem.getProperties().get("Conversation ID");
		if (conversationId == null) {
			conversationId = tlItem.getProperties().get("Channel Identity Channel ID");
		}
		if (conversationId == null) {
			conversationId = tlItem.getGuid();
		}
		return String.valueOf(conversationId);
	}

	/**
	 * Appends one conversation object: doc id, conversation id, channel name (the Channel Name
	 * property or the item name), platform (the item type name), participants and a small
	 * whitelist of fields. participants holds the addresses gathered from the conversation's chat
	 * messages. It is replaced when the item has its own participant collection, and the key is
	 * omitted when neither source exists.
	 */
	private void addConversationForImportJobItem(StringBuilder query, Item item, ProductionSet productionSet, Map<String, DocumentMapping> documentsMapping, Set<String> participants) throws IOException {
		DocumentMapping itemMapping = documentsMapping.get(item.getGuid());

		String docId = getDocId(item, documentsMapping, productionSet);

		String parentDocId = null;
		if (!item.isTopLevel()) {
			Item parent = item.getParent();
			while (parentDocId == null && parent != null) {
				parentDocId = getDocId(parent, documentsMapping, productionSet);
				parent = parent.getParent();
			}
		}

		query.append("{");
		query.append("documentId:" + gson.toJson(docId) + ", ");
		// The same value getConversationId gives this conversation's messages, which ties their
		// events to this conversation.
		query.append("conversationId:" + gson.toJson(getConversationId(item)) + ", ");
		String channelName;
		if (item.getProperties().get("Channel Name") != null) {
			channelName = item.getProperties().get("Channel Name").toString();
		} else {
			channelName = item.getName();
		}
		query.append("channelName:" + gson.toJson(channelName) + ", ");
		query.append("platform:" + gson.toJson(item.getType().getName()) + ", ");
		// Communication Participants wins over Channel Members. A value that is not a collection
		// is ignored, and the passed set is kept.
		if (item.getProperties().get("Communication Participants") != null) {
			Object communicationParticipants = item.getProperties().get("Communication Participants");
			if (communicationParticipants instanceof Collection) {
				participants = new HashSet<>();
				for(Object communicationParticipant: (Collection)communicationParticipants) {
					participants.add(communicationParticipant.toString());
				}
			}
		} else if (item.getProperties().get("Channel Members") != null) {
			Object communicationParticipants = item.getProperties().get("Channel Members");

			if (communicationParticipants instanceof Collection) {
				participants = new HashSet<>();
				for(Object communicationParticipant: (Collection)communicationParticipants) {
					participants.add(communicationParticipant.toString());
				}
			}
		}
		if (participants != null) {
			query.append("participants: [");
			for(String participant: participants) {
				// Participant objects are separated only by spaces, which GraphQL accepts because
				// commas are insignificant.
				query.append("{id :" + gson.toJson(participant) + "} ");
			}
			query.append("], ");
		}
		query.append("fields:[");
		int fieldCount = 0;
		if (itemMapping != null && itemMapping.getFields() != null) {
			Map<String, Object> fields = itemMapping.getFields();
			// Only these five mapped fields are sent for a conversation, in HashMap order, and
			// unlike documents no action key is written.
			String[] allowedConversationFields = new String[] {"[Meta] Processing Time Zone", "[Meta] Document Category", "[Meta] Document Kind", "[Meta] GUID", "[Meta] GUID - Parent"};
			Map<String, Object> conversationFields = new HashMap<>();
			for (String allowedConversationField : allowedConversationFields) {
				Object value = fields.get(allowedConversationField);
				if (value != null) {
					conversationFields.put(allowedConversationField, value);
				}
			}
			Iterator<Map.Entry<String, Object>> iterator = conversationFields.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				if (illegalFieldNames.contains(entry.getKey())) {
					continue;
				}
				Object value = entry.getValue();
				if (value instanceof String && ((String) value).isEmpty()) {
					value = null;
				}
				if (value != null) {
					if (fieldCount > 0) {
						query.append(",");
					}
					query.append("{name:" + gson.toJson(entry.getKey()) + (",values:" + encodeMultiValue(value)) + " }");
					fieldCount += 1;
				}
			}
		}
		query.append("]");
		query.append("}");
	}

	/**
	 * Appends one message event: the item's doc id as eventId, the nearest identified ancestor as
	 * parentEventId, the shared conversation id, an ISO date, type, optional content, platform and
	 * sender.
	 */
	private void assMessageEventForImportJobItem(StringBuilder query, Item item, ProductionSet productionSet, Map<String, DocumentMapping> documentsMapping) throws IOException {
		String docId = getDocId(item, documentsMapping, productionSet);

		String parentDocId = null;
		if (!item.isTopLevel()) {
			Item parent = item.getParent();
			while (parentDocId == null && parent != null) {
				parentDocId = getDocId(parent, documentsMapping, productionSet);
				parent = parent.getParent();
			}
		}
		query.append("{");
		query.append("eventId:" + gson.toJson(docId) + ", ");
		if (parentDocId != null) {
			query.append("parentEventId:" + gson.toJson(parentDocId) + ", ");
		}
		query.append("conversationId:" + gson.toJson(getConversationId(item)) + ", ");
		query.append("eventDateTime:" + gson.toJson(FormattingUtils.dateTimeToIsoString(item.getDate())) + ", ");

		String content = null;
		String type;
		// Classification order: an Operations property of MemberAdded or MemberRemoved, in any
		// case, gives join or leave with no content. Otherwise, a type name containing "reaction"
		// but not "reactions-summary" gives a reaction whose content is the Reaction Type property
		// or empty. Everything else is a message carrying the item's text.
		Object chatOperations = item.getProperties().get("Operations");
		if (chatOperations != null && "MemberAdded".equalsIgnoreCase(chatOperations.toString())) {
			type = "join";
		} else if (chatOperations != null && "MemberRemoved".equalsIgnoreCase(chatOperations.toString())) {
			type = "leave";
		} else {
			if (item.getType().getName().contains("reaction") && !item.getType().getName().contains("reactions-summary")) {
				type = "reaction";
				Object reactionType = item.getProperties().get("Reaction Type");
				if (reactionType != null) {
					content = reactionType.toString();
				} else {
					LOGGER.warn("Cannot get reaction type for item " + item.getGuid());
					content = "";
				}
			} else {
				type = "message";
				content = item.getTextObject().toString();
			}
		}
		if (content != null) {
			query.append("content:" + gson.toJson(content) + ", ");
		}
		query.append("type:" + gson.toJson(type) + ", ");
		query.append("platform:" + gson.toJson(item.getType().getName()) + ", ");
		// Sender resolution: the User ID property, else UPN, else the display string of the single
		// From address. Zero or several From addresses leave "[UNKNOWN]" with a warning, and no
		// communication at all sends an empty id.
		String senderId = "[UNKNOWN]";
		if (item.getProperties().get("User ID") != null) {
			senderId = item.getProperties().get("User ID").toString();
		} else if (item.getProperties().get("UPN") != null) {
			senderId = item.getProperties().get("UPN").toString();
		} else {
			Communication communication = item.getCommunication();
			if (communication != null) {
				List<Address> fromAddresses = communication.getFrom();
				if (fromAddresses.size() == 0) {
					LOGGER.warn("Message does not have sender for item " + item.getGuid());
				} else if (fromAddresses.size() > 1) {
					LOGGER.warn("Message has multiple senders for item " + item.getGuid());
				} else {
					senderId = fromAddresses.get(0).toDisplayString();
				}
			} else {
				LOGGER.warn("Cannot get sender for item " + item.getGuid());
				senderId = "";
			}
		}

		// The sender is written as an object with an id key, closing the event object.
		query.append("sender: { id: " + gson.toJson(senderId) + "}");
		query.append("}");
	}

	/**
	 * Union of all four recipient lists. Duplicates collapse by Address equality, and null lists
	 * are skipped.
	 */
	Set<Address> getAllAddresses(Communication communication) {
		Set<Address> addresses = new HashSet<>();
		if (communication.getFrom() != null) {
			addresses.addAll(communication.getFrom());
		}
		if (communication.getTo() != null) {
			addresses.addAll(communication.getTo());
		}
		if (communication.getCc() != null) {
			addresses.addAll(communication.getCc());
		}
		if (communication.getBcc() != null) {
			addresses.addAll(communication.getBcc());
		}
		return addresses;
	}

	private boolean isChatMessage(Item item) {
		return item.getKind().getName().equals("chat-message");
	}

	private boolean isConversation(Item item) {
		return item.getKind().getName().equals("chat-conversation");
	}

	/**
	 * Sorts items into conversations, chat messages and other documents, then sends three groups
	 * of batches in that order, so conversations are submitted before the events that reference
	 * them. Each group appends items to a mutation until it passes 1,000,000 characters, writes it
	 * to exportFolderPath and posts it. queryId keeps counting across groups, so with two
	 * conversation batches the first event batch is file 00003. Every item increments
	 * loadItemsProcessedInStage and reports stage upload_metadata to the callback.
	 */
	public void addDocumentsForImportJob(AtomicLong loadItemsProcessedInStage, int caseId, int rdxJobId, ProductionSet productionSet, List<Item> items, Map<String, DocumentMapping> documentsMapping, String exportFolderName,
	                                     String exportFolderPath, DiscoverFileRepositoryType fileRepositoryType,
	                                     LevelStrategy levelStrategy, DateTimeZone caseDateTimeZone, DiscoverExportOptions exportOptions, ItemHandledCallback itemHandledCallback) throws IOException {

		StringBuilder query = null;
		Map<String, Object> productionSetNumberingOptions = productionSet.getNumberingOptions();
		List<Item> conversations = new ArrayList<>();
		Map<String, Set<String>> conversationParticipants = new HashMap<>();
		List<Item> chatMessages = new ArrayList<>();
		List<Item> documents = new ArrayList<>();
		// Within each group, items keep their order from the input list.
		for (Item item : items) {
			if (isConversation(item)) {
				conversations.add(item);
			} else if (isChatMessage(item)) {
				chatMessages.add(item);
				// Participants are collected only from chat messages whose top-level item is a
				// conversation. They are keyed by that conversation's GUID and stored as RFC 822
				// strings.
				Item tlItem = item.getTopLevelItem();
				if (tlItem != null && isConversation(tlItem)) {
					String guid = tlItem.getGuid();
					Set<String> participants = conversationParticipants.get(guid);
					if (participants == null) {
						participants = new HashSet<>();
						conversationParticipants.put(guid, participants);
					}
					Communication communication = item.getCommunication();
					if (communication != null) {
						for(Address address: getAllAddresses(communication)) {
							participants.add(address.toRfc822String());
						}
					}
				}
			} else {
				documents.add(item);
			}
		}

		int queryId = 1;
		boolean firstItem = true;
		long docsPerQuery = 0;
		for (Item item : conversations) {
			// The size check runs before the next item is appended, so a batch can exceed
			// 1,000,000 characters by one item, and a single oversized item still goes out alone.
			if (query != null && query.length() > 1000000) {
				addConversationsForImportJobFooter(query);
				LOGGER.info("Submitting partial Discover importJobAddMessageEvents query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
				// %05d zero-pads queryId, so batch 7 is written as
				// discover-mutation-00007.graphql. The file is written before the post, so it
				// remains even when submission fails.
				com.ralravia.automate.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
				addConversationsForImportJobSubmit(query);
				queryId += 1;
				query = null;
				docsPerQuery = 0;
			}

			if (query == null) {
				query = new StringBuilder();
				addConversationsForImportJobHeader(query, caseId, rdxJobId);
				firstItem = true;
			}

			if (!firstItem) {
				query.append(",");
			}
			firstItem = false;

			// get returns null for a conversation with no collected messages; then only the item's
			// own properties can supply participants.
			addConversationForImportJobItem(query, item, productionSet, documentsMapping, conversationParticipants.get(item.getGuid()));
			docsPerQuery += 1;
			loadItemsProcessedInStage.incrementAndGet();
			if (itemHandledCallback != null) {
				String stage = "upload_metadata";
				String mimeType = item.getType().getName();
				itemHandledCallback.itemHandled(mimeType, stage, null, false);
			}
		}
		// Flushes the last partial batch. query is reset to null so the next group starts with a
		// fresh header of its own mutation type.
		if (query != null) {
			addConversationsForImportJobFooter(query);
			LOGGER.info("Submitting final Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
			com.ralravia.automate.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
			addConversationsForImportJobSubmit(query);
			queryId += 1;
			query = null;
		}

		// Batch state is reset per group, but queryId is not.
		firstItem = true;
		docsPerQuery = 0;
		for (Item item : chatMessages) {
			if (query != null && query.length() > 1000000) {
				addMessageEventsForImportJobFooter(query);
				LOGGER.info("Submitting partial Discover importJobAddMessageEvents query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
				com.ralravia.automate.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
				addMessageEventsForImportJobSubmit(query);
				queryId += 1;
				query = null;
				docsPerQuery = 0;
			}

			if (query == null) {
				query = new StringBuilder();
				addMessageEventsForImportJobHeader(query, caseId, rdxJobId);
				firstItem = true;
			}

			if (!firstItem) {
				query.append(",");
			}
			firstItem = false;

			assMessageEventForImportJobItem(query, item, productionSet, documentsMapping);
			docsPerQuery += 1;
			loadItemsProcessedInStage.incrementAndGet();
			if (itemHandledCallback != null) {
				String stage = "upload_metadata";
				String mimeType = item.getType().getName();
				itemHandledCallback.itemHandled(mimeType, stage, null, false);
			}
		}
		if (query != null) {
			addMessageEventsForImportJobFooter(query);
			LOGGER.info("Submitting final Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
			com.ralravia.automate.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
			addMessageEventsForImportJobSubmit(query);
			queryId += 1;
			query = null;
		}

		firstItem = true;
		docsPerQuery = 0;
		for (Item item : documents) {
			if (query != null && query.length() > 1000000) {
				addDocumentsForImportJobFooter(query);
				LOGGER.info("Submitting partial Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
				com.ralravia.automate.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
				addDocumentsForImportJobSubmit(query);
				queryId += 1;
				query = null;
				docsPerQuery = 0;
			}

			if (query == null) {
				query = new StringBuilder();
				addDocumentsForImportJobHeader(query, caseId, rdxJobId);
				firstItem = true;
			}

			if (!firstItem) {
				query.append(",");
			}
			firstItem = false;

			String level = null;
			// Only the production-set strategy derives a per-document level. Other strategies
			// leave level null, and no level key is written.
			if (levelStrategy == LevelStrategy.PRODUCTION_SET) {
				ProductionSetItem productionSetItem = NuixUtils.getProductionSetItem(item, productionSet);
				level = generateDocumentLevel(productionSetItem, productionSetNumberingOptions);
			}
			addDocumentsForImportJobItem(query, item, productionSet, documentsMapping, exportFolderName, fileRepositoryType, level, caseDateTimeZone, exportOptions);
			docsPerQuery += 1;
			loadItemsProcessedInStage.incrementAndGet();
			if (itemHandledCallback != null) {
				String stage = "upload_metadata";
				String mimeType = item.getType().getName();
				itemHandledCallback.itemHandled(mimeType, stage, null, false);
			}
		}
		if (query != null) {
			addDocumentsForImportJobFooter(query);
			LOGGER.info("Submitting final Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));
			com.ralravia.automate.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
			addDocumentsForImportJobSubmit(query);
			queryId += 1;
			query = null;
		}
	}

	/**
	 * Creates an import job and returns it with the rdxJobId that the add and submit mutations
	 * need. Input fields are concatenated in a fixed order, with additionalOptions inserted
	 * verbatim after the optional level, prefix and date format. additionalOptions must be empty
	 * or well-formed input fields, because null is concatenated as the text null. For the
	 * AMAZON_S3 repository type, the response also selects the transfer location details.
	 */
	public ImportJob importJobCreate(int caseId,
	                                 String jobName,
	                                 String jobDescription,
	                                 LevelStrategy levelStrategy,
	                                 String level,
	                                 int docsPerLevel,
	                                 boolean runDeduplication,
	                                 boolean runIndexing,
	                                 boolean overwriteExistingFiles,
	                                 boolean updateGroupCoding,
	                                 DocumentIdType documentIdType,
	                                 boolean abortExistingDocId,
	                                 DiscoverFileRepositoryType fileRepositoryType,
	                                 boolean useCustomDateFormat,
	                                 DiscoverDateFormat dateFormat,
	                                 boolean useCustomDocumentIdPrefix,
	                                 String documentIdPrefix,
	                                 String additionalOptions) throws IOException {

		String levelStr = "";
		// level and docsPerLevel are sent only for the folder strategy; the production-set
		// strategy sends a level with each document instead.
		if (levelStrategy == LevelStrategy.FOLDER) {
			levelStr = "       level:" + gson.toJson(level) + "," +
					"        docsPerLevel:" + gson.toJson(docsPerLevel) + ", ";
		}

		String dateFormatString = "";
		if(useCustomDateFormat) {
			// The enum name goes in unquoted, as a GraphQL enum value rather than a string.
			dateFormatString = "       dateFormat:" + dateFormat.name() + ", ";
		}

		String documentIdPrefixString = "";
		// The prefix is sent only for sequential ids and only when non-blank after trimming.
		// documentIdPrefix must be non-null when the custom flag is set, since trim is called on
		// it first.
		if(useCustomDocumentIdPrefix && documentIdPrefix.trim().length() > 0 && documentIdType == DocumentIdType.DISCOVER_SEQUENTIAL) {
			documentIdPrefixString = "       documentIdPrefix:" + gson.toJson(documentIdPrefix.trim()) + ", ";
		}

		// gson renders numbers and booleans as bare literals such as 12 and true, and renders name
		// and description as quoted, escaped strings.
		String query = "mutation{" +
				"importJobCreate(" +
				"   caseId:" + gson.toJson(caseId) + "," +
				"    input:{" +
				"       name:" + gson.toJson(jobName) + "," +
				"        description:" + gson.toJson(jobDescription) + ", " +
				levelStr + 
				documentIdPrefixString +
				dateFormatString +
				additionalOptions + 
				"       runDeduplication:" + gson.toJson(runDeduplication) + "," +
				"        runIndexing:" + gson.toJson(runIndexing) + "," +
				"        overwriteExistingFiles:" + gson.toJson(overwriteExistingFiles) + "," +
				"        updateGroupCoding:" + gson.toJson(updateGroupCoding) + ", ";

		// Any repository type other than AMAZON_S3 is sent as the Windows location.
		if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
			query += "       fileTransferLocation:" + DiscoverFileRepositoryType.AMAZON_S3.toConnectApiString() + ", ";
		} else {
			query += "       fileTransferLocation:" + DiscoverFileRepositoryType.WINDOWS.toConnectApiString() + ", ";
		}
		// Sent only with production-set ids and only when true; otherwise the key is omitted.
		if (documentIdType.equals(DocumentIdType.PRODUCTION_SET) && abortExistingDocId) {
			query += "       abortExistingDocId:" + abortExistingDocId + ", ";
		}
		query += "       documentIdType:" + documentIdType.toConnectApiString() +
				"   }) {rdxJobId";
		if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
			query += "    fileTransferLocationInformation{\n" +
					"      regionEndpoint\n" +
					"      bucketName\n" +
					"      rootPrefix\n" +
					"      accessKey\n" +
					"      secretAccessKey\n" +
					"      token\n" +
					"    }";
		}
		query +="}}";

		// The catch only logs before rethrowing; other IOExceptions pass through without the log
		// line.
		try {
			ImportJobCreateResponse importJobResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<ImportJobCreateResponse>() {});
			LOGGER.info("Created Import Job Rdx " + importJobResponse.getData().getImportJobCreate().getRdxJobId());
			return importJobResponse.getData().getImportJobCreate();
		} catch (DiscoverRestException e) {
			LOGGER.error("Cannot create import job", e);
			throw e;
		}

	}

	/**
	 * Builds a slash-separated level path from every component of the item's document number
	 * except the last. PREFIX values are kept as they are. DOCUMENT_ID, BOX and FOLDER are
	 * left-padded with zeros to their minWidth option, and components with no options are dropped.
	 * Example: PREFIX ABC, BOX 3 with minWidth 4, FOLDER 12 with minWidth 3, then a final
	 * component, give ABC/0003/012. Missing item or options give null.
	 */
	private String generateDocumentLevel(ProductionSetItem item, Map<String, Object> numberingOptions) {
		String documentLevel;
		if (item != null && numberingOptions != null) {
			DocumentNumber itemDocumentNumber = item.getDocumentNumber();
			List<String> componentNames = itemDocumentNumber.getComponentNames();
			// Example of the null case: a two-component number with a documentId option and no
			// prefix key gives no level, as does any single-component number.
			boolean documentIdNoPrefix = componentNames.size() == 2 && !numberingOptions.containsKey("prefix")
					&& (numberingOptions.containsKey("documentId") || numberingOptions.containsKey("formattedDocumentId"));
			if (componentNames.size() == 1 || documentIdNoPrefix) {
				documentLevel = null;
			} else {
				List<String> itemLevelPath = new ArrayList<>();
				// Stops one short of the last component, so the final number never appears in the
				// level.
				for (int i = 0; i < componentNames.size() - 1; i++) {
					String component = componentNames.get(i);
					String componentValue = String.valueOf(itemDocumentNumber.getComponent(component));
					Map<String, Object> componentOptions = null;
					switch (component) {
						case "DOCUMENT_ID":
							componentOptions = (Map<String, Object>)numberingOptions.get("documentId");
							if (componentOptions == null) {
								componentOptions = (Map<String, Object>) numberingOptions.get("formattedDocumentId");
							}
							break;
						case "BOX":
							componentOptions = (Map<String, Object>) numberingOptions.get("box");
							break;
						case "FOLDER":
							componentOptions = (Map<String, Object>) numberingOptions.get("folder");
							break;
						// The continue skips the padding step, so prefix values are never padded.
						case "PREFIX":
							itemLevelPath.add(componentValue);
							continue;
					}
					if (componentOptions != null) {
						// A component options map without minWidth makes parseInt fail on "null"
						// with NumberFormatException.
						int padding = Integer.parseInt(String.valueOf(componentOptions.get("minWidth")));
						itemLevelPath.add(StringUtils.leftPad(componentValue, padding, "0"));
					}
				}
				// If every component was dropped, the result is an empty string rather than null,
				// and it is still sent as the level.
				documentLevel = String.join("/", itemLevelPath);
			}
		} else {
			documentLevel = null;
		}
		return documentLevel;
	}

	/**
	 * Queues the prepared import job and returns the rpfJobId that getRpfJobStatus takes.
	 */
	public int submitImportJob(int caseId, int rdxJobId) throws IOException {

		String query = "mutation{importJobSubmit(   caseId:" + gson.toJson(caseId) + "," +
				"    input:{" +
				"       rdxJobId:" + gson.toJson(rdxJobId) + "   }) {rpfJobId}}";


		ImportJobSubmitResponse importJobSubmitResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<ImportJobSubmitResponse>() {});
		LOGGER.info("Submitted Import Job Rpf " + importJobSubmitResponse.getData().getImportJobSubmit().getRpfJobId());
		return importJobSubmitResponse.getData().getImportJobSubmit().getRpfJobId();
	}

	/**
	 * Clones sourceCaseId into a new case and returns its id and name. organizationId is sent only
	 * when non-null. clearCaseData is sent only when clearData is false, as false, so a true
	 * request sends no key.
	 */
	public Case caseClone(String caseName, String description, Integer organizationId, int sourceCaseId, boolean scheduleMetricsJob, boolean clearData) throws IOException {

		String query = "mutation{caseClone(input:{" +
				"   caseName:" + gson.toJson(caseName) + ","+
				"    description:" + gson.toJson(description) + ", "+
				(organizationId != null ? "   organizationId:" + gson.toJson(organizationId) + ", " : "") +
				"   sourceCaseId:" + gson.toJson(sourceCaseId) + ","+
				"    scheduleMetricsJob:" + gson.toJson(scheduleMetricsJob) +
				(!clearData ? "   clearCaseData:" + gson.toJson(clearData) : "") +
				"}) {case{id name}}}";

		CaseCloneResponse submitImportJobResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseCloneResponse>() {});
		LOGGER.info("Submitted caseClone");
		return submitImportJobResponse.getData().getCaseClone().getCase();
	}

	/**
	 * A 2xx response can still carry an errors list. It is turned into DiscoverRestException so a
	 * failed assignment is not mistaken for success.
	 */
	public void userCaseAssign(int userId, int caseId, DiscoverUserCaseCategory caseCategory) throws IOException {
		String query = "mutation {\n" +
				"  userCaseAssign(input:\n" +
				"    {userId: " + gson.toJson(userId) + ",\n" +
				"      caseId: " + gson.toJson(caseId) + ",\n" +
				"      caseUserCategory: " + caseCategory.toConnectApiString() + "\n" +
				"    }) {\n" +
				"    errorCount\n" +
				"  }\n" +
				"}\n";

		UserCaseAssignResponse userCaseAssignResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<UserCaseAssignResponse>() {});
		if (userCaseAssignResponse.getErrors() != null) {
			DiscoverErrors discoverErrors = new DiscoverErrors();
			discoverErrors.setErrors(userCaseAssignResponse.getErrors());
			throw new DiscoverRestException(discoverErrors);
		}
	}

	/**
	 * Same error handling as userCaseAssign, for adding a user to a case group.
	 */
	public void userGroupAssign(int userId, int caseId, int groupId) throws IOException {
		String query = "mutation {\n" +
				"  userGroupAssign(input:\n" +
				"    {userId: " + gson.toJson(userId) + ",\n" +
				"      caseId: " + gson.toJson(caseId) + ",\n" +
				"      groupId: " + gson.toJson(groupId) + "\n" +
				"    }) {\n" +
				"    errorCount\n" +
				"  }\n" +
				"}\n";
		UserGroupAssignResponse userGroupAssignResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<UserGroupAssignResponse>() {});
		if (userGroupAssignResponse.getErrors() != null) {
			DiscoverErrors discoverErrors = new DiscoverErrors();
			discoverErrors.setErrors(userGroupAssignResponse.getErrors());
			throw new DiscoverRestException(discoverErrors);
		}
	}

	/**
	 * Derives the health URL by replacing /api/query case-insensitively, so an apiUrl ending in
	 * /API/Query becomes one ending in /health/test, and GETs its ServiceVersion entry. If the
	 * replacement changes nothing, an error is thrown without any request.
	 */
	public String getVersion() throws DiscoverRestException {
		String healthUrl = apiUrl.replaceAll("(?i)" + queryServiceEndpoint, healthServiceEndpoint);
		if (healthUrl.equals(apiUrl)) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Warning.CannotDetermineServiceHealth", apiUrl))));
		}
		try {
			Map<String, Object> response = callApi(healthUrl, "GET", new GenericType<Map<String, Object>>() {});
			Object serviceVersion = response.get("ServiceVersion");
			// DiscoverRestException is an IOException, so this error is caught below and rethrown
			// as a new one built from its printable message.
			if (serviceVersion == null) {
				throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Warning.CannotVerifyServiceHealth", healthUrl))));
			}
			return serviceVersion.toString();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Returns the first job matching the id, with overall status, finish date and per-stage
	 * status; an empty list becomes an error naming the id.
	 */
	public Job getRpfJobStatus(long id) throws DiscoverRestException {
		try {
			String query = "query {\n" +
					"  rpf{\n" +
					"    jobs (id:" + gson.toJson(id) + "){\n" +
					"      status\n" +
					"      dateFinished\n" +
					"      stages {       \n" +
					"        status\n" +
					"        name\n" +
					"      }\n" +
					"    }\n" +
					"  }\n" +
					"}";
			RpfResponse rpfResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<RpfResponse>() {});

			if (rpfResponse.getData().getRpf().getJobs().size() == 0) {
				throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindRpfJobId", id))));
			} else {
				return rpfResponse.getData().getRpf().getJobs().get(0);
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Unlike the getCase variants, this query has no decommissionStatus filter, so it also reports
	 * cases that are not Live.
	 */
	public boolean getCaseActive(int caseId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(id:" + gson.toJson(caseId) + ") {id name active}}";
			CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {});
			if (casesListReponse.getData().getCases().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			} else {
				return casesListReponse.getData().getCases().get(0).getActive();
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Searches Live cases only; no match throws DiscoverCaseDoesNotExistException.
	 */
	public Case getCase(int caseId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(decommissionStatus: Live, id:" + gson.toJson(caseId) + ") {id name active}}";
			CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {});
			if (casesListReponse.getData().getCases().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			} else {
				return casesListReponse.getData().getCases().get(0);
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	public Case getCase(String caseName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(decommissionStatus: Live, name:" + gson.toJson(caseName) + ") {id name active}}";
			CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {});
			List<Case> cases = new ArrayList<>();
			for (Case c : casesListReponse.getData().getCases()) {
				// The server-side name filter is followed by an exact, case-sensitive check. More
				// than one exact match is an error that gives the count.
				if (c.getName().equals(caseName)) {
					cases.add(c);
				}
			}
			if (cases.size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			} else if (cases.size() > 1) {
				throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleCasesWithName", String.valueOf(cases.size()), caseName))));
			} else {
				return cases.get(0);
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Fetches every Live case and keeps those whose name contains a match, since find() is not
	 * anchored: pattern abc matches xabcx. Several matches produce an error listing each one as
	 * name (ID n).
	 */
	public Case getCase(Pattern pattern) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(decommissionStatus: Live) {id name active}}";
			CaseResponse casesListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseResponse>() {});
			List<Case> cases = new ArrayList<>();
			Set<String> caseNamesWithIds = new HashSet<>();
			for (Case c : casesListReponse.getData().getCases()) {
				Matcher matcher = pattern.matcher(c.getName());
				if (matcher.find()) {
					cases.add(c);
					caseNamesWithIds.add(c.getName() + " (ID " + c.getId() + ")");
				}
			}
			if (cases.size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			} else if (cases.size() > 1) {
				throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleCasesMatchingRegex", caseNamesWithIds.size(), String.join(", ", caseNamesWithIds)))));
			} else {
				return cases.get(0);
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * A missing organization is reported with DiscoverCaseDoesNotExistException, the same type
	 * used for cases.
	 */
	public String getOrgName(int orgId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{organizations(id:" + gson.toJson(orgId) + ") {id name}}";
			OrgResponse orgListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<OrgResponse>() {});
			if (orgListReponse.getData().getOrganizations().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			} else {
				return orgListReponse.getData().getOrganizations().get(0).getName();
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Exact, case-sensitive match on the returned names; zero matches and several matches are
	 * errors, as in getCase(String).
	 */
	public int getOrgId(String orgName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{organizations(name:" + gson.toJson(orgName) + ") {id name}}";
			OrgResponse orgListReponse = callApi(apiUrl, "POST", new Query(query), new GenericType<OrgResponse>() {});
			List<Org> orgs = new ArrayList<>();
			for (Org org: orgListReponse.getData().getOrganizations()) {
				if (org.getName().equals(orgName)) {
					orgs.add(org);
				}
			}
			if (orgs.size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			} else if (orgs.size() > 1) {
				throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleOrgsWithName", String.valueOf(orgs.size()), orgName))));
			} else {
				return orgs.get(0).getId();
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Looks the group up by name within the case. A missing case and a missing group both throw
	 * DiscoverCaseDoesNotExistException, and several groups with that name is an error.
	 */
	public Group getCaseGroup(int caseId, String groupName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query\n" +
					"{\n" +
					"  cases(id: " + gson.toJson(caseId) + "){\n" +
					"    groups(name:" + gson.toJson(groupName) + "){\n" +
					"      id name\n" +
					"    }\n" +
					"  }\n" +
					"}\n";
			CaseGroupsResponse caseGroupsResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<CaseGroupsResponse>() {});
			if (caseGroupsResponse.getData().getCases().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			} else {
				List<Group> groups = caseGroupsResponse.getData().getCases().get(0).getGroups();
				if (groups.size() == 0) {
					throw new DiscoverCaseDoesNotExistException();
				} else if (groups.size() > 1) {
					throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleGroupsWithName", String.valueOf(groups.size()), groupName))));
				} else {
					return groups.get(0);
				}
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Returns the id from the me query, with any failure wrapped as DiscoverRestException.
	 */
	public int getMeId() throws DiscoverRestException {
		try {
			String query = "query{me {id}}";
			MeResponse meResponse = callApi(apiUrl, "POST", new Query(query), new GenericType<MeResponse>() {});
			return meResponse.getData().getMe().getId();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Reads only the first case and its first data model, and returns the entity whose name equals
	 * document case-insensitively. No such entity is an error.
	 */
	public int getDocumentEntityId(int caseId) throws DiscoverRestException {
		try {
			String query = "query default {\n" +
					"  cases(id: " + caseId + ") {\n" +
					"    dataModels {\n" +
					"      entities {\n" +
					"        id\n" +
					"        name\n" +
					"      }\n" +
					"    }\n" +
					"  }\n" +
					"}";
			EntityResponse response = callApi(apiUrl, "POST", new Query(query), new GenericType<EntityResponse>() {
			});
			for (EntityResponse.Entity entity : response.getData().getCases().get(0).getDataModels().get(0).getEntities()) {
				if (entity.getName().equalsIgnoreCase("document")) {
					return entity.getId();
				}
			}
			throw new IOException("Failed to find document entity ID");
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Takes two calls: the document entity id first, then the field names for that entity,
	 * returned as a set.
	 */
	public Set<String> queryDocumentFieldsMap(int caseId) throws DiscoverRestException {
		Set<String> documentFieldsMap = new HashSet<>();
		try {
			int documentEntityId = getDocumentEntityId(caseId);
			String query = "query default {\n" +
					"  cases(id: " + caseId + ") {\n" +
					"    fields(entityId: " + documentEntityId + ") {\n" +
					"      name\n" +
					"    }\n" +
					"  }\n" +
					"}";
			DiscoverFieldsResponse response = callApi(apiUrl, "POST", new Query(query), new GenericType<DiscoverFieldsResponse>() {});
			for (DiscoverFieldsResponse.Field field : response.getData().getCases().get(0).getFields()) {
				documentFieldsMap.add(field.getName());
			}
			return documentFieldsMap;
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Starts a search over documents in the given saved search, production or shared binder and
	 * returns the search run id. String.valueOf makes a null identifier the text "null".
	 */
	public int getDocumentInternalIdSearchRunId(int caseId, DiscoverItemSourceType itemSourceType, String itemSourceIdentifier) throws DiscoverRestException {
		try {
			String searchQuery = "";
			switch (itemSourceType) {
				case SAVED_SEARCH:
					searchQuery = "{singleQuery: {field: \"Saved Search\", operator: Equal, value: " + gson.toJson(String.valueOf(itemSourceIdentifier)) + "}}";
					break;
				case PRODUCTION:
					searchQuery = "{singleQuery: {field: \"Production\", operator: Equal, value: " + gson.toJson(String.valueOf(itemSourceIdentifier)) + "}}";
					break;
				case BINDER:
					searchQuery = "{singleQuery: {field: \"Binder - Shared\", operator: Equal, value: " + gson.toJson(String.valueOf(itemSourceIdentifier)) + "}}";
					break;
			}
			Query query = buildDocumentSearchRunRequest(caseId, searchQuery);
			SearchRunResponse searchRunResponse = callApi(apiUrl, "POST", query, new GenericType<SearchRunResponse>() {
			});
			int searchRunId = searchRunResponse.getData().getSearchRun().getId();
			return searchRunId;
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	public DocumentSearchResultsResponse queryDocumentInternalId(int caseId, int searchRunId, int limit, int page) throws DiscoverRestException {
		try {
			Query query = buildQueryDocumentIdRequest(caseId, searchRunId, limit, page);
			return callApi(apiUrl, "POST", query, new GenericType<DocumentSearchResultsResponse>() {
			});
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Validates input first: a blank identifier is rejected for every type except ALL_ITEMS, and
	 * types without a case here raise an error. The resulting filter is run as a search and its
	 * run id returned.
	 */
	public int getDocumentQuerySearchRunId(int caseId, DiscoverItemSourceType itemSourceType, String itemSourceIdentifier) throws DiscoverRestException {
		try {
			String searchQuery = "";
			if (itemSourceType != DiscoverItemSourceType.ALL_ITEMS && (itemSourceIdentifier == null || itemSourceIdentifier.trim().equals(""))) {
				throw new IOException("Item source identifier must be defined for " + itemSourceType.toString());
			}
			switch (itemSourceType) {
				case SAVED_SEARCH:
					searchQuery = "{singleQuery: {field: \"Saved Search\", operator: Equal, value: " + gson.toJson(itemSourceIdentifier) + "}}";
					break;
				case PRODUCTION:
					searchQuery = "{singleQuery: {field: \"Production\", operator: Equal, value: " + gson.toJson(itemSourceIdentifier) + "}}";
					break;
				case BINDER:
					searchQuery = "{singleQuery: {field: \"Binder - Shared\", operator: Equal, value: " + gson.toJson(itemSourceIdentifier) + "}}";
					break;
				case ALL_ITEMS:
					// HasValue with no value matches every document that has a Document ID.
					searchQuery = "{singleQuery: {field: \"Document ID\", operator: HasValue}}";
					break;
				default: // Other item source types are not supported
					throw new IOException("Item source type " + itemSourceType.toString() + " is not implemented");
			}
			Query query = buildDocumentSearchRunRequest(caseId, searchQuery);
			SearchRunResponse searchRunResponse = callApi(apiUrl, "POST", query, new GenericType<SearchRunResponse>() {
			});
			int searchRunId = searchRunResponse.getData().getSearchRun().getId();
			return searchRunId;
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Requests one page of a search run's results, with the named field values for each document.
	 */
	public DocumentSearchResultsResponse queryDocumentsResponse(int caseId, int searchRunId, int limit, int page, Set<String> fields) throws DiscoverRestException {
		String fieldsString = convertFieldsToQueryString(fields);
		try {
			Query query = buildQueryDocumentRequest(caseId, searchRunId, limit, page, fieldsString);
			return callApi(apiUrl, "POST", query, new GenericType<DocumentSearchResultsResponse>() {
			});
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Returns only the documents of the first case's first result set.
	 */
	public List<DiscoverDocument> queryDocuments(int caseId, int searchRunId, int limit, int page, Set<String> fields) throws DiscoverRestException {
		try {
			DocumentSearchResultsResponse response = queryDocumentsResponse(caseId, searchRunId, limit, page, fields);
			return response.getData().getCases().get(0).getSearchResults().get(0).getDocuments();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Pages from 0 until a page comes back empty or the running total reaches the server's count.
	 * With count 250 and limit 100, pages 0, 1 and 2 return 100, 100 and 50 documents, and the
	 * loop stops at 250.
	 */
	public List<DiscoverDocument> queryAllDocuments(int caseId, int searchRunId, int limit, Set<String> fields) throws DiscoverRestException {
		List<DiscoverDocument> discoverDocuments = new ArrayList<>();
		int resultsTotalCount;
		int receivedResults = 0;
		int page = 0;
		try {
			while (true) {
				DocumentSearchResultsResponse response = queryDocumentsResponse(caseId, searchRunId, limit, page, fields);
				// The count is re-read from each page, so the latest total decides when to stop.
				resultsTotalCount = response.getData().getCases().get(0).getSearchResults().get(0).getCount();

				List<DiscoverDocument> responseDocuments = response.getData().getCases().get(0).getSearchResults().get(0).getDocuments();
				if (responseDocuments == null || responseDocuments.size() == 0) {
					break;
				}

				discoverDocuments.addAll(responseDocuments);
				receivedResults += responseDocuments.size();

				if (receivedResults >= resultsTotalCount) {
					break;
				}
				LOGGER.info("Progress (" + receivedResults + " of " + resultsTotalCount + ")");
				page += 1;
			}
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
		return discoverDocuments;
	}

	/**
	 * Selects exactly one object: by id compared as text, by exact name, or by a regular
	 * expression that String.matches applies to the whole name. No match and several matches both
	 * throw IOException, and for several matches regex lookups are reported as NAME.
	 */
	private DiscoverObject filterDiscoverObjects(List<DiscoverObject> objects, DiscoverIdentifierType identifierType, String identifier, String discoverObjectType) throws IOException {
		List<DiscoverObject> matchingObjects = new ArrayList<>();
		switch (identifierType) {
			case ID:
				for (DiscoverObject obj : objects) {
					if (String.valueOf(obj.getId()).equals(identifier)) {
						matchingObjects.add(obj);
					}
				}
				break;
			case NAME:
				for (DiscoverObject obj : objects) {
					if (obj.getName().equals(identifier)) {
						matchingObjects.add(obj);
					}
				}
				break;
			case NAME_REGEX:
				for (DiscoverObject obj : objects) {
					if (obj.getName().matches(identifier)) {
						matchingObjects.add(obj);
					}
				}
				break;
		}
		if (matchingObjects.size() == 0) {
			throw new IOException("Could not find any " + discoverObjectType + " that match identifier " + identifier);
		} else if (matchingObjects.size() > 1) {
			String identifierTypeString = identifierType == DiscoverIdentifierType.ID ? identifierType.toString() : DiscoverIdentifierType.NAME.toString();
			throw new IOException("Found " + matchingObjects.size() + " " + discoverObjectType + " with the same " + identifierTypeString);
		}
		return matchingObjects.get(0);
	}

	public List<DiscoverObject> getSavedSearches(int caseId) throws DiscoverRestException {
		try {
			String query = "query default {\n" +
					"  cases(id: " + caseId + ") {\n" +
					"    savedSearches {\n" +
					"      id\n" +
					"      name\n" +
					"    }\n" +
					"  }\n" +
					"}";
			SavedSearchResponse response = callApi(apiUrl, "POST", new Query(query), new GenericType<SavedSearchResponse>() {});
			return response.getData().getCases().get(0).getSavedSearches();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Resolves one saved search by id, name or regex and returns its name; lookup failures surface
	 * as DiscoverRestException.
	 */
	public String getSavedSearch(int caseId, DiscoverIdentifierType identifierType, String identifier) throws DiscoverRestException {
		try {
			List<DiscoverObject> savedSearches = getSavedSearches(caseId);
			DiscoverObject discoverObject = filterDiscoverObjects(savedSearches, identifierType, identifier, "saved search");
			return discoverObject.getName();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Only production names are requested, not ids.
	 */
	public List<DiscoverObject> getProductions(int caseId) throws DiscoverRestException {
		try {
			String query = "query default {\n" +
					"  cases(id: " + caseId + ") {\n" +
					"    productions {\n" +
					"      name\n" +
					"    }\n" +
					"  }\n" +
					"}";
			ProductionResponse response = callApi(apiUrl, "POST", new Query(query), new GenericType<ProductionResponse>() {});
			return response.getData().getCases().get(0).getProductions();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Resolves one production through filterDiscoverObjects and returns its name.
	 */
	public String getProduction(int caseId, DiscoverIdentifierType identifierType, String identifier) throws DiscoverRestException {
		try {
			List<DiscoverObject> productions = getProductions(caseId);
			DiscoverObject discoverObject = filterDiscoverObjects(productions, identifierType, identifier, "production");
			return discoverObject.getName();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Lists shared binders only, matching the Binder - Shared field used in the search filters.
	 */
	public List<DiscoverObject> getBinders(int caseId) throws DiscoverRestException {
		try {
			String query = "query default {\n" +
					"  cases(id: " + caseId + ") {\n" +
					"    binders(type: Shared){\n" +
					"      id\n" +
					"      name\n" +
					"    }\n" +
					"  }\n" +
					"}";
			BinderResponse response = callApi(apiUrl, "POST", new Query(query), new GenericType<BinderResponse>() {});
			return response.getData().getCases().get(0).getBinders();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * Resolves one shared binder and returns its name; no match or several matches become
	 * DiscoverRestException.
	 */
	public String getBinder(int caseId, DiscoverIdentifierType identifierType, String identifier) throws DiscoverRestException {
		try {
			List<DiscoverObject> binders = getBinders(caseId);
			DiscoverObject discoverObject = filterDiscoverObjects(binders, identifierType, identifier, "binder");
			return discoverObject.getName();
		} catch (IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}

	/**
	 * searchQuery is inserted verbatim as the input object, so it must already be valid GraphQL;
	 * the selection returns only the new run's id.
	 */
	public Query buildDocumentSearchRunRequest(int caseId, String searchQuery) {
		return new Query("mutation default {\n" +
				"  searchRun(\n" +
				"    caseId: " + caseId + "\n" +
				"    input: " + searchQuery + ") {\n" +
				"       id\n" +
				"    }\n" +
				"}");
	}

	/**
	 * start receives the page index exactly as the caller passes it, and fieldsString is the list
	 * built by convertFieldsToQueryString.
	 */
	private Query buildQueryDocumentRequest(int caseId, int searchRunId, int limit, int page, String fieldsString) {
		return new Query("query default {\n" +
				"  cases(id: " + caseId + ") {\n" +
				"    searchResults(id: " + searchRunId + ") {\n" +
				"      count\n" +
				"      documents(scroll: {limit: " + limit + ", start: " + page + "}) {\n" +
				"        id,\n" +
				"        title,\n" +
				"        documentId,\n" +
				"        fields(fields: [" + fieldsString + "]) {\n" +
				"          name\n" +
				"          values {\n" +
				"            value\n" +
				"          }\n" +
				"        }\n" +
				"      }\n" +
				"    }\n" +
				"  }\n" +
				"}");
	}

	/**
	 * Same paging as the field query, but selects only each document's internal id.
	 */
	private Query buildQueryDocumentIdRequest(int caseId, int searchRunId, int limit, int page) {
		return new Query("query default {\n" +
				"  cases(id: " + caseId + ") {\n" +
				"    searchResults(id: " + searchRunId + ") {\n" +
				"      count\n" +
				"      documents(scroll: {limit: " + limit + ", start: " + page + "}) {\n" +
				"        id,\n" +
				"      }\n" +
				"    }\n" +
				"  }\n" +
				"}");
	}

	/**
	 * Fields Custodian and Subject become {name: "Custodian"}, {name: "Subject"} in set iteration
	 * order; an empty set gives an empty list.
	 */
	private String convertFieldsToQueryString(Set<String> fields) {
		List<String> queryStrings = new ArrayList<>();
		for (String field : fields) {
			queryStrings.add("{name: " + gson.toJson(String.valueOf(field)) + "}");
		}
		return String.join(", ", queryStrings);
	}

	/**
	 * A missing key gives the default, and any non-integer value throws NumberFormatException.
	 */
	private Integer getSystemProperty(String key, Integer defaultValue) {
		String property = System.getProperty(key);
		if (property != null) {
			return Integer.parseInt(property);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns the endpoint URL taken from the token at construction.
	 */
	public String getApiUrl() {
		return apiUrl;
	}
}
