/*
 * Maps resource provisioning options for case creation to their JSON strings and back.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Enumeration of resource provisioning options to be applied when creating an eDiscovery case.
 */
public enum ResourceProvisioningOption
{
    TEAM("Team");

    private final String value;

    ResourceProvisioningOption(String value) {
        this.value = value;
    }
    
    /**
     * Jackson builds the enum from JSON through this method. Only the exact, case-sensitive string
     * "Team" matches; any other string or null returns null instead of throwing.
     */
    @JsonCreator
    public static ResourceProvisioningOption forValue(String value)
    {
        ResourceProvisioningOption[] values = ResourceProvisioningOption.values();
        for (ResourceProvisioningOption it : values) {
            if (it.value.equals(value)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Returns the wire string, for example "Team" for TEAM.
     */
    @Override
    public String toString()
    {
        return this.value;
    }
}
