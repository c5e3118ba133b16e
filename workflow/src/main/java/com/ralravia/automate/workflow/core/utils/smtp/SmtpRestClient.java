/*
 * Sends email through an SMTP service that is reached via the inherited third-party proxy client.
 * The base class performs the request. This class supplies the service name, the system property
 * naming its trace log, and the /sendEmail POST call, whose returned Status decides success.
 */
package com.ralravia.automate.workflow.core.utils.smtp;

import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.workflow.core.utils.general.ThirdPartyProxyRestClient;

import java.security.GeneralSecurityException;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * RESTful client for the SMTP service
 *
 */
public class SmtpRestClient extends ThirdPartyProxyRestClient {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SmtpRestClient.class);

	public SmtpRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
		super(thirdPartyServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
	}

	@Override
	public String getLogFileName() {
		// Read on each call, so the result is null when the property is unset.
		return System.getProperty("automate.smtp.log");
	}

	@Override
	public String getServiceName() {
		return "SMTP";
	}

	public void sendEmail(SmtpEmail smtpEmail) throws Exception {
		Status response = proxyApiRequest("/sendEmail", "POST", smtpEmail, new GenericType<Status>() {});
		// Any code other than State.OK fails the send, with the service's own message as the
		// exception text.
		if (response.getCode() != State.OK) {
			throw new Exception(response.getMessage());
		}
	}
}
