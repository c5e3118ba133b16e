/*
 * Static helpers that pass an operation's usage to a licence session. One sends the byte volume of
 * a volume-tracking operation for its activity; the other sends any consumption the operation
 * reports. Both hand the value to the session's asynchronous tracking methods.
 */
package com.ralravia.automate.workflow.core.licence;

import com.ralravia.automate.utils.licence.services.LicenceSession;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.workflow.core.execution.operations.MimeTypeVolumesUtilizationOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionEvent;

public class UtilizationUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationUtils.class);

    public static void trackSessionVolumes(LicenceSession licenceSession, WorkflowExecution workflowExecution, WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast) {
        if (operation instanceof MimeTypeVolumesUtilizationOperation) {
            try {
                MimeTypeVolumesUtilizationOperation mimeTypeVolumesUtilizationOperation = (MimeTypeVolumesUtilizationOperation)operation;
                Activity activity = mimeTypeVolumesUtilizationOperation.getActivity();
                // An operation without an activity reports no volume.
                if (activity != null) {
                    long volumeBytes = mimeTypeVolumesUtilizationOperation.getVolume(workflowExecution);
                    licenceSession.trackMetricsAsync(activity, volumeBytes);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot handle operation utilization", e);
            }
        }
    }

    public static void trackConsumption(LicenceSession licenceSession, Operation operation) {
        Consumption consumption = operation.getOperationConsumption();
        // Nothing is tracked when the operation reports no consumption. Unlike volume tracking,
        // errors here reach the caller.
        if (consumption != null) {
            LOGGER.info("Tracking consumption");
            licenceSession.trackConsumptionAsync(consumption);
        }
    }

}
