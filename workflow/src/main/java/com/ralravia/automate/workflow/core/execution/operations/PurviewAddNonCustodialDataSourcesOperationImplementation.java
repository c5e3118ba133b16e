/*
 * Runs the non-custodial data source step against a Purview case. It loads submissions from a file
 * or the inline table, indexes the case's existing sources by trimmed value, and purges invalid
 * and duplicate submissions in a single-threaded pass. It then creates the rest in parallel
 * partitions. Counters and two concurrent id sets are shared by the workers; the counts are logged
 * and the ids of both new and already-present sources are appended to two collection parameters.
 * The transient stage fields, set as the run advances, feed both progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.graphapi.Site;
import com.ralravia.automate.utils.models.internal.purview.DataSource;
import com.ralravia.automate.utils.models.internal.purview.DataSourceType;
import com.ralravia.automate.utils.models.internal.purview.NonCustodialDataSource;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.DataLocationType;
import com.ralravia.automate.workflow.core.execution.options.purview.NonCustodialDataSourceSubmission;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.RangePartitioner;

public class PurviewAddNonCustodialDataSourcesOperationImplementation extends PurviewAddNonCustodialDataSourcesOperation {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewAddNonCustodialDataSourcesOperationImplementation.class);

	/**
	 * These fields are progress state: stageId is a fractional offset into stageCount (0 while
	 * preparing, 0.5 while adding), and stageItems/processedItems measure progress inside the
	 * adding stage.
	 */
	private transient String stageName;
	private transient double stageId;
	private transient double stageCount;
	private transient long stageItems;
	/**
	 * It stays null until the adding stage begins; getPercentageComplete treats null as zero
	 * progress.
	 */
	private transient AtomicLong processedItems;

	@Override
	public void startTriggered() {
		// The stage count and offset are set before the background thread starts, so early
		// progress queries see a defined starting point.
		stageCount = 2;
		stageId = 0;

		runStartTriggeredThread(() -> {
			initialize();

			stageName = iu.getString("PurviewAddNonCustodialDataSourcesOperation.Stage.PreparingNoneCustodialDataSources");
			List<NonCustodialDataSourceSubmission> nonCustodialDataSources;
			if (useNonCustodialDataSourcesFile) {
				// The location is resolved against workflow parameters before it is read, and the
				// resolved path replaces the field's value.
				nonCustodialDataSourcesFileLocation = executionContext.evalParameters(nonCustodialDataSourcesFileLocation, this);
				addExecutionLog(iu.getFormattedString(
						"PurviewAddNonCustodialDataSourcesOperation.Log.NonCustodialDataSourcesFile",
						nonCustodialDataSourcesFileLocation));

				nonCustodialDataSources = readNonCustodialDataSourcesFile(nonCustodialDataSourcesFileLocation);
			} else {
				nonCustodialDataSources = this.nonCustodialDataSources;
			}

			// An empty list ends the run with a warning, before any request to the case.
			if (nonCustodialDataSources.isEmpty()) {
				addWarning(iu.getString("PurviewAddNonCustodialDataSourcesOperation.Log.NoNonCustodialDataSources"));
				return;
			}

			// Sources are keyed by trimmed value so that lookups with trimmed submissions match.
			// Entries with no data source or no value are skipped and can never match. A
			// ConcurrentHashMap is needed because the parallel workers read and write it.
			final Map<String, NonCustodialDataSource> existingNonCustodialDataSources = new ConcurrentHashMap<>();
			for (NonCustodialDataSource nonCustodialDataSource: purviewRestClient.getNonCustodialDataSources(purviewCaseId)) {
				DataSource dataSource = nonCustodialDataSource.getDataSource();
				if (dataSource != null) {
					String value = dataSource.getDataSourceValue();
					if (value != null) {
						existingNonCustodialDataSources.put(value.trim(), nonCustodialDataSource);
					}
				}
			}

			// A stop request is honoured here, between fetching existing sources and starting to
			// add.
			if (stopRequested) {
				throw new WorkflowExecutionStopRequested();
			}

			stageId = 0.5;
			stageName = iu.getString("PurviewAddNonCustodialDataSourcesOperation.Stage.AddingNonCustodialDataSources");
			stageItems = nonCustodialDataSources.size();
			processedItems = new AtomicLong();

			final AtomicLong dataSourcesAddedCount = new AtomicLong();
			final AtomicLong dataSourcesExistCount = new AtomicLong();
			final AtomicLong dataSourcesInvalidCount = new AtomicLong();
			final AtomicLong failedToAddDataSourcesCount = new AtomicLong();
			final Set<String> scopeNonCustodialDataSourceIds = ConcurrentHashMap.newKeySet();
			final Set<String> scopeNonCustodialDataSourceODataIds = ConcurrentHashMap.newKeySet();

			// A plain HashSet is enough because the purge loop below runs on one thread.
			final Set<String> existingDataSourceValues = new HashSet<>();

			// Purge invalid and duplicate entries
			Iterator<NonCustodialDataSourceSubmission> nonCustodialDataSourceIterator = nonCustodialDataSources.iterator();
			// i is the 1-based position in the submission list and counts removed entries too, so
			// warnings name the row as submitted.
			int i = 0;
			while (nonCustodialDataSourceIterator.hasNext()) {
				NonCustodialDataSourceSubmission nonCustodialDataSource = nonCustodialDataSourceIterator.next();
				i++;

				DataLocationType dataLocationType = nonCustodialDataSource.getType();
				String value = nonCustodialDataSource.getValue();

				boolean invalid = false;
				boolean exists = false;
				// The type and value checks are not chained with else, so a row lacking both gets
				// two warnings but is counted once as invalid.
				if (dataLocationType == null) {
					addWarning(iu.getFormattedString(
							"PurviewAddNonCustodialDataSourcesOperation.Warning.InvalidNonCustodialDataSourceType",
							i));
					invalid = true;
				} if (value == null || value.trim().isEmpty()) {
					addWarning(iu.getFormattedString(
							"PurviewAddNonCustodialDataSourcesOperation.Warning.InvalidNonCustodialDataSourceValue",
							i));
					invalid = true;
				} if (invalid) {
					dataSourcesInvalidCount.getAndIncrement();
				} else if (!existingDataSourceValues.add(value.trim())) {
					exists = true;
				}
				if (exists) {
					dataSourcesExistCount.getAndIncrement();
				}
				if (invalid || exists) {
					nonCustodialDataSourceIterator.remove();
				}
			}

			// Only unique, valid submissions remain here. The list is split into parallelThreads
			// ranges that run on an adaptive pool, and the call returns after all partitions
			// finish, which the summary below relies on.
			Parallel.forEachPartitioned(new RangePartitioner<>(nonCustodialDataSources, parallelThreads), partitionIterator -> {
				while (partitionIterator.hasNext()) {
					NonCustodialDataSourceSubmission nonCustodialDataSourceSubmission = partitionIterator.next();

					String value = nonCustodialDataSourceSubmission.getValue();
					try {
						// Trimming makes the lookup match the keys built from the case's existing
						// sources.
						value = value.trim();

						NonCustodialDataSource existingNonCustodialDataSource = existingNonCustodialDataSources.get(value);

						// A source already in the case is counted as existing, together with
						// duplicates from the purge. Its ids are still added to the scope sets, so
						// the output parameters cover it.
						if (existingNonCustodialDataSource != null) {
							dataSourcesExistCount.getAndIncrement();
							scopeNonCustodialDataSourceODataIds.add(existingNonCustodialDataSource.getODataId());
							scopeNonCustodialDataSourceIds.add(existingNonCustodialDataSource.getId());
							processedItems.getAndIncrement();
							continue;
						}

						// EXCHANGE_LOCATION becomes a USER source addressed by email, and
						// SHAREPOINT_SITE becomes a SITE source addressed by web URL.
						switch (nonCustodialDataSourceSubmission.getType()) {
							case EXCHANGE_LOCATION: {
								DataSource exchangeSource = new DataSource();
								exchangeSource.setSourceType(DataSourceType.USER);
								exchangeSource.setEmail(value);

								NonCustodialDataSource nonCustodialUserSource = new NonCustodialDataSource();
								nonCustodialUserSource.setDataSource(exchangeSource);

								// The object returned by the client replaces the local one, so the
								// ids below come from the created record.
								nonCustodialUserSource = purviewRestClient.createNonCustodialDataSource(purviewCaseId, nonCustodialUserSource);

								existingNonCustodialDataSources.put(value, nonCustodialUserSource);
								scopeNonCustodialDataSourceODataIds.add(nonCustodialUserSource.getODataId());
								scopeNonCustodialDataSourceIds.add(nonCustodialUserSource.getId());

								break;
							}
							case SHAREPOINT_SITE: {
								Site site = new Site();
								site.setWebUrl(value);

								DataSource siteSource = new DataSource();
								siteSource.setSourceType(DataSourceType.SITE);
								siteSource.setSite(site);

								NonCustodialDataSource nonCustodialSiteSource = new NonCustodialDataSource();
								nonCustodialSiteSource.setDataSource(siteSource);

								nonCustodialSiteSource = purviewRestClient.createNonCustodialDataSource(purviewCaseId, nonCustodialSiteSource);

								existingNonCustodialDataSources.put(value, nonCustodialSiteSource);
								scopeNonCustodialDataSourceODataIds.add(nonCustodialSiteSource.getODataId());
								scopeNonCustodialDataSourceIds.add(nonCustodialSiteSource.getId());

								break;
							}
						}

						dataSourcesAddedCount.getAndIncrement();
					} catch (Exception e) {
						addWarning(iu.getFormattedString(
								"PurviewAddNonCustodialDataSourcesOperation.Warning.CannotProcessNonCustodialDataSource",
								value,
								ExceptionUtils.getExceptionPrintableMessage(e)));
						failedToAddDataSourcesCount.getAndIncrement();
					}
					// This runs after both success and failure, so failed rows still advance
					// progress; rows that already exist increment it before continue.
					processedItems.getAndIncrement();
				}
			}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

			// The added count is always logged; the other three counts are logged only when they
			// are non-zero.
			addExecutionLog(iu.getNumeralString(
					"PurviewAddNonCustodialDataSourcesOperation.Log.AddedNonCustodialDataSources",
					dataSourcesAddedCount.get()));

			if (dataSourcesExistCount.get() > 0) {
				addExecutionLog(iu.getNumeralString(
						"PurviewAddNonCustodialDataSourcesOperation.Log.SkippedExistingNonCustodialDataSources",
						dataSourcesExistCount.get()));
			}
			if (dataSourcesInvalidCount.get() > 0) {
				addExecutionLog(iu.getNumeralString(
						"PurviewAddNonCustodialDataSourcesOperation.Log.SkippedInvalidNonCustodialDataSources",
						dataSourcesInvalidCount.get()));
			}
			if (failedToAddDataSourcesCount.get() > 0) {
				addExecutionLog(iu.getNumeralString(
						"PurviewAddNonCustodialDataSourcesOperation.Log.FailedToAddNonCustodialDataSources",
						failedToAddDataSourcesCount.get()));
			}

			// The ids are appended rather than overwritten, and their order is that of concurrent
			// sets, which is not defined.
			concatenateToCollectionJson(
					"{purview_non_custodial_data_source_odata_ids}",
					scopeNonCustodialDataSourceODataIds);
			concatenateToCollectionJson(
					"{purview_non_custodial_data_source_ids}",
					scopeNonCustodialDataSourceIds);
		});
	}

	// (stage offset + progress within the current stage) / total stage count
	@Override
	protected double getPercentageComplete() {
		// Worked example: with 10 items and 4 processed, 0.4 × 1.5 = 0.6, plus offset 0.5 gives
		// 1.1, divided by 2 gives 0.55. When all are done, (1.5 + 0.5) / 2 = 1.
		double stageProgress = 0;
		if (processedItems != null && stageItems > 0) {
			stageProgress = ((double) processedItems.get()) / stageItems;
		}
		stageProgress *= 1.5;  // the adding stage spans 1.5 of the stage units
		double percentageComplete = 0;
		if (stageCount > 0) {
			percentageComplete = (stageProgress + stageId) / stageCount;
		}
		// The result is capped at 0.9999 until finished, so 100% never shows early, and raised to
		// 0.0001 once started, so a running step never shows 0%.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		// A NaN value leaves out the percent part, so the text may begin directly with the stage
		// name.
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}
		if (stageName != null && !stageName.isEmpty()) {
			result = result + " / " + stageName;
		}
		// An item count appears only once the adding stage has set stageItems, giving for example
		// "55.00% / stage / n items".
		if (stageItems > 0) {
			if (!result.isEmpty()) {
				result = result + " / ";
			}
			result = result + iu.getNumeralString(
					"PurviewAddNonCustodialDataSourcesOperation.Progress.ItemsProcessed",
					processedItems.get());
		}
		return result;
	}

}
