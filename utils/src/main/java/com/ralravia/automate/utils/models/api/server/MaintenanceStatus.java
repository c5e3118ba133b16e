/*
 * Maintenance phases of a server: none, entering, or under maintenance.
 */
package com.ralravia.automate.utils.models.api.server;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum MaintenanceStatus
{
    @JsonProperty NONE,
    @JsonProperty ENTERING_MAINTENANCE,
    @JsonProperty UNDER_MAINTENANCE
}
