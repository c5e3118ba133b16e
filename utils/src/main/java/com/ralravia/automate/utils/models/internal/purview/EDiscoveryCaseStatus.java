package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Enumeration of possible eDiscovery Case status.
 */
public enum EDiscoveryCaseStatus
{
	/**
     * An unknown case state.
     */
	UNKNOWN("unknown"),
	
    /**
     * An active case state.
     */
	ACTIVE("active"),
	
	/**
     * A case pending deletion.
     */
	PENDING_DELETE("pendingDelete"),
	
	/**
     * A case in the process of being closed.
     */
	CLOSING("closing"),
	
	/**
     * A closed case state.
     */
	CLOSED("closed"),
	
	/**
     * A closed with error case state.
     */
	CLOSED_WITH_ERROR("closedWithError");

    private final String value;

	EDiscoveryCaseStatus(String value) {
        this.value = value;
    }
    
    /**
     * Jackson uses this to turn a wire string such as "pendingDelete" into a constant. The match
     * is exact and case-sensitive, and a null or unknown string returns null rather than UNKNOWN.
     */
    @JsonCreator
    public static EDiscoveryCaseStatus forValue(String value)
    {
        EDiscoveryCaseStatus[] values = EDiscoveryCaseStatus.values();
        for (EDiscoveryCaseStatus it : values) {
            if (it.value.equals(value)) {
                return it;
            }
        }
        return null;
    }

    public String getValue()
    {
        return this.value;
    }
    
    /**
     * Returns the wire value, so logs and string concatenation show "closedWithError", not the
     * constant name.
     */
    @Override
    public String toString()
    {
        return this.value;
    }

    public String toLocalizedString()
    {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
