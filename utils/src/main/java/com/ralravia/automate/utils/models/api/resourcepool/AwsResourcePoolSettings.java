/*
 * Holds AWS resource pool settings for the API as a plain bean, with one getter and setter per
 * field and Swagger Schema annotations that supply descriptions and examples for the generated
 * docs. The copy constructor builds it from the internal model of the same name. Unlike the
 * submission class, it has no secret key field, so no secret key is carried across by that
 * constructor.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AwsResourcePoolSettings implements Serializable {
    @Schema(description = "Access Key", example = "11111111-1111-1111-1111-111111111111")
    private String accessKey;

    @Schema(description = "AWS Region")
    private String region;

    @Schema(description = "AWS Instance IDs", example = "[\"i-111111111\",\"i-222222222\"]")
    private Set<String> instanceIds;

    @Schema(description = "AWS Launch Template IDs", example = "[\"lt-111111111\",\"lt-222222222\"]")
    private String launchTemplateId;

    public String getLaunchTemplateId() {
        return launchTemplateId;
    }

    /**
     * Boxed, so it can be null when unset, and unboxing it without a check throws
     * NullPointerException.
     */
    @Schema(description = "Max Concurrent Instances", example = "4")
    private Integer maxConcurrentInstances;

    @Schema(description = "AWS Tag Name", example = "instance-type")
    private String tagName;

    @Schema(description = "AWS Tag Value", example = "automate")
    private String tagValue;

    public AwsResourcePoolSettings() {

    }

    /**
     * Strings and the Integer are shared by reference, but instanceIds gets a fresh HashSet, so
     * later edits to either set leave the other alone, and a null source set becomes an empty set
     * rather than null.
     */
    public AwsResourcePoolSettings(com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings copy) {
        this.maxConcurrentInstances = copy.getMaxConcurrentInstances();
        this.accessKey = copy.getAccessKey();
        this.region = copy.getRegion();
        this.launchTemplateId = copy.getLaunchTemplateId();
        this.instanceIds = new HashSet<>();

        if (copy.getInstanceIds() != null) {
            this.instanceIds.addAll(copy.getInstanceIds());
        }

        this.tagName = copy.getTagName();
        this.tagValue = copy.getTagValue();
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

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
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
     * Stores the given set itself, not a copy, and accepts null, so only the copy constructor
     * guarantees a non-null set.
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
