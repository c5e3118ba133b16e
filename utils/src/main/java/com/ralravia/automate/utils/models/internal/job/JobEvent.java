/*
 * Lists the events a job can emit: queueing, modification, start, pause, stop and cancel, info and
 * link, warnings and their resolution, hard and soft errors, three finishing outcomes, and a
 * trigger test. Jackson serializes each constant under its own name.
 */
package com.ralravia.automate.utils.models.internal.job;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum JobEvent
{
    @JsonProperty JOB_QUEUED,
    @JsonProperty JOB_MODIFIED,
    @JsonProperty JOB_STARTED,
    @JsonProperty JOB_PAUSED,
    @JsonProperty JOB_INFO,
    @JsonProperty JOB_LINK,
    @JsonProperty JOB_WARNING,
    @JsonProperty JOB_WARNING_RESOLVED,
    @JsonProperty JOB_STOPPED,
    @JsonProperty JOB_CANCELED,
    @JsonProperty JOB_ERROR,
    @JsonProperty JOB_SOFT_ERROR,
    @JsonProperty JOB_FINISHED_SUCCESSFULLY,
    @JsonProperty JOB_FINISHED_WITH_WARNINGS,
    @JsonProperty JOB_FINISHED_WITH_SOFT_ERRORS,
    @JsonProperty TRIGGER_TEST
}
