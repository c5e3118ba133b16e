/*
 * Sends chat-completion requests to an OpenAI-compatible server through the Azure OpenAI SDK
 * client, and lists models through a separate REST client. The SDK client is built with a wrapping
 * HTTP function that adds authentication headers, puts the model, custom parameters and
 * per-request options into the JSON body, and points every request at the chat completions URL.
 * getResponseInternal maps GenAiMessage roles to SDK messages and stores the request options in a
 * field that this wrapper reads during the same call. It also records rate-limit headers and turns
 * HTTP failures into retryable or fatal GenAiExceptions with wait times. getAvailableModels points
 * the REST client at the models endpoint for one call and then restores the chat completions URL.
 */
package com.ralravia.automate.workflow.core.utils.genAi.openAi;

import com.azure.ai.openai.OpenAIClient;
import com.azure.ai.openai.OpenAIClientBuilder;
import com.azure.ai.openai.models.ChatChoice;
import com.azure.ai.openai.models.ChatCompletions;
import com.azure.ai.openai.models.ChatCompletionsJsonSchemaResponseFormat;
import com.azure.ai.openai.models.ChatCompletionsJsonSchemaResponseFormatJsonSchema;
import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatMessageContentItem;
import com.azure.ai.openai.models.ChatMessageImageContentItem;
import com.azure.ai.openai.models.ChatMessageImageUrl;
import com.azure.ai.openai.models.ChatMessageTextContentItem;
import com.azure.ai.openai.models.ChatRequestAssistantMessage;
import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestSystemMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.azure.core.credential.KeyCredential;
import com.azure.core.exception.HttpResponseException;
import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpHeaderName;
import com.azure.core.http.HttpHeaders;
import com.azure.core.http.ProxyOptions;
import com.azure.core.http.rest.RequestOptions;
import com.azure.core.util.BinaryData;
import com.azure.core.util.HttpClientOptions;
import com.google.gson.JsonSyntaxException;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.azure.AzureNoRetryPolicy;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.TimeUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiClient;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiModel;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiUsage;
import com.ralravia.automate.workflow.core.utils.genAi.RetryableGenAiException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class OpenAiClient extends GenAiClient {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(OpenAiClient.class);

    /**
     * Built once in the constructor; every chat request sent through it passes through the custom
     * HTTP function from buildOpenAiClient.
     */
    private OpenAIClient client;
    private boolean stopRequested;

    /**
     * Request rate-limit state from the x-ratelimit-*-requests headers; the reset value is in
     * milliseconds and becomes the wait of a requests rate-limit retry.
     */
    private transient Long requestsTotal;
    private transient AtomicLong requestsRemaining;
    private transient Long requestsResetMs;

    /**
     * Token rate-limit state from the x-ratelimit-*-tokens headers; the reset value is in
     * milliseconds and becomes the wait of a tokens rate-limit retry.
     */
    private transient Long tokensTotal;
    private transient AtomicLong tokensRemaining;
    private transient Long tokensResetMs;

    /**
     * Set when a rate-limit error is turned into a retry with a known reset time, and cleared by a
     * successful response that carries usage.
     */
    private AtomicBoolean requestsLimitError;
    private AtomicBoolean tokensLimitError;

    private static final long BACKOFF_START_MS = 5L;
    private static final double BACKOFF_EXPONENT = 4D;
    private static final int BACKOFF_MAX_MS = 60_000;

    /**
     * Options of the latest request: getResponseInternal assigns them before the SDK call, and the
     * HTTP wrapper merges them into the body while that call is sent.
     */
    private Map<String, Object> requestOptions;

    /**
     * Used for the models listing; it carries its own authentication headers, set in the
     * constructor.
     */
    private OpenAiRestClient restClient;
    /**
     * Chat endpoint derived from the service URL; also the base from which the models URL is
     * derived.
     */
    private String chatCompletionsUrl;

    public OpenAiClient(GenAiService genAiService) {
        super(genAiService);
        this.client = this.buildOpenAiClient();
        this.requestsLimitError = new AtomicBoolean(false);
        this.tokensLimitError = new AtomicBoolean(false);

        // Counters start at zero so they are never null; parseHeaders replaces a value only when
        // its header is present and parses.
        requestsTotal = 0L;
        requestsRemaining = new AtomicLong(0L);
        requestsResetMs = 0L;

        tokensTotal = 0L;
        tokensRemaining = new AtomicLong(0L);
        tokensResetMs = 0L;

        // Setup the Rest Client
        restClient = new OpenAiRestClient("OpenAiRestClient-" + genAiService.getId());

        // Only a non-empty fingerprint list is passed to the REST client.
        if (genAiService.getWhitelistedCertFingerprints() != null &&
                !genAiService.getWhitelistedCertFingerprints().isEmpty()) {
            // Explicitly trust specified certificate fingerprints
            this.restClient.setFingerprints(genAiService.getWhitelistedCertFingerprints());
        }

        // Tweak url to point to chat completions
        this.chatCompletionsUrl = genAiService.getUrl();
        // A URL ending in "/v1" becomes ".../v1/chat/completions"; any other URL is used as given.
        if (this.chatCompletionsUrl.endsWith("/v1")) {
            this.chatCompletionsUrl = this.chatCompletionsUrl.replace("/v1", "/v1/chat/completions");
        }
        restClient.setBaseUrl(this.chatCompletionsUrl);

        // Setup authentication
        if (genAiService.getAuthenticationRequired()) {
            GenAiUserCredential credential = (GenAiUserCredential) genAiService.getUserCredential();
            switch (genAiService.getAuthenticationMethod()) {
                case API_KEY:
                case BEARER_TOKEN:
                    restClient.setBearerToken(credential.getToken());
                    break;
                case CUSTOM_HEADER:
                    // Each credential property becomes one header; the properties map is iterated
                    // without a null check here.
                    for (Map.Entry<String, String> entry : credential.getProperties().entrySet()) {
                        restClient.setHeader(entry.getKey(), entry.getValue());
                    }
                    break;
                // Any other method leaves the REST client without authentication headers.
                default:
                    break;
            }
        }
    }


    @Override
    public List<GenAiModel> getAvailableModels() {
        List<GenAiModel> validModels = new ArrayList<>();

        // Request the model list from the /models endpoint
        try {
            // Prepare URL
            String getModelsUrl = this.chatCompletionsUrl.replace("/chat/completions", "/models");
            this.restClient.setBaseUrl(getModelsUrl);

            Response response = this.restClient.get(null);
            raiseForStatus(response);

            // The list of models is contained within the `data` key.
            List modelsData;

            // Some servers (e.g. vLLM) return the list of models directly in the response body.
            // So we try to parse the response body as a Map first. If we fail, we assume it's
            // a list of models directly in the response body.
            try {
                // A body of the form {"data": [...]} is read here; if the map has no "data" key,
                // modelsData is null and the loop below throws into the outer catch.
                Map models = response.getObject(Map.class);
                modelsData = (List) models.get("data");
            } catch (JsonSyntaxException e) {
                modelsData = response.getObject(List.class);
            }

            // Each entry must be a map with a string "id"; {"id": "m1"} yields GenAiModel("m1",
            // "m1").
            for (Object modelData : modelsData) {
                Map modelDataMap = (Map) modelData;
                String id = (String) modelDataMap.get("id");
                // Fall back to the id when no name is given
                String name;
                if (modelDataMap.containsKey("name")) {
                    name = (String) modelDataMap.get("name");
                } else {
                    name = id;
                }
                validModels.add(new GenAiModel(id, name));
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot get models", e);
        }

        // Reset Url to chat completions
        this.restClient.setBaseUrl(this.chatCompletionsUrl);

        return validModels;
    }

    /**
     * Each of the six headers is handled on its own, so a response with only the token headers
     * updates only the token fields.
     */
    private void parseHeaders(HttpHeaders headers) {
        // Headers may be missing; previous values are kept then

        Long requestsTotal =
                this.getHeaderLongValue(headers, "x-ratelimit-limit-requests");
        if (requestsTotal != null) {
            this.requestsTotal = requestsTotal;
        }

        Long requestsRemaining =
                this.getHeaderLongValue(headers, "x-ratelimit-remaining-requests");
        if (requestsRemaining != null) {
            this.requestsRemaining.set(requestsRemaining);
        }

        Long requestsResetMs =
                this.getHeaderDurationValue(headers, "x-ratelimit-reset-requests");
        if (requestsResetMs != null) {
            this.requestsResetMs = requestsResetMs;
        }

        Long tokensTotal =
                this.getHeaderLongValue(headers, "x-ratelimit-limit-tokens");
        if (tokensTotal != null) {
            this.tokensTotal = tokensTotal;
        }

        Long tokensRemaining =
                this.getHeaderLongValue(headers, "x-ratelimit-remaining-tokens");
        if (tokensRemaining != null) {
            this.tokensRemaining.set(tokensRemaining);
        }


        Long tokensResetMs =
                this.getHeaderDurationValue(headers, "x-ratelimit-reset-tokens");
        if (tokensResetMs != null) {
            this.tokensResetMs = tokensResetMs;
        }
    }

    /**
     * Returns null for a missing or non-numeric header; a non-numeric value is also logged as an
     * error.
     */
    private Long getHeaderLongValue(HttpHeaders headers, String name) {
        String value = headers.getValue(HttpHeaderName.fromString(name));
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                LOGGER.error("Cannot parse header " + name + " value " + value, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Delegates parsing to TimeUtils.parsePeriodMs; a value it rejects is logged and treated like
     * a missing header.
     */
    private Long getHeaderDurationValue(HttpHeaders headers, String name) {
        String value = headers.getValue(HttpHeaderName.fromString(name));
        // Value is a duration, parsed into milliseconds
        if (value != null) {
            try {
                return TimeUtils.parsePeriodMs(value);
            } catch (Exception e) {
                LOGGER.error("Cannot parse header " + name + " value " + value, e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected GenAiResponse getResponseInternal(GenAiRequest request) throws IOException {

        // Build OpenAI request
        String model = this.genAiService.getModel();

        // Must be assigned before getChatCompletionsWithResponse, because the HTTP wrapper reads
        // this field while building the body.
        this.requestOptions = request.getOptions();

        List<ChatRequestMessage> chatRequestMessages = new ArrayList<>();
        for (GenAiMessage message : request.getMessages()) {
            // Determine message type based on role

            ChatRequestMessage chatMessage;
            String role = message.getRole();
            // Roles are matched exactly; any other role throws IllegalArgumentException before any
            // request is sent.
            switch (role) {
                case "system":
                    chatMessage = new ChatRequestSystemMessage(message.getContent());
                    break;
                case "user":
                    // With images, content becomes a list: the text item first if present, then
                    // each image as a data URL, e.g. media type image/png gives
                    // "data:image/png;base64,<data>".
                    if (message.getImages() != null && !message.getImages().isEmpty()) {

                        // Build images into contents of the message
                        List<ChatMessageContentItem> contentItems = new ArrayList<>();
                        if (message.getContent() != null && !message.getContent().isEmpty()) {
                            // Only add text if it is not null or empty
                            ChatMessageTextContentItem textContent = new ChatMessageTextContentItem(message.getContent());
                            contentItems.add(textContent);
                        }

                        for (DataElement dataElement : message.getImages()) {
                            ChatMessageImageContentItem imageContent =
                                    new ChatMessageImageContentItem(
                                            new ChatMessageImageUrl("data:" +
                                                    dataElement.getMediaType() +
                                                    ";base64," + dataElement.getData()));
                            contentItems.add(imageContent);
                        }
                        chatMessage = new ChatRequestUserMessage(contentItems);
                    } else {
                        // Without images, content is sent as a plain string, even if it is null or
                        // empty.
                        chatMessage = new ChatRequestUserMessage(message.getContent());
                    }
                    break;
                case "assistant":
                    chatMessage = new ChatRequestAssistantMessage(message.getContent());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid role " + role);
            }
            chatRequestMessages.add(chatMessage);
        }

        ChatCompletionsOptions chatCompletionsOptions = new ChatCompletionsOptions(chatRequestMessages);

        // The schema string is passed as is under the name "request-schema"; a null or empty
        // schema leaves the response format unset.
        if (request.getJsonSchema() != null && !request.getJsonSchema().isEmpty()) {
            // Request JSON encoded response from GPT
            ChatCompletionsJsonSchemaResponseFormatJsonSchema chatCompletionsJsonSchemaResponseFormatJsonSchema =
                    new ChatCompletionsJsonSchemaResponseFormatJsonSchema("request-schema");
            chatCompletionsJsonSchemaResponseFormatJsonSchema.setSchema(BinaryData.fromString(request.getJsonSchema()));
            ChatCompletionsJsonSchemaResponseFormat chatCompletionsJsonSchemaResponseFormat =
                    new ChatCompletionsJsonSchemaResponseFormat(chatCompletionsJsonSchemaResponseFormatJsonSchema);
            chatCompletionsOptions.setResponseFormat(chatCompletionsJsonSchemaResponseFormat);
        }

        try {
            // The model is also written into the body by the HTTP wrapper, with the same value
            // from the service.
            com.azure.core.http.rest.Response<ChatCompletions> chatCompletionsResponse =
                    this.client.getChatCompletionsWithResponse(
                            model,
                            chatCompletionsOptions,
                            new RequestOptions());
            ChatCompletions chatCompletions = chatCompletionsResponse.getValue();
            HttpHeaders headers = chatCompletionsResponse.getHeaders();

            // Headers are parsed on success too, so reset times are current when a later call hits
            // a rate limit.
            this.parseHeaders(headers);

            // Flags are cleared only when usage is present. Without usage, the token counts further
            // down are left unset.
            if (chatCompletions.getUsage() != null) {
                // Reset limit error flags
                requestsLimitError.set(false);
                tokensLimitError.set(false);
            }

            // Get the first choice
            List<ChatChoice> choices = chatCompletions.getChoices();
            if (choices == null || choices.isEmpty()) {
                throw new GenAiException("No choices returned");
            }
            // Only the first choice is used; any further choices are ignored.
            ChatChoice choice = choices.get(0);

            // Build response
            GenAiResponse genAiResponse = new GenAiResponse();
            // Build message
            GenAiMessage genAiMessage = new GenAiMessage(
                    choice.getMessage().getRole().toString(),
                    choice.getMessage().getContent()
            );
            genAiResponse.setMessage(genAiMessage);

            // createdAt is in seconds and converted to milliseconds, e.g. 12 s becomes 12000 ms.
            genAiResponse.setCreatedAt(chatCompletions.getCreatedAt().toEpochSecond() * 1000);

            // Build usage
            GenAiUsage genAiUsage = new GenAiUsage();
            if (chatCompletions.getUsage() != null) {
                genAiUsage.setPromptTokens(chatCompletions.getUsage().getPromptTokens());
                genAiUsage.setCompletionTokens(chatCompletions.getUsage().getCompletionTokens());
            }
            genAiResponse.setUsage(genAiUsage);

            return genAiResponse;
        } catch (HttpResponseException e) {

            // The error body is first read in the nested OpenAI format and, failing that, in the
            // flat vLLM format; fields that cannot be read stay null.
            String errorCode = null;
            String errorMessage = null;
            String errorType = null;
            try {
                Map responseMap = (Map) e.getValue();
                Map error = (Map) responseMap.get("error");
                errorCode = (String) error.get("code");
                errorMessage = (String) error.get("message");
                errorType = (String) error.get("type");
            } catch (Exception ex) {
                // Couldn't parse the response body in the OpenAI error format
                // OpenAI error format is { error: { code: <code>, message: <message> } }
                LOGGER.debug("Cannot parse OpenAI API error response body", ex);

                try {
                    // Maybe we're dealing with vLLM error format?
                    // It's { code: <code>, message: <message>, type: <type> }
                    Map responseMap = (Map) e.getValue();
                    // String.valueOf turns a numeric code into text, and a missing code into the
                    // text "null" rather than null.
                    errorCode = String.valueOf(responseMap.get("code"));
                    errorMessage = (String) responseMap.get("message");
                    errorType = (String) responseMap.get("type");

                } catch (Exception ex2) {
                    LOGGER.debug("Cannot parse vLLM error response body", ex2);
                }
            }

            // Headers are parsed before any decision below, so the reset times come from this
            // error response.
            if (e.getResponse() != null) {
                this.parseHeaders(e.getResponse().getHeaders());
            }

            // Tokens and requests limits wait their reset time; an unknown type or a reset of zero
            // falls through to a 1000 ms retry, e.g. type "tokens" with tokensResetMs 0 gives
            // "Unknown rate limit exceeded".
            if (errorCode != null && errorCode.equals("rate_limit_exceeded")) {

                if (errorType != null && errorType.equals("tokens")) {
                    // Wait for tokens reset time
                    if (tokensResetMs != null && tokensResetMs > 0L) {
                        tokensLimitError.set(true);
                        throw new RetryableGenAiException("Tokens rate limit exceeded", tokensResetMs);
                    }
                } else if (errorType != null && errorType.equals("requests")) {
                    // Wait for requests reset time
                    if (requestsResetMs != null && requestsResetMs > 0L) {
                        requestsLimitError.set(true);
                        throw new RetryableGenAiException("Requests rate limit exceeded", requestsResetMs);
                    }
                }
                LOGGER.warn("Request " + request.getId() + " received an unexpected rate limit");
                throw new RetryableGenAiException("Unknown rate limit exceeded", 1000L, e);
            }

            // Too-many-requests and gateway-type statuses are retryable even without a
            // rate_limit_exceeded code.
            if (e.getResponse() != null &&
                    (e.getResponse().getStatusCode() == 429 ||
                            e.getResponse().getStatusCode() == 502 ||
                            e.getResponse().getStatusCode() == 503 ||
                            e.getResponse().getStatusCode() == 504)) {

                // Check for Retry-After header
                if (e.getResponse().getHeaders().getValue("Retry-After") != null) {
                    String retryAfter = e.getResponse().getHeaders().getValue("Retry-After");
                    try {
                        // Retry-After is read as seconds with a floor of one second: "0" gives
                        // 1000 ms, "30" gives 30000 ms; the RetryableGenAiException is not a
                        // NumberFormatException and so leaves the try.
                        long msToWait = Math.max(1000, Long.parseLong(retryAfter) * 1000L);
                        throw new RetryableGenAiException("Generic error HTTP/" + e.getResponse().getStatusCode(), msToWait);
                    } catch (NumberFormatException nfe) {
                        LOGGER.warn("Cannot parse Retry-After header value " + retryAfter, nfe);
                    }
                }

                // Reached when Retry-After is absent or not a number; the exception is built
                // without an explicit wait.
                throw new RetryableGenAiException("Generic error HTTP/" + e.getResponse().getStatusCode());
            }

            // Any other status is not retryable; the server's message is preferred over the bare
            // status code.
            if (e.getResponse() != null) {
                // Client error response
                if (errorMessage != null) {
                    LOGGER.warn("Request " + request.getId() + " received error " +
                            errorMessage, e);
                    throw new GenAiException(errorMessage);
                }
                LOGGER.warn("Request " + request.getId() + " received error status " +
                        e.getResponse().getStatusCode());
                throw new GenAiException("HTTP/" + e.getResponse().getStatusCode(), e);
            }

            // Unknown error
            LOGGER.warn("Request " + request.getId() + " received unexpected error", e);
            throw new GenAiException(e);
        }
    }

    /**
     * Builds the SDK client with a custom HTTP function; the function reads the service and
     * requestOptions fields each time it runs, not once at build time.
     */
    private OpenAIClient buildOpenAiClient() {

        OpenAIClientBuilder clientBuilder = new OpenAIClientBuilder();

        // Set the key credential when API key authentication is used
        if (this.genAiService.getAuthenticationRequired()) {
            GenAiUserCredential credential = (GenAiUserCredential) this.genAiService.getUserCredential();
            // Only API_KEY uses a KeyCredential, and only with a non-blank token; bearer and
            // custom-header authentication are added by the HTTP function below.
            if (ThirdPartyAuthenticationMethod.API_KEY.equals(this.genAiService.getAuthenticationMethod())) {
                String token = credential.getToken();
                if (token != null && !token.trim().isEmpty()) {
                    // Only set key credential if token is not null
                    clientBuilder.credential(new KeyCredential(token));
                }
            }

            // Bearer token is injected in the request with function
        }

        // The endpoint sets where the SDK builds its URL, but the HTTP function below replaces the
        // final URL on every request.
        clientBuilder.endpoint(genAiService.getUrl());

        // Proxy settings come from system properties, read once when the client is built.
        NetworkConfiguration networkConfiguration = NetworkConfiguration.fromSystemProperties();

        // Configure proxy
        HttpClientOptions httpClientOptions = new HttpClientOptions();
        if (networkConfiguration.isProxyConfigured()) {

            InetSocketAddress proxyAddress =
                    new InetSocketAddress(networkConfiguration.getProxyHost(), networkConfiguration.getProxyPort());


            ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, proxyAddress);

            // Set non-proxy hosts
            if (networkConfiguration.getNonProxyHosts() != null && !networkConfiguration.getNonProxyHosts().isEmpty()) {
                proxyOptions.setNonProxyHosts(networkConfiguration.getNonProxyHostsAsString());
            }

            // Apply proxy options
            httpClientOptions.setProxyOptions(proxyOptions);
            // clientOptions is set only with a proxy, but the same options object also goes to
            // HttpClient.createDefault below, so the timeouts apply in both cases.
            clientBuilder.clientOptions(httpClientOptions);
        }

        // Set read and connection timeouts in httpClientOptions
        httpClientOptions.setReadTimeout(Duration.ofSeconds(getTimeoutS()));
        httpClientOptions.setResponseTimeout(Duration.ofSeconds(getTimeoutS()));
        httpClientOptions.setWriteTimeout(Duration.ofSeconds(getTimeoutS()));
        httpClientOptions.setConnectionIdleTimeout(Duration.ofSeconds(getTimeoutS()));
        // Disable Azure retry policy
        clientBuilder.retryPolicy(new AzureNoRetryPolicy());

        // Http client wrapper that applies authentication headers and rewrites the body and URL
        HttpClient httpClient = HttpClient.createDefault(httpClientOptions);
        // Runs for every request the SDK sends: it adds authentication headers, rewrites the body
        // and replaces the URL before sending.
        clientBuilder.httpClient(httpRequest -> {

            // Credential and method are read on every request, so a change to the service's
            // credential affects the next request.
            GenAiUserCredential genAiUserCredential = (GenAiUserCredential) this.genAiService.getUserCredential();

            if (ThirdPartyAuthenticationMethod.BEARER_TOKEN.equals(this.genAiService.getAuthenticationMethod())) {
                String token = genAiUserCredential.getToken();
                if (token != null && !token.trim().isEmpty()) {
                    httpRequest.getHeaders().add(HttpHeaderName.AUTHORIZATION, "Bearer " + token);
                }
            } else if (ThirdPartyAuthenticationMethod.CUSTOM_HEADER.equals(this.genAiService.getAuthenticationMethod())) {
                Map<String, String> headers = genAiUserCredential.getProperties();
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        httpRequest.getHeaders().add(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Request body
            String bodyString = httpRequest.getBodyAsBinaryData().toString();
            Map<String, Object> bodyJson = (Map<String, Object>) SerializationUtils.fromJson(bodyString);
            // Add model to request body
            bodyJson.put("model", genAiService.getModel());

            // Keys already present in the body win; each value is tried as JSON, so "0.5" is
            // inserted as a number, and text that fails to parse is inserted as the raw string.
            if (genAiService.getCustomParameters() != null) {
                // Only upsert on bodyJson if key is not already present
                for (Map.Entry<String, String> parameter : this.genAiService.getCustomParameters().entrySet()) {
                    if (!bodyJson.containsKey(parameter.getKey())) {
                        try {
                            bodyJson.put(parameter.getKey(), SerializationUtils.fromJson(parameter.getValue()));
                        } catch (JsonSyntaxException e) {
                            // Just insert as string
                            bodyJson.put(parameter.getKey(), parameter.getValue());
                        }
                    }
                }
            }

            if (this.requestOptions != null) {

                // Rename legacy max_tokens to max_completion_tokens
                if (this.requestOptions.containsKey("max_tokens")) {
                    this.requestOptions.put("max_completion_tokens", this.requestOptions.get("max_tokens"));
                    this.requestOptions.remove("max_tokens");
                }

                // Request options are merged last, so they override both the SDK fields and the
                // custom parameters, including "model".
                bodyJson.putAll(requestOptions);
            }

            String updatedBodyString = SerializationUtils.toJson(bodyJson);
            httpRequest.setBody(updatedBodyString);

            // Mutate URL to include the endpoint
            String updatedUrl = genAiService.getUrl();
            // Same "/v1" rewrite as in the constructor; the result replaces the URL the SDK built
            // from the endpoint.
            if (updatedUrl.endsWith("/v1")) {
                updatedUrl = updatedUrl.replace("/v1", "/v1/chat/completions");
            }
            try {
                // Need a URL object
                httpRequest.setUrl(new URL(updatedUrl));
            } catch (MalformedURLException e) {
                // The HTTP function cannot throw a checked exception, so a malformed URL is
                // wrapped in an unchecked one.
                throw new RuntimeException(e);
            }

            // Sent through the default client that carries the proxy and timeout options set
            // above.
            return httpClient.send(httpRequest);
        });

        return clientBuilder.buildClient();

    }
}
