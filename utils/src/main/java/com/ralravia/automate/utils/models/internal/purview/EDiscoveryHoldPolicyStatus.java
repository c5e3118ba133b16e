package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Enumeration of possible eDiscovery Case Hold Policy Status.
 */
public enum EDiscoveryHoldPolicyStatus
{
	/**
     * The hold policy is in the process of being applied.
     */
	PENDING("pending"),
	
    /**
     * The hold policy is in an error state.
     */
	ERROR("error"),
	
	/**
     * The hold policy was applied successfully.
     */
	SUCCESS("success");

    private final String value;

	EDiscoveryHoldPolicyStatus(String value) {
        this.value = value;
    }
    
    /**
     * Maps "pending", "error" and "success" exactly. Any other string, a different case, or null
     * returns null, because there is no fallback constant.
     */
    @JsonCreator
    public static EDiscoveryHoldPolicyStatus forValue(String value)
    {
        EDiscoveryHoldPolicyStatus[] values = EDiscoveryHoldPolicyStatus.values();
        for (EDiscoveryHoldPolicyStatus it : values) {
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
     * Returns the wire value rather than the constant name.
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
