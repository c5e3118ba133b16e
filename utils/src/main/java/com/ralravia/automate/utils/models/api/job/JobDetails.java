/*
 * Builds the API view of a job from an internal JobDetailsModel. It rebuilds each operation
 * status, gathers the audit events into a new list, and wraps the settings in a Job, passing on
 * whether protected parameters should be masked. It then scans the operations and raises the
 * settings' warning and soft-error flags when any operation has them.
 */
package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class JobDetails implements Serializable {

    @Schema(description = "Settings")
    private Job settings;

    @Schema(description = "Operations")
    private List<OperationStatus> operations;

    @Schema(description = "Audit Log")
    private List<AuditEvent> auditLog;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobDetails.class);

    public List<AuditEvent> getAuditLog() {
        // Lazily create the list so callers never see null
        if (auditLog == null) {
            auditLog = new ArrayList<>();
        }
        return auditLog;
    }

    public JobDetails() {
    }

    public JobDetails(JobDetailsModel original) {
        this(original, false);
    }

    /**
     * original must be non-null; a null operations or audit list in it gives an empty list here,
     * not null.
     */
    public JobDetails(JobDetailsModel original, boolean maskProtectedParameters) {
        this.operations = new ArrayList<>();
        List<OperationStatus> originalOperations = original.getOperations();

        if(originalOperations != null) {
            for (OperationStatus originalOperation : originalOperations) {
                // Each status is rebuilt through OperationStatus's own constructor, so this list
                // holds new objects rather than the model's.
                OperationStatus copyOperation = new OperationStatus(originalOperation);
                operations.add(copyOperation);
            }
        }

        this.auditLog = new ArrayList<>();
        List<AuditEvent> originalEventLog = original.getAuditLog();
        if(originalEventLog != null) {
            // Only the list is new; addAll puts in the same AuditEvent objects the model holds.
            auditLog.addAll(originalEventLog);
        }

        settings = new Job(original.getSettings(), maskProtectedParameters);

        for (OperationStatus operationStatus : operations) {
            // An operation counts as warned only when its warnings list is non-null and non-empty;
            // this loop only ever sets flags to true, never clears them.
            if (operationStatus.getWarnings() != null && operationStatus.getWarnings().size() > 0) {
                settings.setHasWarnings(true);
            }
            if (operationStatus.hasSoftErrors()) {
                settings.setHasSoftErrors(true);
            }
            // Stops early once both flags are set, since later operations could not change either
            // one.
            if ((settings.getHasWarnings() && settings.getHasSoftErrors())) {
                break;
            }
        }
    }

    @Override
    public String toString(){
        // Delegates wholly to settings, so operations and audit log are left out; settings starts
        // null after the no-argument constructor.
        return settings.toString();
    }
}
