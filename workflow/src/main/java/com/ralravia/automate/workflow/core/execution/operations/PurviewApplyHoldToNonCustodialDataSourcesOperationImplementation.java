/*
 * Applies a hold to non-custodial data sources on a background thread. It resolves the chosen
 * input against the sources already in the Purview case, submits one hold request, publishes the
 * job id as a built-in parameter and optionally waits. ALL_CASE sends null ids. FILE matches
 * submitted values against each source's data source value. IDS_JSON keeps only parsed ids the
 * case contains. A count of unmatched inputs is logged, and an empty match ends the run with a
 * warning before any hold request.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.purview.NonCustodialDataSource;
import com.ralravia.automate.utils.models.internal.purview.operations.HoldOperation;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;
import com.ralravia.automate.workflow.core.execution.options.purview.NonCustodialDataSourceSubmission;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PurviewApplyHoldToNonCustodialDataSourcesOperationImplementation extends PurviewApplyHoldToNonCustodialDataSourcesOperation {
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            // initialize() runs before purviewRestClient and purviewCaseId are used below.
            initialize();

            stageName =  iu.getString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Stage.PreparingNonCustodialDataSources");
            percentageComplete = 0;

            HoldOperation applyHoldOperation;

            if (inputType == DataSourceInputType.ALL_CASE) {
                // A null id set stands for all non-custodial data sources in the case. No sources
                // are fetched and no not-found count is produced here.
                applyHoldOperation = purviewRestClient.applyHoldToNonCustodialDataSources(purviewCaseId, null);
                addExecutionLog(iu.getString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Log.AppliedHoldToAllNonCustodialDataSources"));
            } else {
                // The case's sources are fetched once and used as the lookup for both FILE and
                // IDS_JSON.
                List<NonCustodialDataSource> caseNonCustodialDataSources = purviewRestClient.getNonCustodialDataSources(purviewCaseId);
                Set<String> nonCustodialDataSourceIds = new HashSet<>();
                int nonCustodialDataSourcesNotFoundCount;

                switch (inputType) {
                    case FILE:
                        // Submitted values are collected as they are read, with no trimming or
                        // lower-casing, so matching is exact and case-sensitive. The set removes
                        // only identical duplicates.
                        Set<String> nonCustodialDataSourceValues = this.readNonCustodialDataSourcesFile(nonCustodialDataSourcesFileLocation)
                                .stream()
                                .map(NonCustodialDataSourceSubmission::getValue)
                                .collect(Collectors.toSet());

                        for (var nonCustodialDataSource : caseNonCustodialDataSources) {
                            String dataSourceValue = null;

                            // A source with no data source object or no value is skipped and can
                            // never be matched.
                            if (nonCustodialDataSource.getDataSource() != null) {
                                dataSourceValue = nonCustodialDataSource.getDataSource().getDataSourceValue();
                            }

                            if (dataSourceValue != null) {
                                // Only the case-side value is trimmed here, because the submitted
                                // values were taken unchanged.
                                dataSourceValue = dataSourceValue.trim();

                                // remove consumes each submitted value on its first match, so the
                                // set ends up holding only unmatched values. For example, values
                                // {m, n, p} with case sources whose values are m and p give two
                                // ids and a not-found count of 1 (n). A later source with an
                                // already consumed value is not added.
                                if (nonCustodialDataSourceValues.remove(dataSourceValue)) {
                                    nonCustodialDataSourceIds.add(nonCustodialDataSource.getId());
                                }
                            }
                        }

                        nonCustodialDataSourcesNotFoundCount = nonCustodialDataSourceValues.size();
                        break;
                    case IDS_JSON:
                        // The placeholder is replaced by its resolved text in the field itself for
                        // the rest of the run.
                        nonCustodialDataSourceIdsJson = executionContext.evalParameters(nonCustodialDataSourceIdsJson, this);

                        // The cast treats the parsed JSON as a collection of strings, and the set
                        // drops repeated ids.
                        nonCustodialDataSourceIds.addAll((Collection<String>) SerializationUtils.fromJson(nonCustodialDataSourceIdsJson));

                        // The size is captured after duplicates are removed and before filtering
                        // to the case. For example, ["a","b","b","c"] with only a in the case
                        // gives size 3, then 1 after retainAll, so 2 are not found.
                        int nonCustodialDataSourceIdsSize = nonCustodialDataSourceIds.size();

                        Set<String> caseNonCustodialDataSourceIds = caseNonCustodialDataSources.stream()
                                .map(NonCustodialDataSource::getId)
                                .collect(Collectors.toSet());

                        nonCustodialDataSourceIds.retainAll(caseNonCustodialDataSourceIds);

                        nonCustodialDataSourcesNotFoundCount = nonCustodialDataSourceIdsSize - nonCustodialDataSourceIds.size();
                        break;
                    default:
                        // Only input types other than FILE and IDS_JSON reach this, because
                        // ALL_CASE never enters the switch.
                        throw new IllegalArgumentException("Data source input type not supported");
                }

                if (nonCustodialDataSourcesNotFoundCount > 0) {
                    addExecutionLog(iu.getNumeralString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Log.NonCustodialDataSourcesNotFound", nonCustodialDataSourcesNotFoundCount));
                }

                // With no matching sources, a warning is added and the run returns without calling
                // the hold API or publishing a job id.
                if (nonCustodialDataSourceIds.isEmpty()) {
                    addWarning(iu.getString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Log.NoNonCustodialDataSources"));
                    return;
                }

                applyHoldOperation = purviewRestClient.applyHoldToNonCustodialDataSources(purviewCaseId, nonCustodialDataSourceIds);
                addExecutionLog(iu.getNumeralString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Log.AppliedHoldToNonCustodialDataSources", nonCustodialDataSourceIds.size()));
            }

            stageName = iu.getString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Stage.ApplyingHold");
            // Progress moves to 0.2 once the request has been submitted.
            percentageComplete = 0.2;

            if (applyHoldOperation != null) {
                addExecutionLog(iu.getFormattedString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Log.HoldOperationId", applyHoldOperation.getId()));
                // The job id is published under a fixed parameter name that later steps can use.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter(
                        "{purview_apply_hold_to_non_custodial_data_sources_job_id}", applyHoldOperation.getId())));

                // The stop is checked after the job id is recorded and before the optional wait,
                // so a stop leaves the hold submitted.
                if (stopRequested) {
                    throw new WorkflowExecutionStopRequested();
                }

                if (waitForCompletion) {
                    waitForOperationToComplete(applyHoldOperation);
                }
            } else {
                // A null hold operation is logged only, and the step still ends normally.
                addExecutionLog(iu.getString("PurviewApplyHoldToNonCustodialDataSourcesOperation.Log.HoldOperationNotCreated"));
            }
        });
    }
}
