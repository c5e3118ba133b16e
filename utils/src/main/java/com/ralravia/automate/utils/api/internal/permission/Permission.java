/*
 * Lists the fourteen permissions a user can hold, from viewing and modifying to submitting jobs,
 * managing and responding; each constant carries @JsonProperty, so Jackson reads and writes it by
 * its constant name.
 */
package com.ralravia.automate.utils.api.internal.permission;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Permission {
    // User Permissions
    @JsonProperty
    VIEW,
    @JsonProperty
    VIEW_NON_RECURSIVE,
    @JsonProperty
    VIEW_LIMITED,
    @JsonProperty
    VIEW_CONFIDENTIAL,
    @JsonProperty
    VIEW_SENSITIVE,
    @JsonProperty
    MODIFY,
    @JsonProperty
    MODIFY_CHILDREN,
    @JsonProperty
    CREATE,
    @JsonProperty
    SUBMIT_JOB,
    @JsonProperty
    STAGE_JOB,
    @JsonProperty
    EXCLUDE_METRICS,
    @JsonProperty
    DOWNLOAD_LOGS,
    @JsonProperty
    MANAGE,
    @JsonProperty
    RESPOND;

    Permission() {
    }
}
