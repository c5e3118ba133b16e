/*
 * Describes a repeating trigger by its start date, Frequency, repeat interval and chosen weekdays,
 * plus a staging flag. Equality and hashing cover the start date, frequency, interval and
 * weekdays. Neither the staging flag nor anything inherited from Trigger affects them.
 */
package com.ralravia.automate.utils.models.api.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.util.Set;
import java.util.SortedSet;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.builder.EqualsBuilder;

@Getter
@Setter
public class RecurrentTrigger extends Trigger implements Serializable
{
    @Schema(description = "Start Date (Epoch)", example = "1641034800000")
    private Long startDate;

    @Schema(description = "Frequency")
    private Frequency frequency;

    @Schema(description = "Recur Every", example = "2")
    private Long recurEvery;

    @Schema(description = "Recur On Days")
    private SortedSet<DayOfWeek> recurOnDays;

    /**
     * This flag is outside equals and hashCode, so two triggers that differ only here compare
     * equal.
     */
    @Schema(description = "Add Next Job To Staging")
    private boolean addNextJobToStaging;

    /**
     * Because this getter is written by hand, Lombok adds none of its own, and callers see the
     * days as a plain Set; the generated setter still takes a SortedSet.
     */
    public Set<DayOfWeek> getRecurOnDays()
    {
        return recurOnDays;
    }

    /**
     * Exposes the primitive flag under a get-prefixed name.
     */
    public boolean getAddNextJobToStaging()
    {
        return addNextJobToStaging;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) return false;
        RecurrentTrigger rhs = (RecurrentTrigger) obj;

        EqualsBuilder equalsBuilder = new EqualsBuilder()
                .append(this.startDate, rhs.startDate)
                .append(this.frequency, rhs.frequency)
                .append(this.recurEvery, rhs.recurEvery);

        // Only one side being null forces inequality; otherwise compare the sorted contents
        if((this.recurOnDays == null && rhs.recurOnDays != null)
                || (this.recurOnDays != null && rhs.recurOnDays == null))
        {
            // A fixed true-versus-false pair makes the result unequal when only one side has days
            // set.
            equalsBuilder.append(true, false);
        }
        else if(this.recurOnDays != null && rhs.recurOnDays != null)
        {
            // With natural ordering, DayOfWeek sorts from MONDAY to SUNDAY, so FRIDAY and MONDAY
            // added in either order yield the array [MONDAY, FRIDAY] on both sides.
            equalsBuilder.append(this.recurOnDays.toArray(), rhs.recurOnDays.toArray());
        }

        return equalsBuilder.isEquals();

    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 31 * hash + (null == startDate ? 0 : startDate.hashCode());
        hash = 31 * hash + (null == frequency ? 0 : frequency.hashCode());
        hash = 31 * hash + (null == recurEvery ? 0 : recurEvery.hashCode());
        hash = 31 * hash + (null == recurOnDays ? 0 : recurOnDays.hashCode());
        return hash;
    }
}
