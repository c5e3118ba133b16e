/*
 * Runs the non-custodial data source hold removal inside the task passed to
 * runStartTriggeredThread, after initialize(). For ALL_CASE the Purview client removes the hold
 * from every such source of the case. Otherwise the case's current sources are fetched and the
 * selection is matched against them, either by data-source value from a file or by id from JSON;
 * unmatched entries are counted and logged, and removal is submitted only for matches. The job id
 * is then published as a built-in parameter and, if requested, the task waits for the job while
 * updating stageName and percentageComplete.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;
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

public class PurviewRemoveHoldFromNonCustodialDataSourcesOperationImplementation extends PurviewRemoveHoldFromNonCustodialDataSourcesOperation
{
	@Override
	public void startTriggered()
	{
		runStartTriggeredThread(() ->
		{
			initialize();

			stageName = iu.getString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Stage.PreparingNonCustodialDataSources");
			percentageComplete = 0;

			HoldOperation removeHoldOperation;

			if (inputType == DataSourceInputType.ALL_CASE)
			{
				// A null id set asks for removal from all non-custodial data sources of the case.
				removeHoldOperation = purviewRestClient.removeHoldFromNonCustodialDataSources(purviewCaseId, null);
				addExecutionLog(iu.getString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Log.RemovedHoldFromAllNonCustodialDataSources"));
			}
			else
			{
				List<NonCustodialDataSource> caseNonCustodialDataSources = purviewRestClient.getNonCustodialDataSources(purviewCaseId);

				Set<String> nonCustodialDataSourceIds = new HashSet<>();

				int nonCustodialDataSourcesNotFoundCount;

				switch (inputType)
				{
					case FILE:
					{
						// File values are used as read, with no lower-casing, so unlike custodian
						// emails this match is case-sensitive.
						var nonCustodialDataSourceValues = readNonCustodialDataSourcesFile(nonCustodialDataSourcesFileLocation)
								.stream()
								.map(NonCustodialDataSourceSubmission::getValue)
								.collect(Collectors.toSet());

						for (NonCustodialDataSource nonCustodialDataSource : caseNonCustodialDataSources)
						{
							String dataSourceValue = null;

							if (nonCustodialDataSource.getDataSource() != null)
								dataSourceValue = nonCustodialDataSource.getDataSource().getDataSourceValue();

							// A case source without a data-source object or value can never match
							// a file row.
							if (dataSourceValue != null)
							{
								// Only the case-side value is trimmed here.
								dataSourceValue = dataSourceValue.trim();

								// remove ensures each file value matches at most one case source,
								// leaving only unmatched values in the set.
								if (nonCustodialDataSourceValues.remove(dataSourceValue))
									nonCustodialDataSourceIds.add(nonCustodialDataSource.getId());
							}
						}

						// Example: file values v1, v2, v3 and case sources holding v1 and v3 leave
						// v2 behind, so one source is reported as not found.
						nonCustodialDataSourcesNotFoundCount = nonCustodialDataSourceValues.size();
						break;
					}
					case IDS_JSON:
					{
						// The field is overwritten with its evaluated form, so parameter
						// references are resolved before parsing.
						nonCustodialDataSourceIdsJson = executionContext.evalParameters(nonCustodialDataSourceIdsJson, this);
						// Adding to a set drops duplicate ids, so a repeated id is counted only
						// once.
						nonCustodialDataSourceIds.addAll((Collection<String>) SerializationUtils.fromJson(nonCustodialDataSourceIdsJson));

						var nonCustodialDataSourceIdsSize = nonCustodialDataSourceIds.size();

						var caseNonCustodialDataSourceIds = caseNonCustodialDataSources.stream().map(MicrosoftGraphObject::getId).collect(Collectors.toSet());
						nonCustodialDataSourceIds.retainAll(caseNonCustodialDataSourceIds);

						// Example: JSON ["a","b","c"] with case ids a and c leaves two after
						// retainAll, giving a not-found count of 3 - 2 = 1.
						nonCustodialDataSourcesNotFoundCount = nonCustodialDataSourceIdsSize - nonCustodialDataSourceIds.size();
						break;
					}
					default:
						throw new IllegalArgumentException("Data source input type not supported");
				}

				if (nonCustodialDataSourcesNotFoundCount > 0)
					addExecutionLog(iu.getNumeralString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Log.NonCustodialDataSourcesNotFound", nonCustodialDataSourcesNotFoundCount));

				// An empty selection ends the run with a warning, before any job is submitted or
				// any job id published.
				if (nonCustodialDataSourceIds.isEmpty())
				{
					addWarning(iu.getString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Log.NoNonCustodialDataSources"));
					return;
				}

				removeHoldOperation = purviewRestClient.removeHoldFromNonCustodialDataSources(purviewCaseId, nonCustodialDataSourceIds);
				addExecutionLog(iu.getNumeralString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Log.RemovedHoldFromNonCustodialDataSources", nonCustodialDataSourceIds.size()));
			}

			stageName = iu.getString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Stage.RemovingHold");
			percentageComplete = 0.2;

			// If the client returns no operation, only a log entry is written; no job id is
			// published and nothing is awaited.
			if (removeHoldOperation != null)
			{
				addExecutionLog(iu.getFormattedString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Log.HoldOperationId", removeHoldOperation.getId()));
				// Published under {purview_remove_hold_to_non_custodial_data_sources_job_id} so
				// later steps can refer to this job.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_remove_hold_to_non_custodial_data_sources_job_id}", removeHoldOperation.getId())));

				// Checked after publishing, so a stop request still leaves the job id available.
				if (stopRequested) throw new WorkflowExecutionStopRequested();

				if (waitForCompletion)
					waitForOperationToComplete(removeHoldOperation);
			}
			else
			{
				addExecutionLog(iu.getString("PurviewRemoveHoldFromNonCustodialDataSourcesOperation.Log.HoldOperationNotCreated"));
			}
		});
	}
}
