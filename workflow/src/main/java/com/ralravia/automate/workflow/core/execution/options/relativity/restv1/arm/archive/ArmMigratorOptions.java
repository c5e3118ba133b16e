/*
 * Holds the "MigratorOptions" block of an archive request: five independent Boolean switches that
 * choose which extra workspace components go into the archive.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive;

import com.google.gson.annotations.SerializedName;

public class ArmMigratorOptions {
    /**
     * Each switch is a boxed Boolean and so has three states; an unset one is null and, under
     * Gson's default settings, is missing from the JSON rather than being sent as false.
     */
    @SerializedName("IncludeDatabaseBackup")
    private Boolean includeDatabaseBackup;
    /**
     * The JSON key uses the spelling "IncludeDtSearch"; changing the SerializedName value here
     * changes the key on the wire even though the Java field name stays the same.
     */
    @SerializedName("IncludeDtSearch")
    private Boolean includeDtSearch;
    @SerializedName("IncludeConceptualAnalytics")
    private Boolean includeConceptualAnalytics;
    @SerializedName("IncludeStructuredAnalytics")
    private Boolean includeStructuredAnalytics;
    @SerializedName("IncludeDataGrid")
    private Boolean includeDataGrid;

    public Boolean getIncludeDatabaseBackup() {
        return includeDatabaseBackup;
    }

    public void setIncludeDatabaseBackup(Boolean includeDatabaseBackup) {
        this.includeDatabaseBackup = includeDatabaseBackup;
    }

    public Boolean getIncludeDtSearch() {
        return includeDtSearch;
    }

    public void setIncludeDtSearch(Boolean includeDtSearch) {
        this.includeDtSearch = includeDtSearch;
    }

    public Boolean getIncludeConceptualAnalytics() {
        return includeConceptualAnalytics;
    }

    public void setIncludeConceptualAnalytics(Boolean includeConceptualAnalytics) {
        this.includeConceptualAnalytics = includeConceptualAnalytics;
    }

    public Boolean getIncludeStructuredAnalytics() {
        return includeStructuredAnalytics;
    }

    public void setIncludeStructuredAnalytics(Boolean includeStructuredAnalytics) {
        this.includeStructuredAnalytics = includeStructuredAnalytics;
    }

    public Boolean getIncludeDataGrid() {
        return includeDataGrid;
    }

    public void setIncludeDataGrid(Boolean includeDataGrid) {
        this.includeDataGrid = includeDataGrid;
    }
}
