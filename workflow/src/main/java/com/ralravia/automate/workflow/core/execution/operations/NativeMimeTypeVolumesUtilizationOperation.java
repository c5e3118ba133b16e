/*
 * Extends the MIME-type utilization contract by also making getOperationType abstract, so concrete
 * subclasses must supply the volumes, activity, execution volume and operation type; it adds no
 * state or behaviour of its own.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.List;

public abstract class NativeMimeTypeVolumesUtilizationOperation extends MimeTypeVolumesUtilizationOperation {

    @Override
    public abstract List<MimeTypeVolume> getMimeTypeVolumes();

    @Override
    public abstract Activity getActivity();

    @Override
    public abstract long getVolume(WorkflowExecution execution);

    @Override
    public abstract OperationType getOperationType();

}
