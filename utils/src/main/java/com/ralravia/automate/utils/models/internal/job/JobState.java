package com.ralravia.automate.utils.models.internal.job;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum JobState
{
    /**
     * Jackson writes each state by its constant name, so renaming a constant changes stored or
     * sent values.
     */
    @JsonProperty BACKLOG,      // job has been submitted but not started
    @JsonProperty RUNNING,      // job is running or paused
    @JsonProperty FINISHED,     // Successfully finished, Finished with warnings, Canceled or Stopped, Error
    @JsonProperty ARCHIVED
}
