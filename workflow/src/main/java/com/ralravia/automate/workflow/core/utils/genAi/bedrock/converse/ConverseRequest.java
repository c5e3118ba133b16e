/*
 * Converts a generic GenAiRequest into the body of a Bedrock Converse call: system text, messages
 * with text and image blocks, an inferenceConfig map and an optional toolConfig. The constructor
 * does all the conversion, and ConverseClient then adds service and per-request options through
 * setOption before posting it. When a JSON schema is given, one tool carrying that schema is
 * declared, and ConverseClient reads the structured reply back from a toolUse block.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiException;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConverseRequest {
    //Bedrock Converse objects
    private List<ConverseContentBlock> system;
    private List<ConverseMessage> messages;
    /**
     * Created eagerly so temperature, max tokens and options can be added at once; the setters
     * still recreate it if setInferenceConfig(null) cleared it.
     */
    private Map<String, Object> inferenceConfig = new HashMap<>();
    /**
     * Stays null unless the request has a non-empty JSON schema.
     */
    private Map<String, Object> toolConfig;

    public ConverseRequest(GenAiRequest genAiRequest) throws GenAiException {
        messages = new ArrayList<>();
        //convert the generic request into a Bedrock converse request
        for (GenAiMessage genAiMessage : genAiRequest.getMessages()) {
            // This block and the temperature and token settings sit inside the message loop, so
            // they are rewritten with the same values for each message, and a request with no
            // messages gets none of them.
            if (genAiRequest.getJsonSchema() != null && !genAiRequest.getJsonSchema().isEmpty()) {
                toolConfig = new HashMap<>();
                List<Object> tools = new ArrayList<>();
                toolConfig.put("tools", tools);
                HashMap<String, Object> tool = new HashMap<>();
                tools.add(tool);
                HashMap<String, Object> toolSpec = new HashMap<>();
                tool.put("toolSpec", toolSpec);
                toolSpec.put("name", "formatter");
                toolSpec.put("description", "Formats the response to JSON");
                HashMap<String, Object> inputSchema = new HashMap<>();
                // The schema string is parsed so it is embedded as a JSON object rather than as an
                // escaped string.
                inputSchema.put("json", SerializationUtils.fromJson(genAiRequest.getJsonSchema()));
                toolSpec.put("inputSchema", inputSchema);
            }

            //temperature and max tokens can be configured directly at top level API
            Double temperature = genAiRequest.getTemperature();
            if (temperature != null) {
                setTemperature(temperature);
            }
            Integer maxTokens = genAiRequest.getMaxResponseTokens();
            if (maxTokens != null) {
                setMaxTokens(maxTokens);
            }

            var converseMessage = new ConverseMessage();
            converseMessage.setRole(genAiMessage.getRole());
            List<ConverseContentBlock> content = new ArrayList<>();

            //add text
            if (genAiMessage.getContent() != null && !genAiMessage.getContent().isEmpty()) {
                var textContentElement = new ConverseContentBlock(genAiMessage.getContent());
                // Only a system message's text moves to the separate system list; any images it
                // carries still go into this message's content.
                if (genAiMessage.getRole().equals("system")) {
                    //special case for handling system prompt
                    if (system == null) {
                        system = new ArrayList<>();
                    }
                    system.add(textContentElement);
                } else {
                    //normal message
                    content.add(textContentElement);
                }
            }
            //add images
            if (genAiMessage.getImages() != null && !genAiMessage.getImages().isEmpty()) {
                for (DataElement dataElement : genAiMessage.getImages()) {
                    ConverseImageSource imageSource = new ConverseImageSource(dataElement.getData());
                    // The Converse format is the default file extension MimeTypeUtils gives for
                    // the image's media type.
                    String extension = MimeTypeUtils.getInstance().getDefaultExtension(dataElement.getMediaType());
                    ConverseImage image = new ConverseImage(extension, imageSource);
                    var imageContentElement = new ConverseContentBlock(image);
                    content.add(imageContentElement);
                }
            }

            // A message left with no blocks, such as a text-only system message or one with empty
            // text and no images, is not added to messages.
            if (!content.isEmpty()) {
                converseMessage.setContent(content);
                messages.add(converseMessage);
            }
        }
    }

    public void setMaxTokens(int maxTokens) {
        if (inferenceConfig == null) {
            inferenceConfig = new HashMap<>();
        }
        inferenceConfig.put("maxTokens", maxTokens);
    }

    public void setTemperature(double temperature) {
        if (inferenceConfig == null) {
            inferenceConfig = new HashMap<>();
        }
        inferenceConfig.put("temperature", temperature);
    }

    public void setOption(String key, Object optionValue) {
        if (inferenceConfig == null) {
            inferenceConfig = new HashMap<>();
        }
        // The alias max_tokens is renamed so it lands on the same key as setMaxTokens; every other
        // key is stored as given and overwrites any earlier value.
        if (key.equals("max_tokens")) {
            key = "maxTokens";
        }
        inferenceConfig.put(key, optionValue);
    }

    public List<ConverseContentBlock> getSystem() {
        return system;
    }

    public List<ConverseMessage> getMessages() {
        return messages;
    }

    public Map<String, Object> getInferenceConfig() {
        return inferenceConfig;
    }

    public Map<String, Object> getToolConfig() {
        return toolConfig;
    }

    public void setSystem(List<ConverseContentBlock> system) {
        this.system = system;
    }

    public void setMessages(List<ConverseMessage> messages) {
        this.messages = messages;
    }

    public void setInferenceConfig(Map<String, Object> inferenceConfig) {
        this.inferenceConfig = inferenceConfig;
    }

    public void setToolConfig(Map<String, Object> toolConfig) {
        this.toolConfig = toolConfig;
    }

}
