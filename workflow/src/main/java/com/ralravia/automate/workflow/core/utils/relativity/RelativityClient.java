package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.api.script.RestSSLException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.operations.RelativityView;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.execution.options.relativity.Folder;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AnalyticIndexRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AssociatedResourcePoolType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DocumentField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleSearchResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleSearchResultDeserializer;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExportMetadataType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GenericRelativityApiCallResponse;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingJobStopResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionInfo;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OcrSetStopJobResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValueType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityItemLevelSecurity;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityLoginProfile;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchDetails;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportRunType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceObjectType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmArchive;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmRestore;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.CreateProductionSetRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.ProductionSetDataSource;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetProgress;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RelativityProductionSetStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RunProductionSetActionType;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Generalized connection to Relativity. Handles communication with Relativity API via REST and provides higher level methods to perform actions within Relativity. Uses underlying API
 * implementations to interact with Relativity API.
 */
public abstract class RelativityClient implements AutoCloseable {
	/**
	 * One logger shared by every client; per-request detail also goes to the instance log channel
	 * through logHandler.
	 */
	protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityClient.class);
	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	protected String relativityUrl;
	protected Client client;
	/**
	 * Used to label the underlying REST client and, with a suffix, the temporary client built for
	 * certificate diagnosis.
	 */
	protected String clientName;
	//For backoff start... milliseconds
	private static long BACKOFF_START_MS = 5;
	//Exponent for backoff
	private static long BACKOFF_EXPONENT = 4;
	//Max time in milliseconds for backoff
	private static long BACKOFF_MAX_MS = 60000;
	
	//Cached artifact IDs of workspace folders, keyed by workspace ID and folder path, and by root folder ID for sub-folders.
	protected Map<String, Long> folderPathArtifactIds;
	/**
	 * One semaphore per folder cache key, so concurrent lookups or creations of the same folder
	 * path run one at a time while different paths proceed in parallel. Entries are never removed,
	 * so the map grows with the number of distinct folder paths seen by this client.
	 */
	private Map<String, Semaphore> keyLocks;
	protected Gson gson;
	//Relativity connection information and user credentials
	protected RelativityService relativityService;
	protected RelativityUserCredential userCredential;
	/**
	 * Set only when the caller supplied at least one fingerprint. When true, a TLS handshake
	 * failure is reported straight away as a certificate error, without the extra probe with a
	 * deliberately invalid fingerprint.
	 */
	private boolean usingCustomFingerprint = false;
	
	/**
	 * Cache of objects retrieved from Relativity, cleared when the client is closed.
	 */
	protected final CachedObjectMap<Object> cachedObjects;
	
	/**
	 * Receives request and response text for each API call. callApi dereferences it without a null
	 * check, so every instance needs a non-null channel before the first request.
	 */
	private LogChannel logChannel;
	private transient LogHandler logHandler;
	
	/**
	 * Filled lazily by getInstanceId and then reused for the life of the client.
	 */
	protected String computedInstanceId;

	//region Client Factories

	/**
	 * Generates a new Relativity client for a known endpoint but with no name.
	 *
	 * @param relativityService Connection information for Relativity
	 * @param userCredential    User credentials to connect to Relativity with
	 * @param whitelistedCertFingerprints Any custom certificate fingerprint required for the client to connect.
	 * @param logChannel Log channel to write events to
	 * @return {@code RelativityClient} for the REST version configured in the service
	 */
	public static RelativityClient getInstance(RelativityService relativityService, RelativityUserCredential userCredential, LogChannel logChannel,
	                                           Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
		// Passes a null name so the constructor builds a default name from the service and
		// credential.
		return getInstance(relativityService, userCredential, null, logChannel, whitelistedCertFingerprints);
	}

	/**
	 * Generates a new Relativity client for a known endpoint.
	 *
	 * @param relativityService Connection information for Relativity
	 * @param userCredential    User credentials to connect to Relativity with
	 * @param clientName        Name of client - useful for identifying in logs
	 * @param whitelistedCertFingerprints Any custom certificate fingerprint required for the client to connect.
	 * @param logChannel Log channel to write events to
	 * @return {@code RelativityClient} for the REST version configured in the service
	 */
	public static RelativityClient getInstance(RelativityService relativityService, RelativityUserCredential userCredential, String clientName,
	                                           LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
		// The REST version configured on the service selects the concrete client. A version
		// without a case here fails fast with IllegalArgumentException instead of returning a
		// client that cannot talk to that server.
		switch (relativityService.getRelativityRestVersion()) {
			case RSAPI:
				// RSAPI maps to the RSAPI client.
				return new RelativityRsapiClient(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);

			case REST_V1:
				// REST_V1 maps to the class whose name carries 12.
				return new Relativity12RestV1Client(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);

			case REST_SERVER_2021:
				// REST_SERVER_2021 maps to the class whose name carries 11, so the numbers in the
				// class names do not follow the order of the enum constants.
				return new Relativity11RestV1Client(relativityService, userCredential, clientName, logChannel, whitelistedCertFingerprints);

			default:
				throw new IllegalArgumentException("Unsupported REST type " + relativityService.getRelativityRestVersion());
		}
	}

	/**
	 * Generates a new Relativity client for a known endpoint.
	 *
	 * @param restVersion        REST API version of Relativity
	 * @param endpointType       Protocol to use when communicating with Relativity
	 * @param hostname           Hostname / IP of Relativity
	 * @param username           Username to use when connecting to Relativity API
	 * @param password           Password of Relativity user, or token when using OIDC authorization code
	 * @param whitelistedCertFingerprints Any custom certificate fingerprint required for the client to connect.
	 * @param logChannel Log channel to write events to
	 * @param authenticationMethod Method used to authenticate with Relativity
	 * @return Instance of {@code RelativityClient} for the requested REST version
	 */
	public static RelativityClient getInstance(RelativityRestVersion restVersion, EndpointType endpointType, String hostname, String username, String password,
	                                           Set<String> whitelistedCertFingerprints, LogChannel logChannel, ThirdPartyAuthenticationMethod authenticationMethod) throws GeneralSecurityException {
		// Builds throwaway connection and credential objects from plain values, so callers without
		// stored service records can still get a client.
		RelativityService relativityService = new RelativityService();
		relativityService.setHostname(hostname);
		relativityService.setEndpointType(endpointType);
		relativityService.setRelativityRestVersion(restVersion);
		// The same fingerprint set is stored on the service and also passed on to the constructor
		// below, which uses it to decide whether custom certificate validation is in effect.
		relativityService.setWhitelistedCertFingerprints(whitelistedCertFingerprints);

		RelativityUserCredential userCredential = new RelativityUserCredential();
		userCredential.setUsername(username);

		// The single secret argument is routed by authentication method. With
		// OIDC_AUTHORIZATION_CODE it becomes the bearer token and the password stays unset. With
		// any other method, null included, the method falls back to USERNAME_PASSWORD and the
		// value is stored as the password.
		if (authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE) {
			relativityService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE);
			userCredential.setToken(password);
		}
		else {
			relativityService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
			userCredential.setPassword(password);
		}

		// Rereads the back-off system properties. The constructor reads them again, so a value
		// changed between the two calls is the one that takes effect.
		setBackOffProperties();
		return getInstance(relativityService, userCredential, logChannel, whitelistedCertFingerprints);
	}

	//endregion

	//region Constructors
	/**
	 * Constructor client for {@link RelativityClient}
	 *
	 * @param relativityService Relativity connection information
	 * @param userCredential    User credentials to connect to Relativity API with
	 * @param clientName        Name of client - useful for identifying in logs
	 * @param logChannel Log channel to write events to
	 * @param whitelistedCertFingerprints Any custom certificate fingerprint required for the client to connect.
	 * @throws GeneralSecurityException if the client cannot be created.
	 */
	public RelativityClient(RelativityService relativityService, RelativityUserCredential userCredential, String clientName, LogChannel
			logChannel, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
		// Must run first because it fills relativityUrl from the endpoint type and hostname, and
		// every later request builds its absolute URL from that field.
		setRelativityService(relativityService);
		// The back-off settings are static, so constructing any client rereads the system
		// properties and updates them for every existing client in the JVM.
		setBackOffProperties();
		this.userCredential = userCredential;
		this.logHandler = LogHandler.getInstance();
		this.logChannel = logChannel;
		ClientConfig clientConfig = new ClientConfig();
		//Allows sending a body with DELETE requests, which Jersey otherwise rejects as non-compliant.
		clientConfig.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);

		// A null or empty name is replaced by a generated one. Example: service id "S1", user id
		// "U7" and scope USER give "relativity-client: S1U7USER". If either id is missing,
		// hostname and username are used instead, for example "relativity-client:
		// rel.example.orgjdoe".
		if (clientName == null || clientName.isEmpty()) {
			clientName = "relativity-client: ";

			if (relativityService.getId() != null && userCredential.getUserId() != null) {
				// Requires a non-null authentication scope whenever both ids are present, because
				// name() is called on it directly.
				clientName += relativityService.getId() + userCredential.getUserId() + relativityService.getAuthenticationScope().name();
			}
			else {
				clientName += relativityService.getHostname() + userCredential.getUsername();
			}
		}

		this.clientName = clientName;
		//Set up REST client for API calls
		this.client = WsRsRestClientFactory.getClientWithWhitelistValidation(this.clientName, whitelistedCertFingerprints, false, clientConfig, true);
		// An empty set counts the same as no set: custom validation is considered off.
		if (whitelistedCertFingerprints != null && !whitelistedCertFingerprints.isEmpty()) {
			usingCustomFingerprint = true;
		}

		// Concurrent maps, because folder lookups from several threads share this client and both
		// caches are read and written outside any single lock.
		keyLocks = new ConcurrentHashMap<>();
		folderPathArtifactIds = new ConcurrentHashMap<>();
		cachedObjects = new CachedObjectMap<>();
		// serializeNulls makes request bodies logged through gson show null fields explicitly. The
		// registered deserializer controls how EligibleSearchResult is read. Both settings affect
		// every gson use in this class, including how error bodies are parsed into
		// RelativityError.
		gson = new GsonBuilder()
				.registerTypeAdapter(EligibleSearchResult.class, new EligibleSearchResultDeserializer())
				.serializeNulls()
				.create();
	}

	public void setRelativityService(RelativityService relativityService) {
		this.relativityService = relativityService;
		if (relativityService.getEndpointType() == EndpointType.HTTP) {
			relativityUrl = "http://";
		}
		else {
			relativityUrl = "https://";
		}

		relativityUrl += relativityService.getHostname();
	}

	//endregion

	//region Interface

	/**
	 * Used to get the Name from a Value of another field in an ArtifactDTO
	 *
	 * @param objectType Relativity artifact type ID (or keyword under {@link Relativity10Artifacts})
	 * @param propertyName Name of the proeprty
	 * @return A value representing a binary flag (0 or 1), a boolean (false or true) or a boolean ? ("Checked" or
	 *         "Not checked")
	 * @throws IOException if not able to query Relativity API
	 */
	public abstract String getProperty(String objectType, String propertyName) throws IOException;

	/**
	 * Gets the field name ID
	 *
	 * @param objectType name of the object type under RelativityArtifactTypes
	 * @param fieldName The field name to get the ID from
	 * @return {@link String} The String value of the ID of the field
	 * @throws IOException if not able to query Relativity API or there is no match for the field name that was queried on
	 */
	public abstract String getFieldId(String objectType, String fieldName) throws IOException;

	/**
	 * The field name of the field ID
	 *
	 * @param objectType name of the object type under RelativityArtifactTypes
	 * @param fieldId the field ID to get the field name of
	 * @param displayNameRetrieval true if the value should be the display name rather than the field name, false for
	 *                             field name
	 * @return {@link String} the field name
	 * @throws IOException if not able to query Relativity API or there is no match for the field name
	 */
	public abstract String getFieldName(String objectType, String fieldId, boolean displayNameRetrieval) throws IOException;

	/**
	 * Provides Relativity version
	 *
	 * @return version
	 * @throws IOException if not able to query Relativity API
	 */
	public abstract String getVersion() throws IOException;
	
	/**
	 * Provides an instance ID that detects matching on where Relativity is installed rather than the unique instance.
	 * @return instance ID
	 * @throws IOException if not able to query Relativity API
	 */
	public String getInstanceId() throws IOException {
		// Computed once and cached, so later calls make no further lookups even if a subclass
		// overrides getGenericInstanceId to query the server.
		if (computedInstanceId == null) {
			//The generic version is not unique, but instead identifies that Relativity is installed in the same place.
			computedInstanceId = getGenericInstanceId();
		}
		
		return computedInstanceId;
	}

	//endregion

	//region Implemented

	/**
	 * Provides an instance ID that detects matching on where Relativity is installed rather than the unique instance.
	 * @return hostname of the Relativity URL, or the URL itself if it cannot be parsed
	 */
	public String getGenericInstanceId(){
		// The instance id is the host part of the base URL. Two clients pointed at the same host
		// with different schemes therefore report the same id.
		try {
			return FormattingUtils.getHostnameFromUrl(this.relativityUrl);
		} catch (URISyntaxException e) {
			// If the URL cannot be parsed, the whole base URL is used as the id rather than
			// failing, so callers always get a non-null value.
			return this.relativityUrl;
		}
	}

	/**
	 * Clears the object cache before closing the REST client. Failures while closing are logged
	 * only at debug level and never thrown, so close() is safe to call from try-with-resources
	 * cleanup. The folder id cache and key locks are not cleared here.
	 */
	@Override
	public void close() {
		//Free up any cached objects.
		cachedObjects.clear();

		try {
			if (client != null) {
				client.close();
			}
		}
		catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Unable to close client", e);
			}
		}
	}

	/**
	 * Encodes text for use within query.
	 *
	 * @param text Text to encode for queries
	 * @return Java-escaped String with single quotes escaped
	 */
	protected String encodeForQuery(String text) {
		// Order matters. escapeJava runs first, doubling backslashes and escaping double quotes
		// and control characters; the single quotes are escaped afterwards so the backslashes
		// added here are not doubled again. Example: O'Brien\x becomes O\'Brien\\x. A null text
		// passes through escapeJava as null and then fails on replace.
		String result = text;
		result = StringEscapeUtils.escapeJava(result);
		result = result.replace("'", "\\'");
		return result;
	}

	/**
	 * Each of the three settings is optional and parsed on its own. A missing or non-numeric value
	 * leaves the current value, either the default or the last good one, in place. Defaults are
	 * start 5 ms, factor 4 and cap 60000 ms.
	 */
	private static void setBackOffProperties() {
		// Initial delay in milliseconds. It is multiplied before the first sleep, so the first
		// wait is start times factor, not start itself.
		String start = System.getProperty("automate.relativity.back_off.start");
		if (start != null) {
			try {
				BACKOFF_START_MS = Long.parseLong(start);
			}
			catch (NumberFormatException e) {
				
			}
		}

		// Multiplier applied on each connection reset. A value of 1 or less stops the delay from
		// growing, and zero or a negative value keeps it at or below the cap, so the cap never
		// ends the retries.
		String exponent = System.getProperty("automate.relativity.back_off.exponent");
		if (exponent != null) {
			try {
				BACKOFF_EXPONENT = Long.parseLong(exponent);
			}
			catch (NumberFormatException e) {

			}
		}

		// Once the next delay would exceed this cap, the request is abandoned instead of slept on.
		// With the defaults the waits are 20, 80, 320, 1280, 5120 and 20480 ms; the next would be
		// 81920 ms, so the seventh consecutive reset aborts after about 27 seconds of waiting.
		String max = System.getProperty("automate.relativity.back_off.max");
		if (max != null) {
			try {
				BACKOFF_MAX_MS = Long.parseLong(max);
			}
			catch (NumberFormatException e) {

			}
		}
	}

	/**
	 * Calls Relativity API allowing return type to be specified. Used for requests that include a body in the request.
	 * @param location The URL to query for data
	 * @param method Type of API call to make
	 * @param requestData Content to send in the request body
	 * @param entityType Type of data to return
	 * @param <ResponseType> Return type of value
	 * @return Value from REST API representing type specified
	 * @throws IOException if the request fails
	 */
	protected <ResponseType, RequestType> ResponseType callApi (String location, String method, RequestType requestData, GenericType<ResponseType> entityType) throws IOException{
		// Defaults to a body that still has to be serialized to JSON.
		return callApi(location, method, requestData, entityType, false);
	}

	/**
	 * Calls Relativity API allowing return type to be specified. Used for requests that include a body in the request.
	 * 
	 * @param location The URL to query for data
	 * @param method Type of API call to make
	 * @param requestData Content to send in the request body
	 * @param entityType Type of data to return
	 * @param dataIsSerialized is the data already serialized to the correct format
	 * @param <ResponseType> Return type of value
	 * @return Value from REST API representing type specified
	 * @throws IOException if the request fails
	 */
	protected <ResponseType, RequestType> ResponseType callApi (String location, String method, RequestType requestData, GenericType<ResponseType> entityType, boolean dataIsSerialized) throws IOException {
		// The request body is written to the log channel through gson before sending, so anything
		// in the body, credentials included, appears in that log.
		LOGGER.info(method + " "  + getAbsoluteUrl(location));
		logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " "  + getAbsoluteUrl(location)));
		logHandler.addLogEvent(logChannel.getLogEvent(gson.toJson(requestData) + "\n"));
		Response response = null;

		// The back-off is per call. Each new request starts again from the configured start value,
		// while retries inside the loop keep growing it.
		long backOffMs = BACKOFF_START_MS;
		// Loops only to retry after a connection reset. Every other outcome either returns or
		// throws out of the loop.
		while (true) {
			try {
				// The extra file log is switched on by a system property and read on every
				// attempt, so it can be turned on or off while the program runs. Writes append,
				// and a write failure only produces a warning and never fails the request.
				String logFileName = System.getProperty("automate.relativity.log");
				File logFile = null;
				if (logFileName != null) {
					logFile = new File(logFileName);
				}

				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, method + " " + location + "\n", StandardCharsets.UTF_8, true);
						if (dataIsSerialized) {
							// With pre-serialized data the raw string is written as it is.
							// Otherwise the object is serialized here a second time for the file,
							// separately from the request body.
							FileUtils.writeStringToFile(logFile, requestData.toString(), StandardCharsets.UTF_8, true);
						} else {
							FileUtils.writeStringToFile(logFile, SerializationUtils.toJson(requestData, false), StandardCharsets.UTF_8, true);
						}
						FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Relativity log", e);
					}
				}
				// Built again on each attempt, so the authorization header reflects the current
				// credential values at the time of each retry.
				Invocation.Builder invocationBuilder = createInvocationBuilder(location);

				// Only POST, PUT and DELETE can carry a body here. Any other verb throws
				// NotImplementedException, which the generic catch turns into an IOException.
				switch (method) {
					case "POST": {
						// A pre-serialized body is sent exactly as given. Otherwise it is
						// converted to a JSON string first, so the entity is always sent as
						// application/json.
						if (dataIsSerialized) {
							response = invocationBuilder.post(Entity.entity(requestData, MediaType.APPLICATION_JSON));
						} else {
							response = invocationBuilder.post(Entity.entity(SerializationUtils.toJson(requestData, false), MediaType.APPLICATION_JSON));
						}
						break;
					}
					case "PUT": {
						if (dataIsSerialized) {
							response = invocationBuilder.put(Entity.entity(requestData, MediaType.APPLICATION_JSON));
						} else {
							response = invocationBuilder.put(Entity.entity(SerializationUtils.toJson(requestData, false), MediaType.APPLICATION_JSON));
						}
						break;
					}
					case "DELETE": {
						if (dataIsSerialized) {
							// DELETE with a body goes through method() because delete() takes no
							// entity. This depends on the compliance validation being turned off
							// in the constructor.
							response = invocationBuilder.method("DELETE", Entity.entity(requestData, MediaType.APPLICATION_JSON));
						} else {
							response = invocationBuilder.method("DELETE", Entity.entity(SerializationUtils.toJson(requestData, false), MediaType.APPLICATION_JSON));
						}
						break;
					}
					default: {
						throw new NotImplementedException("Method " + method + " not implemented in server API with body");
					}
				}
				logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));

				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Realtivity log", e);
					}
				}
				// A redirect with a Location header is reported as an error naming the target
				// instead of being followed. A 301 or 302 without a Location header falls through
				// to the general non-success branch.
				if (response.getStatus() == 301 || response.getStatus() == 302) {
					if (response.getHeaderString(HttpHeaders.LOCATION) != null) {
						logHandler.addLogEvent(logChannel.getLogEvent(response.readEntity(String.class) + "\n"));
						logHandler.addLogEvent(logChannel.getSeparator());
						throw new IOException("HTTP/" + response.getStatus() + "\n\n" + iu.getFormattedString("RelativityClient.Error.Redirected", response.getHeaderString(HttpHeaders.LOCATION)));
					}
				}

				//Handle bad authentication errors
				if (response.getStatus() == 401) {
					// 401 and 403 raise NotAuthorizedException. This is not an IOException and not
					// caught by the ProcessingException handler below, so the generic handler
					// converts it into an IOException that keeps only the message text.
					logHandler.addLogEvent(logChannel.getLogEvent(response.readEntity(String.class) + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					throw new NotAuthorizedException(iu.getString("RelativityClient.Error.Unauthorized"));
				}

				if (response.getStatus() == 403) {
					logHandler.addLogEvent(logChannel.getLogEvent(response.readEntity(String.class) + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					throw new NotAuthorizedException(iu.getString("RelativityClient.Error.Forbidden"));
				}

				//Handle location not found
				if (response.getStatus() == 404) {
					// A 404 message includes the absolute URL so the log shows which endpoint path
					// was wrong.
					logHandler.addLogEvent(logChannel.getLogEvent(response.readEntity(String.class) + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					throw new IOException(iu.getFormattedString("RelativityClient.Error.NotFound", "HTTP/404", getAbsoluteUrl(location)));
				}

				//HTTP 200 (OK), 201 and 202 responses
				if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 202) {
					// Attempt to read data
					if (entityType.getRawType().equals(GenericRelativityApiCallResponse.class)) {
						// When the caller asks for GenericRelativityApiCallResponse, the status
						// code, headers and raw body are returned without any JSON parsing. The
						// check uses the raw type, so generic parameters make no difference.
						GenericRelativityApiCallResponse call = new GenericRelativityApiCallResponse();
						call.setCode(response.getStatus());
						call.setHeaders(response.getHeaders());
						call.setData(response.readEntity(String.class));
						logHandler.addLogEvent(logChannel.getLogEvent(call.getData() + "\n"));
						logHandler.addLogEvent(logChannel.getSeparator());
						if (logFile != null) {
							try {
								FileUtils.writeStringToFile(logFile, call.getData(), StandardCharsets.UTF_8, true);
								FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
							} catch (Exception e) {
								LOGGER.warn("Cannot write Relativity log", e);
							}
						}
						// The cast is unchecked, but safe because the raw type was just matched.
						return (ResponseType) call;
					} else {
						ResponseType responseData;

						// Binary responses are read as bytes and not echoed to the log channel;
						// only a blank line and a separator are written.
						if (entityType.getType().equals(byte[].class)) {
							responseData = (ResponseType) response.readEntity(byte[].class);
							logHandler.addLogEvent(logChannel.getLogEvent("\n"));
							logHandler.addLogEvent(logChannel.getSeparator());
						} else {
							String stringResponse = response.readEntity(String.class);
							logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
							logHandler.addLogEvent(logChannel.getSeparator());
							// String responses are returned verbatim. Any other type is parsed
							// from JSON into the raw type, so generic element types of collections
							// are not preserved by this step.
							if (entityType.getType().equals(String.class)) {
								responseData = (ResponseType) stringResponse;
							} else {
								responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getType());
							}
						}

						if (logFile != null) {
							try {
								// Calls toString() on the parsed result, so a null from parsing an
								// empty body would throw here, inside the try and only when file
								// logging is on.
								FileUtils.writeStringToFile(logFile, responseData.toString(), StandardCharsets.UTF_8, true);
								FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
							} catch (Exception e) {
								LOGGER.warn("Cannot write Relativity log", e);
							}
						}

						return responseData;
					}

				} else {
					// Buffered so the body can be read as a string and still stay available while
					// the error is handled.
					response.bufferEntity();
					String stringResponse = response.readEntity(String.class);
					logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					LOGGER.error(method + ": " + location + "\nBody: " + gson.toJson(requestData));
					LOGGER.error(getAbsoluteUrl(location) + " responded with HTTP/" + response.getStatus() + " " + stringResponse);

					if (logFile != null) {
						try {
							FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
							FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
						} catch (Exception e) {
							LOGGER.warn("Cannot write Relativity log", e);
						}
					}

					// Deserialize entity
					RelativityError relativityError = null;
					// Parsing the error body is best effort. Non-JSON bodies such as HTML error
					// pages are ignored, and the code falls back to an IOException carrying the
					// raw text.
					try {
						relativityError = gson.fromJson(stringResponse, RelativityError.class);
					}
					catch (Exception e) {}
					// A RelativityRestException is raised only when the body has a non-empty
					// message field. A JSON body without one is treated the same as an unreadable
					// body.
					if (relativityError != null && relativityError.getMessage() != null && relativityError.getMessage().length() > 0) {
						throw new RelativityRestException(relativityError);
					}

					// If unable to read/understand entity, return HTTP request HTTP status code and raw content
					throw new IOException("HTTP/" + response.getStatus() + "\n\n" + stringResponse);
				}
			}
			catch (SocketException e) {
				// Only a SocketException whose message contains "Connection reset" is retried.
				// Other socket errors are rethrown without a retry. A SocketException without a
				// message would throw NullPointerException here.
				if (e.getMessage().contains("Connection reset")) {
					backOffMs = backOffAfterConnectionReset(backOffMs, e);
					continue;
				}
				throw e;
			}
			catch (RelativityRestException e) {
				throw e;
			}
			catch (ProcessingException e) {
				// A connection reset arrives wrapped in a ProcessingException and is retried with
				// the same growing delay and cap as a bare SocketException.
				if (e.getCause() instanceof SocketException && e.getCause().getMessage() != null && e.getCause().getMessage().contains("Connection reset")) {
					backOffMs = backOffAfterConnectionReset(backOffMs, e);
					continue;
				}
				// Only a handshake failure gets the certificate diagnosis below. Other processing
				// errors are rethrown as they are.
				if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
					// With custom fingerprints configured, a handshake failure is attributed to
					// certificate validation straight away.
					if (usingCustomFingerprint) {
						throw new RestSSLException(e.getCause().getMessage());
					}

					//See if fingerprint validation failed by using a dummy fingerprint
					Set<String> dummyFingerprints = new HashSet<>();
					dummyFingerprints.add("dummy-invalid-fingerprint");
					try {
						Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName + "-dummyFingerprint", dummyFingerprints, true);
						WebTarget dummyWebTarget = dummyClient.target(getAbsoluteUrl(location));
						String dummyMediaType = MediaType.APPLICATION_JSON;
						Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);

						// A plain GET without credentials; only whether the handshake succeeds
						// matters, so the status is just logged.
						Response dummyResponse = dummyInvocationBuilder.get();
						LOGGER.info("Got response code " + dummyResponse.getStatus());
					}
					catch (Exception ex) {
						if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
							throw new RestSSLException(ex.getCause().getMessage());
						}

						//We didn't get the expected cert handshake failure, this must be something else
						throw e;
					}
				}

				// Also reached when the probe succeeded: the original error is rethrown unchanged.
				throw e;
			}
			catch (Exception e) {
				LOGGER.error("Cannot query Relativity API", e);
				throw new IOException(e.getMessage());
			}
			finally {
				// Runs on every attempt, including one that is about to be retried, so each
				// response is closed before the next request. Since the variable is not reset, a
				// response left from an earlier attempt may be closed again.
				if (response != null) {
					response.close();
				}
			}
		}
	}

	/**
	 * Writes a time-stamped separator to the log channel.
	 */
	private void logSeparator() {
		logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("\n---\n"));
	}

	/**
	 * Calls Relativity API allowing return type to be specified. Used for requests that do not include a body in the request.
	 * @param location The URL to query for data including query parameters
	 * @param method Type of API call to make
	 * @param entityType Type of data to return
	 * @param <ResponseType> Return type of value
	 * @return Value from REST API representing type specified
	 * @throws IOException if the request fails
	 */
	protected <ResponseType> ResponseType callApi (String location, String method, GenericType<ResponseType> entityType) throws IOException {
		// Perform request
		LOGGER.info(method + " "  + getAbsoluteUrl(location));
		// The bodiless variant logs no request body and supports only GET and DELETE.
		logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " "  + getAbsoluteUrl(location) + "\n"));
		Response response = null;

		// Same per-call back-off as the body-carrying variant: starts at the configured value and
		// grows only across retries within this call.
		long backOffMs = BACKOFF_START_MS;
		while (true) {
			try {
				String logFileName = System.getProperty("automate.relativity.log");
				File logFile = null;
				if (logFileName != null) {
					logFile = new File(logFileName);
				}

				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, method + " " + location + "\n", StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Relativity log", e);
					}
				}

				Invocation.Builder invocationBuilder = createInvocationBuilder(location);

				// Any verb other than GET or DELETE throws NotImplementedException, which surfaces
				// as an IOException.
				switch (method) {
					case "GET": {
						response = invocationBuilder.get();
						break;
					}
					case "DELETE": {
						response = invocationBuilder.delete();
						break;
					}
					default: {
						throw new NotImplementedException("Method " + method + " not implemented in server API without body");
					}
				}

				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
					} catch (Exception e) {
						LOGGER.warn("Cannot write Realtivity log", e);
					}
				}
				logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));

				//Handle bad authentication errors
				if (response.getStatus() == 401) {
					logHandler.addLogEvent(logChannel.getLogEvent(response.readEntity(String.class) + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					throw new NotAuthorizedException(iu.getString("RelativityClient.Error.Unauthorized"));
				}

				if (response.getStatus() == 403) {
					logHandler.addLogEvent(logChannel.getLogEvent(response.readEntity(String.class) + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					throw new NotAuthorizedException(iu.getString("RelativityClient.Error.Forbidden"));
				}

				//Handle location not found
				if (response.getStatus() == 404) {
					logHandler.addLogEvent(logChannel.getLogEvent(response.readEntity(String.class) + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					throw new IOException(iu.getFormattedString("RelativityClient.Error.NotFound", "HTTP/404", getAbsoluteUrl(location)));
				}

				//HTTP 200 (OK), 201 and 202 responses
				if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 202) {
					// Attempt to read data
					if (entityType.getRawType().equals(GenericRelativityApiCallResponse.class)) {
						GenericRelativityApiCallResponse call = new GenericRelativityApiCallResponse();
						call.setCode(response.getStatus());
						call.setHeaders(response.getHeaders());
						call.setData(response.readEntity(String.class));
						logHandler.addLogEvent(logChannel.getLogEvent(call.getData() + "\n"));
						logHandler.addLogEvent(logChannel.getSeparator());
						if (logFile != null) {
							try {
								FileUtils.writeStringToFile(logFile, call.getData(), StandardCharsets.UTF_8, true);
								FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
							} catch (Exception e) {
								LOGGER.warn("Cannot write Relativity log", e);
							}
						}
						return (ResponseType) call;
					} else {
						// Bodiless requests have no byte[] branch, so binary content is read as a
						// String.
						String stringResponse = response.readEntity(String.class);
						logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
						logHandler.addLogEvent(logChannel.getSeparator());
						ResponseType responseData;
						if (entityType.getType().equals(String.class)) {
							responseData = (ResponseType) stringResponse;
						} else {
							responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
						}

						if (logFile != null) {
							try {
								FileUtils.writeStringToFile(logFile, responseData.toString(), StandardCharsets.UTF_8, true);
								FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
							} catch (Exception e) {
								LOGGER.warn("Cannot write Relativity log", e);
							}
						}

						return responseData;
					}

				} else {
					response.bufferEntity();
					String stringResponse = response.readEntity(String.class);
					LOGGER.error(method + ": " + location);
					LOGGER.error(getAbsoluteUrl(location) + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
					logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));
					logHandler.addLogEvent(logChannel.getSeparator());
					if (logFile != null) {
						try {
							FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
							FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
						} catch (Exception e) {
							LOGGER.warn("Cannot write Relativity log", e);
						}
					}

					// Deserialize entity
					RelativityError relativityError = gson.fromJson(stringResponse, RelativityError.class);
					if (relativityError != null && relativityError.getMessage() != null && relativityError.getMessage().length() > 0) {
						throw new RelativityRestException(relativityError);
					}

					// If unable to read/understand entity, return HTTP request HTTP status code and raw content
					throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
				}
			}
			catch (SocketException e) {
				// Same retry rule as the body-carrying variant: only connection resets are
				// retried, with the same growing delay and cap.
				if (e.getMessage().contains("Connection reset")) {
					backOffMs = backOffAfterConnectionReset(backOffMs, e);
					continue;
				}
				throw e;
			}
			catch (RelativityRestException e) {
				throw e;
			}
			catch (ProcessingException e) {
				// Same retry of a wrapped connection reset as the body-carrying variant.
				if (e.getCause() instanceof SocketException && e.getCause().getMessage() != null && e.getCause().getMessage().contains("Connection reset")) {
					backOffMs = backOffAfterConnectionReset(backOffMs, e);
					continue;
				}
				// Same certificate diagnosis as the body-carrying variant.
				if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
					if (usingCustomFingerprint) {
						throw new RestSSLException(e.getCause().getMessage());
					}

					//See if fingerprint validation failed by using a dummy fingerprint
					Set<String> dummyFingerprints = new HashSet<>();
					dummyFingerprints.add("dummy-invalid-fingerprint");
					try {
						Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName + "-dummyFingerprint", dummyFingerprints, true);
						WebTarget dummyWebTarget = dummyClient.target(getAbsoluteUrl(location));
						String dummyMediaType = MediaType.APPLICATION_JSON;
						Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);

						Response dummyResponse = dummyInvocationBuilder.get();
						LOGGER.info("Got response code " + dummyResponse.getStatus());
					}
					catch (Exception ex) {
						if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
							throw new RestSSLException(ex.getCause().getMessage());
						}

						//We didn't get the expected cert handshake failure, this must be something else
						throw e;
					}
				}

				throw e;
			}
			catch (Exception e) {
				LOGGER.error("Cannot query Relativity API", e);
				throw new IOException(e.getMessage());
			}
			finally {
				// Closes the response after every attempt, including ones that are retried.
				if (response != null) {
					response.close();
				}
			}
		}
	}
	
	/**
	 * Waits before a request is retried after a connection reset, and returns the delay used.
	 * The delay grows before it is checked against the cap, so the start value alone is never
	 * used as a wait. See the worked example at the back-off setup.
	 */
	private static long backOffAfterConnectionReset(long backOffMs, Exception e) throws IOException {
		backOffMs *= BACKOFF_EXPONENT;
		if (backOffMs > BACKOFF_MAX_MS) {
			LOGGER.error("Relativity request aborted due to repeated Connection reset errors", e);
			throw new IOException("Relativity request aborted due to repeated Connection reset errors", e);
		}
		LOGGER.info("Received connection reset, Backing off " + backOffMs);
		try {
			Thread.sleep(backOffMs);
		}
		catch (InterruptedException ex) {
		}
		return backOffMs;
	}

	/**
	 * Generates an absolute URL to the endpoint.
	 *
	 * @param location Path to the resource
	 * @return URL Fully qualified URL to provided path with a relative path.
	 */
	private String getAbsoluteUrl(String location) {
		// Check to see if merged endpoint would be missing a separator
		if ((relativityUrl.endsWith("/")) || (location.startsWith("/"))) {
			return relativityUrl + location;
		}
		// Merged endpoint needs a single separator added
		else {
			return relativityUrl + "/" + location;
		}
	}

	/**
	 * Creates an HTTP invocation builder.
	 *
	 * @param location Path to the resource
	 * @return {@code Invocation.Builder} to submit API requests
	 */
	private Invocation.Builder createInvocationBuilder(String location) {
		// Every request sends an empty x-csrf-header, and always asks for a JSON response.
		Invocation.Builder invocationBuilder = client.target(getAbsoluteUrl(location))
				.request(new String[] { MediaType.APPLICATION_JSON })
				.header("x-csrf-header", "");

		// OIDC sends the stored token as a Bearer header. Every other method, including
		// USERNAME_PASSWORD, sends Basic authentication built from username:password encoded as
		// UTF-8 Base64. Example: "u" and "p" give "Basic dTpw". A null password is encoded as the
		// text "null".
		switch (relativityService.getAuthenticationMethod()) {
			case OIDC_AUTHORIZATION_CODE: {
				invocationBuilder.header(HttpHeaders.AUTHORIZATION, "Bearer " + userCredential.getToken());
				break;
			}

			default: {
				String basicAuthCredentials = Base64.getEncoder().encodeToString((userCredential.getUsername() + ":" +
						userCredential.getPassword()).getBytes(StandardCharsets.UTF_8));
				invocationBuilder.header(HttpHeaders.AUTHORIZATION, "Basic " + basicAuthCredentials);
			}
		}

		return invocationBuilder;
	}

	//endregion

	//region Folder Methods

	/**
	 * Get's a workspace's artifact ID
	 *
	 * @param workspaceName Name of Relativity workspace
	 * @return Number associated with workspace name
	 * @throws IOException if the workspace ID cannot be retrieved
	 */
	public abstract long getWorkspaceArtifactId(String workspaceName) throws IOException;

	/**
	 * Get's a workspace's name
	 *
	 * @param workspaceArtifactId the workspace artifact id to get the name for
	 * @return String value of workspace name
	 * @throws IOException IOException if the workspace name cannot be retrieved
	 */
	public abstract String getWorkspaceName(Long workspaceArtifactId) throws IOException;

	/**
	 * Cache key for a folder path under a workspace. Example: workspace 1234 with ["A","B"] gives
	 * "1234/A/B", and the root (empty list) gives "1234/". Names are joined on "/", so the folder
	 * list must keep one level per entry.
	 */
	private String getFolderKey(long workspaceArtifactId, List<String> folderPath) {
		StringBuilder key = new StringBuilder();
		key.append(workspaceArtifactId);
		key.append("/");
		key.append(String.join("/", folderPath));
		return key.toString();
	}
	
	/**
	 * Gets number associated with the end folder of specified folder path within workspace. Will create path if folder does not exist and creation is requested.
	 *
	 * @param workspaceArtifactId Number identifying workspace in Relativity
	 * @param rootFolderArtifactId Number identifying root folder in Relativity. Zero will result in it queried. Provide when known.
	 * @param path An empty string indicates path of "\\Documents" folder under workspace
	 * @param createIfNotExists Should the folder be created if it does not exist?
	 * @return Value identifying end folder within Relativity workspace
	 * @throws IOException if not able to query or create folder
	 */
	public long getFolderArtifactIdId(long workspaceArtifactId, long rootFolderArtifactId, String path, boolean createIfNotExists) throws IOException {
		//Do not consider leading or trailing separators
		path = StringUtils.strip(path, "\\/");

		// Splits on both kinds of slash and drops empty pieces, so "\\A//B\\" becomes ["A","B"].
		// An empty or blank-only path gives an empty list, which resolves to the root folder.
		String[] splits = StringUtils.split(path, "\\/");

		// The primitive root id is boxed to a Long. A zero is then treated by the list overload
		// the same as a null: the root is looked up.
		return getFolderArtifactIdId(workspaceArtifactId, rootFolderArtifactId, Arrays.asList(splits), createIfNotExists);
	}

	/**
	 * Pulls a display string out of a response property with three accepted shapes: a plain
	 * string; a map whose "Value" is a string; or a map with a "Name", taken from inside "Value"
	 * first and from the property itself second. Anything else, a missing property included,
	 * raises an IOException that contains the JSON of what was found.
	 */
	protected String getProperty(String propertyName, Map<String, Object> responseJson) throws IOException {
		Object propertyJson = responseJson.get(propertyName);//Should contain Value, contains a name and perhaps value...
		
		if (propertyJson instanceof Map) {
			Object value = ((Map<?, ?>) propertyJson).get("Value");
			Object name = null;

			// A string Value wins straight away, even when a Name is also present.
			if (value != null) {
				if (value instanceof String) {
					//The value is the name
					return value.toString();
				}

				else if (value instanceof Map ) {
					name = ((Map<?, ?>) value).get("Name");
				}
			}

			if (name == null) {
				name = ((Map<?, ?>) propertyJson).get("Name");
			}

			// A non-string Name is not converted; it falls through to the IOException.
			if (name != null && name instanceof String) {
				return name.toString();
			}
		}
		else if (propertyJson instanceof String) {
			return (String) propertyJson;
		}

		throw new IOException("Cannot extract value from " + gson.toJson(propertyJson));
	}
	
	/**
	 * Resolves one path level under a known parent. The cache is checked, then the parent's
	 * children are listed, and the folder is created only if allowed. The key's semaphore makes
	 * the check-then-create sequence atomic for this client, so two threads asking for the same
	 * new folder do not both create it. Other clients or processes are not covered by this lock.
	 */
	private Long getExistingOrCreateFolder(long workspaceArtifactId, String folderKey, String folderRelativeName, long parentArtifactId, 
	                                               boolean createIfNotExists) throws IOException {
		Semaphore newSemaphore = new Semaphore(1);
		// putIfAbsent keeps whichever semaphore got there first, so all threads for the same key
		// share one lock even if they race here.
		Semaphore folderSemaphore = keyLocks.putIfAbsent(folderKey, newSemaphore);

		//putIfAbsent Returns null if the key is not present in the map, otherwise returns the existing value
		//If the key did not exist, we need to assign our new semaphore.
		if (folderSemaphore == null) {
			folderSemaphore = newSemaphore;
		}

		try {
			folderSemaphore.acquire();

			// The cache is checked only after the lock is held, so a thread that waited sees the
			// id stored by the thread that created the folder.
			Long artifactId = folderPathArtifactIds.get(folderKey);

			if (artifactId == null) {
				//Not cached, look the folder up among the children of the parent
				Map<String, Object> payload = new HashMap<>();
				payload.put("workspaceArtifactID", workspaceArtifactId);
				payload.put("parentId", parentArtifactId);
				// Lists only the direct children of the parent, so names are matched one level at
				// a time.
				String response = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetChildrenAsync", "POST", payload, new GenericType<String>() {});
				
				List<Folder> folders = new ArrayList<>();
				JsonArray results = gson.fromJson(response, JsonArray.class);
				for (JsonElement element : results) {
					JsonObject jsonFolder = element.getAsJsonObject();
					Folder folder = SerializationUtils.fromJson(jsonFolder, Folder.class);
					folders.add(folder);
				}
				
				// Names are compared exactly, including case. The first match wins if the server
				// returns more than one child with the same name.
				for (Folder folder : folders) {
					if (folder.getName().equals(folderRelativeName)) {
						artifactId = folder.getArtifactId();
						folderPathArtifactIds.put(folderKey, artifactId);
						LOGGER.info("Got sub-folder " + folderRelativeName + " (" + artifactId + ") from REST");
						break;
					}
				}

				// Once folders have all been analyzed, if artifactId is null, then this is a folder that needs to be created
				if (artifactId == null) {
					// Lookup-only callers get an IOException when a level is missing. Nothing is
					// created and nothing is cached, so a later call retries the lookup.
					if (!createIfNotExists) {
						throw new IOException("Folder " + folderRelativeName + " under " + folderKey);
					}

					payload = new HashMap<>();
					payload.put("workspaceArtifactID", workspaceArtifactId);
					Map<String, Object> model = new HashMap<>();
					payload.put("model", model);
					LOGGER.info("Creating subfolder " + folderRelativeName);
					model.put("name", folderRelativeName);
					Map<String, Object> parentFolderFilter = new HashMap<>();
					parentFolderFilter.put("artifactId", parentArtifactId);
					model.put("parentFolder", parentFolderFilter);
					// The server's reply to the create call is parsed directly as the new artifact
					// id.
					artifactId = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/CreateSingleAsync", "POST", payload, new GenericType<Long>() {});
					folderPathArtifactIds.put(folderKey, artifactId);
					LOGGER.info("Created sub-folder " + folderKey + " (" + artifactId + ")");
				}
			}

			folderSemaphore.release();

			return artifactId;
		}
		catch (InterruptedException e) {
			LOGGER.error("Cannot wait for semaphore", e);
		}
		catch (IOException e) {
			// On an IO failure the lock is released before rethrowing, so later callers for the
			// same key are not blocked.
			if (folderSemaphore != null) {
				folderSemaphore.release();
			}

			throw e;
		}
		catch (RuntimeException e) {
			folderSemaphore.release();
			throw e;
		}

		return null;
	}
	
	/**
	 * Gets number associated with specified folder path within workspace. Will create path if folder does not exist and creation is requested.
	 *
	 * @param workspaceArtifactId Number identifying workspace in Relativity
	 * @param folderPath An empty string indicates path of "\\Documents" folder under workspace
	 * @param createIfNotExists Should the folder be created if it does not exist?
	 * @return Value identifying end folder within Relativity workspace
	 * @throws IOException if not able to query or create folder
	 */
	public long getFolderArtifactIdId(long workspaceArtifactId, List<String> folderPath, boolean createIfNotExists) throws IOException {
		// Passes a null root so the workspace root is looked up or taken from the cache.
		return getFolderArtifactIdId(workspaceArtifactId, null, folderPath, createIfNotExists);
	}

	/**
	 * Gets number associated with specified folder path within workspace. Will create path if folder does not exist and creation is requested.
	 *
	 * @param workspaceArtifactId Number identifying workspace in Relativity
	 * @param rootFolderArtifactId Number identifying root folder in Relativity. Null will result in it being queried. Provide if known.
	 * @param folderPath An empty string indicates path of "\\Documents" folder under workspace
	 * @param createIfNotExists Should the folder be created if it does not exist?
	 * @return Value identifying end folder within Relativity workspace
	 * @throws IOException if not able to query or create folder
	 */
	public long getFolderArtifactIdId(long workspaceArtifactId, Long rootFolderArtifactId, List<String> folderPath, boolean createIfNotExists) throws IOException {
		long parentFolderId = 0;
		Map<String, Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		// A caller-supplied root that is non-null and non-zero is used as given and not cached.
		// Zero is treated the same as null.
		if (rootFolderArtifactId != null && rootFolderArtifactId != 0) {
			parentFolderId = rootFolderArtifactId;
		}
		else {
			//Find the root folder, caching it for subsequent calls
			String rootFolderKey = getFolderKey(workspaceArtifactId, new ArrayList<>());
			rootFolderArtifactId = folderPathArtifactIds.get(rootFolderKey);
			
			if (rootFolderArtifactId != null) {
				parentFolderId = rootFolderArtifactId;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Got root folder (" + parentFolderId + ") from cache");
				}
			}
			else {
				Folder rootFolder = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetWorkspaceRootAsync", "POST", payload, new GenericType<Folder>() {});
				parentFolderId = rootFolder.getArtifactId();
				LOGGER.info("Got root folder (" + parentFolderId + ") from REST");
				folderPathArtifactIds.put(rootFolderKey, rootFolder.getArtifactId());
			}
		}
		
		//At this point parentFolderId is assigned to the root folder id
		
		long rootId = parentFolderId;
		for (int i = 0; i < folderPath.size(); i++){
			String requiredSubfolderName = folderPath.get(i);
			String subFolderKey = rootId + ":" + getFolderKey(workspaceArtifactId, folderPath.subList(0, i + 1));
			// Auto-unboxed into a long, so a null result from the helper would throw
			// NullPointerException here.
			parentFolderId = getExistingOrCreateFolder(workspaceArtifactId, subFolderKey, requiredSubfolderName, parentFolderId, createIfNotExists);
		}

		return parentFolderId;
	}

	/**
	 * Returns the root folder for a workspace
	 * @param workspaceArtifactId artifact id of the workspace
	 * @return long value of the root folder artifact id
	 * @throws IOException if the root folder id cannot be retrieved
	 */
	public long getRootFolderArtifactId(Long workspaceArtifactId) throws IOException {
		// Always queries the server; unlike the folder path lookup it neither reads nor fills the
		// root cache.
		Map<String, Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);

		Folder rootFolder = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetWorkspaceRootAsync", "POST", payload, new GenericType<Folder>() {});
		return rootFolder.getArtifactId();
	}

	/**
	 * Returns a list of folder paths based on the provided workspace and folder artifact IDs
	 * @param workspaceArtifactId long value of the workspace
	 * @param folderArtifactIds List of Long values of folder artifact IDs in the provided workspace
	 * @return A list of string paths
	 */
	public List<String> getFolderPaths(Long workspaceArtifactId, List<Long> folderArtifactIds) throws IOException {
		Map<String, Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);
		payload.put("artifactIDs", folderArtifactIds);

		// One request resolves the paths of all requested folder ids.
		String response = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetFullPathListAsync", "POST", payload, new GenericType<String>() {});
		System.out.println(response);

		// Each full path is split on the "\" character and rejoined without its first element
		List<String> paths = new ArrayList<>();
		JsonArray array = gson.fromJson(response, JsonArray.class);
		array.forEach(item -> {
			String fullPath = item.getAsJsonObject().get("FullPath").getAsString();
			// Splits on single backslashes; the Java literal "\\\\" is the regex for one
			// backslash. Example: "Root \ A \ B" becomes ["Root ", " A ", " B"].
			String[] pathSplit = fullPath.split("\\\\");

			// The first element is dropped, making the paths relative to the workspace
			if (pathSplit.length > 1) {
				String[] updatedPath = new String[pathSplit.length - 1];
				for (int i = 1; i < pathSplit.length; i++) {
					// Each part is trimmed, so spaces around separators are dropped. The example
					// above gives "A\B".
					updatedPath[i - 1] = pathSplit[i].trim();
				}
				paths.add(String.join("\\", updatedPath));
			}
		});

		return paths;
	}

	//endregion

	//region Workspace

	/**
	 * Gets the names of the fields in the specified workspace in the order they appear in Relativity.
	 * @param workspaceArtifactId Artifact ID of the workspace.
	 * @return List of field names in the workspace.
	 * @throws IOException if not able to query for fields
	 */
	public abstract List<String> getWorkspaceFields(long workspaceArtifactId) throws IOException;

	//endregion

	//region Searches

	/**
	 * Queries scripts that the provided workspace's resource pool contains
	 * @param workspaceArtifactId Long value of the workspace
	 * @return List of EligibleObjects represent the scripts that the workspace's resource pool contains
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleScripts(long workspaceArtifactId) throws IOException;

	/**
	 * Queries scripts that the instance contains without a provided workspace context
	 * @return List of EligibleObjects represent the scripts that the instance contains
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleScriptsNoWorkspace() throws IOException;

	/**
	 * Queries for workspace applications for a provided workspace context
	 * @param workspaceArtifactId Long value of the workspace
	 * @return List of EligibleObjects represent the application(s) of the provided workspace
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleApplications(long workspaceArtifactId) throws IOException;

	/**
	 * Imports a library script to Relativity
	 * @param workspaceArtifactId Long value of the workspace
	 * @param scriptArtifactId Long value of the script
	 * @param applicationArtifactId Long value of the application
	 * @return long value of the created script
	 * @throws IOException If unable to query or import scripts
	 */
	public abstract Long importLibraryScript(Long workspaceArtifactId, Long scriptArtifactId, Long applicationArtifactId) throws IOException;

	/**
	 * Queries Relativity for clients where both the client name and number are compared in the event that only one matches the provided name on import.
	 * The "identifier" is the object that should be checked for, this will be checked across the client number and client name properties.
	 *
	 * @param identifier String value of the identifier to check for, this should match the name but can also match the number
	 * @param identifierType Type of identifier to check for in Relativity
	 * @return List of EligibleObjects that represent the client from Relativity if one exists
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleClients(RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 *  Gets eligible clients that can be added to groups
	 *
	 * @return List of EligibleObjects that represent the clients from Relativity
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleGroupClients() throws IOException;

	/**
	 * Queries Relativity for all groups from a provided workspace
	 *
	 * @param workspaceArtifactId Long value indicating the workspace the groups belong to
	 * @return List of EligibleObjects that represent the groups from Relativity if they exist
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleGroups(Long workspaceArtifactId) throws IOException;

	/**
	 * Queries Relativity for matters where both the matter name and number are compared in the event that only one matches the provided name on import.
	 *
	 * NOTE: The identifier is the name of the matter object that should be checked for, this will be checked across the matter number and matter name properties.
	 * @param identifierType Type of identifier to check for in Relativity
	 * @param identifier String value of the identifier to check for, this should match the name but can also match the number
	 * @return List of EligibleObjects that represent the matter from Relativity if one exists
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleMattersNoWorkspace(RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 * Queries a workspace context for matters where both the matter name and number are compared in the event that only
	 * one matches the provided name on import. The "identifier" is the object that should be checked for, this will be
	 * checked across the matter number and matter name properties.
	 *
	 * @param identifierType Type of identifier to check for in Relativity
	 * @param identifier String value of the identifier to check for, this should match name but can also match the number
	 * @return List of EligibleObjects that represent the matters from Relativity if one exists
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleMatters(RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 * Queries Relativity workspaces for both the name and artifact ID of the workspace in the event that only one matches the provided identifier
	 * @param identifierType Type of identifier to check for in Relativity
	 * @param identifier String value of the identifier to check for, this should match the workspace name but can also match the workspace artifact id
	 * @return List of EligibleObjects that represent the workspaces from Relativity if one exists
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleWorkspaces(RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 * Queries Relativity for all workspace templates with providbed properties
	 * @param identifierType Type of identifier to check for in Relativity
	 * @param identifier String value of the identifier to check for, this should match the template name but can also match the template name
	 * @return List of EligibleObjects that represent the templates from Relativity if one exists
	 * @throws IOException if not able to query for scripts
	 */
	public abstract List<EligibleObject> queryEligibleWorkspaceTemplates(RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 * Queries Relativity to get all eligible Resource Pools. Further parsing will be needed to compare Resource Pool names.
	 *
	 * @return A List of eligible resource pools that have an artifact id, name and web api url
	 * @throws IOException if not able to query for Resource Pools
	 */
	public abstract List<EligibleObject> queryEligibleResourcePools() throws IOException;

	/**
	 * Queries Relativity for all SQL Servers of a provided Resource Pool
	 * @param resourcePoolId Long value of the Resource Pool to check against
	 * @return List of SQL Servers
	 * @throws IOException IOException if not able to query for SQL Servers
	 */
	public abstract List<EligibleObject> queryEligibleSQLServers(long resourcePoolId) throws IOException;

	/**
	 * Queries Relativity for all File Repositories of a provided Resource Pool
	 * @param resourcePoolId Long value of the Resource Pool to check against
	 * @return List of File Repositories
	 * @throws IOException IOException if not able to query for File Repositories
	 */
	public abstract List<EligibleObject> queryEligibleFileRepositories(long resourcePoolId) throws IOException;

	/**
	 * Queries Relativity for all Cache Locations of a provided Resource Pool
	 * @param resourcePoolId Long value of the Resource Pool to check against
	 * @return List of Cache Locations
	 * @throws IOException IOException if not able to query for Cache Locations
	 */
	public abstract List<EligibleObject> queryEligibleCacheLocations(long resourcePoolId) throws IOException;

	/**
	 * Gets an instance of Relativity workspace statuses
	 * @return Eligible Relativity workspace statuses
	 * @throws IOException if not able to query for workspace statuses
	 */
	public abstract List<EligibleObject> queryEligibleStatusesWorkspaces() throws IOException;

	/**
	 * Gets an instance of Relativity SQL languages
	 * @return Eligible Relativity SQL languages
	 * @throws IOException if not able to query for SQL languages
	 */
	public abstract List<EligibleObject> queryEligibleSqlLanguages() throws IOException;

	/**
	 * Gets an instance of Relativity client statuses
	 * @return Eligible Relativity client statuses
	 * @throws IOException if not able to query for client statuses
	 */
	public abstract List<EligibleObject> queryEligibleStatusesClients() throws IOException;

	/**
	 * Gets an instance of Relativity matter statuses
	 * @return Eligible Relativity matter statuses
	 * @throws IOException if not able to query for matter statuses
	 */
	public abstract List<EligibleObject> queryEligibleStatusesMatters() throws IOException;

	/**
	 * Get's the Relativity download handler url for the Relativity Instance
	 * @return String value of the download handler url
	 * @throws IOException if not able to query for url
	 */
	public abstract String queryDefaultDownloadHandlerUrl() throws IOException;

	/**
	 * Performs the operation to create a workspace and returns a object map of the created workspace name and artifact id
	 * @param workspaceName String value workspace name to be created
	 * @param templateArtifactId Long value of the template artifact id that the workspace will be created from
	 * @param resourcePoolArtifactId Long value of the Resource Pool artifact id to create the workspace in
	 * @param sqlServerArtifactId Long value of the SQL Resource Pool artifact id to create the workspace in
	 * @param fileRepositoryArtifactId Long value of the File Repository artifact id to create the workspace in
	 * @param cacheLocationArtifactId  Long value of the Cache Location artifact id to create the workspace in
	 * @param sqlLanguageArtifactId Long value of the SQL Language artifact id to create the workspace in
	 * @param statusWorkspaceArtifactId Long value of the Status Workspace artifact id to create the workspace in
	 * @param statusMatterArtifactId Long value of the Status Matter artifact id to create the workspace in
	 * @return a Map that can access the "Name" key for the workspace name and "ArtifactID" key for the workspace artifact id
	 * @throws IOException if not able to create the workspace
	 */
	public abstract Map<String, Object> createRelativityWorkspace(String workspaceName, long templateArtifactId, long resourcePoolArtifactId,
	                                                              long sqlServerArtifactId, long fileRepositoryArtifactId, long cacheLocationArtifactId,
	                                                              long sqlLanguageArtifactId, long statusWorkspaceArtifactId, long statusMatterArtifactId) throws IOException;

	/**
	 * Creates Relativity Script and gets the artifact id of this new import script.
	 *
	 * @param workspaceArtifactId Long value of the workspace
	 * @param scriptPath File containing contents of a custom script
	 * @return Artifact ID of created custom script
	 * @throws IOException if the custom script cannot be imported in Relativity
	 */
	public abstract long uploadCustomScript(long workspaceArtifactId, String scriptPath) throws IOException;

	/**
	 * Queues a Relativity Script for execution.
	 *
	 * @param SCRIPT_ARTIFACT_ID Identifier of script as referenced in Relativity
	 * @param workspaceArtifactId    Long value of the workspace
	 * @param parameters         Object representing parameters - this is specific to the script being queued up
	 * @return String API response with queue job ID
	 * @throws IOException if not able to queue up the script
	 */
	public abstract String queueScript(long workspaceArtifactId, long SCRIPT_ARTIFACT_ID, Map<String, Object> parameters) throws IOException;

	/**
	 * Gets the details of a script
	 * @param workspaceArtifactId Long value of the workspace
	 * @param jobId String value of the job to get the details of
	 * @return the script details
	 * @throws IOException if not able to get the script details
	 */
	public abstract RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String jobId) throws IOException;

	/**
	 * Export a Library script and writes to scriptPath
	 * @param workspaceArtifactId Long value of the workspace
	 * @param scriptName String value of the script name to be exported
	 * @param exportScriptType what will be exported either "Script" or "Parameters"
	 * @param scriptPath String value of the path for the exported script
	 * @return String value of the scriptPath
	 * @throws IOException If not able to query or write the script
	 */
	public abstract String exportScript(long workspaceArtifactId, String scriptName, RelativityScriptExportType exportScriptType, String scriptPath) throws IOException;

	/**
	 * Create new client.
	 *
	 * @param clientName Name of client
	 * @param clientNumber Number of client
	 * @param description Description of client
	 * @param statusName Name of the client status
	 * @param selectionChoiceArtifactId Artifact ID of the selected status choice
	 * @return Number associated with client
	 * @throws IOException if client cannot be created
	 */
	public abstract Long createClient(String clientName, String clientNumber, String description, String statusName, Long selectionChoiceArtifactId) throws IOException;

	/**
	 * Creates new group
	 *
	 * @param groupName Name of the group to create
	 * @param groupClient client to link to the group
	 * @param groupId ID of the group to create
	 * @param groupDescription group description
	 * @return Number associated with newly created group
	 * @throws IOException if group cannot be created
	 */
	public abstract Long createGroup(String groupName, Long groupClient, String groupId, String groupDescription) throws IOException;

	/**
	 * Creates matter in provided client.
	 *
	 * @param matterName Name of matter
	 * @param matterNumber Number of matter
	 * @param matterDescription Description of matter
	 * @param matterStatus Name of the matter status
	 * @param clientArtifactId Number identifying client in Relativity
	 * @param matterStatusId Artifact ID of the matter status
	 * @return Number identifying matter in Relativity
	 * @throws IOException if matter cannot be created
	 */
	public abstract Long createMatter(String matterName, String matterNumber, String matterDescription, String matterStatus, Long clientArtifactId, Long matterStatusId) throws IOException;

	/**
	 * Deletes a specified script in specified workspace
	 *
	 * @param workspaceArtifactId  Number identifying workspace in Relativity
	 * @param scriptArtifactId Identifier of script as referenced in Relativity
	 * @throws IOException if not able to query for scripts
	 */
	public abstract void deleteScript(Long workspaceArtifactId, Long scriptArtifactId) throws IOException;

	//dtSearch Index Methods

	/**
	 * Performs specific actions to provided dtSearch indexes
	 * @param workspaceArtifactId Long value for the workspace to target
	 * @param indexArtifactId Long value for the index to target
	 * @param action Any of the allowed RelativityDtSearchIndexAction objects
	 * @throws IOException if not able to query Relativity API
	 */
	public abstract void runDtSearchIndexAction(Long workspaceArtifactId, Long indexArtifactId, RelativityDtSearchIndexAction action) throws IOException;

	/**
	 * Get the a list of dtSearch indexes
	 * @param workspaceArtifactId Long value for the workspace to search
	 * @param isEligibleFromLastOperation Set to True if you want to run an action on eligible indexes from the last operation. ex: RelativityDtSearchIndexAction.RUN
	 * @return A list of eligible dtSearch indexes from Relativity with their individual statuses
	 * @throws IOException if not able to query Relativity API
	 */
	public abstract List<EligibleObject> getDtSearchIndexes(Long workspaceArtifactId, boolean isEligibleFromLastOperation) throws IOException;

	/**
	 * Update the dtSearch index's name
	 * @param workspaceArtifactId Long value for the workspace to search
	 * @param indexArtifactId Long value for the index to target
	 * @param indexName String name to update the index with
	 * @throws IOException if not able to query Relativity API
	 */
	public abstract void updateDtSearchIndex(Long workspaceArtifactId, Long indexArtifactId, String indexName) throws IOException;

	/**
	 * Polls Relativity for the progress of a running full dtSearch index build
	 * @param indexArtifactId Long value for the index to target
	 * @param workspaceArtifactId Long value for the workspace to search
	 * @return Index build progress of a dtSearch index
	 * @throws IOException if not able to query Relativity API
	 */
	public abstract IndexBuildProgress getIndexBuildProgress(Long indexArtifactId, Long workspaceArtifactId) throws IOException;

	/**
	 * Poll a script to see if it is complete and returns the state
	 * @param workspaceArtifactId Long value of the workspace
	 * @param jobId String value of the job to check the state of
	 * @return String ValueState of job (Success or Failure)
	 * @throws IOException if not able to query for state
	 */
	public abstract String getScriptStatus(Long workspaceArtifactId, String jobId) throws IOException;

	/**
	 * Gets list of workspace groups
	 * @param workspaceId Number representing workspace in Relativity to get groups for
	 * @return List of {@link WorkspaceGroups} of workspace groups
	 * @throws IOException If not able to query groups
	 */
	public abstract WorkspaceGroups getWorkspaceGroups(Long workspaceId) throws IOException;

	/**
	 * Sets all groups in workspace
	 * @param workspaceId Number representing workspace in Relativity to get groups for
	 * @param workspaceGroups List of workspace groups that should specify all groups in Relativity to give access
	 * @throws IOException if not able to update groups
	 */
	public abstract void setWorkspaceGroups(Long workspaceId, WorkspaceGroups workspaceGroups) throws IOException;

	/**
	 * Queries all Relativity users from an instance
	 * @return List of RelativityBasicUser that the instance contains
	 * @throws IOException if not able to query groups
	 */
	public abstract List<RelativityBasicUser> queryUsers() throws IOException;

	/**
	 * Query for attributes of a Relativity user
	 * @param userArtifactId long value of the user
	 * @return RelativityUser object represents properies of a Relativity user
	 * @throws IOException if not able to get properties
	 */
	public abstract RelativityUser getRelativityUserProperties(Long userArtifactId) throws IOException;

	/**
	 * Create a relativity user
	 * @param user RelativityUser object represents the user to create
	 * @return RelativityUser object represents properies of the created Relativity user
	 * @throws IOException if not able to create user
	 */
	public abstract RelativityUser createUser(RelativityUser user) throws IOException;

	/**
	 * Deletes a relativity user
	 * @param userArtifactId long value of the user
	 * @throws IOException if not able to delete user
	 */
	public abstract void deleteUser(Long userArtifactId) throws IOException;

	/**
	 * Enables a relativity user
	 * @param user RelativityUser object represents the user to enable
	 * @throws IOException if not able to enable user
	 */
	public abstract void enableUser(RelativityUser user) throws IOException;

	/**
	 * Disables a relativity user
	 * @param user RelativityUser object represents the user to disable
	 * @throws IOException if not able to disable user
	 */
	public abstract void disableUser(RelativityUser user) throws IOException;

	/**
	 * Adds users to a group
	 * @param groupArtifactId long value of the group id
	 * @param users List of RelativityBasicUser objects containing the ones to add to the group
	 * @throws IOException if not able to add users
	 */
	public abstract void addUsersToGroup(Long groupArtifactId, List<RelativityBasicUser> users) throws IOException;

	/**
	 * Removes existing users from a group
	 * @param groupArtifactId long value of the group id
	 * @param users List of RelativityBasicUser objects containing the ones to remove from the group
	 * @throws IOException if not able to remove users
	 */
	public abstract void removeUsersFromGroup(Long groupArtifactId, List<RelativityBasicUser> users) throws IOException;

	/**
	 * Returns a data structure representing group membership.
	 * @param groupArtifactId the group to query members for
	 * @return object with the current users in a group
	 * @throws IOException if not able to query
	 */
	public abstract List<EligibleObject> queryGroupMembers(Long groupArtifactId) throws IOException;

	/**
	 * Get the workspace group permissions - these are the permissions a group has within the workspace to it's objects
	 * @param workspaceArtifactId long value of the workspace
	 * @param groupArtifactId long value of the group id to get permissions for
	 * @return WorkspaceGroupPermissions object represents workspace group permissions of a group
	 * @throws IOException if not able to get permissions
	 */
	public abstract WorkspaceGroupPermissions getWorkspaceGroupPermissions(Long workspaceArtifactId, Long groupArtifactId) throws IOException;

	/**
	 * Update the permissions for a workspace group
	 * @param workspaceArtifactId long value of the workspace
	 * @param workspaceGroupPermissions WorkspaceGroupPermissions object to update workspace permissions
	 * @throws IOException if not able to update permissions
	 */
	public abstract void setWorkspaceGroupPermissions(Long workspaceArtifactId, WorkspaceGroupPermissions workspaceGroupPermissions) throws IOException;

	//endregion

	//region Custom Fields

	/**
	 * Get a field identifiers mapped to their value type used in Relativity.
	 *
	 * @param workspaceArtifactId long value of the workspace to target
	 * @param objectTypeArtifactId long value of the object type to get field value types for
	 * @return HashMap of Relativity field name and corresponding field value type
	 * @throws IOException if not able to query for values
	 */
	public abstract Map<String, RelativityFieldValueType> getFieldValueTypeIdentifiers(Long workspaceArtifactId, Long objectTypeArtifactId) throws IOException;

	/**
	 * Get a field identifiers mapped to Relativity field data structure.
	 *
	 * @param workspaceArtifactId long value of the workspace to target
	 * @param objectTypeArtifactId long value of the object type to get fields for
	 * @return HashMap of Relativity field name and corresponding field object
	 * @throws IOException if not able to query for values
	 */
	public abstract Map<String, RelativityFieldObject> getFieldIdentifiers(Long workspaceArtifactId, Long objectTypeArtifactId) throws IOException;

	/**
	 * Get a choice type choices mapped to their corresponding Relativity EligibleObject
	 *
	 * @param workspaceArtifactId the workspace to query choices on
	 * @param fieldName the field name of the choice to get the values from
	 * @return HashMap of the choice type choice names to their corresponding EligibleObjects
	 * @throws IOException if not able to query for values
	 */
	public abstract Map<String, EligibleObject> queryChoiceValues(Long workspaceArtifactId, String fieldName) throws IOException;

	/**
	 * Get an object type's Relativity artifact type id for the provided fieldArtifactId
	 * @param workspaceArtifactId Long value of the workspace to target
	 * @param fieldArtifactId Long value of the fieldArtifactId to check the object type for
	 * @return Long value of the object type artifact id
	 * @throws IOException if not able to query for values
	 */
	public abstract Long retrieveFieldArtifactTypeId(Long workspaceArtifactId, Long fieldArtifactId) throws IOException;

	/**
	 * Get an object type's values mapped to their corresponding Relativity EligibleObject
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to perform query
	 * @param fieldArtifactId Artifact ID of field that has object in record
	 * @return HashMap of the object values to their corresponding EligibleObjects from Relativity
	 * @throws IOException if not able to query for relativity object or field
	 */
	public abstract Map<String, EligibleObject> queryObjectValues(Long workspaceArtifactId, Long fieldArtifactId) throws IOException;

	/**
	 * Add or update records via the massCreate/massUpdate serialized Relativity API job. Any provided values will be included
	 * in the import value. All other values will be ignored.
	 *
	 * @param workspaceArtifactId Long value of workspace artifact id
	 * @param objectTypeArtifactId Long value of object type artifact id
	 * @param columns Columns that will be provided in the values
	 * @param values Values to be imported or updated into Relativity
	 * @return true if it was successful
	 * @throws IOException if import fails or is not successful
	 */
	public abstract boolean massCreateDynamicObjects(Long workspaceArtifactId, Long objectTypeArtifactId, String[] columns, List<Object[]> values) throws IOException;

	/**
	 * Retrieve the Dynamic Object Types available for content tagging
	 *
	 * @param workspaceArtifactId Long value of workspace artifact id
	 * @param identifier String value of the Dynamic Object Type name
	 * @param relativityIdentifierType Type of identifier to search by
	 * @return Name and artifact id of the relativity object dynamic type supplied in the identifier along as properties used to validate the object
	 */
	public abstract List<EligibleObject> queryObjectTypes (String identifier, RelativityIdentifierType relativityIdentifierType, Long workspaceArtifactId) throws IOException;

	/**
	 * Retrieve the Dynamic Object Types' artifact id using an artifact id from that object type.
	 *
	 * @param workspaceArtifactId Long value of workspace artifact id
	 * @param artifactId Long value of the object artifact id
	 * @return Long value of the object type
	 */
	public abstract Long queryObjectTypeArtifactIdFromArtifactId (Long workspaceArtifactId, Long artifactId) throws IOException;

	//endregion

	//region ARM

	/**
	 * Verifies if instance contains ARM
	 * @return true if the instance provided contains an ARM application.
	 * @throws IOException if unable to make a call to the ARM endpoint
	 */
	public abstract boolean instanceContainsArmApplication() throws IOException;

	/**
	 * Creates an ARM archive
	 * @param sourceWorkspaceArtifactId Long value of the id that contains the workspace name to archive
	 * @param relativityArmArchive ArmArchive object represents the ARM Archive to create
	 * @return Long value of the archive artifact id
	 * @throws IOException if unable to create an archive
	 */
	public abstract Long createArmArchive(Long sourceWorkspaceArtifactId, ArmArchive relativityArmArchive) throws IOException;

	/**
	 * Get the ARM job status
	 * @param jobArtifactId Long value of the artifact id that contains the archive job
	 * @return Status of the ArmJobStatus
	 * @throws IOException if unable to query the job status
	 */
	public abstract ArmJobStatus getArmJobStatus(Long jobArtifactId) throws IOException;

	/**
	 * Run an ARM job
	 * @param jobArtifactId Long value of the artifact id that contains the archive job
	 * @throws IOException if unable to run the ARM job
	 */
	public abstract void runArmJob(Long jobArtifactId) throws IOException;

	/**
	 * Get the ARM archive path
	 * @param armArchiveId Long value of the archive artifact id
	 * @return String value of the ARM archive path throughout the Relativity instance
	 * @throws IOException if unable to get path
	 */
	public abstract String getArmArchivePath(Long armArchiveId) throws IOException;

	/**
	 * Get a ARM archive object using the connect associated resource pool type.
	 * @param workspaceArtifactId Long value of the workspace to query
	 * @param resourcePoolType AssociatedResourcePoolType associated object to query
	 * @return Objects of the type provided
	 * @throws IOException if unable to query
	 */
	public abstract List<EligibleObject> queryAssociatedResourcePoolObject(Long workspaceArtifactId, AssociatedResourcePoolType resourcePoolType) throws IOException;

	/**
	 * Get the workspace's ResourcePool object.
	 * @return A list with the ResourcePool objects from a Relativity Instance.
	 * @throws IOException if unable to query for a relativity object
	 */
	public abstract List<EligibleObject> queryResourcePools() throws IOException;

	/**
	 * Creates an ARM restore object and returns the object artifact id
	 * @param restoreData data describing the ARM restore to create
	 * @return Long value of the artifact id for the ARM restore object created
	 * @throws IOException if unable to create a restore
	 */
	public abstract Long createArmRestore(ArmRestore restoreData) throws IOException;

	//endregion

	//region Workspace Utilities

	public abstract void deleteWorkspace(Long workspaceArtifactId) throws IOException;

	/**
	 * Get user login profile
	 * @param userArtifactId the userArtifactId of the user
	 * @return a {@link RelativityLoginProfile} that contains the relevant user login profile information
	 * @throws IOException error encountered while trying to get the user login profile information
	 */
	public abstract RelativityLoginProfile getUserLoginProfile(Long userArtifactId) throws IOException;

	/**
	 * Update user login profile.
	 * @param relativityUser the updated {@link RelativityLoginProfile}
	 * @param relativityUserArtifactId the user artifact id of the {@link RelativityUser}
	 * @throws IOException error encountered while trying to update the user login profile information
	 */
	public abstract void setUserLoginProfile(RelativityLoginProfile relativityUser, Long relativityUserArtifactId) throws IOException;

	/**
	 * Sends user email invitation.
	 * @param userArtifactIds the user ID list of the users that needed to receive email verification
	 * @return a map containing the user ID as the key and its email validation link as the value
	 * @throws IOException error encountered while sending email invitation to the user(s)
	 */
	public abstract Map<Long, String> sendEmailInvitationLink(Set<Long> userArtifactIds) throws IOException;

	//endregion

	/**
	 * Allows filtering on GUI elements and searching through Relativity for objects.
	 *
	 * @param relativityCondition condition describing the objects to search for
	 * @param parameterType type of the parameter being filtered
	 * @param filterText text to filter the objects by
	 * @return allowed values matching the filter
	 * @throws IOException if not able to query Relativity API
	 */
	public abstract List<AllowedValueItem> filterRelativityObjects (RelativityCondition relativityCondition, ParameterType parameterType, String filterText) throws IOException;

	//region Search Terms Report

	/**
	 * Queries a workspace context for search term reports.
	 *
	 * @param workspaceArtifactId    Artifact ID of workspace to query.
	 * @param identifier    Value to query on.
	 * @param relativityIdentifierType Relativity field to check.
	 * @return List of reports matching query
	 * @throws IOException if not able to query for reports
	 */
	public abstract List<EligibleObject> querySearchTermReports(String identifier, RelativityIdentifierType relativityIdentifierType, Long workspaceArtifactId) throws IOException;

	/**
	 * Enqueues a search terms report for processing.
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query.
	 * @param reportId    Value to query on.
	 * @param searchTermReportRunType Type of report run to do
	 * @throws IOException if not able to run search terms report
	 */
	public abstract void runSearchTermsReport(Long workspaceArtifactId, Long reportId, SearchTermReportRunType searchTermReportRunType) throws IOException;

	/**
	 * Queries progress of search terms report.
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query.
	 * @param reportId    Catalog number/artifact identifier of report to get status for
	 * @return Progress of report.
	 * @throws IOException if not able to query report progress
	 */
	public abstract SearchTermReportProgress getSearchTermReportProgress(Long workspaceArtifactId, Long reportId) throws IOException;

	/**
	 * Downloads the resulting CSV for a search terms report.
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query.
	 * @param reportId    Catalog number/artifact identifier of the report
	 * @return Results of the report.
	 * @throws IOException if not able to get report results
	 */
	public abstract String getSearchTermResults(Long workspaceArtifactId, Long reportId) throws IOException;

	/**
	 * Get fields from Relativity for the provided workspace and search term report
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query.
	 * @param reportId Artifact ID of search terms report to get fields for.
	 * @return A list of string values from a workspace context for the provided search term report
	 * @throws IOException if not able to get report results
	 */
	public abstract List<String> getSearchTermViewFields(Long workspaceArtifactId, Long reportId) throws IOException;

	/**
	 * Queries a workspace for a list of document control numbers.
	 * @param workspaceArtifactId Artifact ID of workspace to get control numbers for.
	 * @return List of control numbers within Relativity
	 * @throws IOException if not able to query document ids
	 */
	public abstract Set<String> getWorkspaceDocumentIds (Long workspaceArtifactId) throws IOException;

	//endregion

	//region Saved Search Methods

	/**
	 * Get a list of saved searches for a specific workspace with their containing folder path
	 * @param workspaceID - Long value of workspaceID to get saved searches from
	 * @return A list of EligibleObject (saved searches) for a specific workspace
	 * @throws IOException if unable to get saved search
	 */
	public abstract List<EligibleObject> querySearchesForWorkspace(Long workspaceID) throws IOException;

	/**
	 * The saved search criteria from a workspace given the field. The value will only appear if the provided field was
	 * part of hte condition
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query.
	 * @param savedSearchArtifactId catalog identifier of saved search
	 * @param fieldIdentifier HashMap of the provided fields
	 * @param includeConditionString is the condition string to be included in the response
	 * @return details of the saved search
	 * @throws IOException if not able to query saved search
	 */
	public abstract SavedSearchDetails readSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId, Map<Long, String> fieldIdentifier, boolean includeConditionString) throws IOException;

	/**
	 * The saved search criteria from a workspace given the field. The value will only appear if the provided field was
	 * part of hte condition
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query.
	 * @param savedSearchArtifactId catalog identifier of saved search
	 * @param fieldIdentifier HashMap of the provided fields
	 * @return details of the saved search
	 * @throws IOException if not able to query saved search
	 */
	public abstract SavedSearchDetails readSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId, Map<Long, String> fieldIdentifier) throws IOException;

	/**
	 * Get saved searches from the search container from where they are stored
	 * @param workspaceArtifactId the workspace id
	 * @param savedSearchArtifactId the saved search artifact id
	 * @return a value of type SavedSearchDetails
	 * @throws IOException request error getting search or parsing the response
	 */
	public abstract SavedSearchDetails readSavedSearchNoCondition(Long workspaceArtifactId, Long savedSearchArtifactId) throws IOException;

	/**
	 * Get all known fields that can appear in a document saved search
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query.
	 * @return HashMap of the document saved search fields
	 * @throws IOException if not able to query saved search fields
	 */
	public abstract Map<String, DocumentField> getDocumentSavedSearchFields(Long workspaceArtifactId) throws IOException;

	/**
	 * Create a saved search and return its artifact id
	 * @param workspaceArtifactId Long value of the artifact id of the workspace to create the saved search in
	 * @param criteriaCollection CriteriaCollection searchCriteria to have the query
	 * @param request Request to to use to create a saved search
	 * @return Value of the saved search that was created's artifact id
	 * @throws IOException if unable to create saved search
	 */
	public abstract Long createSavedSearch (Long workspaceArtifactId, CriteriaCollection criteriaCollection, SavedSearchRequest request) throws IOException;

	/**
	 * Get folders containing search objects from a workspace context
	 *
	 * @param workspaceArtifactId Long value of the workspace
	 * @return List of folders containing search objects
	 * @throws IOException if unable to get folders
	 */
	public abstract List<EligibleObject> querySearchContainersForWorkspace (Long workspaceArtifactId) throws IOException;

	/**
	 * Move a saved search to a different saved search container
	 * @param workspaceArtifactId Long value of the artifact id of the workspace containing the saved search
	 * @param savedSearchArtifactId the artifactId of the search to move
	 * @param destinationContainerArtifactId the artifactId of the search container to move the search to
	 * @throws IOException error encountered while trying to move the saved search
	 */
	public abstract void moveSavedSearch (Long workspaceArtifactId, Long savedSearchArtifactId, Long destinationContainerArtifactId) throws IOException;

	//endregion

	//region Item Level Security

	/**
	 * Gets the object types of a workspace
	 * @param workspaceArtifactId Long value of the workspace
	 * @return List of object types in the workspace
	 * @throws IOException if not able to query object types
	 */
	public abstract List<WorkspaceObjectType> queryObjectTypes(Long workspaceArtifactId) throws IOException;

	/**
	 * Gets the item level objects of an object type
	 * @param workspaceArtifactId Long value of the workspace
	 * @param objectTypeArtifactId Long value of the object type
	 * @return Map of artifact id to item level permission object
	 * @throws IOException if not able to query objects
	 */
	public abstract Map<Long, ItemLevelPermissionObject> getItemLevelObjectsForObjectType(Long workspaceArtifactId, Long objectTypeArtifactId) throws IOException;

	/**
	 * Returns a whether item level security is enabled for specific items in Relativity.
	 *
	 * @param workspaceArtifactId Artifact ID of workspace that has security enabled.
	 * @param artifactIds A set of item artifact IDs from the provided object type to check for enabled object security.
	 * @return A HashMap of enabled object security items and their status from Relativity.
	 * @throws IOException if not able to query Object Manager API
	 */
	public abstract Map<Long, Boolean> getItemLevelSecurity(Long workspaceArtifactId,  Set<Long> artifactIds) throws IOException;

	/**
	 * Returns the item level security configuration values from Relativity.
	 *
	 * @param workspaceArtifactID Artifact ID of workspace that has the relativity object
	 * @param artifactId Artifact ID of the object to get the security values from.
	 * @return All item level settings related to security configurations.
	 * @throws IOException if not able to query relativity object
	 */
	public abstract RelativityItemLevelSecurity getItemLevelSecurity(Long workspaceArtifactID, Long artifactId) throws IOException;

	/**
	 * Sets security configuration for specific object
	 * @param workspaceArtifactId Workspace related to the item
	 * @param artifactId Item to set
	 * @param enabled is object security enabled?
	 * @throws IOException if not able to query or set item data
	 */
	public abstract void setItemLevelSecurity(Long workspaceArtifactId, Long artifactId, boolean enabled) throws IOException;

	/**
	 * Item Level Security Permissions - This is the permission a group has to the the specific permission on the object
	 * @param workspaceArtifactId Artifact ID of the workspace that the item should be checked against
	 * @param artifactId Artifact ID of the object to get the security values for
	 * @param groupArtifactId the group artifact id
	 * @return The item level permissions for a Relativity Object
	 * @throws IOException if not able to query Object Manager API
	 */
	public abstract WorkspaceGroupPermissions getItemPermissions(Long workspaceArtifactId, Long artifactId, Long groupArtifactId) throws IOException;

	/**
	 * Set an items group permission for a particular artifact
	 * @param workspaceArtifactId Long value of the workspace to target
	 * @param artifactId Target artifact to supply the item level permissions
	 * @param workspaceGroupPermissions Requested item level security for the workspace
	 * @throws IOException if unable to query relativity or process the request
	 */
	public abstract void setItemPermissions(Long workspaceArtifactId, Long artifactId, WorkspaceGroupPermissions workspaceGroupPermissions) throws IOException;

	/**
	 * Returns a HashMap of the item level security objects (Object type and artifact id) and their permission for a group
	 * @param objectTypeIdentifier String value of the object type name
	 * @param groupArtifactId long value of the group
	 * @param workspaceArtifactId long value of the workspace
	 * @return HashMap of Long (artifact id) and ItemPermissionsObject
	 * @throws IOException if unable to find the object type
	 */
	public abstract Map<Long, ItemLevelPermissionObject> getObjectsForTypeWithPermissions(String objectTypeIdentifier, Long workspaceArtifactId, Long groupArtifactId) throws IOException;

	/**
	 * Returns a HashMap of the item level security objects (Object type and artifact id) and their permission for a group
	 * @param objectTypeArtifactId long value of the object type to source objects from
	 * @param workspaceArtifactId long value of the workspace
	 * @param groupArtifactId long value of the group
	 * @return HashMap of Long (artifact id) and ItemPermissionsObject
	 * @throws IOException if unable to find the object type
	 */
	public abstract Map<Long, ItemLevelPermissionObject> getObjectsForTypeWithPermissions(Long workspaceArtifactId, Long objectTypeArtifactId, Long groupArtifactId) throws IOException;

	/**
	 * Get the workspace group artifact id from a target group id
	 * @param workspaceArtifactId Long value of the workspace to target
	 * @param groupArtifactId Long value of the group to target
	 * @return Long value of the workspace group artifact id
	 * @throws IOException If not able to query or execute in Relativity
	 */
	public abstract Long getWorkspaceGroupId(Long workspaceArtifactId, Long groupArtifactId) throws IOException;

	/**
	 * Get's item level groups that have access to an item
	 * @param workspaceArtifactId Long value of the workspace to target
	 * @param artifactId Target item to check for groups exposing the item
	 * @param onlyIfHasPermissions Should we only return groups than have RW permissions or any group on the object?
	 * @return WorkspaceGroups object with the groups and other relevant memberships
	 * @throws IOException If not able to query or execute in Relativity
	 */
	public abstract WorkspaceGroups getItemGroups(Long workspaceArtifactId, Long artifactId, boolean onlyIfHasPermissions) throws IOException;

	/**
	 * Set's item level groups before applying them to an item
	 * @param workspaceArtifactId Long value of the workspace to target
	 * @param artifactId Long value of item to set the new amount of groups
	 * @param newItemLevelGroups WorkspaceGroups object with the requested state for the item
	 * @throws IOException If not able to query or set data to the endpoint
	 */
	public abstract void setItemGroups(Long workspaceArtifactId, Long artifactId, WorkspaceGroups newItemLevelGroups) throws IOException;

	//endregion

	/**
	 * Checks whether a workspace contains a group.
	 * @param workspaceArtifactId Long value of workspace artifact id
	 * @param identifierType enum value of relativity identifier type
	 * @param identifier identifier to search for within the workspace
	 * @return true if the group was found in the provided workspace
	 * @throws IOException if the REST API call fails
	 */
	public abstract boolean workspaceContainsGroup(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 * Allows the calling of a Relativity API endpoint with an object as the body
	 *
	 * @param location Relativity API endpoint to call
	 * @param verb     HTTP verb with which the call should be made
	 * @param body     Deserialized JSON body
	 * @return Relativity's response
	 * @throws IOException if the REST API call fails
	 */
	public abstract GenericRelativityApiCallResponse callGenericApi(String location, Verb verb, Object body) throws IOException;

	/**
	 * Allows the calling of a Relativity API endpoint using user input as the body
	 *
	 * @param location Relativity API endpoint to call
	 * @param verb     HTTP verb with which the call should be made
	 * @param body     Raw JSON
	 * @return Relativity's response
	 * @throws IOException if the REST API call fails
	 */
	public abstract GenericRelativityApiCallResponse callGenericApiEncoded(String location, Verb verb, String body) throws IOException;

	/**
	 * Deletes a specific saved search
	 * @param workspaceArtifactId long value of the workspace that contains the saved search
	 * @param savedSearchArtifactId long value of the saved search id to delete
	 * @throws IOException if unable to delete search
	 */
	public abstract void deleteSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId) throws IOException;

	//region Imaging

	/**
	 * Get the imaging sets in the Relativity instance
	 * @param workspaceArtifactId Long value of the workspace using the imaging set
	 * @param identifierType Type of identifier to search by
	 * @param identifier String name or artifact id of the Imaging Set
	 * @return A list containing the imaging sets artifact id and names that match search parameters
	 * @throws IOException if not unable to search for imaging sets
	 */
	public abstract List<EligibleObject> queryImagingSets(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 * Gets an imaging process status from an imaging set
	 * @param workspaceArtifactId the workspace containing the imaging set id
	 * @param imagingSetArtifactId the imaging set id to get the status
	 * @return a value of type ImagingSetStatus
	 * @throws IOException if unable to request the status
	 */
	public abstract ImagingSetStatus getImagingSetStatus(Long workspaceArtifactId, Long imagingSetArtifactId) throws IOException;

	/**
	 * Run an imaging set by id, either all documents or only the ones identified as not imaged or errored
	 * @param workspaceArtifactId the workspace containing the imaging set
	 * @param imagingSetArtifactId Long value of the imaging set to run the job against
	 * @param imageAllDocuments boolean - False = image only documents not yet imaged, True = image all documents
	 * @return Long value the Imaging Job's Artifact ID
	 * @throws IOException if unable to run imaging set
	 */
	public abstract Long runImagingSet(Long workspaceArtifactId, Long imagingSetArtifactId, boolean imageAllDocuments) throws IOException;
	//endregion

	//region Analytics

	/**
	 * Gets enterprise and repeated analytic indexes available
	 * @param workspaceArtifactId Long value of the workspace to target for getting indexes
	 * @return A map of all indexes including values of RelativityIndexType for telling the difference between the lists of EnterpriseAnalytics and RepeatedAnalytics indexes
	 * @throws IOException if unable to query indexes
	 */
	public abstract Map<RelativityIndexType, List<EligibleObject>> queryAnalyticIndexes(Long workspaceArtifactId) throws IOException;

	/**
	 * Deletes a relativity analytic index or relativity dynamic object type
	 * @param workspaceId long value of the workspace to target
	 * @param artifactId long value of the artifact to delete
	 * @param relativityIndexType relativity index type of the object to delete
	 * @throws IOException if unable to delete the object
	 */
	public abstract void deleteRelativityIndex(Long workspaceId, Long artifactId, RelativityIndexType relativityIndexType) throws IOException;

	/**
	 * Gets the workspace's resource pool object
	 * @param workspaceArtifactId the workspace artifact id
	 * @return EligibleObject vales (name and artifactId) of the resourcePool
	 * @throws IOException if unable to get the object
	 */
	public abstract EligibleObject getWorkspaceResourcePoolArtifactId(Long workspaceArtifactId) throws IOException;

	/**
	 * Creates an analytic index and returns it's artifactId
	 * @param workspaceArtifactId long value of the workspace to target
	 * @param relativityAnalyticIndexRequest AnalyticIndexRequest that will be used to create the index
	 * @param indexType the type of analytic index to create
	 * @return long value of the created index artifact id
	 * @throws IOException if unable to create an index
	 */
	public abstract long createAnalyticIndex(Long workspaceArtifactId, AnalyticIndexRequest relativityAnalyticIndexRequest, RelativityIndexType indexType) throws IOException;

	/**
	 * Gets repeated filters present in an instance
	 * @param workspaceArtifactId the workspace artifact id
	 * @return a list of EligibleObjects with its name and artifact id of the repeated instances
	 * @throws IOException if unable to get the repeated filters
	 */
	public abstract List<EligibleObject> queryRepeatedFilters(Long workspaceArtifactId) throws IOException;

	//endregion

	/**
	 * Gets the ItemLevelPermissionInfo of a set of object types based on a specific identifier type.
	 * @param workspaceArtifactId the workspace artifact id where the configurations reside
	 * @param relativityObjectType the object type to get item level permissions for
	 * @param relativityIdentifierType the specific type of identifier to retrieve item level permissions for
	 * @return a map containing an ItemLevelPermissionInfo object and it's relativity artifactID key
	 * @throws IOException if unable to get the permissions
	 */
	public abstract Map<Long, ItemLevelPermissionInfo> getItemLevelPermissionInfo(Long workspaceArtifactId, Long relativityObjectType, String relativityIdentifierType) throws IOException;

	/**
	 * Gets the workspace ids associated with a specific group
	 * @param groupArtifactId artifact id of the group to search for
	 * @return a set of the workspace ids associated with the group
	 * @throws IOException if unable to get the workspaces of the group
	 */
	public abstract Set<Long> queryWorkspacesAssociatedWithGroup(Long groupArtifactId) throws IOException;

	/**
	 * Gets all the workspace groups from a specific workspace
	 * @param workspaceArtifactId the workspace artifact id where the groups reside
	 * @return a map containing the relativity artifactID and the group workspace information
	 * @throws IOException if not able to request groups
	 */
	public abstract Map<Long, WorkspaceGroup> getWorkspaceGroupsWithArtifactIds(Long workspaceArtifactId) throws IOException;

	/**
	 * Stops imaging job for a given imaging set artifact ID from a workspace specified
	 * @param workspaceArtifactId workspace artifact ID for the imaging job to stop
	 * @param imagingSetArtifactId imaging set artifact ID to stop the job base on
	 */
	public abstract ImagingJobStopResult stopImagingJob(Long workspaceArtifactId, Long imagingSetArtifactId) throws IOException;

	/**
	 * Resolves the paths of all search containers (Folders and Sets) from a workspace context.
	 * @param workspaceArtifactId Long value of the workspace context
	 * @returns HashMap of Long (containerId) to String (path) representing the resolved paths
	 * @throws IOException if unable to resolve paths
	 */
	public abstract Map<Long, String> resolveSearchContainerPaths(Long workspaceArtifactId) throws IOException;

	/**
	 * Creates a folder path and returns the artifact id of the last folder created.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param parentFolderArtifactId Artifact ID of parent root folder
	 * @param folderNames List of names for all the nested folders, each entry represents a level in the hierarchy
	 * @return Artifact ID of the last folder created on success
	 * @throws IOException if unable to create the folders
	 */
	public abstract long createFolderPath(Long workspaceArtifactId, Long parentFolderArtifactId, List<String> folderNames) throws IOException;

	/**
	 * Retrieves all child search containers (Folders and Sets) contained in the specified parent container.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param parentContainerArtifactId Artifact ID of parent root folder
	 * @returns Map with each entry consisting of the child container name as the key and its corresponding artifact ID as the value.
	 * @throws IOException if unable to retrieve child containers
	 */
	public abstract Map<String, Long> getChildSearchContainers(Long workspaceArtifactId, Long parentContainerArtifactId) throws IOException;

	/**
	 * Retrieves the artifact ID of the last node in the container path. This method will create the path if it does not exist.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param parentContainerArtifactId Artifact ID of parent root folder
	 * @param containerPath List of names for each container in the path, each entry represents a level in the hierarchy
	 * @returns Artifact ID of the last node in the specified path
	 * @throws IOException if unable to retrieve the last search container in the path
	 */
	public abstract long getOrCreateSearchContainer(Long workspaceArtifactId, Long parentContainerArtifactId, List<String> containerPath) throws IOException;

	/**
	 * Retrieves the artifact ID of the last node in the container path. This method will create the path if it does not exist.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param parentContainerArtifactId Artifact ID of parent root folder
	 * @param containerPath List of names for each container in the path, each entry represents a level in the hierarchy
	 * @returns Artifact ID of the last node in the specified path
	 * @param parentArtifactTypeId the type id of the parentArtifactId
	 * @throws IOException if unable to retrieve the last search container in path
	 */
	public abstract long getOrCreateSearchContainer(Long workspaceArtifactId, Long parentContainerArtifactId, List<String> containerPath, int parentArtifactTypeId) throws IOException;

	/**
	 * Retrieves the artifact ID of the root search container.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @returns Artifact ID of the root container
	 * @throws IOException if unable to retrieve the root container
	 */
	public abstract long getSearchContainerRoot(Long workspaceArtifactId) throws IOException;

	/**
	 * Retrieves a set containing the names of the items in a container.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param containerArtifactId Artifact ID of the container whose contents are being queried
	 * @returns Names of the items in the container
	 * @throws IOException if unable to retrieve the container items
	 */
	public abstract Set<String> getSearchContainerItemNames(Long workspaceArtifactId, Long containerArtifactId) throws IOException;

	/**
	 * Runs a saved search and returns its artifact ID.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param savedSearchArtifactId Artifact ID of the saved search
	 * @returns Artifact ID of the saved search
	 * @throws IOException if unable to run the saved search
	 */
	public abstract long runSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId) throws IOException;

	/**
	 * Retrieves all the child saved search contained from the specified container. Only the first level contained within the parent container is considered.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param containerArtifactId Artifact ID of parent root folder
	 * @returns List of EligibleObjects representing the saved searches contained within the specified container
	 * @throws IOException if unable to retrieve child containers
	 */
	public abstract List<EligibleObject> getSearchContainerSavedSearches(Long workspaceArtifactId, Long containerArtifactId) throws IOException;

	/**
	 * Retrieves the children of the container including the container itself and the children of the children.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param containerArtifactId Artifact ID of the container whose children will also be retrieved
	 * @param recursiveIdReferenceSet set containing all the children of the container (including the container itself).
	 * @returns A set containing the artifact ID of the container specified and all of its (nested) children
	 * @throws IOException if unable to retrieve child containers
	 */
	public abstract Set<Long> getSearchContainerChildren(Long workspaceArtifactId, Long containerArtifactId, Set<Long> recursiveIdReferenceSet) throws IOException;

	/**
	 * Retrieves all the child saved searches contained in the specified containers.
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param containerArtifactIds Artifact IDs of the parent root folders
	 * @returns List of EligibleObjects representing the saved searches contained within the specified containers
	 * @throws IOException if unable to retrieve child containers
	 */
	public abstract List<EligibleObject> getAllSearchContainerSavedSearches(Long workspaceArtifactId, Set<Long> containerArtifactIds) throws IOException;

	/**
	 * Submits a job to perform an action on a specific analytic index
	 *
	 * @param workspaceArtifactId          Artifact ID of workspace to query against
	 * @param indexArtifactId              Artifact ID for the index to perform the action on
	 * @param relativityAnalyticIndexAction AnalyticIndexAction requested to be performed on the specified analytic index
	 * @param indexType                    The type of analytic index, either Repated Analytic or Enterprise Analytic.
	 * @throws IOException if unable to query Relativity API
	 */
	public abstract void submitAnalyticIndexJob(Long workspaceArtifactId, Long indexArtifactId, RelativityAnalyticIndexAction relativityAnalyticIndexAction, RelativityIndexType indexType) throws IOException;

	/**
	 * Gets the status of a running analytic index job
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param indexArtifactId     Artifact ID for the index to query job status for
	 * @param indexType           The type of analytic index, either Repated Analytic or Enterprise Analytic.
	 * @return analytic index status
	 * @throws IOException If unable to query Relativity API
	 */
	public abstract RelativityAnalyticIndexStatus getAnalyticIndexJobStatus(Long workspaceArtifactId, Long indexArtifactId, RelativityIndexType indexType) throws IOException;

	/**
	 * Cancels an active analytic index job
	 *
	 * @param workspaceArtifactId Artifact ID of workspace to query against
	 * @param indexArtifactId     Artifact ID for the index to cancel job for
	 * @param indexType           The type of analytic index, either Repated Analytic or Enterprise Analytic.
	 * @throws IOException if unable to query Relativity API
	 */
	public abstract void cancelAnalyticJob(Long workspaceArtifactId, Long indexArtifactId, RelativityIndexType indexType) throws IOException;

	//region OCR Set Methods

	/**
	 * Get a list of OCR Sets of a specific workspace depending on the supplied parameters.
	 * @param workspaceArtifactId - Long value of workspaceID to get OCR Sets from
	 * @param identifier name or artifact id of the OCR set
	 * @param identifierType select how to retrieve the search. Eg: Check by name or artifact id.
	 * @return A list of OCR Sets
	 * @throws IOException if unable to get OCR Sets
	 */
	public abstract List<EligibleObject> getOcrSets(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier) throws IOException;

	/**
	 * Gets the status of the job of an OCR set.
	 * @param workspaceArtifactId Artifact ID of the workspace the OCR set belongs in
	 * @param ocrSetArtifactId Artifact ID of the OCR set to get status
	 * @return An OcrSetJobStatus object containing information about the current OCR job status.
	 * @throws IOException if unable to get the OCR job status
	 */
	public abstract OcrSetJobStatus getOcrSetJobStatus(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException;

	/**
	 * Runs an OCR set.
	 * @param workspaceArtifactId Artifact ID of the workspace to query OCR set
	 * @param ocrSetArtifactId Target OCR set artifact id to run the job against
	 * @return An OcrSetJobResult object containing information regarding the status of an OCR job.
	 * @throws IOException if unable to run the OCR set
	 */
	public abstract OcrSetJobResult runOcrSet(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException;

	/**
	 * Stops a currently running OCR job.
	 * @param workspaceArtifactId Artifact ID of the workspace to query OCR set
	 * @param ocrSetArtifactId Target OCR set artifact id to run to stop
	 * @return An OcrSetStopJobResult object containing information regarding the stopped OCR job.
	 * @throws IOException if unable to stop the OCR set
	 */
	public abstract OcrSetStopJobResult stopOcrSetJob(Long workspaceArtifactId, Long ocrSetArtifactId) throws IOException;

	//endregion

	//region Field Views
	/**
	 * Get field views from a workspace
	 * @param workspaceArtifactId Artifact ID of workspace to query field views.
	 * @param relativityIdentifierType the identifier type to search by
	 * @param identifier the object to search for, the artifact id or name of the view name
	 * @return a list of eligible views
	 * @throws IOException if not able to query views
	 */
	public abstract List<EligibleObject> getViews(Long workspaceArtifactId, RelativityIdentifierType relativityIdentifierType, String identifier) throws IOException;

	/**
	 * Gets markup sets from the selected workspace.
	 * @param workspaceId the workspace id
	 * @param relativityIdentifierType the relativity identifier to search by
	 * @param identifier the value of the identifier to search for
	 * @return Get available markup sets from the selected workspace_id based on the the identifier type
	 * @throws IOException if unable to get the markup sets
	 */
	public abstract List<EligibleObject> queryMarkupSets(Long workspaceId, RelativityIdentifierType relativityIdentifierType, String identifier) throws IOException;

	/**
	 * Gets any production placeholders available
	 * @param workspaceId the workspace id to get available production placeholders
	 * @param relativityIdentifierType the relativity identifier type to search by
	 * @param identifier the value of the identifier to search on
	 * @return a list of eligible objects
	 * @throws IOException if unable to query the production placeholder
	 */
	public abstract List<EligibleObject> queryProductionPlaceholders(Long workspaceId, RelativityIdentifierType relativityIdentifierType, String identifier) throws IOException;

	/**
	 * Gets an instance of Saved Searches
	 * @param workspaceArtifactId the workspace Id
	 * @param relativityIdentifierType the relativity idnetifier type of the identifier
	 * @param identifier the object to check the instance for
	 * @return Eligible saved searches based on the search
	 * @throws IOException if unable to query for saved searches
	 */
	public abstract List<EligibleObject> querySavedSearches(Long workspaceArtifactId, RelativityIdentifierType relativityIdentifierType, String identifier) throws IOException;

	/**
	 * Gets all productions sets
	 * @param workspaceId the workspace id
	 * @param relativityIdentifierType the relativity identifeir type to search by
	 * @param identifier the identifier to search for existing production sets
	 * @return a list of eligible objects that match the requested search
	 * @throws IOException if unable to get the production sets
	 */
	public abstract List<EligibleObject> queryProductionSets(Long workspaceId, RelativityIdentifierType relativityIdentifierType, String identifier) throws IOException;

	/**
	 * Reads a production set
	 * @param workspaceId long value of the workspace if
	 * @param productionArtifactId long value of the production artifact id to read
	 * @return the production set read
	 * @throws IOException if unable to read the value
	 */
	public abstract JsonObject readProductionSetJson(Long workspaceId, Long productionArtifactId) throws IOException;

	/**
	 * Creates a production set based on a JsonObject
	 * @param workspaceId the Long value of the workspace to create the production in
	 * @param data the JsonObject data to create too
	 * @return Long value of the created object
	 * @throws IOException if unable to create the production set
	 */
	public abstract Long createProductionSetJsonObject(Long workspaceId, JsonObject data) throws IOException;

	/**
	 * Creates a Production Set based on the data
	 * @param workspaceId the workspace id
	 * @param productionSet the data needed to create the production set
	 * @return the created production set artifact id
	 * @throws IOException if unable to create set
	 */
	public abstract Long createProductionSet(Long workspaceId, CreateProductionSetRequest productionSet) throws IOException;

	/**
	 * Creates a Data Source to the production set
	 * @param workspaceArtifactId Long value of the workspace
	 * @param productionArtifactId Long value of the production artifact id to create
	 * @param data the data needed to create the Data Source
	 * @return the created data source
	 * @throws IOException if unable to create data source
	 */
	public abstract Long createProductionDataSource(Long workspaceArtifactId, Long productionArtifactId, ProductionSetDataSource data) throws IOException;

	/**
	 * Checks a production set progress
	 * @param workspaceId the workspace where the production resides
	 * @param productionArtifactId  the production artifact id to check the progress of
	 * @return a value of type RelativityProductionSetProgress
	 * @throws IOException if unable to check progress
	 */
	public abstract RelativityProductionSetProgress getProductionSetProgress(Long workspaceId, Long productionArtifactId) throws IOException;

	/**
	 * Runs a production set job
	 * @param workspaceId the workspace
	 * @param productionArtifactId the production set artifact id
	 * @param actionType the type of action to request
	 * @throws IOException if a job cannot be run
	 */
	public abstract boolean runProductionJobAction(Long workspaceId, Long productionArtifactId, RunProductionSetActionType actionType) throws IOException;

	/**
	 * Gets the most recent production status of a production set
	 * @param workspaceId the workspace id
	 * @param productionArtifactId  the production id
	 * @return the enum value of RelativityProductionSetStatus
	 * @throws IOException if it cannot be resolved
	 */
	public abstract RelativityProductionSetStatus getProductionSetStatus(Long workspaceId, Long productionArtifactId) throws IOException;
	//endregion

	/**
	 * Queries the object manager API with an ObjectManagerQueryRequest.
	 * It returns a json string representing the queried results.
	 *
	 * @param request the request body to perform the query
	 * @return String to be deserialized to the desired class structure
	 * @throws IOException if not able to query the object manager endpoint
	 */
	public abstract String queryObjectManagerSlim(ObjectManagerQueryRequest request) throws IOException;

	/**
	 * Gets a relativity view from the selected workspaceId
	 * @param workspaceId workspace ID to be queried from
	 * @param viewArtifactId view artifact ID to get from the reference workspace
	 * @return the view's contents
	 * @throws IOException if not able to read the endpoint
	 */
	public abstract RelativityView getRelativityView(Long workspaceId, Long viewArtifactId) throws IOException;

	/**
	 * Gets the total number of objects for a view, object type and export object type
	 *
	 * @param workspaceArtifactId Workspace ID to get the number of document objects
	 * @param relativityViewId view to get the ObjectManagerQueryRequest fields and object type artifact ID
	 * @param objectTypeArtifactId object type artifact ID to be passed to get the number of objects
	 * @param exportObjectType object type to be exported - object, object link, etc
	 * @param pattern value to limit the return to only match this regex
	 * @return number of objects based on a view, object type, and export object type
	 * @throws IOException if not able to query the ObjectManagerQueryResult API endpoint
	 */
	public abstract int queryTotalMetadataTypeObjects(Long workspaceArtifactId, Long relativityViewId, Long objectTypeArtifactId, ExportMetadataType exportObjectType, String pattern) throws IOException;

	/**
	 * Queries a page of metadata type objects and returns a 2d array of objects
	 *
	 * @param objectManagerQueryRequest Object Manager query request to be processed
	 * @return 2d array of objects. Each sub array will have all the fields/values specified in the ObjectManagerQueryRequest
	 * @throws IOException if the request to the object manager layer is invalid or unable to process
	 */
	public abstract List<Object[]> queryMetadataTypeObjectsPaged(ObjectManagerQueryRequest objectManagerQueryRequest) throws IOException;

	/**
	 * Retrieves all the available metadata values depending on the provided metadata object type option.
	 *
	 * @param workspaceArtifactId Workspace ID to get the metadata values.
	 * @param identifier String value of the metadata name to be searched.
	 * @param identifierType Type of identifier to search by. E.g: Name, Artifact ID, Parent ID.
	 * @param metadataObjectType The metadata option at hand. E.g: Options and file types.
	 * @return A list of EligibleObject containing the metadata values that pass the specified filter parameters.
	 * @throws IOException if not able to query the appropriate endpoint for the metadata values.
	 */
	public abstract List<EligibleObject> getMetadataTypes(Long workspaceArtifactId, RelativityIdentifierType identifierType, String identifier, ExportMetadataType metadataObjectType) throws IOException;
}
