/*
 * Holds three optional server and location IDs for a restore, each a nullable Long that Gson binds
 * to the JSON key in its annotation.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore;

import com.google.gson.annotations.SerializedName;

public class ArmMigratorsDestinationOptions {
    /**
     * IDs pass through exactly as given, since this class does no lookup or range check, and null
     * means the key is not set.
     */
    @SerializedName("StructuredAnalyticsServerID")
    private Long structuredAnalyticsServerID;
    @SerializedName("ConceptualAnalyticsServerID")
    private Long conceptualAnalyticsServerID;
    @SerializedName("DtSearchLocationID")
    private Long dtSearchLocationID;

    public Long getStructuredAnalyticsServerID() {
        return structuredAnalyticsServerID;
    }

    public void setStructuredAnalyticsServerID(Long structuredAnalyticsServerID) {
        this.structuredAnalyticsServerID = structuredAnalyticsServerID;
    }

    public Long getConceptualAnalyticsServerID() {
        return conceptualAnalyticsServerID;
    }

    public void setConceptualAnalyticsServerID(Long conceptualAnalyticsServerID) {
        this.conceptualAnalyticsServerID = conceptualAnalyticsServerID;
    }

    /**
     * Getters return the stored value directly, so a value set here is the value the serialized
     * request carries.
     */
    public Long getDtSearchLocationID() {
        return dtSearchLocationID;
    }

    public void setDtSearchLocationID(Long dtSearchLocationID) {
        this.dtSearchLocationID = dtSearchLocationID;
    }

}
