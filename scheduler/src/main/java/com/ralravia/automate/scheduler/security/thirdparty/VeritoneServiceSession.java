/*
 * Connects the scheduler to a remote engine service over REST: it checks licensing, validates the
 * configured engines and forwards proxied API calls. startSession builds the HTTP client and must
 * run before any call; closeSession releases it. testService fetches organizations and the engine
 * catalog through getEngines and getOrganizations, which pass through callGetApi and the callApi
 * overloads down to callApiResponse, where relative endpoints are expanded to the service URL plus
 * "/edge/" plus a version. testService also writes names and warnings onto the configured engine
 * objects, and calculateStatus later reads those warnings when a signed-in session reports engine
 * problems.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneService;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneUserCredential;
import com.ralravia.automate.utils.models.internal.job.JobFilePayload;
import com.ralravia.automate.utils.models.internal.veritone.EngineDetail;
import com.ralravia.automate.utils.models.internal.veritone.EngineState;
import com.ralravia.automate.utils.models.internal.veritone.OrganizationDetail;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneEngine;
import com.ralravia.automate.utils.models.internal.veritone.response.BaseVeritoneResponse;
import com.ralravia.automate.workflow.core.utils.general.ObjectMapperProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

/**
 * Session bound to one service definition and one user credential; the constructors tune the
 * inherited version and retry settings that the base request logic reads.
 */
