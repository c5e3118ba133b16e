/*
 * Excludes items in the case one exclusion row at a time, on a separate thread so progress can be
 * polled while it runs. startTriggered evaluates the scope. The worker then may reload the rows
 * from a file, and for each row it evaluates the name and query, searches scope AND query, and
 * excludes the matches under that name. stageId, stageCount and stageName are written by the
 * worker and read by the two progress methods. stopTriggered only sets a flag that the worker
 * checks between rows.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

/**
 * Implementation for the Exclude Items WF operation
 *
 */
public class ExcludeItemsOperationImplementation extends ExcludeItemsOperation {
    /**
     * Logs under the ExcludeItemsOperation class rather than this subclass.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExcludeItemsOperation.class);

    /**
     * Holds two stages per exclusion row, searching and excluding; stageId counts the stages
     * completed out of this total.
     */
    private transient int stageCount;
    private transient int stageId;
    private transient String stageName;
    private transient boolean stopTriggered = false;

    /**
     * Replaces the exclusion rows from the form with the name and query columns read from the
     * file.
     */
    private void loadListFromFile(File f) throws IOException {
        exclusions = FileUtils.loadTwoColumnDetectFormat(f,"exclusions","name","query");
    }

    @Override
    public void startTriggered() throws Exception {
        //We will need to check for expressions in certain
        //of our parameters, allow fields to reference specifics about
        //the scope of evidence WF is running on
        scope = this.executionContext.evalParameters(scope, this);

        // All the work needs to happen on trigger thread
        startTriggerThread = new Thread(() -> {
            try{
                this.executionContext.closeAllTabs();
                addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.ScopeQuery", scope));
                // This count is only logged; each exclusion row runs its own search.
                long scopeCount = this.executionContext.nuixCase.count(scope);
                addExecutionLog(iu.getNumeralString("ExcludeItemsOperation.Log.ScopeCount", scopeCount));

                if (useExclusionsFile) {
                    // A null name becomes an empty string before evaluation, so evalParameters is
                    // never given null.
                    if(exclusionFileName == null) exclusionFileName = "";
                    exclusionFileName = this.executionContext.evalParameters(exclusionFileName, this);
                    loadListFromFile(new File(exclusionFileName));
                    addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.ExclusionsFile",exclusionFileName));
                }

                // Computed after any file load so it matches the rows actually processed; for
                // example, three rows give six stages.
                stageCount = exclusions.size() * 2;
                stageId = 0;

                BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();


                addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.SearchedFor", exclusions.size()));

                for (Object[] exclusion : exclusions) {
                    // The flag is only checked between rows, so a search or exclusion already
                    // under way finishes before the run stops as STOPPED.
                    if(stopTriggered){
                        this.executionState = ExecutionState.STOPPED;
                        return;
                    }

                    String exclusionName = exclusion[0].toString().trim();
                    try {
                        // If evaluation fails, a warning is added and the trimmed text is kept as
                        // it was.
                        exclusionName = this.executionContext.evalParameters(exclusionName, this);
                    } catch (ParameterException e) {
                        addWarning(e.getLocalizedMessage());
                    }
                    String exclusionQuery = exclusion[1].toString().trim();
                    try{
                        exclusionQuery = this.executionContext.evalParameters(exclusionQuery, this);
                    } catch (ParameterException e) {
                        addWarning(e.getLocalizedMessage());
                    }

                    try{
                        // Evaluating the query a second time turns a ParameterException into an
                        // ERROR state that ends the run, unlike the attempt above, which only
                        // warns.
                        exclusionQuery = this.executionContext.evalParameters(exclusionQuery, this);
                    }
                    catch (ParameterException pe){
                        LOGGER.error("Error finding unpacking exclusion query", pe);
                        this.exception = pe;
                        this.executionState = ExecutionState.ERROR;
                        return;
                    }

                    // Rows with a blank name or a blank query are skipped without advancing
                    // stageId.
                    if (exclusionName.length() == 0){
                        addExecutionLog(iu.getString("ExcludeItemsOperation.Log.SkippedDueToBlankExclusionName"));
                        continue;
                    }
                    
                    if (exclusionQuery.length() == 0){
                        addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.ExclusionBlank", exclusion[0]));
                        continue;
                    }

                    stageName = iu.getString("ExcludeItemsOperation.Stage.SearchingForItems");
                    String query = NuixUtils.addAndQuery(scope, exclusionQuery);
                    // Adding has-exclusion:0 keeps items that are already excluded out of this
                    // row's results.
                    if(skipPreviouslyExcluded){
                        query = NuixUtils.addAndQuery(query, "has-exclusion:0");
                    }

                    Set<Item> items;
                    try {
                        items = this.executionContext.nuixCase.searchUnsorted(query);
                        addExecutionLog(iu.getNumeralFormattedString("ExcludeItemsOperation.Log.ExclusionNameExcluded", items.size(),exclusionName));
                    } catch (IOException e) {
                        LOGGER.error("Error running query " + query, e);
                        this.exception = e;
                        this.executionState = ExecutionState.ERROR;
                        return;
                    }
                    stageId++;

                    stageName = iu.getString("ExcludeItemsOperation.Stage.ExcludingItems");

                    try {
                        bulkAnnotater.exclude(exclusionName, items);
                    } catch (IOException e) {
                        LOGGER.error("Error applying exclusion " + exclusionName, e);
                        this.exception = e;
                        this.executionState = ExecutionState.ERROR;
                        return;
                    }
                    stageId++;
                }

                // Mark operation finished
                this.trackFinished();
            }
            // Catch errors that haven't been processed to avoid propagating to main Nuix thread
            catch (Throwable t){
                // Unexpected failures end with the ERROR state and never reach trackFinished.
                LOGGER.error("Operation unchecked exception", t);
                this.exception = t;
                this.executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    public void stopTriggered() {
        // This just sets the flag, exclusions loop checks the flag periodically
        this.stopTriggered = true;
    }

    /**
     * Returns stageId divided by stageCount, or 0 when there are no stages. The value is capped at
     * 0.9999 until the state is FINISHED and kept at least 0.0001 once started. For example, with
     * two rows and the first fully applied, the result is 2 of 4, or 0.5.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;
        if(stageCount > 0){
            percentageComplete = (double)stageId / (double)stageCount;
        }
        if(this.executionState != ExecutionState.FINISHED){
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if(this.executionState != ExecutionState.NOT_STARTED){
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * Joins the normalized percentage, formatted with two decimals, to the current stage name with
     * " / ", as in "50.00% / " followed by the stage text. Either part is left out when it is
     * unavailable.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if(Double.isNaN(percentageComplete) == false){
            result = String.format("%.2f%%", percentageComplete*100.0);
        }
        if(this.stageName != null && this.stageName.length() > 0){
            if(result.length() > 0) {
                result = result + " / ";
            }
            result = result + this.stageName;
        }
        return result;
    }

}
