package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The raw outcome of a Relativity API call: HTTP status code, response headers and body text.
 */
public class GenericRelativityApiCallResponse {
    private int code;
    /**
     * Headers may carry several values per name, which is why they are held in a multivalued map.
     */
    private MultivaluedMap<String, Object> headers;
    private String data;

    /**
     * This is the HTTP status; it is 0 when never set, since it is a primitive int.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public MultivaluedMap<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(MultivaluedMap<String, Object> headers) {
        this.headers = headers;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
