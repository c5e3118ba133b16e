/*
 * Holds a job's settings together with its operation statuses and audit log. getSettings
 * recomputes the settings' warning and soft-error flags from the operations on each call, and
 * writes them into the stored JobModel. getAuditLog creates an empty list on first use. The
 * three-argument copy constructor either drops operations and audit events when the job is marked
 * confidential and hiding is requested, or copies them. It always builds the settings through
 * JobModel's own copy constructor.
 */
package com.ralravia.automate.utils.models.internal.job;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.OperationStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JobDetailsModel implements Serializable
{
    private JobModel settings;
    private List<OperationStatus> operations;
    private List<AuditEvent> auditLog;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobDetailsModel.class);

    public List<OperationStatus> getOperations()
    {
        return operations;
    }

    public void setOperations(List<OperationStatus> operations)
    {
        this.operations = operations;
    }
    
    public void setSettings(JobModel settings)
    {
        this.settings = settings;
    }
    
    public JobModel getSettings()
    {
        // With no settings there is nothing to update, so null is returned and no flags are
        // touched.
        if (settings == null)
        {
            return settings;
        }

        // double check the operations for warnings or soft errors not yet reflected in the settings
        boolean hasWarnings = false;
        if (settings.getWarnings() != null && settings.getWarnings().size() > 0)
        {
            hasWarnings = true;
        }
        boolean hasSoftErrors = false;

        if (operations != null)
        {
            // Example: the settings have no warnings, operation 1 has warnings and operation 2 has
            // soft errors. Both flags become true, and the loop stops after operation 2.
            for (OperationStatus operationStatus : operations)
            {
                if (operationStatus.getWarnings() != null && operationStatus.getWarnings().size() > 0)
                {
                    hasWarnings = true;
                }
                if (operationStatus.hasSoftErrors())
                {
                    hasSoftErrors = true;
                }

                // stop once both are found
                if (hasWarnings && hasSoftErrors)
                {
                    break;
                }
            }
        }

        // Both flags are overwritten on every call, so a flag set earlier goes back to false once
        // neither the settings nor any operation supports it.
        settings.setHasWarnings(hasWarnings);
        settings.setHasSoftErrors(hasSoftErrors);

        return settings;
    }

    public List<AuditEvent> getAuditLog()
    {
        if (this.auditLog == null)
        {
            auditLog = new ArrayList<AuditEvent>();
        }
        return this.auditLog;
    }

    public void setAuditLog(List<AuditEvent> auditLog)
    {
        this.auditLog = auditLog;
    }

    public JobDetailsModel()
    {
    }

    public JobDetailsModel(JobDetailsModel original)
    {
        this(original, false, false);
    }

    public JobDetailsModel(JobDetailsModel original, boolean maskProtectedParameters, boolean hideDetailsIfConfidential)
    {
        // The || short-circuit means original.settings is only dereferenced when hiding is
        // requested, and it must be non-null in that case.
        if (hideDetailsIfConfidential && original.settings.confidentialitySet())
        {
            operations = new ArrayList<OperationStatus>();
            auditLog = new ArrayList<AuditEvent>();
        }
        else
        {
            this.operations = new ArrayList<OperationStatus>();

            List<OperationStatus> originalOperations = original.operations;
            if (originalOperations != null)
            {
                for (OperationStatus originalOperation : originalOperations)
                {
                    // Each operation gets its own OperationStatus through that class's copy
                    // constructor, so the copies are separate objects from the originals.
                    OperationStatus copyOperation = new OperationStatus(originalOperation);
                    operations.add(copyOperation);
                }
            }

            this.auditLog = new ArrayList<AuditEvent>();

            // Calling the getter instead of reading the field replaces a null log on the original
            // with an empty list. The new list holds the same AuditEvent objects as the original.
            List<AuditEvent> originalEventLog = original.getAuditLog();
            if (originalEventLog != null)
            {
                auditLog.addAll(originalEventLog);
            }
        }
        // Reads the field directly rather than getSettings, so the warning and soft-error flags
        // are not recomputed during copying.
        this.settings = new JobModel(original.settings, maskProtectedParameters, hideDetailsIfConfidential);
    }

    @Override
    public String toString()
    {
        return this.settings.toString();
    }
}
