/*
 * Sends Bedrock REST calls using the authentication method configured on a GenAiService. The
 * constructor names the client after the service id and runs initAuth once, which installs a
 * bearer token or custom headers. Username/password is handled per request instead: getHeaders
 * takes the host, the escaped path, the query, the region and the body from each call and returns
 * the map built by AmazonRequestSignatureV4Utils. Any other method fails at construction.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.execution.script.GenericRestClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public class BedrockRestClient extends GenericRestClient
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BedrockRestClient.class);
	/**
	 * Read at construction and again on every request, so getHeaders re-checks the authentication
	 * settings on each call.
	 */
	private GenAiService genAiService;

	public BedrockRestClient(GenAiService genAiService)
	{
		super("BedrockRestClient-" + genAiService.getId());
		this.genAiService = genAiService;
		initAuth();
	}

	/**
	 * Does nothing when authentication is not required; otherwise the credential is cast to
	 * GenAiUserCredential before the switch.
	 */
	private void initAuth()
	{
		if (genAiService.getAuthenticationRequired())
		{
			GenAiUserCredential credential = (GenAiUserCredential) genAiService.getUserCredential();

			switch (genAiService.getAuthenticationMethod())
			{
				// API key and bearer token share one path: the credential's token is set as a
				// bearer token.
				case API_KEY:
				case BEARER_TOKEN:
					setBearerToken(credential.getToken());
					break;

				case CUSTOM_HEADER:
					// Each credential property becomes one request header, named after the
					// property key.
					for (Map.Entry<String, String> entry : credential.getProperties().entrySet())
					{
						setHeader(entry.getKey(), entry.getValue());
					}
					break;

				case USERNAME_PASSWORD:
					// Do nothing here, because we don't use the built-in basic auth mechanism. Instead, we do the
					// AWS signature in the overridden getHeaders() method.
					break;

				// Any other method stops construction with IllegalStateException.
				default:
					throw new IllegalStateException("Unsupported authentication method: " +
							genAiService.getAuthenticationMethod());
			}
		}
	}

	/**
	 * Starts from the superclass headers. Only under USERNAME_PASSWORD does it return the signing
	 * utility's map instead; every other case returns the superclass map as is.
	 */
	@Override
	protected Map<String, String> getHeaders(Verb verb, String url, Object body)
	{
		Map<String, String> headerMap = super.getHeaders(verb, url, body);

		URI uri;
		try
		{
			// The URL is trimmed before parsing, and a syntax error is rethrown as
			// IllegalArgumentException carrying the URL.
			uri = new URI(url.trim());
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException("Invalid URL: " + url);
		}
		String host = uri.getHost();
		// For example, /model/a:b/invoke is signed as /model/a%3Ab/invoke.
		String path = uri.getPath().replace(":", "%3A"); // URL-escape : in path, because of : in model ID
		String query = uri.getQuery();
		// Takes the second dot-separated host label, so a host of the form
		// bedrock-runtime.<region>.<rest> yields <region>; the host must contain at least one dot.
		String awsRegion = host.split("\\.")[1];
		// The service name stays bedrock even though calls go to the bedrock-runtime host.
		String awsService = "bedrock";
		String bodyString;
		// String bodies are used as given; any other body is serialized to JSON before its bytes
		// are signed.
		if (body instanceof String)
			bodyString = (String) body;
		else
			bodyString = SerializationUtils.toJson(body);

		if (genAiService.getAuthenticationRequired())
		{
			GenAiUserCredential credential = (GenAiUserCredential) genAiService.getUserCredential();

			if (genAiService.getAuthenticationMethod() == ThirdPartyAuthenticationMethod.USERNAME_PASSWORD)
			{
				// Timestamp in basic ISO form, with no separators and no milliseconds, taken in
				// UTC.
				String isoDateTime = ISODateTimeFormat.basicDateTimeNoMillis()
						.print(DateTime.now().withZone(DateTimeZone.UTC));
				try
				{
					// The credential's username and password go in the key positions, and the body
					// is passed as UTF-8 bytes.
					return AmazonRequestSignatureV4Utils.calculateAuthorizationHeaders(
							verb.name(),
							host,
							path,
							query,
							headerMap,
							bodyString.getBytes(StandardCharsets.UTF_8),
							isoDateTime,
							credential.getUsername(),
							credential.getPassword(),
							awsRegion,
							awsService);
				}
				catch (GeneralSecurityException e)
				{
					// A checked signing failure is rethrown unchecked, which aborts the request.
					throw new IllegalStateException("Failed to calculate authorization headers", e);
				}
			}
		}

		return headerMap;
	}
}
