package com.ralravia.automate.scheduler.utils;

import com.azure.core.management.Region;
import com.azure.resourcemanager.compute.models.VirtualMachineSizeTypes;

/**
 * Azure clouds, regions and VM sizes offered in the Scheduler, and the lookups by name.
 */
public class AzureEnvironmentUtils {

    /**
     * The cloud with the given display or constant name (case-insensitive); the public Azure cloud
     * when the name is blank or unknown.
     */
    public static AzureEnv resolveEnvironmentFromName(String name) {
        if (name != null) {
            for (AzureEnv azureEnv : AzureEnv.values()) {
                // Both the display name and the constant name match, so "Azure China" and
                // "AZURE_CHINA" resolve to the same cloud. The input is trimmed before comparing.
                if (azureEnv.toString().equalsIgnoreCase(name.trim()) || azureEnv.name().equalsIgnoreCase(name.trim())) {
                    return azureEnv;
                }
            }
        }
        // This never returns null: a null, blank or unknown name falls back to the public cloud.
        return AzureEnv.AZURE;
    }

    public static String[] getAzureEnvironments() {
        AzureEnv[] values = AzureEnv.values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // The names come in enum declaration order.
            names[i] = values[i].toString();
        }
        return names;
    }

    /**
     * The labels of the known Azure regions, such as "West US".
     */
    public static String[] getAzureLocations() {
        // The list is whatever regions the Azure library knows.
        return Region.values().stream().map(Region::label).toArray(String[]::new);
    }

    public static String[] getAzureVmSizes() {
        return VirtualMachineSizeTypes.values().stream().map(VirtualMachineSizeTypes::toString).toArray(String[]::new);
    }

    /**
     * The region id (such as "westus") for a region id or label (such as "West US"); a value that
     * matches no known region is passed on unchanged.
     */
    public static String getRegionIdFromNameOrLabel(String nameOrLabel) {
        // A null input comes back as null.
        if (nameOrLabel == null) {
            return null;
        }
        for (Region region : Region.values()) {
            // Unlike the cloud lookup, the input is not trimmed before comparing.
            if (region.name().equalsIgnoreCase(nameOrLabel) || region.label().equalsIgnoreCase(nameOrLabel)) {
                return region.name();
            }
        }
        // An unknown value reaches the caller as given, so region ids the library does not list
        // still pass through.
        return nameOrLabel;
    }
}
