/*
 * Holds four optional Long settings for a schedule: two epoch dates and two job-count thresholds.
 * Equality and hashing are defined over exactly those four values, and nulls take part in both, so
 * two instances whose fields are all null are equal and hash alike.
 */
package com.ralravia.automate.utils.models.api.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.builder.EqualsBuilder;

@Getter
@Setter
public class Conditions implements Serializable
{
    @Schema(description = "Expire After Date (Epoch)", example = "1641034800000")
    private Long expireAfter;

    @Schema(description = "Commence After Date (Epoch)", example = "1641034800000")
    private Long commenceAfter;

    @Schema(description = "Skip If There Are This Many Running Jobs", example = "1")
    private Long skipIfJobsRunning;

    @Schema(description = "Skip If There Are This Many Queued Jobs", example = "1")
    private Long skipIfJobsQueued;

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null) return false;
        if (obj == this) return true;
        // Requires the identical runtime class rather than instanceof, so an instance of a
        // subclass never equals a plain Conditions.
        if (obj.getClass() != getClass()) return false;
        Conditions rhs = (Conditions) obj;

        return new EqualsBuilder()
                .append(this.expireAfter, rhs.expireAfter)
                .append(this.commenceAfter, rhs.commenceAfter)
                .append(this.skipIfJobsRunning, rhs.skipIfJobsRunning)
                .append(this.skipIfJobsQueued, rhs.skipIfJobsQueued)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        // Starts at 7 and folds in each field with multiplier 31, a null counting as 0; with every
        // field null the result is 7 * 31^4 = 6464647.
        int hash = 7;
        hash = 31 * hash + (null == expireAfter ? 0 : expireAfter.hashCode());
        hash = 31 * hash + (null == commenceAfter ? 0 : commenceAfter.hashCode());
        hash = 31 * hash + (null == skipIfJobsRunning ? 0 : skipIfJobsRunning.hashCode());
        hash = 31 * hash + (null == skipIfJobsQueued ? 0 : skipIfJobsQueued.hashCode());
        return hash;
    }
}
