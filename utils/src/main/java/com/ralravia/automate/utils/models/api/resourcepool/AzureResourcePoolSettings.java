/*
 * Holds Azure resource pool settings for the API, covering identity, target VMs, sizing,
 * networking, placement and tagging. It is a plain bean with one getter and setter per field and
 * Swagger Schema text for the docs. The copy constructor fills it from the internal Azure settings
 * model. Unlike the submission class it has no app key or custom VM password field, so a value
 * built through that constructor carries neither.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AzureResourcePoolSettings implements Serializable {
    /**
     * Free text, not validated against any list here.
     */
    @Schema(description = "Azure Environment", example = "Microsoft Commercial")
    private String environment;

    @Schema(description = "Azure Tenant", example = "11111111-1111-1111-1111-111111111111")
    private String tenant;

    @Schema(description = "App ID", example = "11111111-1111-1111-1111-111111111111")
    private String appId;

    @Schema(description = "Subscription ID", example = "11111111-1111-1111-1111-111111111111")
    private String subscriptionId;

    /**
     * Null after the no-arg constructor, but never null after the copy constructor, which always
     * allocates a set.
     */
    @Schema(description = "VM Names", example = "[\"Server1\",\"Server2\"]")
    private Set<String> vmNames;

    /**
     * The bean enforces no relation between this image ID and vmNames, and either or both may be
     * set or null.
     */
    @Schema(description = "Azure Custom VM ID", example = "11111111-1111-1111-1111-111111111111")
    private String customVmImageId;

    /**
     * Only the username is kept here; the matching password exists only on the submission class.
     */
    @Schema(description = "Azure Custom VM Username", example = "Admin5")
    private String customVmUsername;

    /**
     * Disk size in gigabytes per the schema, boxed so null can mean unset; unboxing a null throws
     * NullPointerException.
     */
    @Schema(description = "VM Disk Size (GB)", example = "100")
    private Integer diskSize;

    /**
     * Boxed like diskSize, and nothing here checks that it is positive or bounded.
     */
    @Schema(description = "Max Concurrent Instances", example = "4")
    private Integer maxConcurrentInstances;

    @Schema(description = "Azure Network Name", example = "Network 1")
    private String networkName;

    @Schema(description = "Azure Network Name", example = "default")
    private String networkSubnetName;

    @Schema(description = "Azure Network Security Group", example = "sample-nsg")
    private String networkSecurityGroup;

    /**
     * Named region but documented as the Azure location, such as the westus example.
     */
    @Schema(description = "Azure Location", example = "westus")
    private String region;

    @Schema(description = "Azure Resource Group ID", example = "11111111-1111-1111-1111-111111111111")
    private String resourceGroupId;

    @Schema(description = "Azure VM Size", example = "Basic_A0")
    private String vmSize;

    /**
     * Null when unset, otherwise SPOT or ON_DEMAND, and copied as-is by the copy constructor.
     */
    @Schema(description = "Azure VM Type")
    private AzureVmType vmType;

    /**
     * Tag name and value are stored independently, and nothing requires both to be set together.
     */
    @Schema(description = "Azure Tag Name", example = "instance-type")
    private String tagName;

    @Schema(description = "Azure Tag Value", example = "automate")
    private String tagValue;

    public String getAppId() {
        return appId;
    }

    /**
     * Leaves every field null, including vmNames and vmType, and setters then fill it.
     */
    public AzureResourcePoolSettings() {
    }

    /**
     * Every field is read through the internal model's getters. Strings, Integers and the enum are
     * shared by reference, while vmNames is rebuilt in a new HashSet so edits to either set stay
     * separate, and a null source set becomes an empty set.
     */
    public AzureResourcePoolSettings(com.ralravia.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings copy) {
        this.environment = copy.getEnvironment();
        this.tenant = copy.getTenant();
        this.appId = copy.getAppId();
        this.subscriptionId = copy.getSubscriptionId();
        this.vmNames = new HashSet<>();

        if (copy.getVmNames() != null) {
            this.vmNames.addAll(copy.getVmNames());
        }

        this.customVmImageId = copy.getCustomVmImageId();
        this.diskSize = copy.getDiskSize();
        this.maxConcurrentInstances = copy.getMaxConcurrentInstances();
        this.networkName = copy.getNetworkName();
        this.networkSubnetName = copy.getNetworkSubnetName();
        this.networkSecurityGroup = copy.getNetworkSecurityGroup();
        this.region = copy.getRegion();
        this.resourceGroupId = copy.getResourceGroupId();
        this.vmSize = copy.getVmSize();
        this.vmType = copy.getVmType();
        this.tagName = copy.getTagName();
        this.tagValue = copy.getTagValue();
        this.customVmUsername = copy.getCustomVmUsername();
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * No format check: any string, or null, is stored.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Set<String> getVmNames() {
        return vmNames;
    }

    /**
     * Stores the caller's set itself, so later changes by the caller show through this bean; null
     * is accepted.
     */
    public void setVmNames(Set<String> vmNames) {
        this.vmNames = vmNames;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getCustomVmImageId() {
        return customVmImageId;
    }

    public void setCustomVmImageId(String customVmImageId) {
        this.customVmImageId = customVmImageId;
    }

    public Integer getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(Integer diskSize) {
        this.diskSize = diskSize;
    }

    public Integer getMaxConcurrentInstances() {
        return maxConcurrentInstances;
    }

    public void setMaxConcurrentInstances(Integer maxConcurrentInstances) {
        this.maxConcurrentInstances = maxConcurrentInstances;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkSubnetName() {
        return networkSubnetName;
    }

    public void setNetworkSubnetName(String networkSubnetName) {
        this.networkSubnetName = networkSubnetName;
    }

    public String getNetworkSecurityGroup() {
        return networkSecurityGroup;
    }

    public void setNetworkSecurityGroup(String networkSecurityGroup) {
        this.networkSecurityGroup = networkSecurityGroup;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getResourceGroupId() {
        return resourceGroupId;
    }

    public void setResourceGroupId(String resourceGroupId) {
        this.resourceGroupId = resourceGroupId;
    }

    public String getVmSize() {
        return vmSize;
    }

    public void setVmSize(String vmSize) {
        this.vmSize = vmSize;
    }

    public AzureVmType getVmType() {
        return vmType;
    }

    /**
     * Accepts null, and no default type is applied.
     */
    public void setVmType(AzureVmType vmType) {
        this.vmType = vmType;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public String getCustomVmUsername() {
        return customVmUsername;
    }

    public void setCustomVmUsername(String customVmUsername) {
        this.customVmUsername = customVmUsername;
    }
}
