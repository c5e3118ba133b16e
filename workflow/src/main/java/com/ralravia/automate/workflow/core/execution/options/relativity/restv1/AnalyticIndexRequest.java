/*
 * Gson-mapped request body with the settings for creating an analytic index. Each private field is
 * tied to a JSON key by @SerializedName, and the getters and setters only store and return values,
 * with no checks. Callers fill the object through the setters and hand it to Gson for
 * serialization. Every field except the recipient list starts as null. Under Gson's default
 * settings, null fields are left out of the JSON, so only the settings a caller sets are sent.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the mandatory and optional settings when creating a new analytic index.
 */
public class AnalyticIndexRequest {

    /**
     * The JSON key comes from the annotation, not the Java field name. Renaming a field leaves the
     * wire format unchanged, but editing the annotation string changes the key that is sent.
     */
    @SerializedName("Name")
    private String name;

    @SerializedName("SearchableSet")
    private RequestIdentifier searchableSet;

    @SerializedName("AnalyticsServer")
    private RequestIdentifier analyticsServer;

    /**
     * This is the only field with a starting value. An untouched request therefore serializes this
     * key as an empty array rather than omitting it.
     */
    @SerializedName("EmailNotificationRecipients")
    private List<String> emailNotificationRecipients = new ArrayList<>();

    /**
     * Boxed Integer and Boolean types let null mean "not set", which is separate from 0 or false.
     * Switching a field to a primitive would always send a value.
     */
    @SerializedName("Order")
    private Integer order;

    /**
     * The Java name and the JSON key differ here: the field is active, but it is serialized as
     * "Activate".
     */
    @SerializedName("Activate")
    private Boolean active;

    @SerializedName("ConceptStopWords")
    private String conceptStopWords;

    @SerializedName("ContinueIndexStepsToCompletion")
    private Boolean continueIndexStepsToCompletion;

    @SerializedName("Dimensions")
    private Integer dimensions;

    @SerializedName("EnableEmailHeaderFilter")
    private Boolean enableEmailHeaderFilter;

    @SerializedName("OptimizeTrainingSet")
    private Boolean optimizeTrainingSet;

    @SerializedName("RemoveDocumentsThatErroredDuringPopulation")
    private Boolean removeDocumentsThatErroredDuringPopulation;

    @SerializedName("RemoveEngSignaturesAndFooters")
    private Boolean removeEngSignaturesAndFooters;

    /**
     * Unlike the recipient list, this list starts as null, so it is omitted until a caller sets
     * it.
     */
    @SerializedName("RepeatedContentFilters")
    private List<RequestIdentifier> repeatedContentFilters;

    @SerializedName("TrainingSet")
    private RequestIdentifier trainingSet;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RequestIdentifier getSearchableSet() {
        return searchableSet;
    }

    public void setSearchableSet(RequestIdentifier searchableSet) {
        this.searchableSet = searchableSet;
    }

    public RequestIdentifier getAnalyticsServer() {
        return analyticsServer;
    }

    public void setAnalyticsServer(RequestIdentifier analyticsServer) {
        this.analyticsServer = analyticsServer;
    }

    /**
     * Returns the stored list itself, not a copy. Adding to it changes what this request will
     * serialize.
     */
    public List<String> getEmailNotificationRecipients() {
        return emailNotificationRecipients;
    }

    /**
     * Replaces the list reference as given. Passing null removes the empty-list default, and later
     * edits to the caller's list show up in this request.
     */
    public void setEmailNotificationRecipients(List<String> emailNotificationRecipients) {
        this.emailNotificationRecipients = emailNotificationRecipients;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getConceptStopWords() {
        return conceptStopWords;
    }

    public void setConceptStopWords(String conceptStopWords) {
        this.conceptStopWords = conceptStopWords;
    }

    public Boolean getContinueIndexStepsToCompletion() {
        return continueIndexStepsToCompletion;
    }

    public void setContinueIndexStepsToCompletion(Boolean continueIndexStepsToCompletion) {
        this.continueIndexStepsToCompletion = continueIndexStepsToCompletion;
    }

    public Integer getDimensions() {
        return dimensions;
    }

    public void setDimensions(Integer dimensions) {
        this.dimensions = dimensions;
    }

    public Boolean getEnableEmailHeaderFilter() {
        return enableEmailHeaderFilter;
    }

    public void setEnableEmailHeaderFilter(Boolean enableEmailHeaderFilter) {
        this.enableEmailHeaderFilter = enableEmailHeaderFilter;
    }

    public Boolean getOptimizeTrainingSet() {
        return optimizeTrainingSet;
    }

    public void setOptimizeTrainingSet(Boolean optimizeTrainingSet) {
        this.optimizeTrainingSet = optimizeTrainingSet;
    }

    public Boolean getRemoveDocumentsThatErroredDuringPopulation() {
        return removeDocumentsThatErroredDuringPopulation;
    }

    public void setRemoveDocumentsThatErroredDuringPopulation(Boolean removeDocumentsThatErroredDuringPopulation) {
        this.removeDocumentsThatErroredDuringPopulation = removeDocumentsThatErroredDuringPopulation;
    }

    public Boolean getRemoveEngSignaturesAndFooters() {
        return removeEngSignaturesAndFooters;
    }

    public void setRemoveEngSignaturesAndFooters(Boolean removeEngSignaturesAndFooters) {
        this.removeEngSignaturesAndFooters = removeEngSignaturesAndFooters;
    }

    /**
     * Returns the live list, which may be null if it was never set.
     */
    public List<RequestIdentifier> getRepeatedContentFilters() {
        return repeatedContentFilters;
    }

    public void setRepeatedContentFilters(List<RequestIdentifier> repeatedContentFilters) {
        this.repeatedContentFilters = repeatedContentFilters;
    }

    public RequestIdentifier getTrainingSet() {
        return trainingSet;
    }

    public void setTrainingSet(RequestIdentifier trainingSet) {
        this.trainingSet = trainingSet;
    }
}
