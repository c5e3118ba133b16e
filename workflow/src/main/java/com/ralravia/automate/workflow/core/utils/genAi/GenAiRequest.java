/*
 * Holds one model request: an id used in log lines, the message list, an options map, an optional
 * JSON schema and an opaque reference object. Temperature and max tokens are stored in the options
 * map under "temperature" and "max_tokens". Their typed getters are marked JsonIgnore, so Jackson
 * serializes these values only inside the map.
 */
package com.ralravia.automate.workflow.core.utils.genAi;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenAiRequest{
    private String id;
    private List<GenAiMessage> messages;
    private Map<String, Object> options;
    private String jsonSchema;
    private Object reference;

    public GenAiRequest(String id, List<GenAiMessage> messages) {
        this.id = id;
        this.messages = messages;
        // LinkedHashMap keeps options in the order they were set.
        this.options = new LinkedHashMap<>();
    }

    public void setMaxResponseTokens(int maxTokens){
        options.put("max_tokens", maxTokens);
    }

    public void setTemperature(double temperature){
        options.put("temperature", temperature);
    }

    @JsonIgnore
    public Double getTemperature() {
        if (options.containsKey("temperature")) {
            // The cast expects the Double stored by setTemperature; any other type placed through
            // setOptions or getOptions, e.g. an Integer, throws ClassCastException.
            return (Double) options.get("temperature");
        }
        return null;
    }

    @JsonIgnore
    public Integer getMaxResponseTokens() {
        // Same rule as getTemperature: a value that is not an Integer fails the cast.
        if (options.containsKey("max_tokens")) {
            return (Integer) options.get("max_tokens");
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public List<GenAiMessage> getMessages() {
        return messages;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public String getJsonSchema() {
        return jsonSchema;
    }

    public Object getReference() {
        return reference;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessages(List<GenAiMessage> messages) {
        this.messages = messages;
    }

    public void setOptions(Map<String, Object> options) {
        // Replaces the whole map, dropping any temperature or max_tokens set earlier; a null map
        // makes the option setters throw.
        this.options = options;
    }

    public void setJsonSchema(String jsonSchema) {
        this.jsonSchema = jsonSchema;
    }

    public void setReference(Object reference) {
        this.reference = reference;
    }
}
