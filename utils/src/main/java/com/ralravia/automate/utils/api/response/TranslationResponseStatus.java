/*
 * Holds a translation key plus optional placeholder values as a ResponseStatus payload. Jackson
 * always writes the key but writes the values map only when it is non-null. toString joins the key
 * with the values rendered as JSON.
 */
package com.ralravia.automate.utils.api.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.general.SerializationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Map;

/**
 * A data class for the response status
 */
public class TranslationResponseStatus extends ResponseStatus implements Serializable {

    @Schema(description = "Response Key", example = "sampleKey")
    private String key;

    @Schema(description = "Response Values", ref = "#/components/schemas/ExceptionValues")
    private Map<String, String> values;

    public TranslationResponseStatus(){  }

    public TranslationResponseStatus(String key){
        this.key = key;
    }

    public TranslationResponseStatus(String key, Map<String, String> values){
        this.key = key;
        this.values = values;
    }

    @JsonProperty
    public String getKey() {
        return key;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, String> getValues() {
        return values;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        String response = key;
        // A null or empty map gives just the key. Otherwise the result is the key, a space, then
        // the map's JSON text; a null key in that case prints as the text "null".
        if (this.values != null && this.values.size() > 0) {
            response += " " + SerializationUtils.toJson(this.values);
        }

        return response;
    }

}
