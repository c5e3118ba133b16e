/*
 * Sends scripted HTTP calls through a JAX-RS client that WsRsRestClientFactory builds under this
 * object's name with a certificate-fingerprint whitelist. Subclasses supply per-call headers
 * through getHeaders, and callApi picks the media type, dispatches on the verb, buffers and
 * decodes the body, and returns a script Response with flattened headers. Each call writes events
 * to the log channel and, when a log file is configured, appends to that file. On an SSL handshake
 * failure without custom fingerprints, a probe client whose whitelist holds only an invalid
 * fingerprint decides whether a RestSSLException is raised. close releases the client and removes
 * its name from the factory.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.ralravia.automate.utils.api.script.RestException;
import com.ralravia.automate.utils.api.script.RestSSLException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements AutoCloseable so the client registered under this name can be released with
 * try-with-resources; subclasses must implement getHeaders.
 */
public abstract class RestClient implements AutoCloseable {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RestClient.class);
	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * With LONG_OR_DOUBLE, untyped JSON numbers deserialise as Long when integral and Double
	 * otherwise, so "3" becomes 3L and "3.5" becomes 3.5.
	 */
	protected final Gson gson;
	private Client client;
	private String name;
	private Path logFilePath;
	/**
	 * Decides how an SSL handshake failure is reported; the shown code only ever sets it to true,
	 * never back to false.
	 */
	private boolean usingCustomFingerprint;
	private LogChannel logChannel;

	private transient LogHandler logHandler;
	/**
	 * Whitelist handed to the factory; the single-fingerprint setter does not store its set here.
	 */
	private transient Set<String> fingerprints;

	/**
	 * Starts with an empty whitelist, so usingCustomFingerprint stays false until a fingerprint is
	 * supplied.
	 */
	public RestClient(final LogChannel logChannel, final String name) {
		this(logChannel, new HashSet<String>(), name);
	}

	public RestClient(final LogChannel logChannel, final Set<String> fingerprints, final String name) {
		// The prefixed name, e.g. "jira" becomes "call-api-jira", is the key used with the factory
		// and in close.
		this.name = "call-api-" + name;
		this.logChannel = logChannel;
		this.fingerprints = fingerprints;
		// Must run after name and fingerprints are assigned, because initializeClient reads both.
		initializeClient();

		gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
		logHandler = LogHandler.getInstance();
		// Allow restricted request headers to be set
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	private void initializeClient() {
		initializeClient(true);
	}

	/**
	 * The flag is passed straight to the factory; on GeneralSecurityException the error is only
	 * logged and the client field keeps whatever value it had before.
	 */
	private void initializeClient(boolean reuseExistingClient) {
		LOGGER.info("Initializing client " + this.name);
		// An empty set leaves the flag unchanged.
		if (this.fingerprints.size() > 0) {
			usingCustomFingerprint = true;
		}

		try {
			this.client = WsRsRestClientFactory.getClientWithWhitelistValidation(name, fingerprints, true, reuseExistingClient);
		} catch (GeneralSecurityException e) {
			LOGGER.error("Cannot initialize REST client", e);
		}
	}

	/**
	 * Replaces the stored whitelist and rebuilds through the factory with reuse enabled.
	 */
	public void setFingerprints(Set<String> fingerprints) {
		this.fingerprints = fingerprints;
		initializeClient();
	}

	/**
	 * Uses a one-element set without updating the fingerprints field, so a later rebuild in
	 * callApi uses the earlier set.
	 */
	public void setFingerprint(String fingerprint) {
		Set<String> fingerprints = new HashSet<String>();
		fingerprints.add(fingerprint);
		usingCustomFingerprint = true;
		// The current client is closed before the factory is asked for a replacement under the
		// same name.
		try {
			// Destroy old client
			client.close();

			// Initialize new client overwriting existing one with given fingerprint
			client = WsRsRestClientFactory.getClientWithWhitelistValidation(name, fingerprints, true, true);
		} catch (GeneralSecurityException e) {
			LOGGER.error("Cannot initialize REST client", e);
		}
	}

	public void setLogFilePath(Path logFilePath) {
		this.logFilePath = logFilePath;
	}

	public String getName() {
		return name;
	}

	public MultiPartBuilder getMultiPartBuilder() {
		return new MultiPartBuilder();
	}

	/**
	 * Passes MultiPart bodies through and serialises everything else to a JSON string, which is
	 * the form callApi expects for non-multipart bodies.
	 */
	protected Object prepareBody(final Object data) {
		if (data instanceof MultiPart) {
			return data;
		}
		return gson.toJson(data);
	}

	/**
	 * Generic GET to a given URL.
	 *
	 * @param url
	 *            URL
	 * @param headers
	 *            Headers which are either fetched from the <code>getHeaders</code> or from your own implementation of a RestClient
	 * @return the buffered response
	 */
	protected Response getResponse(String url, Map<String, String> headers) throws com.ralravia.automate.utils.api.script.RestException {
		LOGGER.info(Verb.GET + " " + url);
		this.logHandler.addLogEvent(this.logChannel.getPreTimeStampedLogEvent(Verb.GET + " " + url));
		// The empty event acts as a blank spacer line in the channel output.
		this.logHandler.addLogEvent(this.logChannel.getLogEvent(""));

		try {
			Invocation.Builder invocationBuilder = this.client
					.target(url)
					.request(MediaType.APPLICATION_JSON);

			for (final String headerName : headers.keySet()) {
				invocationBuilder = invocationBuilder.header(headerName, headers.get(headerName));
			}

			final File logFile = this.getLogFile();

			if(logFile != null) {
				try {
					FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
					FileUtils.writeStringToFile(logFile, Verb.GET + " " + url + "\n", StandardCharsets.UTF_8, true);
					FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
				} catch (Exception e) {
					LOGGER.warn("Cannot write Call API log", e);
				}
			}

			//get response
			final Response response = invocationBuilder.get();
			// Buffering lets the caller read the entity after this method returns.
			response.bufferEntity();
			LOGGER.info(url + " responded with HTTP/" + response.getStatus());
			this.logHandler.addLogEvent(this.logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
			this.logHandler.addLogEvent(this.logChannel.getSeparator());

			if(logFile != null) {
				try {
					FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
				} catch (Exception e) {
					LOGGER.warn("Cannot write Call API log", e);
				}
			}

			return response;
		} catch (ProcessingException e) {
			// Only handshake failures get special treatment; any other ProcessingException is
			// rethrown unchanged below.
			if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
				if (usingCustomFingerprint) {
					throw new RestSSLException(e.getCause().getMessage());
				}
				// We are not using custom fingerprints so lets prove that the URL is not working because of fingerprints
				Set<String> dummyFingerprints = new HashSet<String>();
				dummyFingerprints.add("dummy-invalid-fingerprint");
				try {
					// Uses a separate name suffix and reuse disabled so the probe does not replace
					// the main client.
					Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(name + "-dummyFingerprint", dummyFingerprints, true, false);
					WebTarget dummyWebTarget = dummyClient.target(url);
					final String dummyMediaType = MediaType.APPLICATION_JSON;
					Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
					Response dummyResponse = dummyInvocationBuilder.get();
					LOGGER.info("Got response code " + dummyResponse.getStatus());
					// If we get to this point in the execution something is really off
				} catch (Exception ex) {
					if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
						throw new RestSSLException(ex.getCause().getMessage());
					}
					// Probe failures that are not handshake errors rethrow the original exception,
					// as does a probe that succeeds.
					throw e;
				}
			}
			throw e;
		} catch (Exception e) {
			// Every non-ProcessingException failure is logged and wrapped in RestException.
			LOGGER.error("Cannot Call API", e);
			throw new com.ralravia.automate.utils.api.script.RestException(e);
		}
	}

	/**
	 * To be implemented getting the necessary headers for making the API calls to the API.
	 * @param verb The HTTP Verb for the call.
	 * @param url The URL to be called.
	 * @param bodyRaw The request body.
	 * @return A Map of key/values of headers to be attached to the call.
	 */
	protected abstract Map<String, String> getHeaders(Verb verb, String url, Object bodyRaw);

	/**
	 * Fetches headers from the subclass first, so getHeaders sees the same verb, URL and body that
	 * are sent.
	 */
	protected com.ralravia.automate.utils.api.script.Response callApi(Verb verb, String url, Object bodyRaw) throws com.ralravia.automate.utils.api.script.RestException {
		final Map<String, String> headers = this.getHeaders(verb, url, bodyRaw);
		return this.callApi(verb, url, bodyRaw, headers);
	}

	protected com.ralravia.automate.utils.api.script.Response callApi(Verb verb, String url, Object bodyRaw, Map<String, String> headers) throws com.ralravia.automate.utils.api.script.RestException {
		LOGGER.info(verb + " " + url + " on " + this.name);
		
		String bodyReadable = "";
		String mediaType = null;

		// Any body that is not a MultiPart is cast to String; this cast sits outside the try, so a
		// non-string body throws ClassCastException unwrapped.
		if (bodyRaw instanceof MultiPart) {
			mediaType = MediaType.MULTIPART_FORM_DATA;
			bodyReadable = "MultiPart Object";
		} else {
			mediaType = MediaType.APPLICATION_JSON;
			bodyReadable = (String) bodyRaw;
		}

		this.logHandler.addLogEvent(this.logChannel.getPreTimeStampedLogEvent(verb + " " + url));
		// A null body is not logged, but the blank spacer is always added.
		if (bodyRaw != null) {
			this.logHandler.addLogEvent(this.logChannel.getLogEvent(bodyReadable));
		}
		this.logHandler.addLogEvent(this.logChannel.getLogEvent(""));

		Response response = null;
		try {
			WebTarget webTarget;
			// An IllegalStateException from target triggers one rebuild with reuse disabled; a
			// second failure falls to the outer catch and becomes RestException.
			try {
				webTarget = this.client.target(url);
			} catch (IllegalStateException e) {
				LOGGER.warn("Client error on " + this.name, e);
				this.initializeClient(false);
				webTarget = this.client.target(url);
			}

			// The entity is built for every verb, but only POST and PUT send it.
			final Entity entity = Entity.entity(bodyRaw, mediaType);
			
			Invocation.Builder invocationBuilder = webTarget.request(mediaType);
			for (final String headerName : headers.keySet()) {
				invocationBuilder = invocationBuilder.header(headerName, headers.get(headerName));
			}

			final File logFile = this.getLogFile();

			if(logFile != null) {
				try {
					FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
					FileUtils.writeStringToFile(logFile, verb + " " + url + "\n", StandardCharsets.UTF_8, true);
					if(entity != null) {
						try {
							// Has its own try so a body that cannot be stringified skips only that
							// part of the file entry.
							FileUtils.writeStringToFile(logFile, entity.getEntity().toString(), StandardCharsets.UTF_8, true);
						} catch (Exception e) {
							LOGGER.warn("Cannot write Call API log entity", e);
						}
					}
					FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
				} catch (Exception e) {
					LOGGER.warn("Cannot write Call API log", e);
				}
			}

			switch (verb) {
			case GET:
				response = invocationBuilder.get();
				break;
			case POST:
				response = invocationBuilder.post(entity);
				break;
			case PUT:
				response = invocationBuilder.put(entity);
				break;
			case DELETE:
				response = invocationBuilder.delete();
				break;
			case HEAD:
				response = invocationBuilder.head();
				break;
			case OPTIONS:
				response = invocationBuilder.options();
				break;
			// Verbs not listed raise IllegalArgumentException, which the outer catch wraps into
			// RestException.
			default:
				throw new IllegalArgumentException("Unsupported verb " + verb);
			}

			response.bufferEntity();
			// Reading as bytes after buffering keeps the raw payload; the text is always decoded
			// as UTF-8 whatever charset the server declares, and the logged length counts
			// characters.
			final byte[] raw = response.readEntity(byte[].class);
			final String stringResponse = new String(raw, StandardCharsets.UTF_8);
			LOGGER.info(url + " responded with HTTP/" + response.getStatus() + " " + stringResponse.length());
			this.logHandler.addLogEvent(this.logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
			this.logHandler.addLogEvent(this.logChannel.getLogEvent(stringResponse + "\n"));
			this.logHandler.addLogEvent(this.logChannel.getSeparator());

			if(logFile != null) {
				try {
					FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
					FileUtils.writeStringToFile(logFile, stringResponse + "\n\n", StandardCharsets.UTF_8, true);
				} catch (Exception e) {
					LOGGER.warn("Cannot write Call API log", e);
				}
			}

			// Multi-valued headers are joined with newlines, so two Set-Cookie values a and b
			// become "a\nb"; a header with no values maps to an empty string.
			final Map<String, String> responseHeaders = new HashMap<>();
			for(final Map.Entry<String, List<Object>> header : response.getHeaders().entrySet()) {
				final List<Object> headerMultivalues = header.getValue();
				final StringBuilder headerFlattenValues = new StringBuilder();
				for(final Object headerMultivalue : headerMultivalues) {
					if(headerFlattenValues.length() > 0) {
						headerFlattenValues.append("\n");
					}
					headerFlattenValues.append(headerMultivalue);
				}
				responseHeaders.put(header.getKey(), headerFlattenValues.toString());
			}

			// The result carries a decoded copy and the byte array, so it stays usable after the
			// finally block closes the response.
			return new com.ralravia.automate.utils.api.script.Response(response.getStatus(), response.getStatusInfo().getReasonPhrase(), stringResponse, raw, responseHeaders, url);
		} catch (ProcessingException e) {
			if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
				if (usingCustomFingerprint) {
					throw new RestSSLException(e.getCause().getMessage());
				}
				// We are not using custom fingerprints so lets prove that the URL is not working because of fingerprints
				Set<String> dummyFingerprints = new HashSet<String>();
				dummyFingerprints.add("dummy-invalid-fingerprint");
				try {
					Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(name + "-dummyFingerprint", dummyFingerprints, true, false);
					WebTarget dummyWebTarget = dummyClient.target(url);
					final String dummyMediaType = MediaType.APPLICATION_JSON;
					Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
					Response dummyResponse = dummyInvocationBuilder.get();
					LOGGER.info("Got response code " + dummyResponse.getStatus());
					// If we get to this point in the execution something is really off
				} catch (Exception ex) {
					if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
						throw new RestSSLException(ex.getCause().getMessage());
					}
					throw e;
				}
			}
			throw e;
		} catch (Exception e) {
			LOGGER.error("Cannot Call API on " + this.name, e);
			throw new com.ralravia.automate.utils.api.script.RestException(e);
		} finally {
			// Runs on success and failure alike; response is still null when sending itself
			// failed.
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Falls back to the automate.scriptrestclient.log system property only while no path is set;
	 * once found it is cached, so later property changes are ignored. Returns null when neither
	 * source gives a path, which skips file logging.
	 */
	private File getLogFile() {
		File logFile = null;
		if(logFilePath == null) {
			String logFileName = System.getProperty("automate.scriptrestclient.log");
			if (logFileName != null) {
				logFilePath = Paths.get(logFileName);
			}
		}
		if (logFilePath != null) {
			logFile = logFilePath.toFile();
		}
		return logFile;
	}

	@Override
	public void close() throws Exception {
		try {
			client.close();
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot close client " + this.name, e);
			}
		}
		WsRsRestClientFactory.remove(this.name);
	}
}
