/*
 * Runs the custodian assignment on a background thread. The scope is evaluated once and its hit
 * count logged, and the search list is optionally replaced from a file. Each name and query pair
 * is then evaluated, joined with the scope, searched in the Nuix case and handed to a
 * BulkAnnotater as one custodian assignment. The worker and the progress methods share the
 * transient stage fields, with stageId measured against stageCount. stopTriggered only sets a flag
 * that the loop checks before each search, and failures record the exception and the ERROR state
 * instead of escaping the thread.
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

public class SearchAndAssignCustodiansOperationImplementation extends
		SearchAndAssignCustodiansOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SearchAndAssignCustodiansOperation.class);
	/**
	 * Progress counters: stageCount is twice the list size, and stageId gains one after the search
	 * and one after the assignment, so skipped blank rows never advance it.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	/**
	 * Set by stopTriggered and read at the top of each loop pass, so a search already under way
	 * completes its assignment before the stop takes effect.
	 */
	private transient boolean stopTriggered = false;
	private transient long countItemsToProcess;

	private void loadListFromFile(File f) throws IOException{
		// Replaces the list wholesale with rows of name and query columns, which the loop reads as
		// index 0 and index 1.
		this.searches = FileUtils.loadTwoColumnDetectFormat(f, "searches", "name", "query");
	}

	@Override
	public void startTriggered() throws Exception {
		// Evaluate the scope just once:
		this.scope = executionContext.evalParameters(this.scope, this);

		// Everything inside the lambda runs on the worker; startTriggered returns as soon as the
		// thread is started.
		this.startTriggerThread = new Thread( () -> {
			try{
				this.executionContext.closeAllTabs();
				// This helps us calculate the progress percentage
				this.stageCount = this.searches.size()*2;
				this.stageId = 0;
				// Log the scope and its count:
				addExecutionLog(iu.getFormattedString("SearchAndAssignCustodiansOperation.Log.ScopeQuery",this.scope));
				// The scope hits are fetched here only to log their count; each per-search query
				// is joined with the scope separately below.
				Set<Item> scopeItems = this.executionContext.nuixCase.searchUnsorted(this.scope);
				this.countItemsToProcess = scopeItems.size();
				addExecutionLog(iu.getNumeralString("SearchAndAssignCustodiansOperation.Log.ScopeCount",this.countItemsToProcess));
				
				// In file mode, a null name becomes an empty string before parameter evaluation,
				// and the loaded rows then replace the table entirely.
				if(this.useSearchesFile){
					// Ensure searchesFileName is non-null
					if(this.searchesFileName == null){this.searchesFileName = "";}
					// Evaluate parameters in file name
					this.searchesFileName = this.executionContext.evalParameters(this.searchesFileName, this);
	
					// Load list of searches from file
					loadListFromFile(new File(this.searchesFileName));
					addExecutionLog(iu.getFormattedString("SearchAndAssignCustodiansOperation.Log.SearchesFile",this.searchesFileName));
				}
				
				BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();
				// Run the searches
				for(Object[] search : this.searches){
					// Stopping ends the worker with STOPPED and skips both trackFinished and the
					// final summary log.
					if(stopTriggered){
						this.executionState = ExecutionState.STOPPED;
						return;
					}
					
					// Get custodian, query from search pair
					String custodianName = search[0].toString().trim();
					// A parameter failure only adds a warning; the trimmed, unevaluated text is
					// kept and used as it is.
					try {
						custodianName = this.executionContext.evalParameters(custodianName, this);
					} catch (ParameterException e) {
						addWarning(iu.getFormattedString("SearchAndAssignCustodiansOperation.Warning.ExceptionMessage",e.getLocalizedMessage()));
					}
					String query = search[1].toString().trim();
					try {
						query = this.executionContext.evalParameters(query, this);
					} catch (ParameterException e) {
						addWarning(iu.getFormattedString("SearchAndAssignCustodiansOperation.Warning.ExceptionMessage",e.getLocalizedMessage()));
					}
					
					// Skip blank custodian names
					if(custodianName.length() == 0){
						// The check comes after evaluation, so a name that evaluates to an empty
						// string is also skipped before any search runs.
						addExecutionLog(iu.getString("SearchAndAssignCustodiansOperation.Log.SkippedBlankCustodianName"));
						continue;
					}
					
					// Skip blank searches
					if(query.length() == 0){
						addExecutionLog(iu.getFormattedString("SearchAndAssignCustodiansOperation.Log.SkippedBlankQuery",search[0]));
						continue;
					}

					this.stageName = iu.getString("SearchAndAssignCustodiansOperation.Stage.SearchingForItems");

					// The scope evaluated at start is combined with each row's query through
					// NuixUtils.addAndQuery.
					query = NuixUtils.addAndQuery(this.scope, query);
					Set<Item> items = null;

					try{
						LOGGER.info("Searching for: " + query);
						// An IOException from the search ends the whole run with ERROR, and later
						// rows are not attempted.
						items = this.executionContext.nuixCase.searchUnsorted(query);
					} catch(IOException exc){
						LOGGER.error("Error running query " + query,exc);
						this.exception = exc;
						this.executionState = ExecutionState.ERROR;
						return;
					}

					this.stageId++;
					this.stageName = iu.getString("SearchAndAssignCustodiansOperation.Stage.AssigningCustodians");

					try{
						// All hits of one query go to the annotater in a single call; an item
						// matched by several rows is passed again by each later row.
						bulkAnnotater.assignCustodian(custodianName,items);
						addExecutionLog(iu.getNumeralFormattedString("SearchAndAssignCustodiansOperation.Log.AssignedCustodianItems",items.size(), custodianName));
					} catch(IOException exc){
						LOGGER.error("Error assigning custodian " + custodianName,exc);
						this.exception = exc;
						this.executionState = ExecutionState.ERROR;
						return;
					}

					this.stageId++;
				}
				// Logs the size of the search list, which includes any skipped blank rows.
				addExecutionLog(iu.getNumeralString("SearchAndAssignCustodiansOperation.Log.HandledQueries",this.searches.size()));
				this.trackFinished();
			} catch(Throwable exc){
				LOGGER.error("Operation unchecked exception",exc);
				this.exception = exc;
				this.executionState = ExecutionState.ERROR;
			}
		});
		// Name the thread after the operation as visible to the user:
		this.startTriggerThread.setName("Automate - Operation "+this.getOperationName());
		this.startTriggerThread.start();
	}

	@Override
	public void stopTriggered() {
		// Only raises the flag and returns at once; the worker reaches STOPPED at its next loop
		// check.
		stopTriggered = true;
	}

	@Override
	protected double getPercentageComplete() {
		// Example: 3 searches give stageCount 6, and after the first search stageId is 2, giving
		// about 0.333. At 6 of 6 the value is capped at 0.9999 until the state is FINISHED, and a
		// started run with no progress reports 0.0001.
		double percentageComplete = 0;

		// A zero stageCount (an empty list, or a worker that has not set it yet) leaves the value
		// at 0 instead of dividing 0.0 by 0.0, which would give NaN.
		if(this.stageCount > 0){
			percentageComplete = (((double)this.stageId)/((double)this.stageCount));
		}

		// Never return > 0.9999 unless state is FINISHED
		if(this.executionState != ExecutionState.FINISHED){
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		// If state is at least started always return > 0.0001
		if(this.executionState != ExecutionState.NOT_STARTED){
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete(){
		// A value of 0.3333 prints as "33.33%", followed by " / " and the stage name. The
		// percentage is omitted when it is NaN and the name when it is null or empty, and the
		// separator appears only when both parts are present.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(Double.isNaN(percentageComplete) == false){
			result = String.format("%.2f%%", percentageComplete*100);
		}

		if(this.stageName != null && this.stageName.length() > 0){
			if(result.length() > 0){
				result += " / ";
			}
			result += stageName;
		}
		return result;
	}
}
