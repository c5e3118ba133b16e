package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.licence.ThirdPartyProduct;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.ThirdPartyLicense;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityClient;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Represents a connection to Relativity Service.
 */
public class RelativityServiceSession
        extends ThirdPartyServiceSession<RelativityService, RelativityUserCredential>
{
	private RelativityClient relativityClient;

	public RelativityServiceSession(String userId, RelativityService service, RelativityUserCredential userCredential, SchedulerApplication schedulerApplication)
	{
		super(userId, service, userCredential, schedulerApplication);
	}

	/**
	 * Copy Constructor not copy other instances.
	 *
	 * @param relativityServiceSession relativity service session as template of the new instance
	 */
	public RelativityServiceSession(RelativityServiceSession relativityServiceSession)
	{
		super(relativityServiceSession);
		// A copy never shares the Relativity client; it must be started separately.
		relativityClient = null;
	}

	/**
	 * Gets the Relativity Rest Client object interacting with the API
	 * @return Relativity Rest Client
	 */
	@Override
	public RelativityClient getClient()
	{
		return relativityClient;
	}

	/**
	 * Gets a key used to get a value from a translation file to add to log headers during
	 * client startup and exit.
	 * @return Log key used for header of this client
	 */
	@Override
	public String getLogKey()
	{
		return "logApiRelativity";
	}

	/**
	 * Gets the version of the Relativity API as a test.
	 * @param values extra information when testing service
	 * @return version of the Relativity API
	 * @throws Exception if version could not be retrieved
	 */
	@Override
	protected String testService(Map<String, Object> values) throws Exception
	{
		// Throws NullPointerException if the session was never started, which the caller reports
		// as a failed test.
		return "Version: " +  relativityClient.getVersion();
	}

	/**
	 * Token refresh is not supported by this session, so this method does nothing
	 * @return false always
	 */
	@Override
	public boolean refreshToken()
	{
		return false;
	}

	/**
	 * Starts the Relativity Session
	 * @param logChannel used to log information specific to this session
	 * @param whitelistedCertFingerprints certificate fingerprints which should be trusted
	 * @throws Exception if error occurred during initialization
	 */
	@Override
	protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception
	{
		relativityClient = RelativityClient.getInstance(service, userCredential, getClientName(),
				logChannel, whitelistedCertFingerprints);
	}

	/**
	 * Closes the Relativity Session.
	 */
	@Override
	protected void closeSession()
	{
		if (relativityClient != null)
			relativityClient.close();
	}

	/**
	 * Gets a new Relativity Service Session Object copying over everything but the Relativity client.
	 * @return Relativity Service Session Object with everything but the internal Relativity client
	 */
	@Override
	public RelativityServiceSession clone()
	{
		return new RelativityServiceSession(this);
	}

	/**
	 * Asserts the connected Relativity instance is covered by a Relativity third-party licence.
	 * @throws LicenseException If the connected Relativity instance is not licensed
	 */
	@Override
	public void assertInstanceLicensed() throws LicenseException
	{
		try
		{
			// With no client or no instance id the check passes silently, so licensing is only
			// enforced once connected.
			if (relativityClient != null)
			{
				if (relativityClient.getInstanceId() != null)
				{
					assertInstanceLicensed(relativityClient.getInstanceId());
				}
			}
		}
		catch (IOException exc)
		{
			throw new LicenseException(exc);
		}
	}

	private void assertInstanceLicensed(String relativityInstanceId) throws LicenseException {
		LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
		if (licenseInfo.getThirdPartyLicenses() != null)
		{
			for(ThirdPartyLicense thirdPartyLicense : licenseInfo.getThirdPartyLicenses())
			{
				if (thirdPartyLicense.getThirdPartyProductType().equals(ThirdPartyProduct.RELATIVITY_REVIEW))
				{
					// A licence id of "*" covers every Relativity instance.
					if (thirdPartyLicense.getId().equals("*"))
					{
						return;
					}
					else if (thirdPartyLicense.getId().toLowerCase()
							.contains(relativityInstanceId.toLowerCase()))
					{
						return;
					}
				}
			}
		}

		// Reached when no Relativity licence exists at all or none matches this instance.
		throw new LicenseException(iu.getFormattedString("ThirdPartySession.Error.ServiceNotLicensed",
				"Relativity", relativityInstanceId));
	}
}
