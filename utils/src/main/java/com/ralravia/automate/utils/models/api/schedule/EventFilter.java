/*
 * Carries eleven optional text values and two sorted sets, one of allowed priorities and one of
 * submission mechanisms. Equality compares every field by value and treats each set by its sorted
 * contents. hashCode covers the same thirteen fields, so equal filters hash alike.
 */
package com.ralravia.automate.utils.models.api.schedule;

import com.ralravia.automate.utils.models.api.job.Priority;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;
import java.util.SortedSet;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.builder.EqualsBuilder;

@Getter
@Setter
public class EventFilter implements Serializable
{
    @Schema(description = "Job Name Contains", example = "Sample Text")
    private String jobNameContains;

    @Schema(description = "Job Description Contains", example = "Sample Text")
    private String jobDescriptionContains;

    @Schema(description = "Client Name Contains", example = "Sample Text")
    private String clientNameContains;

    @Schema(description = "Matter Name Contains", example = "Sample Text")
    private String matterNameContains;

    @Schema(description = "Dataset Name Contains", example = "Sample Text")
    private String datasetNameContains;

    @Schema(description = "Date Repository Name Contains", example = "Sample Text")
    private String dataRepositoryNameContains;

    @Schema(description = "Workflow Library Name Contains", example = "Sample Text")
    private String libraryNameContains;

    @Schema(description = "Workflow Name Contains", example = "Sample Text")
    private String workflowNameContains;

    @Schema(description = "Error Message Contains", example = "Sample Text")
    private String errorTextContains;

    /**
     * A sorted set keeps each priority once and iterates in a fixed order, which is what lets
     * equals compare two sets position by position.
     */
    @Schema(description = "Is Priority Any Of?")
    private SortedSet<Priority> priorityAnyOf;

    @Schema(description = "Is Submission Mechanism Any Of?")
    private SortedSet<SubmissionMechanism> submissionMechanisms;

    @Schema(description = "Legal Hold Name Contains", example = "Sample Text")
    private String legalHoldNameContains;

    @Schema(description = "Legal Hold Description Contains", example = "Sample Text")
    private String legalHoldDescriptionContains;

    /**
     * Because this getter is written by hand, Lombok generates none for this field, and callers
     * receive the set typed as a plain Set; the generated setter still requires a SortedSet.
     */
    public Set<Priority> getPriorityAnyOf()
    {
        return priorityAnyOf;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) return false;
        EventFilter rhs = (EventFilter) obj;

        // Strings are compared with equals, so matching is case-sensitive and a null field equals
        // only another null.
        EqualsBuilder equalsBuilder = new EqualsBuilder()
                .append(this.jobNameContains, rhs.jobNameContains)
                .append(this.jobDescriptionContains, rhs.jobDescriptionContains)
                .append(this.clientNameContains, rhs.clientNameContains)
                .append(this.matterNameContains, rhs.matterNameContains)
                .append(this.datasetNameContains, rhs.datasetNameContains)
                .append(this.dataRepositoryNameContains, rhs.dataRepositoryNameContains)
                .append(this.libraryNameContains, rhs.libraryNameContains)
                .append(this.workflowNameContains, rhs.workflowNameContains)
                .append(this.errorTextContains, rhs.errorTextContains)
                .append(this.legalHoldNameContains, rhs.legalHoldNameContains)
                .append(this.legalHoldDescriptionContains, rhs.legalHoldDescriptionContains);

        // Only one side being null forces inequality; otherwise compare the sorted contents
        if((this.priorityAnyOf == null && rhs.priorityAnyOf != null)
                || (this.priorityAnyOf != null && rhs.priorityAnyOf == null))
        {
            // Appending the unequal pair true and false forces the final isEquals result to false,
            // whatever the other fields hold.
            equalsBuilder.append(true, false);
        }
        else if(this.priorityAnyOf != null)
        {
            // The arrays are compared element by element by position. A sorted set iterates in its
            // ordering, so two sets with the same elements and ordering give identical arrays
            // whatever order they were filled in, and sets of different sizes never match.
            equalsBuilder.append(this.priorityAnyOf.toArray(), rhs.priorityAnyOf.toArray());
        }

        if((this.submissionMechanisms == null && rhs.submissionMechanisms != null)
                || (this.submissionMechanisms != null && rhs.submissionMechanisms == null))
        {
            equalsBuilder.append(true, false);
        }
        else if(this.submissionMechanisms != null)
        {
            // Same content comparison as for priorities, applied to submission mechanisms.
            equalsBuilder.append(this.submissionMechanisms.toArray(), rhs.submissionMechanisms.toArray());
        }

        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode()
    {
        // Seeds with 7 and multiplies by 31 once per field, with a null field contributing 0.
        int hash = 7;
        hash = 31 * hash + (null == jobNameContains ? 0 : jobNameContains.hashCode());
        hash = 31 * hash + (null == jobDescriptionContains ? 0 : jobDescriptionContains.hashCode());
        hash = 31 * hash + (null == clientNameContains ? 0 : clientNameContains.hashCode());
        hash = 31 * hash + (null == matterNameContains ? 0 : matterNameContains.hashCode());
        hash = 31 * hash + (null == datasetNameContains ? 0 : datasetNameContains.hashCode());
        hash = 31 * hash + (null == dataRepositoryNameContains ? 0 : dataRepositoryNameContains.hashCode());
        hash = 31 * hash + (null == libraryNameContains ? 0 : libraryNameContains.hashCode());
        hash = 31 * hash + (null == workflowNameContains ? 0 : workflowNameContains.hashCode());
        hash = 31 * hash + (null == errorTextContains ? 0 : errorTextContains.hashCode());
        hash = 31 * hash + (null == legalHoldNameContains ? 0 : legalHoldNameContains.hashCode());
        hash = 31 * hash + (null == legalHoldDescriptionContains ? 0 : legalHoldDescriptionContains.hashCode());
        // A Set hash is the sum of its element hashes, so this term depends only on the contents,
        // which keeps it consistent with the content-based set comparison in equals.
        hash = 31 * hash + (null == priorityAnyOf ? 0 : priorityAnyOf.hashCode());
        hash = 31 * hash + (null == submissionMechanisms ? 0 : submissionMechanisms.hashCode());
        return hash;
    }
}
