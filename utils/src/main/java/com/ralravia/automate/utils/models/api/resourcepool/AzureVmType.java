/*
 * Distinguishes spot from on-demand Azure VMs in resource pool settings.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

public enum AzureVmType {
    SPOT, ON_DEMAND
}
