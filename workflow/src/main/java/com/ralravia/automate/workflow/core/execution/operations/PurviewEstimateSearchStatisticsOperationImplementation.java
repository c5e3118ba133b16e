/*
 * Runs the estimate-statistics step for an existing Purview eDiscovery search on a background
 * thread started by runStartTriggeredThread. It evaluates the search identifier through the
 * execution context and looks the search up by the configured identifier type. It then asks
 * purviewRestClient to start an estimate for that search in purviewCaseId and publishes the
 * returned operation id as a built-in parameter. When waitForCompletion is set, it waits for the
 * operation to finish, then logs and publishes six statistics. Progress is reported through
 * stageName and percentageComplete, which move from 0.1 to 0.2 as each stage begins.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearch;
import com.ralravia.automate.utils.models.internal.purview.operations.EstimateOperation;
import com.ralravia.automate.utils.workflow.StaticParameter;

public class PurviewEstimateSearchStatisticsOperationImplementation extends PurviewEstimateSearchStatisticsOperation {

    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            // The evaluated result is assigned back to the field, so the configured text is
            // overwritten and later reads in this run see the resolved identifier.
            searchIdentifier = executionContext.evalParameters(searchIdentifier, this);

            stageName = iu.getString("PurviewEstimateSearchStatisticsOperation.Stage.GettingSearch");
            percentageComplete = 0.1;
            EDiscoverySearch search = getSearch(searchIdentifierType, searchIdentifier);

            stageName = iu.getString("PurviewEstimateSearchStatisticsOperation.Stage.EstimatingStatistics");
            percentageComplete = 0.2;
            EstimateOperation estimateOperation = purviewRestClient.estimateSearchStatistics(purviewCaseId, search.getId());
            addExecutionLog(iu.getFormattedString("PurviewEstimateSearchStatisticsOperation.Log.EstimateOperationId", estimateOperation.getId()));
            // The job id is published before the optional wait, so
            // {purview_estimate_statistics_job_id} is set even when waitForCompletion is false.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_estimate_statistics_job_id}", estimateOperation.getId())));

            if (waitForCompletion) {
                // The result is cast back to EstimateOperation; any other runtime type would throw
                // ClassCastException. The statistics below are read from this returned object.
                estimateOperation = (EstimateOperation) waitForOperationToComplete(estimateOperation);

                // Each statistic getter may return null, and each null becomes zero so every log
                // line and parameter gets a value; for example, a null indexed item count is
                // published as "0".
                String indexedItemCount = estimateOperation.getIndexedItemCount() == null ? "0" : String.valueOf(estimateOperation.getIndexedItemCount());
                // Sizes are kept as long so the log can show them through
                // FormattingUtils.sizeToDisplaySize while the parameters get the plain number; for
                // example, a size of 2048 is published as "2048".
                long indexedItemSize = estimateOperation.getIndexedItemsSize() == null ? 0L : estimateOperation.getIndexedItemsSize().longValue();
                String unIndexedItemCount = estimateOperation.getUnindexedItemCount() == null ? "0" : String.valueOf(estimateOperation.getUnindexedItemCount());
                long unIndexedItemSize = estimateOperation.getUnindexedItemsSize() == null ? 0L : estimateOperation.getUnindexedItemsSize().longValue();
                String mailboxCount = estimateOperation.getMailboxCount() == null ? "0" : String.valueOf(estimateOperation.getMailboxCount());
                String siteCount = estimateOperation.getSiteCount() == null ? "0" : String.valueOf(estimateOperation.getSiteCount());

                addExecutionLog(iu.getFormattedString("PurviewEstimateSearchStatisticsOperation.Log.IndexedItemCount", indexedItemCount));
                addExecutionLog(iu.getFormattedString("PurviewEstimateSearchStatisticsOperation.Log.IndexedItemSize", FormattingUtils.sizeToDisplaySize(indexedItemSize)));
                addExecutionLog(iu.getFormattedString("PurviewEstimateSearchStatisticsOperation.Log.UnIndexedItemCount", unIndexedItemCount));
                addExecutionLog(iu.getFormattedString("PurviewEstimateSearchStatisticsOperation.Log.UnIndexedItemSize", FormattingUtils.sizeToDisplaySize(unIndexedItemSize)));
                addExecutionLog(iu.getFormattedString("PurviewEstimateSearchStatisticsOperation.Log.MailBoxCount", mailboxCount));
                addExecutionLog(iu.getFormattedString("PurviewEstimateSearchStatisticsOperation.Log.SiteCount", siteCount));

                // These six parameters are set only on the waiting path, after the final
                // statistics are known.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_estimate_statistics_indexed_item_count}", indexedItemCount)));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_estimate_statistics_indexed_item_size}", String.valueOf(indexedItemSize))));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_estimate_statistics_unindexed_item_count}", unIndexedItemCount)));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_estimate_statistics_unindexed_item_size}", String.valueOf(unIndexedItemSize))));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_estimate_statistics_mailbox_count}", mailboxCount)));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_estimate_statistics_site_count}", siteCount)));
            }
        });
    }

}
