package com.ralravia.automate.utils.license;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Authenticated JSON client for the licence service; each instance registers its own client under
 * a random id and must be closed to release it.
 */
public class ServerRestClient implements Closeable {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerRestClient.class);

	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private Client client;
	private static final String licenseInfoUri = "/server/license";
	private static final String licenseConsumptionUri = "/server/license/consumption";
	private static final String utilizationUriPrefix = "/server/utilization/";


	/**
	 * Used only by the four-argument constructor; the five-argument constructor replaces it.
	 */
	private String baseUri = "https://licence-api.example";
	private String licenseId;
	private String licenseKey;
	private String encryptionKey;
	private DiagnosticLevel diagnosticLevel;
	private String clientId;

	/**
	 * Instantiates a new {@code ServerRestClient}.
	 *
	 * @param baseUri the base uri to send requests to
	 * @param id the license id used to authenticate requests
	 * @param key the license key used to authenticate requests
	 * @param encryptionKey the key used to encrypt sensitive utilization properties
	 * @param diagnosticLevel the {@link DiagnosticLevel level} of diagnostics relayed to the back end
	 */
	public ServerRestClient(String baseUri, String id, String key, String encryptionKey, DiagnosticLevel diagnosticLevel) {
		// The other constructor runs first, so the base uri is set after the client is built; the
		// client only combines it with a path per request, so the order does not matter.
		this(id, key, encryptionKey, diagnosticLevel);
		this.baseUri = baseUri;
	}

	/**
	 * Instantiates a new {@code ServerRestClient}.
	 *
	 * @param id the license id used to authenticate requests
	 * @param key the license key used to authenticate requests
	 * @param encryptionKey the key used to encrypt sensitive utilization properties
	 * @param diagnosticLevel the {@link DiagnosticLevel level} of diagnostics relayed to the back end
	 */
	public ServerRestClient(String id, String key, String encryptionKey, DiagnosticLevel diagnosticLevel) {
		this.diagnosticLevel = diagnosticLevel;
		this.encryptionKey = encryptionKey;
		this.licenseId = id;
		this.licenseKey = key;
		// A fresh id per instance keeps this client's factory entry separate from those of other
		// instances, and close removes it by this id.
		clientId = UidUtils.getRandom();
		client = WsRsRestClientFactory.getClient(clientId);
	}

	/**
	 * Set the current level of diagnostic info to transmit to the back end.
	 *
	 * @param diagnosticLevel the {@link DiagnosticLevel level} of diagnostics relayed to the back end
	 */
	public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
		this.diagnosticLevel = diagnosticLevel;
	}

	/**
	 * Set the encryption key used to encrypt sensitive utilization properties.
	 *
	 * @param encryptionKey the new encryption key
	 */
	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * This method will send a request to the given url and incorporate the supplied requestData in
	 * a JSON payload.  It will expect a response that can be deserialized into the responseType object,
	 * passed in as the entityType parameter.
	 *
	 * @param url the url to send the request to
	 * @param method the HTTP method used to make the request (only POST, PUT are supported)
	 * @param requestData the object to send in the request body
	 * @param entityType the object to deserialize the response into
	 * @return the response data object
	 * @throws IOException a generic IOException with the details of what went wrong in the message, when thrown
	 */
	public <ResponseType, RequestType> ResponseType callApi(String url, String method,
			RequestType requestData,
			GenericType<ResponseType> entityType) throws IOException {
		ResponseType responseData;
		Response response = null;
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(method + " " + url);

		try {
			// Checked before any request is built, so a missing key fails with no network call;
			// this IOException is wrapped again by the catch below, keeping only its message.
			if (licenseKey == null || licenseKey.length() == 0)
				throw new IOException("License key must be re-entered");
			WebTarget webTarget = client.target(baseUri + url);
			// The credentials are sent as "ApiKey <id>:<key>", so a null licenseId is sent as the
			// text "null".
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).
					header("Authorization", "ApiKey " + licenseId + ":" + licenseKey);

			switch (method) {
				case "POST":
					// Null fields are left out of the JSON body.
					response = invocationBuilder.post(Entity.entity(SerializationUtils.gsonWithoutNulls.toJson(requestData), MediaType.APPLICATION_JSON));
					break;
				case "PUT":
					response = invocationBuilder.put(Entity.entity(SerializationUtils.gsonWithoutNulls.toJson(requestData), MediaType.APPLICATION_JSON));
					break;
				default:
					// An unsupported method is rethrown by the catch below as an IOException, not
					// as NotImplementedException.
					throw new NotImplementedException("Method " + method + " not implemented in server API with body");
			}

			// A 403 is reported with a localised invalid id or key message, not the body the
			// server returned.
			if (response.getStatus() == 403)
				throw new IOException(iu.getString("Licence.Format.InvalidIdOrKey"));
			if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 202) {
				String stringResponse = response.readEntity(String.class);
				// Only the raw type is used, so generic type arguments of the response type are
				// lost during deserialisation.
				responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
			} else {
				// The entity is buffered so that the error body can be read and included in the
				// message.
				response.bufferEntity();
				String stringResponse = response.readEntity(String.class);
				throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
			}
		} catch (Exception e) {
			LOGGER.error("Cannot query License Services API, " + e.getMessage());
			throw new IOException(e.getMessage());
		} finally {
			// The response is always closed, whether the call succeeds or throws, so the
			// connection is not leaked.
			if (response != null)
				response.close();
		}

		return responseData;
	}

	/**
	 * This method will send a request to the given url without a request body.  It will expect a response
	 * that can be deserialized into the responseType object, passed in as the entityType parameter.
	 *
	 * @param url the url to send the request to
	 * @param method the HTTP method used to make the request (only GET, DELETE are supported)
	 * @param entityType the object to deserialize the response into
	 * @return the response data object
	 * @throws IOException a generic IOException with the details of what went wrong in the message, when thrown
	 */
	public <ResponseType, RequestType> ResponseType callApi(String url, String method,
			GenericType<ResponseType> entityType) throws IOException {
		ResponseType responseData;
		Response response = null;

		// Same flow as the overload that sends a body, except it sends no body and logs the error
		// response before throwing.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(method + " " + url);

		try {
			if (licenseKey == null || licenseKey.length() == 0)
				throw new IOException("License key must be re-entered");
			WebTarget webTarget = client.target(baseUri + url);
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).
					header("Authorization", "ApiKey " + licenseId + ":" + licenseKey);

			switch (method) {
				case "GET":
					response = invocationBuilder.get();
					break;
				case "DELETE":
					response = invocationBuilder.delete();
					break;
				default:
					throw new NotImplementedException("Method " + method + " not implemented in server API without body");
			}

			if (response.getStatus() == 403)
				throw new IOException(iu.getString("Licence.Format.InvalidIdOrKey"));
			if (response.getStatus() == 200 || response.getStatus() == 201 || response.getStatus() == 202) {
				String stringResponse = response.readEntity(String.class);
				responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
			} else {
				response.bufferEntity();
				String stringResponse = response.readEntity(String.class);
				// The prefix url already begins with "/", so the logged address contains a double
				// slash.
				LOGGER.error(baseUri + "/" + url + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
				throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
			}
		} catch (Exception e) {
			// Unlike the overload that sends a body, this one logs the full exception and not just
			// its message.
			LOGGER.error("Cannot query License Services API", e);
			throw new IOException(e.getMessage());
		} finally {
			if (response != null)
				response.close();
		}
		return responseData;
	}

	/**
	 * This method will send a GET request to the /server/license uri to obtain information about
	 * the licence.
	 *
	 * @return an instance of the {@link LicenceInfo} object for further processing/use
	 * @throws IOException a generic IOException with the details of what went wrong in the message, when thrown
	 */
	public LicenceInfo getLicenseInfo() throws IOException {
		LicenceInfo response = callApi(licenseInfoUri, "GET", new GenericType<LicenceInfo>(){});
		return response;
	}

	/**
	 * This method will send the supplied event to the back end via the /server/license endpoint.
	 *
	 * @param event the event to send to the back end
	 * @return the service status
	 * @throws IOException a generic IOException with the details of what went wrong in the message, when thrown
	 */
	public Status trackEvent(EventInfo event) throws IOException {
		Status response = callApi(licenseInfoUri, "POST", event, new GenericType<Status>(){});
		return response;
	}

	/**
	 * This method will send a consumption object to the
	 * back end via the /server/license/consumption endpoint.
	 *
	 * @param consumption the consumption object
	 * @return the service status
	 * @throws IOException a generic IOException with the details of what went wrong in the message, when thrown
	 */
	public Status trackConsumption(Consumption consumption) throws IOException {
		Status response = callApi(licenseConsumptionUri, "POST", consumption, new GenericType<Status>(){});
		return response;
	}

	/**
	 * This method will send the utilization records (transfers and sessions)
	 * to the back end via the /server/utilization endpoint, with sensitive properties encrypted.
	 *
	 * @param utilizationRecords the utilization records object
	 * @return the service status, or an empty status if nothing was sent
	 * @throws IOException a generic IOException with the details of what went wrong in the message, when thrown
	 */
	public Status trackUtilizationRecords(UtilizationRecords utilizationRecords) throws IOException {
		UtilizationRecords encryptedUtilizationRecords = null;

		// REQUIRED sends only transfers and sessions; ENHANCED and OPTIONAL send a full copy
		if (diagnosticLevel.equals(DiagnosticLevel.REQUIRED)) {
			// Only the transfers and sessions are copied into a new object, and they are shared
			// rather than copied, so encryption may also change the caller's sets.
			encryptedUtilizationRecords = new UtilizationRecords();
			Set<Transfer> transfers = utilizationRecords.getTransfers();
			// Empty or null sets are left unset, so null-less JSON leaves them out.
			if (transfers != null && transfers.size() > 0)
				encryptedUtilizationRecords.setTransfers(transfers);
			Set<Session> sessions = utilizationRecords.getSessions();
			if (sessions != null && sessions.size() > 0)
				encryptedUtilizationRecords.setSessions(sessions);
			encryptedUtilizationRecords.encryptSensitiveProperties(encryptionKey, diagnosticLevel, false);
		} else if (diagnosticLevel.equals(DiagnosticLevel.ENHANCED) || diagnosticLevel.equals(DiagnosticLevel.OPTIONAL)) {
			// The records are cloned so that encryption acts on the copy; whether the clone is
			// deep is decided by UtilizationRecords.
			encryptedUtilizationRecords = utilizationRecords.clone();
			encryptedUtilizationRecords.encryptSensitiveProperties(encryptionKey, diagnosticLevel, false);
		}

		// A level other than REQUIRED, ENHANCED or OPTIONAL sends nothing and returns an empty
		// Status.
		if (encryptedUtilizationRecords != null) {
			Status response = callApi(utilizationUriPrefix, "POST", encryptedUtilizationRecords, new GenericType<Status>(){});
			return response;
		} else {
			return new Status();
		}
	}

	@Override
	public void close() throws IOException {
		// The factory entry is removed before the client is closed, so a failure in close still
		// releases it; a close error is only logged and never thrown.
		WsRsRestClientFactory.remove(clientId);
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				LOGGER.error("Cannot close client", e);
			}
		}
	}
}
