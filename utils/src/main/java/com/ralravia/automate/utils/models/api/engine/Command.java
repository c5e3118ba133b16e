/*
 * Defines the fixed set of commands, each a constant that Jackson reads and writes under its own
 * name because the bare JsonProperty annotation supplies no other name.
 */
package com.ralravia.automate.utils.models.api.engine;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum Command implements Serializable
{
    @JsonProperty
    PING,

    @JsonProperty
    SHUTDOWN,

    @JsonProperty
    STANDBY,

    @JsonProperty
    RUN_BOOTSTRAPPED_JOB,

    @JsonProperty
    DISABLED_INITIALIZE,

    @JsonProperty
    SLEEP,

    @JsonProperty
    STOP,

    @JsonProperty
    SKIP,

    @JsonProperty
    PAUSE,

    @JsonProperty
    HARD_PAUSE,

    @JsonProperty
    RESUME,

    @JsonProperty
    ABORT
}
