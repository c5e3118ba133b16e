/*
 * Releases a chosen set of non-custodial data sources from a Purview case and publishes the ids it
 * worked on. It first maps every case source's id to its data source value. It then narrows that
 * map by the chosen input: a JSON id list, values read from a file, or no narrowing for the whole
 * case. Each remaining source is then released one at a time. Failed releases become warnings and
 * are counted, and a stop request ends the run between releases.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.purview.NonCustodialDataSource;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;
import com.ralravia.automate.workflow.core.execution.options.purview.NonCustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PurviewReleaseNonCustodialDataSourcesOperationImplementation
        extends PurviewReleaseNonCustodialDataSourcesOperation {

    /**
     * Uses the declaring operation class's logger name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils
            .getLogger(PurviewReleaseNonCustodialDataSourcesOperation.class);

    /**
     * This method initializes the operation and starts a new thread for processing
     * the logic defined in the lambda function.
     */
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            stageName = iu.getString(
                    "PurviewReleaseNonCustodialDataSourcesOperation.Stage.PreparingNonCustodialDataSources");
            // Progress is set by hand: 0.1 while preparing and 0.3 once releasing starts; it is
            // not raised after that in this run.
            percentageComplete = 0.1;

            // Maps source id to its nested data source value; sources with no nested data source
            // or no value are left out, so they cannot be selected or released here.
            Map<String, String> nonCustodialDataSourceIdToValue = new HashMap<>();

            for (NonCustodialDataSource nonCustodialDataSource : purviewRestClient
                    .getNonCustodialDataSources(purviewCaseId)) {
                if (nonCustodialDataSource.getDataSource() != null) {
                    String value = nonCustodialDataSource.getDataSource().getDataSourceValue();

                    if (value != null) {
                        nonCustodialDataSourceIdToValue.put(nonCustodialDataSource.getId(), value);
                    }
                }
            }

            int nonCustodialDataSourcesNotFound = 0;

            // ALL_CASE matches none of these branches, keeps every mapped source and leaves the
            // not-found count at 0.
            if (inputType == DataSourceInputType.IDS_JSON) {
                nonCustodialDataSourceIdsJson = executionContext.evalParameters(nonCustodialDataSourceIdsJson,
                        this);

                // The evaluated text must deserialize to a collection or the cast fails; repeated
                // ids collapse into one entry.
                Set<String> nonCustodialDataSourceIds = new HashSet<>((Collection) SerializationUtils.fromJson(nonCustodialDataSourceIdsJson));

                nonCustodialDataSourceIdToValue.keySet().retainAll(nonCustodialDataSourceIds);

                // For example, ids a, b and c where only a is in the map give 3 - 1, a not-found
                // count of 2.
                nonCustodialDataSourcesNotFound = nonCustodialDataSourceIds.size() - nonCustodialDataSourceIdToValue.size();
            } else if (inputType == DataSourceInputType.FILE) {
                nonCustodialDataSourcesFileLocation = executionContext
                        .evalParameters(nonCustodialDataSourcesFileLocation, this);

                addExecutionLog(iu.getFormattedString(
                        "PurviewReleaseNonCustodialDataSourcesOperation.Log.nonCustodialDataSourcesFileLocation",
                        nonCustodialDataSourcesFileLocation));

                // File values are compared exactly, with no case folding or trimming.
                Set<String> nonCustodialDataSourceValues = readNonCustodialDataSourcesFile(
                        nonCustodialDataSourcesFileLocation)
                        .stream()
                        .map(NonCustodialDataSourceSubmission::getValue)
                        .collect(Collectors.toSet());

                // Filtering by value keeps every id whose value appears in the file, so two ids
                // sharing one value both stay; one file value that matches two sources gives 1 - 2
                // = -1, which the check below does not log.
                nonCustodialDataSourceIdToValue.values().retainAll(nonCustodialDataSourceValues);

                nonCustodialDataSourcesNotFound = nonCustodialDataSourceValues.size()
                        - nonCustodialDataSourceIdToValue.size();
            } else if (inputType == null) {
                throw new PurviewOperationException("DataSourceInputType cannot be null");
            }

            // With nothing to release, the run ends here, before the not-found message and without
            // publishing the output parameter.
            if (nonCustodialDataSourceIdToValue.isEmpty()) {
                LOGGER.info("List of non-custodial data sources is empty");

                return;
            }

            if (nonCustodialDataSourcesNotFound > 0) {
                addExecutionLog(iu.getNumeralString(
                        "PurviewReleaseNonCustodialDataSourcesOperation.Log.CouldNotFindCustodians",
                        nonCustodialDataSourcesNotFound));
            }

            stageName = iu.getString(
                    "PurviewReleaseNonCustodialDataSourcesOperation.Stage.ReleasingNonCustodialDataSources");
            percentageComplete = 0.3;

            int failedToReleaseNonCustodialDataSourcesCount = 0;

            // Iterates HashMap keys, so the release order does not follow the input order.
            for (String nonCustodialDataSourceId : nonCustodialDataSourceIdToValue.keySet()) {
                // Checked before each release; a stop leaves later sources unreleased and skips
                // the summary logs and the output parameter.
                if (stopRequested) {
                    throw new WorkflowExecutionStopRequested();
                }

                try {
                    purviewRestClient.releaseNonCustodialDataSource(purviewCaseId, nonCustodialDataSourceId);
                } catch (IOException e) {
                    // Only IOException is caught; the warning names the source by its value, and
                    // the loop goes on to the next source, while other exceptions end the run.
                    addWarning(iu.getFormattedString(
                            "PurviewReleaseNonCustodialDataSourcesOperation.Warning.CannotProcessNonCustodialDataSource",
                            nonCustodialDataSourceIdToValue.get(nonCustodialDataSourceId),
                            ExceptionUtils.getExceptionPrintableMessage(e)));

                    failedToReleaseNonCustodialDataSourcesCount++;
                }
            }

            // The count is the whole selection, including failed releases, which are counted
            // separately below.
            addExecutionLog(iu.getNumeralString(
                    "PurviewReleaseNonCustodialDataSourcesOperation.Log.ReleasedNonCustodialDataSources",
                    nonCustodialDataSourceIdToValue.size()));

            if (failedToReleaseNonCustodialDataSourcesCount > 0) {
                addExecutionLog(iu.getNumeralString(
                        "PurviewReleaseNonCustodialDataSourcesOperation.Log.FailedToReleaseNonCustodialDataSources",
                        failedToReleaseNonCustodialDataSourcesCount));
            }

            // The published ids include sources whose release call failed.
            executionContext.getExecutionBuiltInParameters()
                    .put(trackParameter(new StaticParameter("{purview_released_non_custodial_data_source_ids}",
                            SerializationUtils.toJson(nonCustodialDataSourceIdToValue.keySet()))));
        });
    }

}
