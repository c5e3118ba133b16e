/*
 * Relay options for a license source, serialized to JSON by constant name.
 */
package com.ralravia.automate.utils.models.api.nuixlicensesource;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RelayType {
    @JsonProperty NONE,
    @JsonProperty RELAY_CLS_AUTH,
    @JsonProperty RELAY_NMS_AUTH;
}
