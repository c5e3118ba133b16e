/*
 * Connects to a Semantic API service and, once started, holds two clients: a general REST client
 * built with fingerprint validation and a SemanticClient pointed at the service URL. testService
 * creates them on demand, so a cloned or closed session can be tested without an explicit start.
 * closeSession shuts down only the SemanticClient.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.SemanticService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.workflow.core.utils.semantic.SemanticClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

/**
 * The session used to interface with the Semantic API.
 */
public class SemanticServiceSession extends ThirdPartyServiceSession<SemanticService, ThirdPartyUserCredential>
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SemanticServiceSession.class);
	private SemanticClient semanticClient;

	public SemanticServiceSession(String userId, SemanticService service, ThirdPartyUserCredential userCredential,
			SchedulerApplication schedulerApplication)
	{
		super(userId, service, userCredential, schedulerApplication);
	}

	/**
	 * Copy Constructor; the semantic client of the original session is not copied.
	 *
	 * @param semanticServiceSession semantic service session original session object
	 */
	public SemanticServiceSession(SemanticServiceSession semanticServiceSession)
	{
		super(semanticServiceSession);
	}

	/**
	 * Checks with the {@link LicenceUtils} to assert the NEO management module is licensed.
	 * @throws LicenseException If the NEO management module is not licensed
	 */
	@Override
	public void assertInstanceLicensed() throws LicenseException
	{
		// Access depends on the NEO management module licence rather than a product-specific one.
		// The licence info itself is asserted before the module check.
		LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
		LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
		licenceUtils.assertModuleLicensed(ModuleType.NEO_MANAGEMENT, false);
	}

	@Override
	protected String testService(Map<String, Object> values) throws Exception
	{
		// A clone starts with no SemanticClient, and closeSession leaves the old one in the field.
		// In either case the clients are rebuilt through initialize(true) before test() is called.
		if (semanticClient == null || closed)
		{
			initialize(true);
		}
		return semanticClient.test();
	}

	@Override
	protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints)
			throws GeneralSecurityException
	{
		this.logChannel = logChannel;
		// The application singleton is looked up here instead of using a session field, and both
		// clients receive the same fingerprint set.
		SchedulerApplication schedulerApplication = SchedulerApplication.getInstance();
		client = DropwizardRestClientFactory.getClientWithWhitelistValidation(getClientName(),
				whitelistedCertFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
		semanticClient = new SemanticClient(getClientName(), service.getUrl(), whitelistedCertFingerprints);
	}

	@Override
	protected void closeSession()
	{
		if (semanticClient != null)
		{
			try
			{
				semanticClient.close();
			}
			catch (IOException e)
			{
				LOGGER.error("Cannot close client", e);
			}
		}
	}

	@Override
	public SemanticServiceSession clone()
	{
		// The copy has no SemanticClient until testService or a start creates one.
		return new SemanticServiceSession(this);
	}
}
