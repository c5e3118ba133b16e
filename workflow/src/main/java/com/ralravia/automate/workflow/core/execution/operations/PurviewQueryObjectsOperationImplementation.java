/*
 * Queries a Purview case for its custodians, each custodian's data sources and the case's
 * non-custodial data sources, and stores each result as JSON in a built-in parameter for later
 * operations. The work runs on a separate thread in three stages in a fixed order. stageId is
 * moved forward before each stage whether or not that stage's flag is set, and
 * getPercentageComplete reads progress from stageId and stageCount as that thread writes them.
 * Stage 0 fetches the custodian list when either custodians or custodialDataSources is set,
 * because stage 1 walks the same list. Stage 1 spreads its per-custodian calls over parallel
 * partitions.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.purview.Custodian;
import com.ralravia.automate.utils.models.internal.purview.DataSource;
import com.ralravia.automate.utils.models.internal.purview.NonCustodialDataSource;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.RangePartitioner;

public class PurviewQueryObjectsOperationImplementation extends PurviewQueryObjectsOperation {

    /**
     * Logs under the declaring operation class rather than this implementation class, so entries
     * from both share one logger name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewQueryObjectsOperation.class);

    /**
     * This method initializes the operation and starts a new thread for processing
     * the logic defined in the lambda function.
     */
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            // Number of stages this operation has
            stageCount = 3;

            initialize();

            // Stays null unless stage 0 queries custodians; both later uses sit behind flags that
            // make that query run first.
            List<Custodian> caseCustodians = null;

            // QUERY COMPLETE LIST OF CUSTODIANS
            stageId = 0;

            // The list is fetched when either flag is set, because stage 1 iterates it even when
            // the custodians parameter itself is not requested.
            if (custodians || custodialDataSources) {
                LOGGER.info("Getting case custodians");
                stageName = iu.getString("PurviewQueryObjectsOperation.Stage.QueryingCustodians");

                caseCustodians = purviewRestClient.getCustodians(purviewCaseId);

                addExecutionLog(iu.getNumeralFormattedString("PurviewQueryObjectsOperation.Log.FoundCustodians", caseCustodians.size()));
            }

            // Keyed by custodian id, so a later custodian with the same id replaces an earlier
            // one; five custodians with two sharing an id give four entries, while the log above
            // reports five.
            if (custodians) {// Populate the parameter with the map of Custodian Id : Custodian object
                Map<String, Custodian> custodianMap = new HashMap<>();

                for (Custodian custodian : caseCustodians) {
                    custodianMap.put(custodian.getId(), custodian);
                }

                executionContext.getExecutionBuiltInParameters()
                        .put(trackParameter(new StaticParameter("{purview_custodians}", SerializationUtils.toJson(custodianMap))));
            }

            // QUERY COMPLETE LIST OF CUSTODIAL DATA SOURCES
            stageId = 1;

            if (custodialDataSources) {
                LOGGER.info("Getting case custodial data sources");
                stageName = iu.getString("PurviewQueryObjectsOperation.Stage.QueryingCustodialDataSources");

                // Populate the parameter with the map of Custodian Id : Map of all custodian
                // data sources Data Source Id/Data Source Value : Data Source object
                Map<String, Map<String, DataSource>> custodialDataSourcesMap = new ConcurrentHashMap<>();
                AtomicLong dataSourcesCount = new AtomicLong();

                Parallel.forEachPartitioned(
                        new RangePartitioner<>(caseCustodians, parallelThreads),
                        partition -> {
                            // Checked before each custodian, so a stop request ends a partition
                            // early and the custodians it had not reached are missing from the
                            // published map.
                            while (partition.hasNext() && !stopRequested) {
                                Custodian custodian = partition.next();
                                LOGGER.info("Getting data sources for custodian: " + custodian.getEmail());
                                Map<String, DataSource> dataSources = new ConcurrentHashMap<>();
                                // The custodian's map is registered before its data sources are
                                // fetched, so a failed fetch still leaves an entry for that
                                // custodian, which is empty or holds whatever was stored before
                                // the failure.
                                custodialDataSourcesMap.put(custodian.getId(), dataSources);

                                try {

                                    for (DataSource dataSource : purviewRestClient
                                            .getAllDataSourcesForCustodian(purviewCaseId, custodian.getId())) {
                                        // The data source id is preferred as the key, with the
                                        // data source value as the fallback; a source with a null
                                        // id is stored under its value, and a source with neither
                                        // is dropped.
                                        String key = dataSource.getId();
                                        if (key == null) {
                                            key = dataSource.getDataSourceValue();
                                        }

                                        if (key != null) {
                                            dataSources.put(key, dataSource);
                                        }
                                    }

                                } catch (Exception e) {
                                    // Any exception for one custodian is logged and swallowed, and
                                    // that partition goes on with its next custodian.
                                    LOGGER.error("Error getting data sources for custodian: " + custodian.getEmail(), e);
                                }

                                // Adds the number of stored entries, not the number returned, so
                                // dropped sources and sources that share a key are not counted
                                // twice; the AtomicLong keeps concurrent partitions from losing
                                // updates.
                                dataSourcesCount.addAndGet(dataSources.size());
                            }
                        },
                        AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor()
                );

                addExecutionLog(iu.getNumeralFormattedString("PurviewQueryObjectsOperation.Log.FoundCustodialDataSources", dataSourcesCount.get()));

                // The published value maps each custodian id to a map of data source key to data
                // source.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(
                        new StaticParameter(
                                "{purview_custodial_data_sources}",
                                SerializationUtils.toJson(custodialDataSourcesMap))));
            }

            // QUERY COMPLETE LIST OF NON-CUSTODIAL DATA SOURCES
            stageId = 2;

            if (nonCustodialDataSources) {
                LOGGER.info("Getting case non-custodial data sources");
                stageName = iu.getString("PurviewQueryObjectsOperation.Stage.QueryingNonCustodialDataSources");

                // Populate the parameter with the map of Non Custodial Data Source Id : Non Custodial Data Source Object
                Map<String, NonCustodialDataSource> nonCustodialDataSourcesMap = new ConcurrentHashMap<>();

                for (NonCustodialDataSource nonCustodialDataSource : purviewRestClient.getNonCustodialDataSources(purviewCaseId)) {
                    // Sources without an id are skipped and a repeated id keeps the last source,
                    // so the logged count is the number of stored entries.
                    String key = nonCustodialDataSource.getId();

                    if (key != null) {
                        nonCustodialDataSourcesMap.put(key, nonCustodialDataSource);
                    }
                }

                addExecutionLog(iu.getNumeralFormattedString("PurviewQueryObjectsOperation.Log.FoundNonCustodialDataSources", nonCustodialDataSourcesMap.size()));

                executionContext.getExecutionBuiltInParameters().put(trackParameter(
                        new StaticParameter(
                                "{purview_non_custodial_data_sources}",
                                SerializationUtils.toJson(nonCustodialDataSourcesMap))));
            }
        });
    }

    /**
     * This method calculates and returns the percentage of execution completed
     * with respect to the number of stages.
     *
     * @return The calculated percentage of execution completed.
     */
    @Override
    protected double getPercentageComplete() {
        // Progress is the fraction of stages reached; for example stageId 2 and stageCount 3 give
        // 0.6667, and because both fields are doubles the division does not truncate to 0. Until
        // the run sets stageCount it is 0, and the value here stays 0.
        double percentageComplete = 0;
        if (stageCount > 0) {
            percentageComplete = stageId / stageCount;
        }

        // Keeps an unfinished run below 1; with the stage values set here the ratio reaches at
        // most 2 of 3, or 0.6667.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        // A started run reports at least 0.0001, so stage 0, or the time before stageCount is set,
        // still shows as under way.
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * The current stage index along with the total number of stages defined.
     */
    private transient double stageId, stageCount;

}
