package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.RelativitySettingsNotDefinedException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This abstract class is used as a base for Relativity REST clients.
 */
public abstract class RelativityRestClient extends ApplicationRestClient
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRestClient.class);
	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	protected String relativityUsername;
	/**
	 * When null or anything other than OIDC_AUTHORIZATION_CODE, requests use basic auth.
	 */
	protected ThirdPartyAuthenticationMethod authenticationMethod;

	public RelativityRestClient(final LogChannel logChannel, final String name)
	{
		super(logChannel, name);
	}
	
	/**
	 * Sets the authentication method to be used when calling API's.
	 * @param authenticationMethod controls what authentication method to be used when calling API's.
	 */
	public void setAuthenticationMethod(final ThirdPartyAuthenticationMethod authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * Sets the username and password for basic auth calls.
	 * @param username the relativity username
	 * @param password the password
	 * @throws ParameterException declared for callers; not thrown by this implementation.
	 */
	public void setBasicAuth(final String username, final String password) throws ParameterException
	{
		this.relativityUsername = username;
		// The password shares the bearerToken field, so basic auth and bearer auth cannot be held
		// at the same time.
		this.bearerToken = password;
	}

	/**
	 * Gets the relativity url based on the BaseRelativityUrl and the endpoint.
	 * @param endpoint - The endpoint prefix for the specific api being called. EG {@code /Relativity.Rest/api/Relativity.Services.InstanceSettingManagerModule.IInstanceSettingManager/v1/workspace/-1/querybytextidentifier}
	 * @return the full url of the given endpoint
	 */
	protected String getCallUrl(final String endpoint) throws IOException
	{
		if (this.baseUrl == null)
		{
			throw new RelativitySettingsNotDefinedException("Relativity API URL is not defined. Call relativityRest.setBaseUrl(String s) before calling this method.");
		}

		// Strips one trailing slash so the joined URL does not contain a double slash; only one is
		// removed, so "host//" keeps one.
		if (this.baseUrl.endsWith("/"))
		{
			this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
		}

		// Checked here so every request fails before sending when no credentials are set, even
		// though the token only goes into the headers.
		if (this.bearerToken == null)
		{
			throw new RelativitySettingsNotDefinedException("Relativity API bearer token is not defined. Call relativityRest.setBearerToken(String s) before calling this method.");
		}

		final String callUrl;
		if (endpoint.startsWith("/"))
		{
			callUrl = this.baseUrl + endpoint;
		}
		else
		{
			callUrl = this.baseUrl + "/" + endpoint;
		}
		return callUrl;
	}

	/**
	 * Retrieves HashMap of the headers required to send an authenticated request to the Relativity API.
	 * @return - bearer token auth header when the OIDC authorization code method is set, otherwise
	 *           a basic auth header built from the username and secret.
	 */
	private Map<String, String> getAuthHeaders()
	{
		final Map<String, String> headers = new HashMap<>();

		if (this.authenticationMethod != null && this.authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE)
		{
			headers.put("Authorization", "Bearer " + this.bearerToken);
		}
		else
		{
			// A null username or token is encoded as the text "null", e.g. "null:secret".
			final String basicAuthCredentials = Base64.getEncoder().encodeToString((this.relativityUsername + ":" + this.bearerToken).getBytes(StandardCharsets.UTF_8));
			headers.put("Authorization", "Basic " + basicAuthCredentials);
		}
		// Sent with an empty value on every request; only its presence is set here.
		headers.put("x-csrf-header", "");

		return headers;
	}

	/**
	 * Quickly GET API response.
	 *
	 * @param endpoint - The URL suffix specific to the API call that is to be submitted
	 * @return API response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response get(final String endpoint) throws IOException
	{
		String callUrl = getCallUrl(endpoint);
		// GET and DELETE send an empty string body.
		return callApi(Verb.GET, callUrl, "", getAuthHeaders());
	}

	/**
	 * Quickly DELETE API response.
	 *
	 * @param endpoint - The URL suffix specific to the API call that is to be submitted
	 * @return API response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response delete(final String endpoint) throws IOException
	{
		String callUrl = getCallUrl(endpoint);
		return callApi(Verb.DELETE, callUrl, "", getAuthHeaders());
	}

	/**
	 * Quickly POST API response.
	 *
	 * @param endpoint - The URL suffix specific to the API call that is to be submitted
	 * @param data     - An object that can be serialized to JSON or a preformatted JSON string
	 * @return API response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response post(final String endpoint, final Object data) throws IOException
	{
		String callUrl = getCallUrl(endpoint);
		Object body = prepareBody(data);
		return callApi(Verb.POST, callUrl, body, getAuthHeaders());
	}

	/**
	 * Quickly PUT API response.
	 *
	 * @param endpoint - The URL suffix specific to the API call that is to be submitted
	 * @param data     - An object that can be serialized to JSON or a preformatted JSON string
	 * @return API response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response put(final String endpoint, final Object data) throws IOException
	{
		String callUrl = getCallUrl(endpoint);
		Object body = prepareBody(data);
		return callApi(Verb.PUT, callUrl, body, getAuthHeaders());
	}

	/**
	 * Quickly query the object manager response without returning any specific fields (other than name).
	 * @param objectTypeName the object type name of the object to query.
	 * @param workspaceArtifactId the artifact id of the workspace.
	 * @param condition the condition to query objects by.
	 * @param start the rest query's start value.
	 * @param length the rest query's length value.
	 * @return the object manager query response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response queryObjectManagerSlim(final String objectTypeName, final Long workspaceArtifactId, final String condition,
										   final int start, final int length) throws IOException
	{
		return this.queryObjectManagerSlim(objectTypeName, workspaceArtifactId, condition, null, start, length);
	}

	/**
	 * Quickly query the object manager response without returning any specific fields (other than name).
	 * @param objectTypeName the object type name of the object to query.
	 * @param workspaceArtifactId the artifact id of the workspace.
	 * @param condition the condition to query objects by.
	 * @param fieldNames the name of the fields to return.
	 * @param start the rest query's start value.
	 * @param length the rest query's length value.
	 * @return the object manager query response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response queryObjectManagerSlim(final String objectTypeName, final Long workspaceArtifactId, final String condition,
										   final String[] fieldNames, final int start, final int length) throws IOException
	{
		final Map<String, Object> payload = new HashMap<>();
		final Map<String, Object> request = new HashMap<>();
		payload.put("request", request);

		final Map<String, Object> objectType = new HashMap<>();
		request.put("ObjectType", objectType);
		objectType.put("Name", objectTypeName);

		final List<Object> fields = new ArrayList<>();
		request.put("Fields", fields);
		// A null or empty field list requests only the "Name" field so the query still returns
		// something identifiable.
		if(fieldNames == null || fieldNames != null && fieldNames.length == 0)
		{
			final Map<String, Object> fieldObject = new HashMap<>();
			fieldObject.put("Name", "Name");
			fields.add(fieldObject);
		}
		else
		{
			for (final String field : fieldNames)
			{
				final Map<String, Object> fieldObject = new HashMap<>();
				fieldObject.put("Name", field);
				fields.add(fieldObject);
			}
		}

		// Condition is always present in the payload, as null when none is given.
		request.put("Condition", null);
		if (condition != null)
		{
			request.put("Condition", condition);
		}

		// start and length sit beside "request", not inside it, matching the top-level layout the
		// endpoint is called with.
		payload.put("start", start);
		payload.put("length", length);

		// A null workspace id becomes -1 in the URL.
		final String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : ("" + workspaceArtifactId);
		final String callUrl = this.getCallUrl("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" +
				workspaceArtifactIdString + "/object/queryslim");
		// The payload is serialized here rather than through prepareBody, so it is always sent as
		// JSON text.
		return this.callApi(Verb.POST, callUrl, gson.toJson(payload), this.getAuthHeaders());
	}

	/**
	 * Quickly query the object manager response.
	 * @param objectTypeName the object type name of the object to query.
	 * @param workspaceArtifactId the artifact id of the workspace.
	 * @param condition the condition to query objects by.
	 * @param start the rest query's start value.
	 * @param length the rest query's length value.
	 * @return the object manager query response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response queryObjectManager(final String objectTypeName, final Long workspaceArtifactId, final String condition,
									   final int start, final int length) throws IOException
	{
		return this.queryObjectManager(objectTypeName, workspaceArtifactId, condition, null, start, length);
	}

	/**
	 * Quickly query the object manager response.
	 * @param objectTypeName the object type name of the object to query.
	 * @param workspaceArtifactId the artifact id of the workspace.
	 * @param condition the condition to query objects by.
	 * @param fieldNames the name of the fields to return.
	 * @param start the rest query's start value.
	 * @param length the rest query's length value.
	 * @return the object manager query response
	 * @throws IOException thrown if request could not be sent or the response could not be parsed
	 */
	public Response queryObjectManager(final String objectTypeName, final Long workspaceArtifactId, final String condition,
									   final String[] fieldNames, final int start, final int length) throws IOException
	{
		final Map<String, Object> payload = new HashMap<>();
		final Map<String, Object> request = new HashMap<>();
		payload.put("request", request);

		final Map<String, Object> objectType = new HashMap<>();
		request.put("ObjectType", objectType);
		objectType.put("Name", objectTypeName);

		final List<Object> fields = new ArrayList<>();
		request.put("Fields", fields);
		// Same default as the slim query: no field names means only "Name" is returned.
		if(fieldNames == null || fieldNames != null && fieldNames.length == 0)
		{
			final Map<String, Object> fieldObject = new HashMap<>();
			fieldObject.put("Name", "Name");
			fields.add(fieldObject);
		}
		else
		{
			for (final String field : fieldNames)
			{
				final Map<String, Object> fieldObject = new HashMap<>();
				fieldObject.put("Name", field);
				fields.add(fieldObject);
			}
		}

		request.put("Condition", null);
		if (condition != null)
		{
			request.put("Condition", condition);
		}

		payload.put("start", start);
		payload.put("length", length);

		// A null workspace id becomes -1, the same as in the slim query.
		final String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : ("" + workspaceArtifactId);
		final String callUrl = this.getCallUrl("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" +
				workspaceArtifactIdString + "/object/query");
		return this.callApi(Verb.POST, callUrl, gson.toJson(payload), this.getAuthHeaders());
	}
}
