/*
 * Declares the form settings of a case-statistics reporting operation and prepares an empty
 * utilization record set; no execution logic is here. Each @FormField becomes a form control, and
 * FormFieldGroups place them in scan, rebuild and size groups by field name. The constructor sets
 * the defaults, gives utilizationRecords an id and empty collections, and marks the operation as
 * not modifying the case.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Group children are field names as strings and must match the declared fields exactly;
 * maxScanDuration belongs to no group.
 */
@FormFieldGroups({
        @FormFieldGroup(name = "scanGroup"                 , children = {"scanEvidenceContainers", "scanCustodians", "scanLanguages", "scanTags", "scanDateRanges", "scanItemSets", "scanProductionSets", "scanExclusions", "scanHistory"}),
        @FormFieldGroup(name = "rebuildUtilizationDatabaseGroup", children = {"includeNativeExportNonExportedMaterialChildren", "forceScanUpToDateCases", "includeAutomateEngineSessions"}),
        @FormFieldGroup(name = "computeSizeGroup"          , children = {"computeDigestSize"})
})
@OperationMetadata(alias = OperationAlias.SCAN_CASE_STATISTICS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "REPORTING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ScanCaseStatisticsOperation extends OperationWithUtiliaztionRecords {

    @FormField
    public boolean scanEvidenceContainers = true;
    @FormField
    public boolean scanCustodians         = true;
    @FormField
    public boolean scanLanguages          = true;
    @FormField
    public boolean scanTags               = true;
    @FormField
    public boolean scanDateRanges         = true;
    // No initializer here, but the constructor sets it to true.
    @FormField
    public boolean scanItemSets;
    // No initializer here, but the constructor sets it to true.
    @FormField
    public boolean scanProductionSets;
    @FormField
    public boolean scanExclusions         = true;
    @FormField
    public boolean scanHistory;

    @FormField
    public boolean computeDigestSize;
    
    @FormField
    public long maxScanDuration;

    @FormField
    public boolean includeNativeExportNonExportedMaterialChildren;

    @FormField
    public boolean forceScanUpToDateCases;

    @FormField
    public boolean includeAutomateEngineSessions;

    public ScanCaseStatisticsOperation() {
        scanProductionSets = true;
        scanItemSets = true;
        scanHistory = false;
        forceScanUpToDateCases = false;
        includeAutomateEngineSessions = false;
        // 24*60*60 = 86400, the number of seconds in a day.
        maxScanDuration = 24*60*60;
        computeDigestSize = false;

        // Every collection starts empty rather than null; the LinkedHashSets keep insertion order
        // and drop duplicates, while the case-stats list keeps both.
        utilizationRecords = new UtilizationRecords();
        // Each construction gets its own id from UidUtils.getRandom().
        utilizationRecords.setId(UidUtils.getRandom());
        utilizationRecords.setClients(new LinkedHashSet<>());
        utilizationRecords.setDataRepositories(new LinkedHashSet<>());
        utilizationRecords.setDataSets(new LinkedHashSet<>());
        utilizationRecords.setEngines(new LinkedHashSet<>());
        utilizationRecords.setExecutionProfiles(new LinkedHashSet<>());
        utilizationRecords.setJobs(new LinkedHashSet<>());
        utilizationRecords.setLibraries(new LinkedHashSet<>());
        utilizationRecords.setMatters(new LinkedHashSet<>());
        utilizationRecords.setNuixCases(new LinkedHashSet<>());
        utilizationRecords.setOperations(new LinkedHashSet<>());
        utilizationRecords.setResourcePools(new LinkedHashSet<>());
        utilizationRecords.setServers(new LinkedHashSet<>());
        utilizationRecords.setSessions(new LinkedHashSet<>());
        utilizationRecords.setWorkflows(new LinkedHashSet<>());
        utilizationRecords.setUsers(new LinkedHashSet<>());
        utilizationRecords.setActivityDetails(new LinkedHashSet<>());
        utilizationRecords.setNuixCaseStats(new ArrayList<>());
        modifiesNuixCase = false;
    }

    @Override
    public String getOperationName() {
        // The display name comes from the localized string table.
        return iu.getString("ScanCaseStatistics.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.SCAN_CASE_STATISTICS;
    }
}
