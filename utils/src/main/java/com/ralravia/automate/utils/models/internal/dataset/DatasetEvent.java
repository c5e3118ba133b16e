/*
 * A single dataset event, named DATA_SET_FINALIZED when written to or read from JSON.
 */
package com.ralravia.automate.utils.models.internal.dataset;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DatasetEvent {
    @JsonProperty("DATA_SET_FINALIZED")
    DATA_SET_FINALIZED
}
