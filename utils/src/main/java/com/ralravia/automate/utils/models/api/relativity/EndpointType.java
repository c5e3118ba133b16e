/*
 * Enumerates eight endpoint kinds: four transports, each with an authenticated counterpart.
 */
package com.ralravia.automate.utils.models.api.relativity;

public enum EndpointType {
    HTTP,
    HTTPS,
    TCP,
    NamedPipe,
    AuthHTTP,
    AuthHTTPS,
    AuthTCP,
    AuthNamedPipe
}
