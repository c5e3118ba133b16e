/*
 * Holds the AWS credentials, region and instance selection for one engine group: explicit instance
 * IDs, a launch template ID, a tag name and value, and a cap on concurrent instances.
 * CloudResourcePoolSettings keeps two of these objects, one for main and one for remote engines.
 * It copies them through the copy constructor here and strips them through removeSecrets, which
 * blanks only the secret key. The copy gets its own instanceIds set, while the plain accessors
 * hand out and store the set itself.
 */
package com.ralravia.automate.utils.models.internal.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AwsResourcePoolSettings implements Serializable {

    @Schema(description = "Access Key", example = "11111111-1111-1111-1111-111111111111")
    private String accessKey;
    @Schema(description = "Secret Key", example = "I7pG9ph0V6KZTkb7iyBW9hQAgSaGTHBA")
    private String secretKey;
    @Schema(description = "AWS Region")
    private String region;
    /**
     * Null after the no-argument constructor or a null setter call; the copy constructor alone
     * always leaves a non-null set.
     */
    @Schema(description = "AWS Instance IDs", example = "[\"i-111111111\",\"i-222222222\"]")
    private Set<String> instanceIds;
    @Schema(description = "AWS Launch Template IDs", example = "[\"lt-111111111\",\"lt-222222222\"]")
    private String launchTemplateId;
    @Schema(description = "Max Concurrent Instances", example = "4")
    private Integer maxConcurrentInstances;
    @Schema(description = "AWS Tag Name", example = "instance-type")
    private String tagName;
    @Schema(description = "AWS Tag Value", example = "automate")
    private String tagValue;

    public String getLaunchTemplateId() {
        return launchTemplateId;
    }

    public AwsResourcePoolSettings() {}

    /**
     * Builds a fresh HashSet even when the source has none, so copying an object whose instanceIds
     * is null yields an empty set, not null. Adding IDs to the copy's set leaves the source's set
     * unchanged. Both the access key and the secret key are copied, so strip the copy with
     * removeSecrets if it must not carry the secret.
     */
    public AwsResourcePoolSettings(AwsResourcePoolSettings copy) {
        this.maxConcurrentInstances = copy.maxConcurrentInstances;
        this.accessKey = copy.accessKey;
        this.secretKey = copy.secretKey;
        this.region = copy.region;
        this.launchTemplateId = copy.launchTemplateId;
        this.instanceIds = new HashSet<>();
        if (copy.instanceIds != null) {
            this.instanceIds.addAll(copy.instanceIds);
        }
        this.tagName = copy.tagName;
        this.tagValue = copy.tagValue;
    }

    public void setLaunchTemplateId(String launchTemplateId) {
        this.launchTemplateId = launchTemplateId;
    }

    public Integer getMaxConcurrentInstances() {
        return maxConcurrentInstances;
    }

    public void setMaxConcurrentInstances(Integer maxConcurrentInstances) {
        this.maxConcurrentInstances = maxConcurrentInstances;
    }

    /**
     * Clears only secretKey; accessKey, region and the instance selection stay readable. Calling
     * it twice leaves the same result.
     */
    public void removeSecrets() {
        this.secretKey = null;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Returns the stored set itself, not a copy, so a caller that adds or removes IDs changes this
     * object.
     */
    public Set<String> getInstanceIds() {
        return instanceIds;
    }

    /**
     * Keeps the given set as is, possibly null, without copying it.
     */
    public void setInstanceIds(Set<String> instanceIds) {
        this.instanceIds = instanceIds;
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
}
