/*
 * Lists nine engine states, each serialized by Jackson under its constant name. Engine.setStatus
 * records an error time only for ERROR and WARNING.
 */
package com.ralravia.automate.utils.models.api.engine;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum EngineStatus implements Serializable
{
    @JsonProperty
    NOT_INITIALIZED,

    @JsonProperty
    INITIALIZING,

    @JsonProperty
    INITIALIZED,

    @JsonProperty
    STANDBY,

    @JsonProperty
    PENDING,

    @JsonProperty
    RUNNING,

    @JsonProperty
    FINISHED,

    @JsonProperty
    ERROR,

    @JsonProperty
    WARNING
}
