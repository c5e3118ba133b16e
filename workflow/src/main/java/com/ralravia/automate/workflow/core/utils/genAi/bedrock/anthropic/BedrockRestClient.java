/*
 * Extends the generic REST client with authentication for Bedrock, naming each instance after its
 * service id. The constructor installs fixed credentials once: a bearer token for API_KEY or
 * BEARER_TOKEN, or one header per credential property for CUSTOM_HEADER. USERNAME_PASSWORD is
 * instead handled per request in getHeaders, which computes AWS Signature V4 headers. The
 * signature takes its region from the host name and uses the service name "bedrock".
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.anthropic;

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

public class BedrockRestClient extends GenericRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BedrockAnthropicClient.class);
    private GenAiService genAiService;

    public BedrockRestClient(GenAiService genAiService) {
        super("BedrockRestClient-" + genAiService.getId());
        this.genAiService = genAiService;
        initAuth();
    }

    private void initAuth() {
        // Nothing is installed when the service needs no authentication. An unrecognised method
        // throws IllegalStateException here, so the failure happens at construction rather than on
        // the first call.
        if (genAiService.getAuthenticationRequired()) {
            GenAiUserCredential credential = (GenAiUserCredential) genAiService.getUserCredential();
            switch (genAiService.getAuthenticationMethod()) {
                case API_KEY:
                case BEARER_TOKEN:
                    setBearerToken(credential.getToken());
                    break;
                case CUSTOM_HEADER:
                    for (Map.Entry<String, String> entry : credential.getProperties().entrySet()) {
                        setHeader(entry.getKey(), entry.getValue());
                    }
                    break;
                case USERNAME_PASSWORD:
                    // Authentication will be done per call
                    break;
                default:
                    throw new IllegalStateException("Unsupported authentication method: " + genAiService.getAuthenticationMethod());
            }
        }
    }

    @Override
    protected Map<String, String> getHeaders(Verb verb, String url, Object body) {
        // The base headers are computed first because they are the header map passed to the
        // signature calculation.
        Map<String, String> headerMap = super.getHeaders(verb, url, body);
        // Calculate AWS signature
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
        String host = uri.getHost();
        // Colons in the path are percent-encoded before signing, so /model/a:b/invoke is signed as
        // /model/a%3Ab/invoke.
        String path = uri.getPath().replace(":", "%3A");
        String query = uri.getQuery();
        // The region is the second dot-separated label of the host. A host of the form
        // service.region.rest gives "region", and a host with no dot would throw here.
        String awsRegion = host.split("\\.")[1]; // Extract region from host url
        String awsService = "bedrock";
        String bodyString;
        // A String body is signed exactly as given. Any other body is signed as its
        // SerializationUtils JSON, encoded as UTF-8 bytes.
        if (body instanceof String) {
            bodyString = (String) body;
        } else {
            bodyString = SerializationUtils.toJson(body);
        }
        // Override authorization header
        if (genAiService.getAuthenticationRequired()) {
            GenAiUserCredential credential = (GenAiUserCredential) genAiService.getUserCredential();
            if (genAiService.getAuthenticationMethod() == ThirdPartyAuthenticationMethod.USERNAME_PASSWORD) {
                // The timestamp is UTC in basic ISO form without milliseconds, following the
                // pattern yyyyMMdd'T'HHmmssZ.
                String isoDateTime = ISODateTimeFormat.basicDateTimeNoMillis().print(DateTime.now().withZone(DateTimeZone.UTC));
                try {
                    // For USERNAME_PASSWORD, the signed header set is returned in place of
                    // headerMap, with the username and password passed as the credential pair. A
                    // GeneralSecurityException surfaces as an IllegalStateException.
                    return AmazonRequestSignatureV4Utils.calculateAuthorizationHeaders(verb.name(), host, path, query, headerMap,
                            bodyString.getBytes(StandardCharsets.UTF_8),
                            isoDateTime, credential.getUsername(), credential.getPassword(), awsRegion, awsService);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("Failed to calculate authorization headers", e);
                }
            }
        }
        // For every other authentication setup, the base headers are returned unchanged.
        return headerMap;
    }
}
