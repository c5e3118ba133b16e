/*
 * Execution lifecycle states, from NOT_STARTED through the pausing and stopping states to
 * FINISHED, ERROR and DISCONNECTED. Each constant carries JsonProperty, and getLocalizedString
 * gives its display text.
 */
package com.ralravia.automate.utils.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExecutionState {
    @JsonProperty NOT_STARTED, @JsonProperty PENDING, @JsonProperty RUNNING, @JsonProperty PAUSED, @JsonProperty PAUSING, @JsonProperty STOPPED, @JsonProperty CANCELLED, @JsonProperty STOPPING, @JsonProperty FINISHED, @JsonProperty ERROR, @JsonProperty SOFT_ERROR, @JsonProperty DISCONNECTED;

    public String getLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
