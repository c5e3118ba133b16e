/*
 * Holds job search criteria: sets of IDs, execution states, priorities and submitters, two date
 * ranges on submission and last state change, a result cap and the parameters to display. Each
 * date bound has two setters, one taking a Joda DateTime and one parsing a string, so a bound can
 * arrive as text or as a ready object. Lombok generates getters for every field and setters for
 * the rest.
 */
package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.workflow.ExecutionState;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class JobFilter implements Serializable {
    @Schema(description = "Client IDs")
    private Set<String> clientIds;

    @Schema(description = "Matter IDs")
    private Set<String> matterIds;

    @Schema(description = "Engine IDs")
    private Set<String> engineIds;

    @Schema(description = "Resource Pool IDs")
    private Set<String> resourcePoolIds;

    @Schema(description = "Job IDs")
    private Set<String> jobIds;

    @Schema(description = "Execution States")
    private Set<ExecutionState> executionStates;

    @Schema(description = "Prioritires")
    private Set<Priority> priorities;

    @Schema(description = "Submitters")
    private Set<String> submitters;

    @Schema(description = "Submitted Date On or After")
    private DateTime submittedDateOnOrAfter;

    @Schema(description = "Submitted Date On or Before")
    private DateTime submittedDateOnOrBefore;

    @Schema(description = "Last State Changed Date On or After")
    private DateTime lastStateChangedDateOnOrAfter;

    @Schema(description = "Last State Changed Date On or Before")
    private DateTime lastStateChangedDateOnOrBefore;

    @Schema(description = "Max Count", example = "50")
    private Integer maxCount;

    @Schema(description = "Display Parameters")
    private Set<String> displayParameters;

    /**
     * These hand-written overloads stand in for Lombok's setter on each date field, since Lombok
     * skips a setter whose name is already taken.
     */
    public void setLastStateChangedDateOnOrAfter(DateTime lastStateChangedDateOnOrAfter){
        this.lastStateChangedDateOnOrAfter = lastStateChangedDateOnOrAfter;
    }

    /**
     * DateTime.parse reads ISO-8601 text, keeping any offset given in it, and throws
     * IllegalArgumentException on text it cannot read.
     */
    public void setLastStateChangedDateOnOrAfter(String lastStateChangedDateOnOrAfter){
        this.lastStateChangedDateOnOrAfter = DateTime.parse(lastStateChangedDateOnOrAfter);
    }

    public void setLastStateChangedDateOnOrBefore(DateTime lastStateChangedDateOnOrBefore){
        this.lastStateChangedDateOnOrBefore = lastStateChangedDateOnOrBefore;
    }

    public void setLastStateChangedDateOnOrBefore(String lastStateChangedDateOnOrBefore){
        this.lastStateChangedDateOnOrBefore = DateTime.parse(lastStateChangedDateOnOrBefore);
    }

    public void setSubmittedDateOnOrAfter(DateTime submittedDateOnOrAfter){
        this.submittedDateOnOrAfter = submittedDateOnOrAfter;
    }

    /**
     * A string overload always stores a parsed value; only the DateTime overload with null clears
     * a bound.
     */
    public void setSubmittedDateOnOrAfter(String submittedDateOnOrAfter){
        this.submittedDateOnOrAfter = DateTime.parse(submittedDateOnOrAfter);
    }

    public void setSubmittedDateOnOrBefore(DateTime submittedDateOnOrBefore){
        this.submittedDateOnOrBefore = submittedDateOnOrBefore;
    }

    public void setSubmittedDateOnOrBefore(String submittedDateOnOrBefore){
        this.submittedDateOnOrBefore = DateTime.parse(submittedDateOnOrBefore);
    }
}