public class VeritoneServiceSession extends ThirdPartyServiceSession<VeritoneService, VeritoneUserCredential>{

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VeritoneServiceSession.class);

	/**
	 * Reads response entities and converts proxied bodies into JobFilePayload; a session and its
	 * clones share the same instance by reference.
	 */
	private final ObjectMapper objectMapper;

	public VeritoneServiceSession(String userId, VeritoneService service,
								   VeritoneUserCredential userCredential,
								   SchedulerApplication application) {
		super(userId, service, userCredential, application);
		// Default API version that callApiResponse puts into relative URLs when a request gives
		// none, so /admin/engines becomes <service url>/edge/v1/admin/engines.
		this.version = "v1";
		// Enables retries with an initial delay value of 30, both read by the inherited request
		// logic.
		this.reattemptEnabled = true;
		this.initialDelayBetweenAttempts = 30;
		objectMapper = new ObjectMapperProvider().getContext(null);
	}

	/**
	 * Copy constructor behind clone; it copies the tuned settings after super(session), so a clone
	 * keeps the same version and retry behaviour and shares the same ObjectMapper.
	 */
	public VeritoneServiceSession(VeritoneServiceSession session) {
		super(session);
		this.version = session.version;
		this.reattemptEnabled = session.reattemptEnabled;
		this.initialDelayBetweenAttempts = session.initialDelayBetweenAttempts;
		this.objectMapper = session.objectMapper;
	}
	@Override
	public void assertInstanceLicensed() throws LicenseException {
		// Takes the licence from the application singleton rather than from the injected
		// application, and throws LicenseException when the VERITONE module is not licensed.
		LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
		LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
		licenceUtils.assertModuleLicensed(ModuleType.VERITONE, false);
	}

	@Override
	protected String testService(Map<String, Object> values) throws Exception {
		// Organizations are fetched before the engine catalog, so a failing call aborts the test
		// before any engine is examined; their count becomes the returned success text.
		List<OrganizationDetail> organizations = getOrganizations();
		Map<String, EngineDetail> veritoneEngines = new HashMap<>();
		// Indexes the remote catalog by engine ID; entries with a null ID are skipped, and when
		// two entries share an ID the later one wins.
		for(EngineDetail engine : getEngines()) {
			if (engine.getEngineID() != null) {
				veritoneEngines.put(engine.getEngineID(), engine);
			}
		}
		// Merges the single OW engine with the translation and transcription lists; null parts are
		// left out, so a service with none defined checks nothing.
		List<VeritoneEngine> definedEngines = new ArrayList<>();
		if (service.getOwEngine() != null) {
			definedEngines.add(service.getOwEngine());
		}
		if (service.getTranslationEngines()!= null){
			definedEngines.addAll(service.getTranslationEngines());
		}
		if (service.getTranscriptionEngines() != null) {
			definedEngines.addAll(service.getTranscriptionEngines());
		}
		for(VeritoneEngine veritoneEngine : definedEngines) {
			veritoneEngine.reset();
			// Each configured engine ends one of three ways: an ID missing from the catalog gives
			// a not-found warning, a state other than ACTIVE gives a not-active warning, and
			// otherwise the catalog name is copied onto it.
			EngineDetail correspondingEngine = veritoneEngines.get(veritoneEngine.getId());
			String warningMessage = null;
			if (correspondingEngine == null) {
				warningMessage = iu.getFormattedString("VeritoneServiceSession.Warning.CouldNotFindEngine",veritoneEngine.getId());
			} else if (correspondingEngine.getEngineState() != EngineState.ACTIVE) {
				warningMessage = iu.getFormattedString("VeritoneServiceSession.Warning.EngineNotActive", veritoneEngine.getId());
			} else {
				veritoneEngine.setName(correspondingEngine.getEngineName());
			}
			if (warningMessage != null) {
				veritoneEngine.getStatus().setWarningMessage(warningMessage);
			}
		}
		return "Organizations: " + organizations.size();
	}

	@Override
	public void calculateStatus(boolean reset) {
		// Adds engine checks to the base status, only while signed in; all warnings found are
		// joined with newlines into one logger warning.
		super.calculateStatus(reset);
		if (getSignedIn()) {
			List<VeritoneEngine> veritoneEngines = new ArrayList<>();
			List<String> engineWarnings = new ArrayList<>();
			// A missing OW engine is itself a warning, while a defined one joins the duplicate
			// checks below only when its status code is WARNING, and its message is then repeated;
			// empty or null translation or transcription lists are warnings too.
			if (service.getOwEngine() == null) {
				engineWarnings.add(iu.getString("VeritoneServiceSession.Warning.OwEngineNotDefined"));
			} else if (service.getOwEngine().getStatus().getCode() == State.WARNING) {
				engineWarnings.add(service.getOwEngine().getStatus().getMessage());
				veritoneEngines.add(service.getOwEngine());
			}
			if (service.getTranslationEngines() == null || service.getTranslationEngines().isEmpty()) {
				engineWarnings.add(iu.getString("VeritoneServiceSession.Warning.TranslationEnginesNotDefined"));
			} else {
				veritoneEngines.addAll(service.getTranslationEngines());
			}
			if (service.getTranscriptionEngines() == null || service.getTranscriptionEngines().isEmpty()) {
				engineWarnings.add(iu.getString("VeritoneServiceSession.Warning.TranscriptionEnginesNotDefined"));
			} else {
				veritoneEngines.addAll(service.getTranscriptionEngines());
			}
			// Two separate duplicate checks: a repeated key is warned about each time it is met,
			// while repeated IDs are gathered into a set and reported in one message, so engines
			// with IDs a, b, a give a single duplicate-ID warning listing a.
			Set<String> engineKeys = new HashSet<>();
			Set<String> seenEngineIds = new HashSet<>();
			Set<String> duplicateEngineIds = new HashSet<>();
			for (VeritoneEngine veritoneEngine : veritoneEngines) {
				String engineKey = veritoneEngine.getKey();
				if (!engineKeys.add(engineKey)) {
					engineWarnings.add(iu.getFormattedString("VeritoneServiceSession.Warning.DetectedDuplicateEngineMapping",
							engineKey, veritoneEngine.getId()));
				}
				if (!seenEngineIds.add(veritoneEngine.getId())) {
					duplicateEngineIds.add(veritoneEngine.getId());
				}
			}
			if (!duplicateEngineIds.isEmpty()) {
				engineWarnings.add(iu.getFormattedString("VeritoneServiceSession.Warning.DetectedDuplicateEngineIds",
						String.join(", ", duplicateEngineIds)));
			}
			if (!engineWarnings.isEmpty()) {
				logger.addWarning(String.join("\n", engineWarnings));
			}
		}
	}

	@Override
	protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception {
		this.logChannel = logChannel;
		// Builds the REST client with certificate validation against the given fingerprints;
		// callApiResponse sends requests through this client and closeSession closes it.
		client = DropwizardRestClientFactory.getClientWithWhitelistValidation(getClientName(), whitelistedCertFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
	}

	@Override
	protected void closeSession() {
		// The null check covers a session closed before startSession created the client.
		if (client != null) {
			client.close();
		}
	}

	@Override
	protected boolean reattemptResponse(Response response, String responseString) {
		// Always false, so no response content triggers a retry through this hook.
		return false;
	}

	@Override
	public VeritoneServiceSession clone() {
		return new VeritoneServiceSession(this);
	}

	@Override
	public Object proxy(ApiProxyRequest apiProxyRequest) throws Exception {
		// This endpoint is served locally: the body is converted into a JobFilePayload and passed
		// to the application's job resource instead of being sent to the remote service.
		if (apiProxyRequest.getEndpoint().equals("/fileDownloadEndpoint")) {
			return schedulerApplication.getJobResource().getFileDownloadEndpoint(objectMapper.convertValue(apiProxyRequest.getBody(), JobFilePayload.class));
		}
		Entity<Object> requestBody;
		// A null body is sent as an empty JSON object rather than with no entity.
		if (apiProxyRequest.getBody() != null) {
			requestBody = Entity.json(apiProxyRequest.getBody());
		} else {
			requestBody = Entity.json(new HashMap<String,Object>());
		}
		// With proxyResponse set, the raw Response is returned for the caller to consume;
		// otherwise the body is read as a generic Object and the response is closed inside
		// callApi.
		if (apiProxyRequest.getProxyResponse()) {
			return callApiResponse(apiProxyRequest.getEndpoint(), apiProxyRequest.getMethod(), requestBody, apiProxyRequest.getApiVersion(), true);
		} else {
			return callApi(apiProxyRequest.getEndpoint(), apiProxyRequest.getMethod(), requestBody, new GenericType<Object>(){}, apiProxyRequest.getApiVersion());
		}
	}

	public List<EngineDetail> getEngines() throws IOException {
		String endpoint = "/admin/engines";
		// The anonymous GenericType subclass keeps the full generic type at runtime, so the list
		// envelope is read with EngineDetail items; getResult returns the list inside it.
		BaseVeritoneResponse.BaseVeritoneListResponse<EngineDetail> response = callGetApi(endpoint, new GenericType<BaseVeritoneResponse.BaseVeritoneListResponse<EngineDetail>>(){});
		return response.getResult();
	}

	public List<OrganizationDetail> getOrganizations() throws IOException {
		String endpoint = "/admin/organizations";
		BaseVeritoneResponse.BaseVeritoneListResponse<OrganizationDetail> response = callGetApi(endpoint,
				new GenericType<BaseVeritoneResponse.BaseVeritoneListResponse<OrganizationDetail>>(){});
		return response.getResult();
	}

	private <ResponseType> ResponseType callGetApi(String url, GenericType<ResponseType> entityType) throws IOException {
		// GET requests send a null entity.
		return callApi(url, "GET",null, entityType);
	}

	private <RequestType, ResponseType> ResponseType callApi(String url, String method, Entity<RequestType> body, GenericType<ResponseType> entityType) throws IOException {
		// A null apiVersion makes callApiResponse fall back to the session's default version.
		return callApi(url, method, body, entityType, null);
	}

	private <RequestType, ResponseType> ResponseType callApi(String url, String method, Entity<RequestType> body, GenericType<ResponseType> entityType, String apiVersion) throws IOException {
		// try-with-resources closes the Response after its entity is read, whether reading
		// succeeds or throws.
		try (Response response = callApiResponse(url, method, body, apiVersion, false)) {
			return readResponseEntity(objectMapper, response, entityType);
		}
	}

	private <RequestType> Response callApiResponse(String url, String method, Entity<RequestType> body, String apiVersion, boolean proxyRequest) throws IOException {
		String fullUrl;
		// URLs matching httpsPattern are used unchanged; others get the service URL, "/edge/", the
		// version and the path, so apiVersion "v2" with "/x" gives <service url>/edge/v2/x.
		if (httpsPattern.matcher(url).find()) {
			fullUrl = url;
		} else {
			if (apiVersion == null) {
				apiVersion = this.version;
			}
			fullUrl = this.service.getUrl() + "/edge/" + apiVersion + url;
		}
		return callApiResponse(fullUrl, method, body, proxyRequest);
	}
}
