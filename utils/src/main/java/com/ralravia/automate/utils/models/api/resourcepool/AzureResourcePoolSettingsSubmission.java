/*
 * Carries Azure resource pool settings as submitted through the API, with the same fields as the
 * non-submission settings class plus two secrets, the app key and the custom VM password. It is a
 * plain bean with Swagger Schema text. The copy constructor duplicates another submission along
 * with its secrets, and removeSecrets clears both secrets in place while leaving the rest intact.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AzureResourcePoolSettingsSubmission implements Serializable {
    /**
     * Free text, not validated against a fixed list here.
     */
    @Schema(description = "Azure Environment", example = "Microsoft Commercial")
    private String environment;

    @Schema(description = "Azure Tenant", example = "11111111-1111-1111-1111-111111111111")
    private String tenant;

    /**
     * The schema names it the app key, and it is one of the two fields removeSecrets sets to null.
     */
    @Schema(description = "App Key", example = "I7pZ7bo5E4UXLsx4uhNW2gVLhEwQRBSO")
    private String key;

    /**
     * Kept by removeSecrets, which clears only the key and the password.
     */
    @Schema(description = "App ID", example = "11111111-1111-1111-1111-111111111111")
    private String appId;

    @Schema(description = "Subscription ID", example = "11111111-1111-1111-1111-111111111111")
    private String subscriptionId;

    /**
     * Null after the no-arg constructor, while the copy constructor always gives a non-null set.
     */
    @Schema(description = "VM Names", example = "[\"Server1\",\"Server2\"]")
    private Set<String> vmNames;

    @Schema(description = "Azure Custom VM ID", example = "11111111-1111-1111-1111-111111111111")
    private String customVmImageId;

    /**
     * Username and password are set and cleared separately, and removeSecrets drops only the
     * password.
     */
    @Schema(description = "Azure Custom VM Username", example = "Admin5")
    private String customVmUsername;

    /**
     * The second secret, kept by the copy constructor and cleared by removeSecrets.
     */
    @Schema(description = "Azure Custom VM Password", example = "SecretPassword1!")
    private String customVmPassword;

    /**
     * Gigabytes per the schema, boxed, so null means unset and unboxing it throws.
     */
    @Schema(description = "VM Disk Size (GB)", example = "100")
    private Integer diskSize;

    /**
     * Boxed like diskSize, with no range check made here.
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
     * Documented as the Azure location, as in the westus example.
     */
    @Schema(description = "Azure Location", example = "westus")
    private String region;

    @Schema(description = "Azure Resource Group ID", example = "11111111-1111-1111-1111-111111111111")
    private String resourceGroupId;

    @Schema(description = "Azure VM Size", example = "Basic_A0")
    private String vmSize;

    /**
     * Null until set, otherwise one of the two AzureVmType values.
     */
    @Schema(description = "Azure VM Type")
    private AzureVmType vmType;

    /**
     * Tag name and value are independent fields, and nothing requires them together.
     */
    @Schema(description = "Azure Tag Name", example = "instance-type")
    private String tagName;

    @Schema(description = "Azure Tag Value", example = "automate")
    private String tagValue;

    public String getAppId() {
        return appId;
    }

    /**
     * Leaves all fields null, vmNames included, until setters run.
     */
    public AzureResourcePoolSettingsSubmission() {
    }

    /**
     * Copies every field from another submission, both secrets included. vmNames is the only field
     * given its own container, a new HashSet that is empty when the source set is null, so the
     * copies do not share a set.
     */
    public AzureResourcePoolSettingsSubmission(AzureResourcePoolSettingsSubmission copy) {
        this.environment = copy.environment;
        this.tenant = copy.tenant;
        this.key = copy.key;
        this.appId = copy.appId;
        this.subscriptionId = copy.subscriptionId;
        this.vmNames = new HashSet<>();

        if (copy.vmNames != null) {
            this.vmNames.addAll(copy.vmNames);
        }

        this.customVmImageId = copy.customVmImageId;
        this.diskSize = copy.diskSize;
        this.maxConcurrentInstances = copy.maxConcurrentInstances;
        this.networkName = copy.networkName;
        this.networkSubnetName = copy.networkSubnetName;
        this.networkSecurityGroup = copy.networkSecurityGroup;
        this.region = copy.region;
        this.resourceGroupId = copy.resourceGroupId;
        this.vmSize = copy.vmSize;
        this.vmType = copy.vmType;
        this.tagName = copy.tagName;
        this.tagValue = copy.tagValue;
        this.customVmUsername = copy.customVmUsername;
        this.customVmPassword = copy.customVmPassword;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Stores any string or null with no format check.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Clears the app key and the custom VM password.
     */
    public void removeSecrets() {
        // Mutates this instance, so take a copy with the copy constructor first if the secrets are
        // still needed afterward.
        key = null;
        customVmPassword = null;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getKey() {
        return key;
    }

    /**
     * The parameter name differs from the field, but the value goes to key, the same field that
     * getKey and removeSecrets use.
     */
    public void setKey(String secretKey) {
        this.key = secretKey;
    }

    public Set<String> getVmNames() {
        return vmNames;
    }

    /**
     * Stores the given set as-is, null or not, so the caller and this bean share it.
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
     * Accepts null, and no default is substituted.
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

    public String getCustomVmPassword() {
        return customVmPassword;
    }

    /**
     * Can restore a password after removeSecrets, and setting null has the same effect as that
     * method for this field.
     */
    public void setCustomVmPassword(String customVmPassword) {
        this.customVmPassword = customVmPassword;
    }
}
