/*
 * Sends one configurable HTTP request on a background thread and publishes the reply as the
 * built-in parameters {call_api_response_code}, {call_api_response_headers} and
 * {call_api_response_body}. startTriggered evaluates the configured fields and builds a JAX-RS
 * client whose certificate whitelist holds the optional fingerprint. It then calls callApi, and
 * retries once with a rebuilt client when the TLS handshake fails and no fingerprint was given.
 * callApi builds the URI, body, authentication and user headers, sends the request by verb, and
 * throws for 4xx and 5xx statuses only after the parameters are set. Any failure stores the
 * exception and sets the ERROR state instead of calling trackFinished.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.google.gson.Gson;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.workflow.ExecutionStateDynamicParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CallApiOperationImplementation extends CallApiOperation
{
	final static private LoggerWrapper LOGGER = LogManagerUtils.getLogger(CallApiOperationImplementation.class);
	/**
	 * Built afresh on each run and replaced before the handshake retry, so callApi uses the client
	 * built from the latest whitelist.
	 */
	private transient Client client;
	/**
	 * Only used to turn the flattened response headers map into JSON.
	 */
	private transient Gson gson;

	
	@Override
	public void startTriggered() throws Exception
	{
		// The whole run happens on this thread so the caller returns at once; the outcome is
		// reported through executionState, exception and trackFinished.
		startTriggerThread = new Thread(() -> 
		{
			try
			{
				// Each field is overwritten with its evaluated value, and secrets go through
				// evalProtectedParameter instead. url and the fingerprint are trimmed so that
				// surrounding spaces reach neither the URI nor the whitelist.
				url = executionContext.evalParameters(url, this).trim();
				certificateFingerprint = executionContext.evalParameters(certificateFingerprint, this).trim();
				authKey = executionContext.evalParameters(authKey, this);
				authSecret = executionContext.evalProtectedParameter(authSecret);
				basicAuthUsername = executionContext.evalParameters(basicAuthUsername, this);
				basicAuthPassword = executionContext.evalProtectedParameter(basicAuthPassword);
				bearerToken = executionContext.evalProtectedParameter(bearerToken);
				apiKeyName = executionContext.evalParameters(apiKeyName, this);
				apiKeyValue = executionContext.evalProtectedParameter(apiKeyValue);
				bodyRaw = executionContext.evalParameters(bodyRaw, this);
				bodyFilelocation = executionContext.evalParameters(bodyFilelocation, this);
				
				// Empty when no fingerprint is configured; its size decides below whether a
				// handshake failure earns a retry.
				Set<String> fingerprints = new HashSet<String>();
				if (certificateFingerprint != null && certificateFingerprint.length() > 0) {
					fingerprints.add(certificateFingerprint.trim());
				}
				client = WsRsRestClientFactory.getClientWithWhitelistValidation("call-api", fingerprints, true);
				
				gson = new Gson();

				addExecutionLog(iu.getFormattedString("CallApi.Log.CallingApi", verb, url));
				
				try {
					this.callApi();
				} catch (SSLHandshakeException e) {
					// With a configured fingerprint a failed handshake is final and surfaces as an
					// IOException with the handshake message.
					if (fingerprints.size() != 0) {
						throw new IOException(e.getMessage());
					}
					// Without a fingerprint the set gets one entry, the client is rebuilt from it
					// and the request runs exactly once more; a second handshake failure becomes
					// an IOException.
					fingerprints.add("dummy-invalid-fingerprint");
					client = WsRsRestClientFactory.getClientWithWhitelistValidation("call-api", fingerprints, true);
					try {
						this.callApi();
					} catch (SSLHandshakeException ex) {
						throw new IOException(ex.getMessage());
					} 
				}
				
				// Reached only when callApi returned normally, that is for a status class other
				// than 4xx or 5xx.
				trackFinished();
			}
			catch (Throwable e)
			{
				// Catching Throwable sends every failure, unchecked ones included, into exception
				// and the ERROR state.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * A handshake failure is unwrapped from the client's ProcessingException and thrown as
	 * SSLHandshakeException so startTriggered can retry. Other ProcessingExceptions propagate
	 * unchanged, and remaining exceptions are wrapped in IOException.
	 */
	private void callApi() throws IOException
	{
		LOGGER.info(verb + " " + url);
		Response response = null;
		try
		{
			//Clear these parameters here. If things go bad, will throw exception and the values of the parameters will remain blank.
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{call_api_response_code}", String.valueOf(0))));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{call_api_response_headers}", "")));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{call_api_response_body}", "")));
			
			//Setup URI
			UriBuilder uriBuilder = UriBuilder.fromUri(url);
			//Add URI parameters
			for(Object[] userParameters : parameters) {
				// Rows are name/value pairs at indexes 0 and 1; rows whose name is blank after
				// trimming are skipped, and both parts are evaluated, e.g. ["page", "{n}"] with
				// {n} = 2 appends ?page=2.
				if (userParameters[0].toString().trim().length() > 0)
					uriBuilder = uriBuilder.queryParam(executionContext.evalParameters(userParameters[0].toString(), this), executionContext.evalParameters(userParameters[1].toString(), this));
			}
			WebTarget webTarget = client.target(uriBuilder);
			
			//Start building request with body, if any
			Entity entity = null;
			// Stays null when no body case matches, and then the request declares no accepted
			// type.
			String mediaType = null;
			switch(this.bodyType) {
			case FORM_DATA:
				mediaType = MediaType.MULTIPART_FORM_DATA;
				Form form = new Form();
				for(Object[] bodyFormField : bodyFormData) {
					if (bodyFormField[0].toString().trim().length() > 0)
						form = form.param(executionContext.evalParameters(bodyFormField[0].toString(), this), executionContext.evalParameters(bodyFormField[1].toString(), this));
				}
				entity = Entity.form(form);
				break;
			case RAW:
				switch(this.bodyFormat) {
				case TEXT:
					mediaType = MediaType.TEXT_PLAIN;
					entity = Entity.text(this.bodyRaw);
					break;
				case JSON:
					mediaType = MediaType.APPLICATION_JSON;
					entity = Entity.entity(this.bodyRaw, MediaType.APPLICATION_JSON);
					break;
				case HTML:
					mediaType = MediaType.TEXT_HTML;
					entity = Entity.entity(this.bodyRaw, MediaType.TEXT_HTML);
					break;
				case XML:
					mediaType = MediaType.APPLICATION_XML;
					entity = Entity.entity(this.bodyRaw, MediaType.APPLICATION_XML);
					break;
				}
				break;
			case BINARY:
				// The MIME type comes from the file extension, e.g. report.xml gives the type
				// mapped for "xml". The file is read as raw bytes.
				String extension = FileUtils.getFileExtension(this.bodyFilelocation);
				mediaType = MimeTypeUtils.getInstance().getMimeType(extension);
				// The whole file is read into memory; a missing file raises an IOException that
				// callApi rethrows unchanged.
				entity = Entity.entity(java.nio.file.Files.readAllBytes(new File(this.bodyFilelocation).toPath()), mediaType);
				break;
			}
			Invocation.Builder invocationBuilder;
			// request(mediaType) sets the accepted response types, so the Accept header mirrors
			// the body type, e.g. a JSON body gives Accept: application/json.
			if (mediaType != null)
				invocationBuilder = webTarget.request(mediaType);
			else
				invocationBuilder = webTarget.request();
			
			//Add authentication headers
			Map<String, String> headerValues = new LinkedHashMap<String, String>();
			// Authentication is added first so that a user header of the same name, e.g.
			// Authorization, replaces its value below. The replaced value keeps its place in the
			// insertion-ordered map.
			switch(this.authType) {
			case API_KEY:
				headerValues.put(this.apiKeyName, this.apiKeyValue);
				break;
			case BEARER_TOKEN:
				headerValues.put("Authorization", "Bearer " + this.bearerToken);
				break;
			case BASIC_AUTH:
				// The UTF-8 bytes of "username:password" are Base64-encoded; username "a" and
				// password "b" give "Basic YTpi".
				headerValues.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((this.basicAuthUsername + ":" + this.basicAuthPassword).getBytes(StandardCharsets.UTF_8)));
				break;
			}
			//Add headers specified in operations UI
			for(Object[] userHeader : headers) {
				// Same rule as query parameters: blank-named rows are skipped and both name and
				// value are evaluated.
				if(userHeader[0].toString().trim().length() > 0)
					headerValues.put(executionContext.evalParameters(userHeader[0].toString(), this), executionContext.evalParameters(userHeader[1].toString(), this));
			}
			for(String headerName : headerValues.keySet()) {
				invocationBuilder = invocationBuilder.header(headerName, headerValues.get(headerName));
			}
			
			//Create log file if java option "automate.callapi.log" set
			String logFileName = System.getProperty("automate.callapi.log");
			File logFile = null;
			// The log is opt-in through a system property, and every write appends. Each call adds
			// a separator with the UTC time, the request line, the entity's toString and later the
			// response.
			if (logFileName != null)
			{
				logFile = new File(logFileName);
			}
			if (logFile != null)
			{
				try
				{
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, verb + " " + url + "\n", StandardCharsets.UTF_8, true);
					if (entity != null)
					{
						try
						{
							org.apache.commons.io.FileUtils.writeStringToFile(logFile, entity.getEntity().toString(), StandardCharsets.UTF_8, true);
						}
						catch (Exception e)
						{
							LOGGER.warn("Cannot write Call API log entity", e);
						}
					}
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
				}
				catch (Exception e)
				{
					// A failed log write is only warned about; the request is still sent.
					LOGGER.warn("Cannot write Call API log", e);
				}
			}
			
			
			//Send the request and get response
			switch(verb) {
			// Only POST and PUT send the entity; the other verbs ignore any body built above.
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
			}
			addExecutionLog(iu.getFormattedString("CallApi.Log.ApiResponseStatus", response.getStatus() + " " + response.getStatusInfo().getReasonPhrase()));
			// The body is buffered in memory and read once as a String, and the length, log file
			// and parameter all use that text.
			response.bufferEntity();
			String stringResponse = response.readEntity(String.class);
			LOGGER.info(url+" responded with HTTP/"+response.getStatus()+" " + stringResponse.length());

			//Write response to log file
			if (logFile != null)
			{
				try
				{
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, stringResponse + "\n\n", StandardCharsets.UTF_8, true);
				}
				catch (Exception e)
				{
					LOGGER.warn("Cannot write Call API log", e);
				}
			}
			
			// Multiple values of one header are joined with newlines, so two values "a=1" and
			// "b=2" become "a=1\nb=2".
			Map<String, String> responseHeaders = new HashMap<String, String>();
			for (Map.Entry<String, List<Object>> header : response.getHeaders().entrySet())
			{
				List<Object> headerMultivalues = header.getValue();
				StringBuilder headerFlattenValues = new StringBuilder();
				for (Object headerMultivalue : headerMultivalues)
				{
					if (headerFlattenValues.length() > 0)
					{
						headerFlattenValues.append("\n");
					}
					headerFlattenValues.append(headerMultivalue);
				}
				responseHeaders.put(header.getKey(), headerFlattenValues.toString());
				
				if (header.getKey().equalsIgnoreCase(HttpHeaders.CONTENT_TYPE))
				{
					addExecutionLog(iu.getFormattedString("CallApi.Log.ApiResponseEncoding", headerFlattenValues.toString()));
				}
			}		
			addExecutionLog(iu.getFormattedString("CallApi.Log.ApiResponseSize", String.valueOf(stringResponse.length())));

			// Set only after the body was read, so any earlier failure leaves the zero code and
			// empty strings written at the start.
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{call_api_response_code}", String.valueOf(response.getStatus()))));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{call_api_response_headers}", this.gson.toJson(responseHeaders))));
			// The body is exposed through a dynamic parameter whose getProtectedValue returns the
			// captured string, unlike the static code and headers.
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new ExecutionStateDynamicParameter("{call_api_response_body}", "The API response body")
			{
				@Override
				public String getProtectedValue()
				{
					return stringResponse;
				}
			}));
			
			// Integer division gives the status class, e.g. 404 / 100 = 4. Classes 4 and 5 throw
			// with the parameters already set; any other class passes.
			switch(response.getStatus()/100) {
			case 1:
			case 2:
			case 3:
				LOGGER.info("API Response OK");
				break;
			case 4:
			case 5:
				throw new IOException("API responded with HTTP/" + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
			}

		}
		catch (IOException e)
		{
			// Rethrown ahead of the generic catch so IOExceptions, the status error included, keep
			// their type instead of being wrapped.
			throw e;
		}
		catch (ProcessingException e)
		{
			// The JAX-RS client wraps transport errors in ProcessingException, so the handshake
			// cause is pulled out here.
			if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException)
			{
				throw (SSLHandshakeException) e.getCause();
			}
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.error("Cannot Call API, " + e.getMessage());
			throw new IOException(e);
		}
		finally {
			// Null when sending never happened, e.g. when building the URI or reading the body
			// file failed.
			if (response != null) {
				response.close();
			}
		}
	}
}
