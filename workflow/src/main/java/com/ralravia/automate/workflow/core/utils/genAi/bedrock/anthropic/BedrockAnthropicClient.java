/*
 * Talks to Anthropic models hosted on Amazon Bedrock through a BedrockRestClient. The client's
 * base URL is rewritten at construction from the control-plane prefix to the runtime prefix, which
 * is where invocations are sent. getValidModels temporarily switches that shared base URL back to
 * the control-plane prefix and lists foundation and then custom models. It keeps only Anthropic
 * models that take text or image input and produce text, then restores the URL.
 * getResponseInternal builds an AnthropicRequest, layers in options, posts it to the model's
 * invoke endpoint, and either maps the answer into a GenAiResponse or turns an error body into a
 * GenAiException.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.anthropic;

import com.google.gson.JsonSyntaxException;
import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiClient;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiUsage;
import com.ralravia.automate.workflow.core.utils.genAi.InvalidModelGenAiException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class BedrockAnthropicClient extends GenAiClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BedrockAnthropicClient.class);
    private static final String BEDROCK_URL_PREFIX = "https://bedrock.";
    private static final String BEDROCK_RUNTIME_URL_PREFIX = "https://bedrock-runtime.";
    private BedrockRestClient restClient;

    public BedrockAnthropicClient(GenAiService genAiService) {
        super(genAiService);
        restClient = new BedrockRestClient(genAiService);
        // Certificate fingerprints are passed on only when the list is present and non-empty.
        if (genAiService.getWhitelistedCertFingerprints() != null && !genAiService.getWhitelistedCertFingerprints().isEmpty()) {
            restClient.setFingerprints(genAiService.getWhitelistedCertFingerprints());
        }
        restClient.setBaseUrl(genAiService.getUrl().replace(BEDROCK_URL_PREFIX, BEDROCK_RUNTIME_URL_PREFIX));
    }

    @Override
    public List<String> getValidModels() {
        List<String> models = new ArrayList<>();
        // Keeps the runtime URL so it can be restored after listing. Each request's exceptions are
        // caught, so the restore at the end is reached even when both listings fail.
        String originalBaseUrl = restClient.getBaseUrl();
        restClient.setBaseUrl(originalBaseUrl.replace(BEDROCK_RUNTIME_URL_PREFIX, BEDROCK_URL_PREFIX));
        try {
            // A non-200 status or a parse failure only logs a message, and that listing then adds
            // no models. The results are foundation models first, then custom models.
            Response response = restClient.get("/foundation-models");
            if (response.status_code == 200) {
                // Parse response
                Map<String, Object> bedrockModelsResponse = (Map<String, Object>) SerializationUtils.fromJson(response.text);
                models.addAll(parseBedrockModelsResponse(bedrockModelsResponse));
            } else {
                LOGGER.warn("Cannot get foundation models from Bedrock, received HTTP/" + response.status_code);
            }
        } catch (Exception e) {
            LOGGER.error("Cannot get foundation models from Bedrock", e);
        }
        try {
            Response response = restClient.get("/custom-models");
            if (response.status_code == 200) {
                // Parse response
                Map<String, Object> bedrockModelsResponse = (Map<String, Object>) SerializationUtils.fromJson(response.text);
                models.addAll(parseBedrockModelsResponse(bedrockModelsResponse));
            } else {
                LOGGER.warn("Cannot get custom models from Bedrock, received HTTP/" + response.status_code);
            }
        } catch (Exception e) {
            LOGGER.error("Cannot get custom models from Bedrock", e);
        }
        restClient.setBaseUrl(originalBaseUrl);
        return models;
    }

    /**
     * Returns an empty list when modelSummaries is absent. A summary is kept only if its modelId
     * contains "anthropic", its inputModalities include TEXT or IMAGE, and its outputModalities
     * include TEXT. A summary missing either modalities key is dropped. For example, input [IMAGE]
     * with output [TEXT] is kept, and output [IMAGE] is dropped.
     */
    private List<String> parseBedrockModelsResponse(Map<String, Object> bedrockModelsResponse) {
        List<String> models = new ArrayList<>();
        if (bedrockModelsResponse.containsKey("modelSummaries")) {
            List<Map<String, Object>> modelSummaries = (List<Map<String, Object>>) bedrockModelsResponse.get("modelSummaries");
            for (Map<String, Object> modelSummary : modelSummaries) {
                if (modelSummary.containsKey("modelId")) {
                    boolean isTextInputModel = false;
                    boolean isTextOutputModel = false;
                    // String.valueOf turns a non-string id into text before the substring check.
                    String modelId = String.valueOf(modelSummary.get("modelId"));
                    if (!modelId.contains("anthropic")) {
                        // We do not support other models than those from anthropic on this API
                        continue;
                    }
                    if (modelSummary.containsKey("inputModalities")) {
                        List<String> inputModalities = (List<String>) modelSummary.get("inputModalities");
                        if (!inputModalities.contains("TEXT") && !inputModalities.contains("IMAGE")) {
                            continue;
                        }
                        isTextInputModel = true;
                    }
                    if (!isTextInputModel) {
                        continue;
                    }
                    if (modelSummary.containsKey("outputModalities")) {
                        List<String> outputModalities = (List<String>) modelSummary.get("outputModalities");
                        if (!outputModalities.contains("TEXT")) {
                            continue;
                        }
                        isTextOutputModel = true;
                    }
                    if (!isTextOutputModel) {
                        continue;
                    }
                    models.add(modelId);
                }
            }
        }
        return models;
    }

    @Override
    protected GenAiResponse getResponseInternal(GenAiRequest request) throws IOException {
        AnthropicRequest anthropicRequest = new AnthropicRequest(request);
        if (anthropicRequest.getMaxTokens() == null) {
            // When the caller gave no limit, max tokens defaults to 128000.
            anthropicRequest.setMaxTokens(128000);
        }
        // Add custom options from API call parameters
        if (genAiService.getCustomParameters() != null) {
            for (Map.Entry<String, String> entry : genAiService.getCustomParameters().entrySet()) {
                Object optionValue;
                try {
                    optionValue = SerializationUtils.fromJson(entry.getValue());
                } catch (JsonSyntaxException e) {
                    optionValue = entry.getValue();
                }
                anthropicRequest.setOption(entry.getKey(), optionValue);
            }
        }
        // Per-request options are set after the service-wide custom parameters, so they are the
        // last value set for any key the two share.
        if (request.getOptions() != null) {
            request.getOptions().forEach(anthropicRequest::setOption);
        }
        // The invoke path embeds the configured model id. Colons in it are percent-encoded later,
        // during signing.
        String endpoint = "/model/" + genAiService.getModel() + "/invoke";
        Response response = restClient.post(endpoint, anthropicRequest);
        raiseForStatus(response);
        AnthropicResponse anthropicResponse = response.getObject(AnthropicResponse.class);
        // A parsed response with no id is taken to mean no model answer. The raw JSON is then
        // checked for a message field. HTTP 400 with "model identifier is invalid" raises
        // InvalidModelGenAiException, and any other message raises GenAiException.
        if (anthropicResponse.getId() == null) {
            // The response did not parse into a model answer; look for an error message in the raw JSON
            // and raise it as a GenAiException if one is present
            try {
                Map<String,Object> errorResponse = (Map<String, Object>) SerializationUtils.fromJson(response.text);
                if (errorResponse.containsKey("message")) {
                    String message = String.valueOf(errorResponse.get("message"));
                    if (response.status_code == HttpURLConnection.HTTP_BAD_REQUEST && message.contains("model identifier is invalid")) {
                        throw new InvalidModelGenAiException(message);
                    } else {
                        throw new GenAiException(message);
                    }
                }
            } catch (GenAiException e) {
                throw e;
            } catch (Exception e) {
                // Ignore
            }
            // Raise generic GenAI error since we couldn't find a specific error message to raise
            throw new GenAiException("Cannot invoke model.\n" + response.text);
        }
        GenAiResponse genAiResponse = new GenAiResponse();
        // The creation time is the local clock at the moment the response is mapped, not a value
        // taken from Bedrock.
        genAiResponse.setCreatedAt(DateTime.now().getMillis());
        genAiResponse.setModel(anthropicResponse.getModel());
        GenAiMessage genAiMessage = new GenAiMessage(anthropicResponse.getRole(),
                anthropicResponse.getContent().get(0).getText());
        genAiResponse.setMessage(genAiMessage);
        GenAiUsage genAiUsage = new GenAiUsage();
        // Anthropic's output tokens map to completion tokens and its input tokens map to prompt
        // tokens.
        genAiUsage.setCompletionTokens(anthropicResponse.getUsage().getOutputTokens());
        genAiUsage.setPromptTokens(anthropicResponse.getUsage().getInputTokens());
        genAiResponse.setUsage(genAiUsage);
        return genAiResponse;
    }
}
