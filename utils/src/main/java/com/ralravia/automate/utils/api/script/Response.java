package com.ralravia.automate.utils.api.script;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Holds a finished HTTP response. Numbers in untyped JSON are parsed as Long when integral and
 * Double otherwise, so 3 becomes 3L rather than 3.0.
 */
public class Response {
    private Gson gson;
    private String url;
    private String reason;

    public final int status_code;
    public final String text;
    public final byte[] raw;
    public final Map<String, String> headers;


    public Response(int status_code, String reason, String text, byte[] raw, Map<String, String> headers, String url) {
        this.status_code = status_code;
        this.reason = reason;
        this.text = text;
        this.raw = raw;
        this.headers = headers;
        this.url = url;
        this.gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    }

    /**
     * Returns a Map, List, String, Long, Double or Boolean as the text dictates. Null text yields
     * null.
     */
    public Object json() {
        return gson.fromJson(this.text, Object.class);
    }

    /**
     * Grabs the specified object directly from the response text
     * @param classOfT Object type to be generated from the json
     * @return generated object from json
     * @param <T> Class of the object to be returned
     */
    public <T> T getObject(Class<T> classOfT) {
        return gson.fromJson(this.text, classOfT);
    }

    /**
     * Grabs the specified object directly from the response text
     * @param type Object type to be generated from the json
     * @return generated object from json
     * @param <T> Class of the object to be returned
     */
    public <T> T getObject(Type type) {
        return gson.fromJson(this.text, type);
    }

    /**
     * Will throw an exception if the status code is >=400 and <600
     * @throws RestException is thrown if the return status code is >=400 and <600
     */
    public void raise_for_status() throws RestException {
        // Only 4xx and 5xx codes throw. 1xx to 3xx and anything from 600 up pass silently, so a
        // 302 is not treated as an error.
        if (this.status_code >= 400 && this.status_code < 500) {
            throw new RestException(this.status_code + " Client Error: " + this.reason + " for url " + this.url);
        } else if (this.status_code >= 500 && this.status_code < 600) {
            throw new RestException(this.status_code + " Server Error: " + this.reason + " for url " + this.url);
        }
    }

    @Override
    public String toString() {
        return "<Response [" + this.status_code + "]>";
    }
}
