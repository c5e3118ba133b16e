/*
 * Carries out a review set export on a background thread. It evaluates the identifier, name and
 * description, finds the review set, and rejects the deprecated query option. It then turns the
 * boolean flags into a comma-separated option list that depends on exportStructure and asks
 * purviewRestClient to start the export in purviewCaseId. The returned operation is optionally
 * waited on, and its data is published as built-in parameters in both cases.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSet;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSetExport;
import com.ralravia.automate.utils.models.internal.purview.ReviewSetExportStructure;
import com.ralravia.automate.utils.models.internal.purview.operations.ReviewSetExportOperation;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

import java.util.ArrayList;
import java.util.List;

public class PurviewExportReviewSetOperationImplementation extends PurviewExportReviewSetOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewExportReviewSetOperation.class);

    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            reviewSetIdentifier = executionContext.evalParameters(reviewSetIdentifier, this);
            exportName = executionContext.evalParameters(exportName, this);
            exportDescription = executionContext.evalParameters(exportDescription, this);

            stageName = iu.getString("PurviewExportReviewSetOperation.Stage.GettingReviewSet");
            percentageComplete = 0.1;
            EDiscoveryReviewSet reviewSet = getReviewSet(reviewSetIdentifierType, reviewSetIdentifier);

            // This check runs after the review set lookup, so a lookup failure surfaces before the
            // deprecation error.
            if (exportReviewSetQuery) {
                throw new PurviewOperationException(iu.getString("PurviewExportReviewSetOperation.Error.ExportReviewSetQueryDeprecated"));
            }

            EDiscoveryReviewSetExport export = new EDiscoveryReviewSetExport();
            export.setOutputName(exportName);
            export.setDescription(exportDescription);
            // The enum's toString text is sent as the structure name.
            export.setExportStructure(exportStructure.toString());

            List<String> exportOptions = new ArrayList<>();

            // tags is sent for every structure, including NONE.
            if (tags) {
                exportOptions.add("tags");
            }

            // Under NONE the content flags are dropped even if set; for example, NONE with text
            // and tags both true yields just "tags".
            if (exportStructure != ReviewSetExportStructure.NONE) {
                if (text) {
                    exportOptions.add("text");
                }
                if (originalFiles) {
                    exportOptions.add("originalFiles");
                }
                if (pdfReplacement) {
                    exportOptions.add("pdfReplacement");
                }
            }

            // For example, MSG with tags, text and friendlyName set yields
            // "tags,text,friendlyName".
            if (exportStructure == ReviewSetExportStructure.MSG || exportStructure == ReviewSetExportStructure.LOOSE_FILES_AND_PST) {
                if (splitSource) {
                    exportOptions.add("splitSource");
                }
                if (includeFolderAndPath) {
                    exportOptions.add("includeFolderAndPath");
                }
                if (friendlyName) {
                    exportOptions.add("friendlyName");
                }
                if (condensePaths) {
                    exportOptions.add("condensePaths");
                }
            }

            // Joined with a bare comma in insertion order; with no flags set, the value is an
            // empty string.
            export.setExportOptions(String.join(",", exportOptions));

            stageName = iu.getString("PurviewExportReviewSetOperation.Stage.Exporting");
            percentageComplete = 0.2;
            ReviewSetExportOperation exportOperation = purviewRestClient.exportReviewSet(purviewCaseId, reviewSet.getId(), export);
            addExecutionLog(iu.getFormattedString("PurviewExportReviewSetOperation.Log.ExportOperationId",
                    exportOperation.getId()));

            if (waitForCompletion) {
                exportOperation = (ReviewSetExportOperation) waitForOperationToComplete(exportOperation);
            }
            // Called after the optional wait, so the parameters come from the finished operation
            // when waiting and from the just-started one otherwise.
            setExportOperationBuiltInParameters(exportOperation);
        });
    }

}
