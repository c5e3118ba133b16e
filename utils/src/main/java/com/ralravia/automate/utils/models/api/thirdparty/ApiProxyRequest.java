/*
 * Holds the settings of one proxied API call: the endpoint path, HTTP method, body, expected
 * status, whether to pass the response through, whether to follow pages and under which key paged
 * values sit, and the API version. It is a mutable bean with plain accessors, and the copy
 * constructor lets a caller derive a variant request without altering the source.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import io.swagger.v3.oas.annotations.media.Schema;

public class ApiProxyRequest {
    @Schema(description = "API Endpoint", example = "/compliance/ediscovery/cases")
    private String endpoint;

    @Schema(description = "Method", example = "GET")
    private String method;

    @Schema(description = "Body", example = "{\"displayName\":\"My Case 1\",\"description\": \"Updated description\"}")
    private Object body;

    /**
     * Plain int, so an unset value reads as 0 rather than null.
     */
    @Schema(description = "Expected HTTP Status", example = "200")
    private int expectedStatus;

    /**
     * Like pageRequests, a primitive that defaults to false when not set.
     */
    @Schema(description = "Proxy Response", example = "false")
    private boolean proxyResponse;

    @Schema(description = "Page Requests", example = "true")
    private boolean pageRequests;

    @Schema(description = "Paged Value Key", example = "matters")
    private String pagedValueKey;

    @Schema(description = "Graph API Version", example = "v1.0")
    private String apiVersion;

    public ApiProxyRequest() {
    }

    /**
     * Leaves body, pagedValueKey and apiVersion null and both flags false.
     */
    public ApiProxyRequest(String endpoint, String method, int expectedStatus) {
        this.endpoint = endpoint;
        this.method = method;
        this.expectedStatus = expectedStatus;
    }

    /**
     * Field-by-field copy in which body is assigned by reference, so the copy and the source share
     * the same body object, while the other fields are strings, ints and booleans that need no
     * deep copy.
     */
    public ApiProxyRequest(final ApiProxyRequest apiProxyRequest) {
        this.endpoint = apiProxyRequest.endpoint;
        this.method = apiProxyRequest.method;
        this.body = apiProxyRequest.body;
        this.expectedStatus = apiProxyRequest.expectedStatus;
        this.proxyResponse = apiProxyRequest.proxyResponse;
        this.pageRequests = apiProxyRequest.pageRequests;
        this.pagedValueKey = apiProxyRequest.pagedValueKey;
        this.apiVersion = apiProxyRequest.apiVersion;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public int getExpectedStatus() {
        return expectedStatus;
    }

    public void setExpectedStatus(int expectedStatus) {
        this.expectedStatus = expectedStatus;
    }

    public boolean getProxyResponse() {
        return proxyResponse;
    }

    public void setProxyResponse(boolean proxyResponse) {
        this.proxyResponse = proxyResponse;
    }

    public boolean getPageRequests() {
        return pageRequests;
    }

    public void setPageRequests(boolean pageRequests) {
        this.pageRequests = pageRequests;
    }

    public String getPagedValueKey() {
        return pagedValueKey;
    }

    public void setPagedValueKey(String pagedValueKey) {
        this.pagedValueKey = pagedValueKey;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
}
