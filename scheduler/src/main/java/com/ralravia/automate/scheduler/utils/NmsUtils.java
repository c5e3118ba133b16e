package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.exceptions.AuthenticationException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.ralravia.automate.utils.models.api.nuixlicensesource.RelayType;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class NmsUtils {
	// Internationalization instances
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NmsUtils.class);

	private SchedulerConfiguration schedulerConfiguration;
	private SchedulerApplication schedulerApplication;

	public NmsUtils(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		this.schedulerConfiguration = schedulerApplication.getConfiguration();
	}

	public String testLicenceSource(NuixLicenseSourceModel nuixLicenseSource, Client client, boolean triggerEvents) throws Exception {
		String previousErrorMessage = "";
		// The previous error is remembered so an error event fires only when the message changes.
		if (nuixLicenseSource.getStatus() != null && nuixLicenseSource.getStatus().getCode() == State.ERROR) {
			previousErrorMessage = nuixLicenseSource.getStatus().getMessage();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Getting available licenses from " + nuixLicenseSource);
		}
		
		if (nuixLicenseSource.getSourceType() != SourceType.NMS) {
			throw new IllegalArgumentException("Unexpected License Source type");
		}
		
		Response response = null;
		try {
			// The server name may carry a suffix after "/"; only the part before it is used as
			// host, and a "*" suffix alters how HTTP 500 is treated below.
			String[] serverNameSplits = nuixLicenseSource.getServerName().split("/");

			try {
				// Validate that the password is present
				if ((nuixLicenseSource.getPassword() == null) || (nuixLicenseSource.getPassword().length() == 0)) {
					// getStatus() is dereferenced without a null check on this and later error
					// paths.
					nuixLicenseSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
					throw new AuthenticationException(iu.getString("LicenseUtils.ReenterPassword"));
				}

				// Generate Authentication header using Basic Auth
				String auth = nuixLicenseSource.getUsername() + ":" + nuixLicenseSource.getPassword();
				String basicToken = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));

				// Set payload
				Map<String, Object> payload = new HashMap<String, Object>();
				List<Object> params = new ArrayList<Object>();
				// The list-licences call takes a single null parameter; a retry appends a second.
				params.add(null);
				payload.put("params", params);
				
				// Create WebTarget
				String baseUrl = "https://" + serverNameSplits[0] + ":" +  nuixLicenseSource.getServerPort();
				String licensesEndpoint = "/api/nurpc/v9/licences/listAvailableLicences";
				boolean relay = false;
				// Relay sources use a different endpoint and a GET with no body instead of a POST.
				if (nuixLicenseSource.getRelayType() != null && !RelayType.NONE.equals(nuixLicenseSource.getRelayType())) {
					relay = true;
					licensesEndpoint = "/api/cls/v1/available";
				}
				WebTarget webTarget = client.target(baseUrl + licensesEndpoint);

				// Build and send the request
				Invocation.Builder invocationBuilder =  webTarget.request("application/json").header("Authorization", "Basic " + basicToken);
				if (relay) {
					response = invocationBuilder.get();
				} else {
					response = invocationBuilder.post(Entity.json(payload));
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("NMS " + licensesEndpoint + " returned HTTP/"+ response.getStatus() + " for user " + nuixLicenseSource.getUsername());
				}

				// Retry once on a server error
				if (response.getStatus() == 500) {
					String error = response.readEntity(String.class);
					LOGGER.debug("NMS error: " + error);
					
					// Send again with an additional address parameter
					params.add("100.0.0.1");					
					webTarget = client.target(baseUrl + licensesEndpoint);

					// Build and send the request
					invocationBuilder = webTarget.request("application/json").header("Authorization", "Basic " + basicToken);
					if (relay) {
						response = invocationBuilder.get();
					} else {
						response = invocationBuilder.post(Entity.json(payload));
					}
				}

				// Check for response
				if (response.getStatus() == 500) {
					// With a "*" suffix a persistent 500 counts as success.
					if ((serverNameSplits.length > 1) && (serverNameSplits[1].equals("*"))) {
						// A wildcard server name accepts this response as good
						nuixLicenseSource.getStatus().resetOkMessage(iu.getString("LicenseUtils.Ok"));
						return iu.getString("LicenseUtils.Ok");
					}

					// Any other 500 error - read the entity for more detailed error
					String error = response.readEntity(String.class);										
					// A 500 without wildcard records the body as the error but falls through the
					// 200 and 401 checks to the unexpected status exception.
					nuixLicenseSource.getStatus().setError(error);
					LOGGER.warn("NMS error: " + error);
				}
				
				if (response.getStatus() == 200) {
					// Found server, credentials are good - check for a few other things to ensure we are actually looking at the right service
					String availableLicenses = response.readEntity(String.class);
					
					// Relay responses are not inspected; any 200 is accepted.
					if (relay) {
						nuixLicenseSource.getStatus().resetOkMessage(iu.getString("LicenseUtils.Ok"));
						return iu.getString("LicenseUtils.Ok");
					}
					
					if (availableLicenses.contains("availableProfiles")) {
						// The filter is a plain substring match against the raw response text.
						if ((nuixLicenseSource.getFilter() != null) && (nuixLicenseSource.getFilter().length() > 0) && (!availableLicenses.contains(nuixLicenseSource.getFilter()))) {
							// Filter was not matched
							nuixLicenseSource.getStatus().setError(iu.getFormattedString("LicenseUtils.FilterNotMatched", nuixLicenseSource.getFilter()));
							throw new AuthenticationException(iu.getFormattedString("LicenseUtils.FilterNotMatched", nuixLicenseSource.getFilter()));
						}

						// All good
						nuixLicenseSource.getStatus().resetOkMessage(iu.getString("LicenseUtils.Ok"));
						return iu.getString("LicenseUtils.Ok");
					} else {
						// We got an unexpected return type
						LOGGER.error("NMS server returned " + availableLicenses);
						nuixLicenseSource.getStatus().setError(iu.getString("LicenseUtils.UnexpectedResponse"));
						throw new AuthenticationException(iu.getString("LicenseUtils.UnexpectedResponse"));
					}
				}

				if (response.getStatus() == 401) {
					// Potentially NTLM enabled, check response header if it has NTLM set to continue and return OK but if not, return a fail
					if ((response.getHeaderString("WWW-Authenticate") != null) && (response.getHeaderString("WWW-Authenticate").contains("NTLM"))) {
						// NTLM enabled - return OK
						nuixLicenseSource.getStatus().resetOkMessage(iu.getString("LicenseUtils.OkNoAuth"));
						return iu.getString("LicenseUtils.OkNoAuth");
					} else {
						nuixLicenseSource.getStatus().setError(iu.getString("LicenseUtils.IncorrectUsernamePassword"));
						throw new AuthenticationException(iu.getString("LicenseUtils.IncorrectUsernamePassword"));
					}
				}

				String errorMessage = iu.getFormattedString("LicenseUtils.UnexpectedStatus", "" + response.getStatus());
				nuixLicenseSource.getStatus().setError(errorMessage);
				throw new AuthenticationException(iu.getFormattedString("LicenseUtils.UnexpectedStatus", response.getStatus()));
			} catch (ProcessingException e) {
				LOGGER.error("Cannot test NMS license", e);
				// We cannot differentiate between host name errors (such as missing host or connection refused)
				// and the wrong port error (not HTTPS protocol when HTTPS is expected), so to report the cause of the error
				// we try to query for the server fingerprint

				Exception certificateFingerprintException = null;
				// Only TLS handshake failures trigger the probe, which deliberately fails
				// fingerprint validation so its error message can be compared with the original.
				if ((e.getCause() != null) && (e.getCause() instanceof SSLHandshakeException)) {
					// Sending an invalid fingerprint to see if we disclose the actual one
					HashSet<String> dummyFingerprints = new HashSet<String>();
					dummyFingerprints.add("Invalid");
					Response certificateResponse = null;
					try
					{
						Client dummyClient = DropwizardRestClientFactory.getClientWithWhitelistValidation("NmsUtils-" + nuixLicenseSource.getId() + "-dummyFingerprint", dummyFingerprints, schedulerApplication, schedulerConfiguration);

						// Create WebTarget
						WebTarget webTarget = dummyClient.target("https://" + serverNameSplits[0] + ":" +  nuixLicenseSource.getServerPort());

						// Build and send the request
						Invocation.Builder invocationBuilder = webTarget.request("application/json");
						certificateResponse = invocationBuilder.get();
					}
					catch (Exception ex)	{
						certificateFingerprintException = ex;
					}
					finally {
						if (certificateResponse != null) {
							certificateResponse.close();
						}
					}			
				}

				String errorMessage;
				if (e.getCause() != null) {
					// We most likely cannot connect to the server
					if ((certificateFingerprintException != null) && (!certificateFingerprintException.getLocalizedMessage().equals(e.getLocalizedMessage()))) {
						// There's a mismatch in the error messages, so probably connection port is wrong and
						// we cannot recognize fingerprint exception
						errorMessage = iu.getFormattedString("LicenseUtils.CouldNotInitializeServerWithFingerprint", new String[] { e.getLocalizedMessage(), certificateFingerprintException.getLocalizedMessage() });
					} else {
						errorMessage = iu.getFormattedString("LicenseUtils.CouldNotInitializeServer", e.getLocalizedMessage());
					}
				} else {
					errorMessage = iu.getString("LicenseUtils.CouldNotInitializeServer.IncorrectProtocolResponse");
				}

				
				nuixLicenseSource.getStatus().setError(errorMessage);
				throw new AuthenticationException(errorMessage);
			} finally {
				// Close the response if it exists
				if (response != null) {
					// Closing here and again in the outer finally is harmless because closing a
					// JAX-RS Response twice has no effect.
					response.close();
				}
			}
		} catch (Exception e) {
			// AuthenticationExceptions already set their own status message; any other exception
			// gets a generic connection error.
			if (!(e instanceof AuthenticationException)) {
				nuixLicenseSource.getStatus().setError(iu.getFormattedString("LicenseUtils.CannotConnectToNms", FormattingUtils.getExceptionPrintableMessage(e)));
			}
			if (triggerEvents) {
				String currentErrorMessage = nuixLicenseSource.getStatus().getMessage();

				// Events fire only when the error text differs from the one held before this test,
				// avoiding repeats for the same failure.
				if (!currentErrorMessage.equals(previousErrorMessage)) {
					NuixLicenseSource eventResult = SchedulerApplication.getInstance().getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), nuixLicenseSource);
					SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_ERROR, eventResult);
				}
			}

			if (e instanceof AuthenticationException) {
				throw e;
			} else {
				LOGGER.error("Cannot connect to NMS license", e);
				throw new AuthenticationException(iu.getFormattedString("LicenseUtils.CannotConnectToNms", FormattingUtils.getExceptionPrintableMessage(e)));
			}
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}
}
