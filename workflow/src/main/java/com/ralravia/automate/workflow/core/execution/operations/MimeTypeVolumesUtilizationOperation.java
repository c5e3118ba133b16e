/*
 * Abstract operation that reports utilization by MIME type: subclasses supply the per-type
 * volumes, the licence activity they count toward, and a volume computed from a workflow
 * execution.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.List;

public abstract class MimeTypeVolumesUtilizationOperation extends Operation {

    /**
     * Redeclared abstract so every concrete subclass must supply it.
     */
    @Override
    public abstract List<MimeTypeVolume> getMimeTypeVolumes();

    public abstract Activity getActivity();

    public abstract long getVolume(WorkflowExecution execution);

}
