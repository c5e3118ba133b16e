/*
 * Builds the JSON body of an Ollama chat call from a generic GenAiRequest: model name, converted
 * messages, an options map, a format schema and a stream flag. The constructor does the conversion
 * and turns streaming off, and OllamaClient adds more options afterwards through setOption.
 */
package com.ralravia.automate.workflow.core.utils.genAi.ollama;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiRequest;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OllamaRequest {
    private String model;
    private List<OllamaMessage> messages;
    private Map<String, Object> options;
    private boolean stream;
    private Map<String, Object> format;

    /**
     * Leaves every field null or false; setOption still works because it creates the options map
     * on demand.
     */
    public OllamaRequest() {
    }

    /**
     * A message with more than one image is split: text t with three images gives four messages,
     * one with the role and text only, then three with empty text and one image each. Zero or one
     * image keeps a single converted message.
     */
    public OllamaRequest(String model, GenAiRequest genAiRequest) {
        this.model = model;
        messages = new ArrayList<>();
        //parse messages
        for (GenAiMessage m : genAiRequest.getMessages()) {
            if (m.getImages() != null && m.getImages().size() > 1) {
                //when multiple images, we add a dedicated message holding only the text
                messages.add(new OllamaMessage(m.getRole(), m.getContent()));
                //then add a new message for each image
                for (DataElement dataElement : m.getImages()) {
                    new OllamaMessage(m);
                    messages.add(new OllamaMessage(m.getRole(), "", dataElement.getData()));
                }
            } else {
                //normal conversion
                messages.add(new OllamaMessage(m));
            }
        }

        // Insertion-ordered map; request options go in first, so the stream_response entry added
        // last overrides a request option of that name.
        options = new LinkedHashMap<>();
        if (genAiRequest.getOptions() != null) {
            //custom options
            options.putAll(genAiRequest.getOptions());
        }
        //format can be used for structured data output
        if (genAiRequest.getJsonSchema() != null && !genAiRequest.getJsonSchema().isEmpty()) {
            // The schema must be a JSON object, since the parsed value is cast to a map; it is
            // sent as the format field.
            this.format = (Map<String, Object>) SerializationUtils.fromJson(genAiRequest.getJsonSchema());
        }

        // Streaming is turned off both as an option entry and through the top-level stream flag.
        options.put("stream_response", false);
        stream = false;
    }

    public void setOption(String name, Object value) {
        if (options == null) {
            options = new LinkedHashMap<>();
        }
        options.put(name, value);
    }

    public String getModel() {
        return model;
    }

    public List<OllamaMessage> getMessages() {
        return messages;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public boolean isStream() {
        return stream;
    }

    public Map<String, Object> getFormat() {
        return format;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMessages(List<OllamaMessage> messages) {
        this.messages = messages;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public void setFormat(Map<String, Object> format) {
        this.format = format;
    }

}
