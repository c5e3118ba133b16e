/*
 * Sends a chat request to a Bedrock Converse endpoint and maps the reply into the generic
 * GenAiResponse. getResponseInternal builds a ConverseRequest from the generic request, then
 * layers service custom parameters and per-request options into its inference config. It posts the
 * request to the model's converse path and checks the raw body for error fields. It then joins the
 * reply's content blocks into one message and copies the token usage. The rest client and service
 * settings it uses are inherited fields.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

import com.google.gson.JsonSyntaxException;
import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiModel;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiResponse;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiUsage;
import com.ralravia.automate.workflow.core.utils.genAi.InvalidModelGenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.BedrockClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ConverseClient extends BedrockClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConverseClient.class);

    public ConverseClient(GenAiService genAiService) {
        super(genAiService);
    }

    @Override
    public List<GenAiModel> getAvailableModels() {
        // Delegates to the inherited overload with a null argument; what null selects is decided
        // there.
        return getAvailableModels(null);
    }

    @Override
    protected GenAiResponse getResponseInternal(GenAiRequest request) throws IOException {
        var converseRequest = new ConverseRequest(request);

        // Add custom parameters
        if (genAiService.getCustomParameters() != null) {
            // Service-level custom parameters go in first, so a per-request option with the same
            // key, applied below, overwrites them in the inference config.
            for (var entry : genAiService.getCustomParameters().entrySet()) {
                //try to determine correct option type
                Object optionValue;
                try {
                    // Each value is first tried as JSON so it can be sent as a parsed object; a
                    // value that throws JsonSyntaxException is sent as the raw string instead.
                    optionValue = SerializationUtils.fromJson(entry.getValue());
                } catch (JsonSyntaxException e) {
                    optionValue = entry.getValue();
                }
                converseRequest.setOption(entry.getKey(), optionValue);
            }
        }
        if (request.getOptions() != null) {
            request.getOptions().forEach(converseRequest::setOption);
        }

        // The model id goes into the path, so model m1 gives /model/m1/converse, taken relative to
        // the rest client's base URL.
        String endpoint = "/model/" + genAiService.getModel() + "/converse";
        var response = restClient.post(endpoint, converseRequest);
        raiseForStatus(response);
        // The typed body is read first, and the raw text is then parsed a second time as a generic
        // map to look for error fields.
        var converseResponse = response.getObject(ConverseResponse.class);
        //check for errors
        try {
            var data = (Map<String, Object>) SerializationUtils.fromJson(response.text);
            if (data.containsKey("message")) {
                //ex. {"message":"500 Internal Server Error: The model returned the following errors: UnknownOperationException"}
                var message = String.valueOf(data.get("message"));
                // A 400 whose message mentions an invalid model identifier is raised as
                // InvalidModelGenAiException; any other message field becomes a plain
                // GenAiException.
                if (response.status_code == 400 && message.contains("model identifier is invalid")) {
                    throw new InvalidModelGenAiException(message);
                }
                throw new GenAiException(message);
            } else if (data.containsKey("Output")) {
                //ex. {"Output":{"__type":"com.amazon.coral.service#UnknownOperationException"},"Version":"1.0"}
                var output = (Map<String, Object>) data.get("Output");
                var type = output.get("__type");
                if (type != null) {
                    String typeString = (String) type;
                    // Only an Output.__type containing OperationException counts as an error;
                    // other types fall through to normal mapping.
                    if (typeString.contains("OperationException")) {
                        throw new GenAiException(typeString);
                    }
                }
            }
        } catch (GenAiException e) {
            // GenAiException errors are logged with the full body and rethrown; any other
            // exception here, such as a body that is not a JSON object, is swallowed and mapping
            // goes on.
            LOGGER.error(response.text);
            throw e;
        } catch (Exception e) {
            //ignore - data was not JSON
        }

        GenAiResponse genAiResponse = new GenAiResponse();
        // The creation time comes from the local clock when the reply is mapped, not from the
        // response body.
        genAiResponse.setCreatedAt(DateTime.now().getMillis());
        genAiResponse.setModel(genAiService.getModel());
        // Text blocks are joined with newlines, so blocks A and B give A\nB; the first toolUse
        // block replaces any text gathered so far with its serialized input and ends the loop.
        // Output, message and content must all be present, or a NullPointerException is thrown.
        String content = null;
        //retrieve response content
        for (ConverseContentBlock contentBlock : converseResponse.getOutput().getMessage().getContent()) {
            if (contentBlock.getText() != null) {
                if (content == null) {
                    content = contentBlock.getText();
                } else {
                    content += "\n" + contentBlock.getText();
                }
            } else if (contentBlock.getToolUse() != null) {
                //structured data
                content = SerializationUtils.toJson(contentBlock.getToolUse().getInput());
                break;
            }
        }
        // When no block had text or tool use, for example only images, the whole content list is
        // serialized to JSON so the message text is never null.
        if (content == null) {
            content = SerializationUtils.toJson(converseResponse.getOutput().getMessage().getContent());
        }
        GenAiMessage genAiMessage = new GenAiMessage(
                converseResponse.getOutput().getMessage().getRole(),
                content
        );

        genAiResponse.setMessage(genAiMessage);
        //retrieve response usage
        var genAiUsage = new GenAiUsage();
        // Bedrock outputTokens map to completion tokens and inputTokens to prompt tokens; a
        // missing usage object throws NullPointerException.
        genAiUsage.setCompletionTokens(converseResponse.getUsage().getOutputTokens());
        genAiUsage.setPromptTokens(converseResponse.getUsage().getInputTokens());
        genAiResponse.setUsage(genAiUsage);

        return genAiResponse;
    }

}
