package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.NlpService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceDefinition;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceType;
import com.ralravia.automate.workflow.core.utils.nlp.NlpRestClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a connection to the NLP Service.
 */
public class NlpServiceSession extends ThirdPartyServiceSession<NlpService, NlpUserCredential>
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NlpServiceSession.class);
	private NlpRestClient nlpRestClient;

	public NlpServiceSession(String userId, NlpService service, NlpUserCredential userCredential,
							 SchedulerApplication schedulerApplication)
	{
		super(userId, service, userCredential, schedulerApplication);
	}

	/**
	 * Copy Constructor not copy other instances.
	 */
	public NlpServiceSession(NlpServiceSession client){
		super(client);
		// The REST client is bound to the source session's log channel and connection, so a copy
		// starts without one and must be started on its own.
		nlpRestClient = null;
	}

	/**
	 * Gets the NLP Rest Client object interacting with the API
	 * @return NLP Rest Client
	 */
	@Override
	public NlpRestClient getClient()
	{
		return nlpRestClient;
	}

	/**
	 * Gets a key used to get a value from a translation file to add to log headers during client startup and exit.
	 * @return Log key
	 */
	@Override
	public String getLogKey()
	{
		return "logApiNlp";
	}

	/**
	 * Tests the NLP connection by retrieving an access token.
	 * @param values extra information when testing service
	 * @return Null if successful (Exception is thrown if fails)
	 * @throws Exception if token could not be retrieved
	 */
	@Override
	protected String testService(Map<String, Object> values) throws Exception
	{
		// Only the token call is needed as a test; any failure propagates as the exception that
		// marks the test as failed.
		nlpRestClient.retrieveAccessToken();
		// Null means success with no extra detail to report, unlike sessions that return a version
		// string.
		return null;
	}

	/**
	 * Starts the NLP Session
	 * @param logChannel used to log information specific to this session
	 * @param whitelistedCertFingerprints certificate fingerprints which should be trusted
	 * @throws Exception if error occurred upon initializing
	 */
	@Override
	protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception
	{
		// A new client replaces any earlier one without closing it, so the session must be closed
		// before it is started again.
		nlpRestClient = new NlpRestClient(getClientName(), service, userCredential, logChannel, whitelistedCertFingerprints);
	}

	/**
	 * Closes the NLP Session.
	 */
	@Override
	protected void closeSession()
	{
		// The client is null until the session has been started, and always null on a copy.
		if (nlpRestClient != null)
			nlpRestClient.close();
	}

	/**
	 * Gets a new NLP Service Session Object copying over everything but the NLP client.
	 * @return NLP Service Session Object with everything but the internal NLP client
	 */
	@Override
	public NlpServiceSession clone()
	{
		return new NlpServiceSession(this);
	}

	/**
	 * Checks with the {@link LicenceUtils} to assert this instance is licensed for NLP.
	 * @throws LicenseException If not licensed for NLP
	 */
	@Override
	public void assertInstanceLicensed() throws LicenseException
	{
		// assertLicenceInfo throws if no licence is loaded, so the module check below only runs
		// against a present licence.
		LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
		LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
		licenceUtils.assertModuleLicensed(ModuleType.NLP, false);
	}

	/**
	 * Creates the service definition of this NLP service session.
	 * @param bearerToken authorization bearer token of user making request
	 * @return service definition of this service session
	 */
	@Override
	public List<ThirdPartyServiceDefinition> getServicesDefinition(String bearerToken)
	{
		ThirdPartyServiceDefinition nlpServiceDefinition = new ThirdPartyServiceDefinition(
				ThirdPartyServiceType.NUIX_NLP, service.getName());
		nlpServiceDefinition.setConfigured(true);
		// Building the definition may be the first use of this session, so it starts the client on
		// demand; an IOException is only logged so the definition is still returned.
		if (nlpRestClient == null)
		{
			try
			{
				initialize();
			}
			catch (IOException e)
			{
				LOGGER.error("Cannot initialize client", e);
			}
		}
		// Checked again because initialize can fail and leave the client null; the definition then
		// simply has no URL.
		if (nlpRestClient != null)
		{
			String url = nlpRestClient.getUrl();
			// An empty URL is treated as absent rather than written into the definition.
			if (url != null && !url.isEmpty())
			{
				nlpServiceDefinition.setUrl(url);
			}
		}
		// Configured is always true here, while connected reflects the actual session state, even
		// after a failed initialize.
		nlpServiceDefinition.setConnected(getConnected());
		return List.of(nlpServiceDefinition);
	}
}
