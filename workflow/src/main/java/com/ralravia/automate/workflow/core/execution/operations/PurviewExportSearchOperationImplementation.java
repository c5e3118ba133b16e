/*
 * Runs the search export on a background thread. It evaluates the identifier, name and
 * description, finds the search, builds an EDiscoverySearchExport from the form fields, and asks
 * purviewRestClient to start the export in purviewCaseId. Three private helpers turn the boolean
 * flags into comma-and-space separated strings for the criteria, the partially indexed locations
 * and the additional options. The operation is optionally waited on before its data is published
 * as built-in parameters.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearch;
import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearchExport;
import com.ralravia.automate.utils.models.internal.purview.operations.SearchExportOperation;

import java.util.HashSet;
import java.util.Set;

public class PurviewExportSearchOperationImplementation extends PurviewExportSearchOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewExportSearchOperation.class);

    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            searchIdentifier = executionContext.evalParameters(searchIdentifier, this);
            exportName = executionContext.evalParameters(exportName, this);
            exportDescription = executionContext.evalParameters(exportDescription, this);

            stageName = iu.getString("PurviewExportSearchOperation.Stage.GettingSearch");
            percentageComplete = 0.1;
            EDiscoverySearch search = getSearch(searchIdentifierType, searchIdentifier);

            EDiscoverySearchExport export = new EDiscoverySearchExport();
            export.setDisplayName(exportName);
            export.setDescription(exportDescription);
            // The enum is passed through unchanged; the prerequisites reject null unless
            // enableFieldOverwrite made them skip the field checks.
            export.setExportFormat(emailExportFormat);
            export.setExportCriteria(buildExportCriteria());
            export.setExportLocation(buildExportPartiallyIndexedItemLocations());
            export.setAdditionalOptions(buildExportAdditionalOptions());

            stageName = iu.getString("PurviewExportSearchOperation.Stage.Exporting");
            percentageComplete = 0.2;
            SearchExportOperation exportOperation = purviewRestClient.exportSearch(purviewCaseId, search.getId(), export);
            addExecutionLog(iu.getFormattedString("PurviewExportSearchOperation.Log.ExportOperationId",
                    exportOperation.getId()));

            if (waitForCompletion) {
                exportOperation = (SearchExportOperation) waitForOperationToComplete(exportOperation);
            }
            setExportOperationBuiltInParameters(exportOperation);
        });
    }

    /**
     * A HashSet does not keep insertion order, so with hits and a partially indexed flag both set
     * the result can be "searchHits, partiallyIndexed" or the reverse.
     */
    private String buildExportCriteria() {
        Set<String> exportCriteria = new HashSet<>();
        if (includeSearchHits) {
            exportCriteria.add("searchHits");
        }
        // Either location flag maps to the single partiallyIndexed criterion; the locations
        // themselves are sent separately.
        if (includePartiallyIndexedFromResponsiveLocations || includePartiallyIndexedFromNonResponsiveLocations) {
            exportCriteria.add("partiallyIndexed");
        }
        // With every include flag off this returns an empty string, a case the prerequisites
        // reject unless their field checks are skipped.
        return String.join(", ", exportCriteria);
    }

    private String buildExportPartiallyIndexedItemLocations() {
        Set<String> exportLocation = new HashSet<>();
        if (includePartiallyIndexedFromResponsiveLocations) {
            //noinspection SpellCheckingInspection
            exportLocation.add("responsiveLocations");
        }
        if (includePartiallyIndexedFromNonResponsiveLocations) {
            //noinspection SpellCheckingInspection
            exportLocation.add("nonresponsiveLocations");
        }
        // Returns null rather than an empty string when no location is chosen, for example when
        // only search hits are included.
        return exportLocation.isEmpty() ? null : String.join(", ", exportLocation);
    }

    private String buildExportAdditionalOptions() {
        Set<String> additionalOptions = new HashSet<>();
        if (collectTeamsAndYammerConversations) {
            additionalOptions.add("teamsAndYammerConversations");
        }
        if (collectCloudAttachments) {
            additionalOptions.add("cloudAttachments");
        }
        if (collectAllDocumentVersions) {
            additionalOptions.add("allDocumentVersions");
        }
        if (collectSubfolderContents) {
            additionalOptions.add("subfolderContents");
        }
        if (collectListAttachments) {
            additionalOptions.add("listAttachments");
        }
        // With no collect flag set, the value sent is the literal "none" instead of an empty
        // string.
        if (additionalOptions.isEmpty()) {
            additionalOptions.add("none");
        }
        return String.join(", ", additionalOptions);
    }

}
