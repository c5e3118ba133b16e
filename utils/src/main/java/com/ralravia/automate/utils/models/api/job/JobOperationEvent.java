/*
 * Serializable record tying an operation's status to a job ID and an event type; Lombok supplies
 * accessors.
 */
package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.models.internal.event.EventType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobOperationEvent implements Serializable {
    private String jobId;
    private EventType.Type eventType;
    private OperationStatus operationStatus;
}
