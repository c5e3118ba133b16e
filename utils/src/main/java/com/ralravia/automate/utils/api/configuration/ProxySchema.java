/*
 * Two constants naming the proxy schemes, HTTPS and HTTP, with no behaviour.
 */
package com.ralravia.automate.utils.api.configuration;

public enum ProxySchema {
    HTTPS, HTTP
}
