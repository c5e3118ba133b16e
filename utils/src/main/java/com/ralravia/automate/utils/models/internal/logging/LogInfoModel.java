package com.ralravia.automate.utils.models.internal.logging;

import java.io.Serializable;
import java.util.Objects;

/**
 * A log held in the log store: the id it is kept under, its component and its job (null for
 * system logs). Two are equal when all three are equal.
 */
public class LogInfoModel implements Serializable {
    private String id;
    private String jobId;
    private String component;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Null for system logs. Two logs that differ only in one having a null jobId are not equal.
     */
    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a LogInfoModel.
     * equals and hashCode both use id, jobId and component and must change together.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        LogInfoModel other = (LogInfoModel) obj;
        return Objects.equals(id, other.id) && Objects.equals(jobId, other.jobId) && Objects.equals(component, other.component);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, jobId, component);
    }
}
