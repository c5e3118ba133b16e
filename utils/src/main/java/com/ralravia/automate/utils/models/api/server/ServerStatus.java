/*
 * Server lifecycle states; INITIALIZED also drives onlineSince in Server.
 */
package com.ralravia.automate.utils.models.api.server;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ServerStatus
{
    @JsonProperty INITIALIZING,
    @JsonProperty INITIALIZED,
    @JsonProperty ERROR
}
