/*
 * Commands that switch a server into or out of maintenance.
 */
package com.ralravia.automate.utils.models.api.server;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Command
{
    @JsonProperty ENTER_MAINTENANCE,
    @JsonProperty EXIT_MAINTENANCE
}
