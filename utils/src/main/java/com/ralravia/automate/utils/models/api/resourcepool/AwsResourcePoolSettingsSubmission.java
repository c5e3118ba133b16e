/*
 * Carries AWS resource pool settings as submitted through the API, including the secret key that
 * the non-submission settings class lacks. Fields are plain bean properties described for Swagger.
 * The copy constructor duplicates another submission, and removeSecrets nulls the secret key in
 * place while every other field stays as it was.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AwsResourcePoolSettingsSubmission implements Serializable {
    @Schema(description = "Access Key", example = "11111111-1111-1111-1111-111111111111")
    private String accessKey;

    /**
     * The only secret in this class: removeSecrets clears it and the copy constructor keeps it.
     */
    @Schema(description = "Secret Key", example = "I7pG9ph0V6KZTkb7iyBW9hQAgSaGTHBA")
    private String secretKey;

    @Schema(description = "AWS Region")
    private String region;

    @Schema(description = "AWS Instance IDs", example = "[\"i-111111111\",\"i-222222222\"]")
    private Set<String> instanceIds;

    public String getLaunchTemplateId() {
        return launchTemplateId;
    }

    @Schema(description = "AWS Launch Template IDs", example = "[\"lt-111111111\",\"lt-222222222\"]")
    private String launchTemplateId;

    /**
     * Boxed Integer, so null means unset, and unboxing it without a null check throws.
     */
    @Schema(description = "Max Concurrent Instances", example = "4")
    private Integer maxConcurrentInstances;

    @Schema(description = "AWS Tag Name", example = "instance-type")
    private String tagName;

    @Schema(description = "AWS Tag Value", example = "automate")
    private String tagValue;

    public AwsResourcePoolSettingsSubmission() {

    }

    /**
     * Copies from another submission, secret key included. The instance ID set is rebuilt as a new
     * HashSet, so a null source yields an empty set and the two objects do not share the set.
     */
    public AwsResourcePoolSettingsSubmission(AwsResourcePoolSettingsSubmission copy) {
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
     * Mutates this object rather than returning a copy, so callers that still need the key should
     * take a copy through the copy constructor first.
     */
    public void removeSecrets() {
        secretKey = null;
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

    public Set<String> getInstanceIds() {
        return instanceIds;
    }

    /**
     * Keeps the caller's set, not a copy, and allows null.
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
