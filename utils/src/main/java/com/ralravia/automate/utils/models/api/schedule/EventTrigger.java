/*
 * Pairs sorted sets of job, dataset and legal hold events with an EventFilter. Equality and
 * hashing consider only the four fields declared here, and any state inherited from Trigger takes
 * no part in either.
 */
package com.ralravia.automate.utils.models.api.schedule;

import com.ralravia.automate.utils.models.internal.dataset.DatasetEvent;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.legalhold.LegalHoldEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.SortedSet;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.builder.EqualsBuilder;

@Getter
@Setter
public class EventTrigger extends Trigger implements Serializable
{
    @Schema(description = "Job Events")
    private SortedSet<JobEvent> jobEvents;

    @Schema(description = "Dataset Events")
    private SortedSet<DatasetEvent> datasetEvents;

    @Schema(description = "Legal Hold Events")
    private SortedSet<LegalHoldEvent> legalHoldEvents;

    @Schema(description = "Event Filter")
    private EventFilter triggerFilter;

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null) return false;
        if (obj == this) return true;
        // The exact class match keeps an EventTrigger from ever equaling another Trigger subclass,
        // even one whose fields match.
        if (obj.getClass() != getClass()) return false;
        EventTrigger rhs = (EventTrigger) obj;

        // The filter is compared through EventFilter.equals, so two triggers match only when every
        // filter field and set also matches.
        EqualsBuilder equalsBuilder = new EqualsBuilder()
                                        .append(this.triggerFilter, rhs.triggerFilter);

        // Only one side being null forces inequality; otherwise compare the sorted contents
        if((this.jobEvents == null && rhs.jobEvents != null)
                || (this.jobEvents != null && rhs.jobEvents == null))
        {
            // The true-versus-false pair is a fixed mismatch that makes the whole comparison fail.
            equalsBuilder.append(true, false);
        }
        else if(this.jobEvents != null)
        {
            // Sorted sets iterate in their ordering, so the arrays line up position by position
            // whenever both sets hold the same events.
            equalsBuilder.append(this.jobEvents.toArray(), rhs.jobEvents.toArray());
        }

        if((this.datasetEvents == null && rhs.datasetEvents != null)
                || (this.datasetEvents != null && rhs.datasetEvents == null))
        {
            equalsBuilder.append(true, false);
        }
        else if(this.datasetEvents != null)
        {
            equalsBuilder.append(this.datasetEvents.toArray(), rhs.datasetEvents.toArray());
        }

        if((this.legalHoldEvents == null && rhs.legalHoldEvents != null)
                || (this.legalHoldEvents != null && rhs.legalHoldEvents == null))
        {
            equalsBuilder.append(true, false);
        }
        else if(this.legalHoldEvents != null)
        {
            equalsBuilder.append(this.legalHoldEvents.toArray(), rhs.legalHoldEvents.toArray());
        }

        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode()
    {
        // Seeds with 7 and multiplies by 31 per field. Each set contributes the sum of its element
        // hashes, so hashing agrees with the content comparison in equals.
        int hash = 7;
        hash = 31 * hash + (null == jobEvents ? 0 : jobEvents.hashCode());
        hash = 31 * hash + (null == datasetEvents ? 0 : datasetEvents.hashCode());
        hash = 31 * hash + (null == legalHoldEvents ? 0 : legalHoldEvents.hashCode());
        hash = 31 * hash + (null == triggerFilter ? 0 : triggerFilter.hashCode());
        return hash;
    }
}
