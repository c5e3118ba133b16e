package com.ralravia.automate.utils.models.internal.job;

public enum JobQueueState
{
    BACKLOG,    // job has been submitted but not started
    STAGING     // job is being submitted but is not yet available to be started
}
