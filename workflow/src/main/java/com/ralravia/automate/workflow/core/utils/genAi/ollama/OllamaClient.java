/*
 * Talks to an Ollama server over HTTP. The constructor sets up one rest client with base URL,
 * certificate fingerprints and authentication headers. getAvailableModels lists installed models,
 * and getResponseInternal sends a chat request and maps the reply. The client's base URL is the
 * service's chat URL; getAvailableModels points it at the tags URL for one call and sets it back
 * before returning, so later chat calls find the chat URL in place.
 */
package com.ralravia.automate.workflow.core.utils.genAi.ollama;

import com.google.gson.JsonSyntaxException;
import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiUserCredential;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiClient;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiModel;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * This class handles communication with an on-premise running Ollama service.
 */
public class OllamaClient extends GenAiClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OllamaClient.class);
    /**
     * Shared by both calls; its base URL is the only state getAvailableModels changes.
     */
    private OllamaRestClient restClient;

    public OllamaClient(GenAiService genAiService) {
        super(genAiService);
        // The client name includes the service id, so each service gets its own named client.
        restClient = new OllamaRestClient("OllamaRestClient-" + genAiService.getId());
        // Fingerprints are passed only when the list is non-empty and are left unset otherwise.
        if (genAiService.getWhitelistedCertFingerprints() != null && !genAiService.getWhitelistedCertFingerprints().isEmpty()) {
            restClient.setFingerprints(genAiService.getWhitelistedCertFingerprints());
        }
        restClient.setBaseUrl(genAiService.getUrl());
        if (genAiService.getAuthenticationRequired()) {
            GenAiUserCredential credential = (GenAiUserCredential) genAiService.getUserCredential();
            //configure Authentication HTTP Header
            switch (genAiService.getAuthenticationMethod()) {
                // API_KEY and BEARER_TOKEN are both sent the same way, as a bearer token.
                case API_KEY, BEARER_TOKEN -> {
                    //Precondition: credential.token must not be null
                    restClient.setBearerToken(credential.getToken());
                }
                // Each credential property becomes a request header with the same name and value;
                // authentication methods not listed here add no header.
                case CUSTOM_HEADER -> {
                    //Precondition: credential.getProperties() must not be null
                    for (Map.Entry<String, String> entry : credential.getProperties().entrySet()) {
                        restClient.setHeader(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    @Override
    public List<GenAiModel> getAvailableModels() {
        var validModels = new ArrayList<GenAiModel>();

        //url is something like http://<server>/api/chat
        String getModelsUrl = genAiService.getUrl().replace("/api/chat", "/api/tags");
        // The rewrite needs the chat URL to contain /api/chat; otherwise the tags request goes to
        // the unchanged chat URL.
        restClient.setBaseUrl(getModelsUrl);

        try {
            var response = restClient.get(null);
            raiseForStatus(response);

            var models = response.getObject(Map.class);
            var modelsData = (List) models.get("models");
            // Each entry of the models array gives the model id from its model field and the
            // display name from its name field.
            for (var m : modelsData) {
                var modelDataMap = (Map<String, Object>) m;
                var id = (String) modelDataMap.get("model");
                var name = (String) modelDataMap.get("name");
                validModels.add(new GenAiModel(id, name));
            }
        } catch (Exception e) {
            // Any failure, such as a bad status, a missing models key or an unexpected type, is
            // logged as a warning and the models collected so far are returned, possibly none.
            LOGGER.warn("Cannot get models", e);
        }

        //reset baseURL for chat
        restClient.setBaseUrl(genAiService.getUrl());
        return validModels;
    }

    @Override
    protected GenAiResponse getResponseInternal(GenAiRequest request) throws IOException {
        // The constructor already copies request options into the Ollama options; custom
        // parameters then overwrite them, and request options are applied once more below, so a
        // key set in both ends with the request's value.
        var ollamaRequest = new OllamaRequest(genAiService.getModel(), request);

        // Add custom parameters
        if (genAiService.getCustomParameters() != null) {
            for (var entry : genAiService.getCustomParameters().entrySet()) {
                //try to determine correct option type
                Object optionValue;
                try {
                    // Values that parse as JSON are sent as parsed objects; those that throw
                    // JsonSyntaxException are sent as the raw string.
                    optionValue = SerializationUtils.fromJson(entry.getValue());
                } catch (JsonSyntaxException e) {
                    optionValue = entry.getValue();
                }
                ollamaRequest.setOption(entry.getKey(), optionValue);
            }
        }
        if (request.getOptions() != null) {
            request.getOptions().forEach(ollamaRequest::setOption);
        }

        // Posts with a null path against the chat base URL set in the constructor.
        var response = restClient.post(null, ollamaRequest);
        raiseForStatus(response);

        var ollamaResponse = response.getObject(OllamaResponse.class);
        GenAiResponse genAiResponse = new GenAiResponse();
        try {
            // The server's created_at string is parsed with Joda; if it cannot be parsed, the
            // failure is logged at debug level and createdAt stays unset.
            genAiResponse.setCreatedAt(DateTime.parse(ollamaResponse.getCreatedAt()).getMillis());
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Cannot parse date " + ollamaResponse.getCreatedAt(), e);
        }
        genAiResponse.setModel(ollamaResponse.getModel());
        // The message is passed through as read, since OllamaResponse already holds it as a
        // GenAiMessage.
        genAiResponse.setMessage(ollamaResponse.getMessage());

        var genAiUsage = new GenAiUsage();
        // eval_count maps to completion tokens and prompt_eval_count to prompt tokens; either is 0
        // when the reply omits it.
        genAiUsage.setCompletionTokens(ollamaResponse.getEvalCount());
        genAiUsage.setPromptTokens(ollamaResponse.getPromptEvalCount());
        genAiResponse.setUsage(genAiUsage);
        return genAiResponse;
    }

}
