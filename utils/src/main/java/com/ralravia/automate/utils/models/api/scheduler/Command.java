/*
 * Enum with one constant, SHUTDOWN, marked for Jackson as a JSON property.
 */
package com.ralravia.automate.utils.models.api.scheduler;

public enum Command {

    @com.fasterxml.jackson.annotation.JsonProperty
    SHUTDOWN,

}
