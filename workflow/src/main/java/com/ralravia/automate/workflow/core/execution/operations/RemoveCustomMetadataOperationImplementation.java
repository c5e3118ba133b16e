/*
 * Removes custom metadata fields from every item matched by the evaluated scope query, on a
 * background thread so that startTriggered returns at once. It removes either every "user" field
 * the case lists or only the configured names, through a single bulk annotater. Some configured
 * names are skipped: blank ones, and ones the case does not list when that listing succeeds. The
 * worker thread writes fieldsToRemoveCount, fieldsAttemptedToRemoveCount and stageName, and
 * getPercentageComplete and getPrintablePercentageComplete read them to report progress. Per-item
 * failures arrive through callbacks, are summed in one counter and logged once at the end. Errors
 * are stored in exception and executionState rather than thrown, because the worker thread has no
 * caller to throw to.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.general.ToInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;

public class RemoveCustomMetadataOperationImplementation extends RemoveCustomMetadataOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveCustomMetadataOperation.class);

    /**
     * Denominator for progress, set just before the removal loop: the number of case fields in ALL
     * mode, or the number of configured rows, blank ones included, otherwise.
     */
    private transient int fieldsToRemoveCount;
    /**
     * Counts only fields actually passed to removeCustomMetadata; feeds the final log line, not
     * the progress figure.
     */
    private transient int fieldsRemovedCount;
    /**
     * Progress numerator; in the selected-fields branch it also counts blank and not-found names,
     * so it always reaches fieldsToRemoveCount when the loop completes.
     */
    private transient int fieldsAttemptedToRemoveCount;
    private transient String stageName;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                // The evaluated query replaces scope itself; a ParameterException here lands in
                // the first catch below.
                scope = executionContext.evalParameters(scope, this);

                addExecutionLog(iu.getFormattedString("RemoveCustomMetadataOperation.Log.ScopeQuery", scope));

                // One search feeds every removal, so all fields are removed from the same item
                // set.
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);

                addExecutionLog(iu.getNumeralString("RemoveCustomMetadataOperation.Log.ScopeCount", items.size()));

                addExecutionLog(iu.getFormattedString("RemoveCustomMetadataOperation.Log.CustomMetadataFields", getJoinedCustomMetadataFieldNames(true)));

                stageName = iu.getString("RemoveCustomMetadataOperation.Stage.RemovingCustomMetadataFields");

                // A mutable holder because the callbacks cannot assign a local; it counts failed
                // item events across all fields, so one item failing on two fields adds two.
                AtomicLong failedCount = new AtomicLong();
                final BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

                if (customMetadataFieldsToRemove == ToInclude.ALL) {
                    // Remove all user custom metadata fields that are listed in the case
                    final SortedSet<String> customMetadataFields = new TreeSet<>();
                    final NavigableSet<String> metadataFields = executionContext.nuixCase.getCustomMetadataFields("user");
                    for (String metadataField : metadataFields) {
                        customMetadataFields.add(metadataField);
                    }

                    fieldsToRemoveCount = customMetadataFields.size();

                    for (String customMetadataFieldName : customMetadataFields) {
                        // Stop is honoured only between fields: a removal already running
                        // completes, then trackStopped and return skip the summary logs.
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        bulkAnnotater.removeCustomMetadata(customMetadataFieldName, items, itemEventInfo -> {
                            if (itemEventInfo.getFailure() != null) {
                                failedCount.incrementAndGet();
                            }
                        });

                        fieldsRemovedCount++;

                        // Attempted = Removed
                        fieldsAttemptedToRemoveCount++;
                    }
                } else {
                    // Remove the selected fields; if the case fields can't be listed, remove without checking
                    SortedSet<String> customMetadataFields = new TreeSet<>();

                    try {
                        final NavigableSet<String> metadataFields = executionContext.nuixCase.getCustomMetadataFields("user");
                        for (String metadataField : metadataFields) {
                            customMetadataFields.add(metadataField);
                        }
                    } catch (Throwable t) {
                        LOGGER.warn("Cannot get custom metadata fields", t);
                        // Null marks the field list as unknown, which selects the branch that
                        // removes names without checking them.
                        customMetadataFields = null;
                    }

                    fieldsToRemoveCount = customMetadataFieldNames.size();

                    for (Object[] customMetadataField : customMetadataFieldNames) {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        // The name is the first column of each row and is evaluated per field; a
                        // ParameterException ends the whole operation in ERROR.
                        String customMetadataFieldName = (String) customMetadataField[0];
                        customMetadataFieldName = executionContext.evalParameters(customMetadataFieldName, this);

                        // Blank names are skipped without a warning but still count as attempted.
                        if (customMetadataFieldName.trim().length() > 0) {
                            if (customMetadataFields != null) {
                                // Exact string match against the case's user fields; a name the
                                // case lacks yields a warning and no removal call.
                                if (customMetadataFields.contains(customMetadataFieldName)) {
                                    bulkAnnotater.removeCustomMetadata(customMetadataFieldName, items, itemEventInfo -> {
                                        if (itemEventInfo.getFailure() != null) {
                                            failedCount.incrementAndGet();
                                        }
                                    });

                                    fieldsRemovedCount++;
                                } else {
                                    addWarning(iu.getFormattedString("RemoveCustomMetadataOperation.Warning.CustomMetadataFieldNotFound", customMetadataFieldName));
                                }
                            } else {
                                bulkAnnotater.removeCustomMetadata(customMetadataFieldName, items, itemEventInfo -> {
                                    if (itemEventInfo.getFailure() != null) {
                                        failedCount.incrementAndGet();
                                    }
                                });

                                fieldsRemovedCount++;
                            }
                        }

                        fieldsAttemptedToRemoveCount++;
                    }
                }

                addExecutionLog(iu.getNumeralFormattedString("RemoveCustomMetadataOperation.Log.RemovedCustomMetadataFields", fieldsRemovedCount, iu.getNumeralString("RemoveCustomMetadataOperation.Log.CountedItems", items.size())));

                long failedToRemoveCount = failedCount.get();
                // The failure count is logged only when at least one item event reported a
                // failure.
                if (failedToRemoveCount > 0) {
                    addExecutionLog(iu.getNumeralString("RemoveCustomMetadataOperation.Log.FailedMetadataFields", failedToRemoveCount));
                }

                trackFinished();
            } catch (ParameterException e) {
                // Error evaluating parameter
                LOGGER.error("Error evaluating parameter", e);

                // Recording the exception and ERROR state replaces throwing, since nothing above
                // this thread would receive it.
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Builds the log text of non-blank names joined by "; ", e.g. rows "A", " ", "B" give "A; B";
     * in ALL mode it returns "All" whatever the rows hold. If evaluating a name fails, the error
     * state is recorded and the raw name is still used.
     */
    private String getJoinedCustomMetadataFieldNames(boolean evalParameters) {
        final List<String> names = new ArrayList<>();
        for (Object[] customMetadaFieldName : customMetadataFieldNames) {
            String name = (String) customMetadaFieldName[0];

            if (evalParameters) {
                try {
                    name = executionContext.evalParameters(name, this);
                } catch (ParameterException e) {
                    LOGGER.error("Error evaluating parameter", e);

                    this.exception = e;
                    this.executionState = ExecutionState.ERROR;
                }
            }

            if (name.trim().length() > 0) {
                names.add(name);
            }
        }

        return customMetadataFieldsToRemove == ToInclude.ALL ? "All" : String.join("; ", names);
    }

    @Override
    public String getPrintablePercentageComplete() {
        // The normalized fraction is shown with two decimals, e.g. 0.5 gives "50.00%", followed by
        // the formatted stage name once one is set.
        double percentageComplete = getNormalizedPercentageComplete();
        String result = String.format("%.2f%%", percentageComplete * 100.0);
        if (stageName != null) {
            result += " / " + FormattingUtils.stageToString(stageName);
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;

        if (this.fieldsToRemoveCount > 0) {
            // Example: 3 of 4 rows attempted gives 0.75; with zero fields the value stays 0.0.
            percentageComplete = (double) this.fieldsAttemptedToRemoveCount / this.fieldsToRemoveCount;
        }

        if (executionState != ExecutionState.FINISHED) {
            // Capped below 1 until FINISHED so 100% appears only after trackFinished.
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            // Floored once started, so a running operation with nothing attempted yet shows 0.01%
            // instead of 0.
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }
}
