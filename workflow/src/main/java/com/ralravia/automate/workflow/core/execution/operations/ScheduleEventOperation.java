/*
 * Lets an operation be handed a ScheduleEvent through a single setter.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.workflow.ScheduleEvent;

public interface ScheduleEventOperation {
    void setScheduleEvent(ScheduleEvent scheduleEvent);
}
