/*
 * Runs the cluster-run operation on a background thread. The thread resolves the parameters,
 * searches the case for the scope items that have no exclusion, and looks the run up by name. It
 * then either adds the items to that run or generates a new run from settings built out of the
 * form fields. Any failure is stored in exception with executionState set to ERROR, and only a
 * full success calls trackFinished. Progress is coarse: getPercentageComplete only moves by
 * execution state, and stageName says which branch is running. Pause, resume and stop only log.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.ClusterRun;
import nuix.Item;

public class AddItemsToClusterRunOperationImplementation
        extends AddItemsToClusterRunOperation {

    /**
     * Uses the parent class as the logger category, so messages appear under
     * AddItemsToClusterRunOperation.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToClusterRunOperation.class);

    /**
     * Set by the first lookup, then set again after a new run is generated, to confirm that the
     * run exists.
     */
    private transient ClusterRun clusterRun;

	/**
	 * The result of the scope search, used unchanged by both the add branch and the create branch.
	 */
	private transient Set<Item> items;

	/**
	 * Built only on the path where the run is missing and creation is allowed; generateClusterRun
	 * reads it there.
	 */
	private transient Map clusterRunSettings;
	
	// Useful to track entry points related to the multiple tasks performed
	// in this operation
	private transient String stageName;
	
	/**
	 * Scans every cluster run in the case and returns the first whose name equals the argument
	 * exactly, or null when none matches.
	 */
	private ClusterRun getClusterRun(String clusterRunName) {
		List<ClusterRun> clusterRuns = executionContext.nuixCase.getClusterRuns();
		
		for (ClusterRun clusterRunCheck: clusterRuns) {
			if (clusterRunCheck.getName().equals(clusterRunName)) return clusterRunCheck;
		}
		
		return null;
	}

	@Override
	protected void startTriggered()
            throws Exception {

		executionContext.closeAllTabs();
		
		// Parameters are evaluated on the calling thread, before the worker starts, so an
		// evaluation error propagates out of startTriggered instead of being caught inside the
		// thread.
		scope = executionContext.evalParameters(scope, this);
		clusterRunName = executionContext.evalParameters(clusterRunName, this);
	    
		// startTriggered returns as soon as this thread starts; the outcome is reported only
		// through executionState, exception and trackFinished.
		startTriggerThread = new Thread(() -> {
	        try {
	        	boolean clusterRunExisted = false;
	        	long itemsInOriginalScope = 0;
	            
	        	// The scope is combined with has-exclusion:0, so items carrying an exclusion are
	        	// never sent to the cluster run.
	        	items = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "has-exclusion:0"));
	        	itemsInOriginalScope = items.size();
	        	
	            LOGGER.info("Scope count: " + itemsInOriginalScope);
	            
	            addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ClusterName", clusterRunName));
	            addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ScopeQuery", scope));
	            
	            addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.ScopeCount", itemsInOriginalScope));

	            /*
	             * ****************** CHECK IF CLUSTER RUN EXISTS ******************
	             */
	            try {
	            	// A lookup failure is only logged; clusterRunExisted stays false, so the code
	            	// then creates a run or fails as if the name were missing.
	            	clusterRun = getClusterRun(clusterRunName);
	            	clusterRunExisted = clusterRun != null;
	            	addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ClusterRunExists",		
	            			clusterRunExisted ? iu.getString("General.Yes") : iu.getString("General.No")));
	            } catch (Throwable e) {
	            	LOGGER.warn(e.getMessage());
	            }

	            if (!clusterRunExisted) {
	            	LOGGER.warn("Cluster run '" + clusterRunName + "' does not exist");

	            	// Thrown when the run is missing and creation is off; the outer catch turns
	            	// this into the ERROR state.
	            	if (!createIfNotExists) {
	            		throw new Exception(iu.getFormattedString("AddItemsToClusterRunOperation.Exception.ClusterRunDoesNotExist",		
	            				clusterRunName));
	            	}
	            	
	            	LOGGER.info("Building cluster run properties");
	            	// Four keys are set: resemblanceThreshold, dateTime (the current time),
	            	// useNearDuplicates and useEmailThreads.
	            	clusterRunSettings = new HashMap<>();
	            	
	            	Date dateTime = new Date();
	            	
	            	LOGGER.info("Setting property 'resemblanceThreshold' to '" + resemblanceThreshold + "'");
	            	clusterRunSettings.put("resemblanceThreshold", resemblanceThreshold);

	            	LOGGER.info("Setting property 'dateTime' to '" + dateTime + "'");
	            	clusterRunSettings.put("dateTime", dateTime);
	            	
	            	LOGGER.info("Setting property 'useNearDuplicates' to '" + useChainedNearDuplicates + "'");
	            	clusterRunSettings.put("useNearDuplicates", useChainedNearDuplicates);

	            	LOGGER.info("Setting property 'useEmailThreads' to '" + useEmailThreads + "'");
	            	clusterRunSettings.put("useEmailThreads", useEmailThreads);
	            }
	            
	            // This check comes after the existence check, so a missing run with creation off
	            // reports as missing even for an empty scope. With zero items, no run is created
	            // or changed.
	            if (itemsInOriginalScope == 0) {
	            	throw new Exception(iu.getString("AddItemsToClusterRunOperation.Exception.ClusterRunNoItems"));
	            }

            	LOGGER.info("Cluster run '" + clusterRunName + "' found");
	            
            	if (clusterRunExisted) {
            		// If the cluster run exists, we want to add the current scope to
            		// the cluster run
                    stageName = iu.getString("AddItemsToClusterRunOperation.Stage.AddingItems");
                    LOGGER.info("Adding items to cluster run");	                
	                // The boolean result decides success; false raises an exception that carries
	                // the item count.
	                boolean clusterRunItemsAdded = executionContext.nuixCase.addToClusterRun(clusterRunName, items);	                
            		if(!clusterRunItemsAdded) {
            			LOGGER.warn("Failed to add items to '" + clusterRunName + "'");
                		throw new Exception(iu.getNumeralString("AddItemsToClusterRunOperation.Exception.FailedToAddItems", itemsInOriginalScope));
            		}
	                LOGGER.info("Added " + itemsInOriginalScope + "items to cluster run '" + clusterRunName + "'");
	                addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.AddedToClusterRun", itemsInOriginalScope));
            	}
            	else {
            		// If the cluster run does not exist, we need to create it
                    stageName = iu.getString("AddItemsToClusterRunOperation.Stage.CreatingClusterRun");
                    LOGGER.info("Creating cluster run");	            	
	        		// Both the returned flag and a fresh lookup by name must succeed; if either
	        		// fails, the operation errors out.
	        		boolean clusterRunCreated = executionContext.nuixCase.generateClusterRun(clusterRunName, items, clusterRunSettings);
	        		
	        		clusterRun = getClusterRun(clusterRunName);
	        		
	        		if (clusterRun == null || !clusterRunCreated) {
	        			LOGGER.warn("Failed to create cluster run '" + clusterRunName + "'");
	        			throw new Exception(iu.getFormattedString("AddItemsToClusterRunOperation.Exception.FailedToCreateClusterRun", clusterRunName));
	        		}
	        		
	        		LOGGER.info("Created cluster run '" + clusterRunName + "' with " + itemsInOriginalScope + " items");
	        		addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.CreatedClusterRun", itemsInOriginalScope));
            	}
            	
	        } catch (Throwable e) {
	            // Catches the exceptions thrown above as well as unexpected ones. The return skips
	            // trackFinished, so the state stays ERROR.
	            LOGGER.error("Operation unchecked exception");
	            
	            // Make sure Automate is aware of this exception
	            this.exception = e;
	            
	            // Note this operation has encountered an error
	            this.executionState = ExecutionState.ERROR;
	            
	            // Don't attempt to continue!
	            return;
	        }
	        
	        // If we get here, this can be considered a valid execution
	        trackFinished();
        });
		startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
	}

	@Override
	protected void resumeTriggered() {
		// Only logs; the worker thread carries on.
		LOGGER.warn("Resume triggered - not supported");
	}

	@Override
	protected void pauseTriggered() {
		LOGGER.warn("Pause triggered - not supported");
	}

	@Override
	protected void stopTriggered() {
		// Only logs; the worker thread is not interrupted, so the operation runs until it finishes
		// or fails.
		LOGGER.warn("Stop triggered - not supported");
	}
	
	// Overriding this method so Automate does not block until
	// a minimum % is reached
	@Override
	public void updateState() {
		
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Joins the percentage and stage name with " / ". For example, a normalized value of
		// 0.0001 formats as "0.01%", giving "0.01% / " followed by the stage text. Either part is
		// left out when it is absent.
		String result = "";

	    double percentageComplete = getNormalizedPercentageComplete();
	    // If the % complete is not NaN, add it to our result
	    if (!Double.isNaN(percentageComplete)) {
	        result = String.format("%.2f%%", percentageComplete * 100);
	    }

	    if (stageName != null && stageName.length() > 0) {
	        // Only add formatting elements if we collected a percentage
	        // complete string above
	        // In other words, we don't want to insert "/" if we will only
	        // be displaying stage name
	        if (result.length() > 0) {
	            result += " / ";
	        }
	        
	        result += stageName;
	    }
	    
	    return result;
	}
	
	@Override
    protected double getPercentageComplete() {
        // NOT_STARTED gives 0, FINISHED gives 0.9999, and any other state, ERROR included, gives
        // 0.0001. The value never reaches 1.
        double percentageComplete = 0;
        
        if (executionState == ExecutionState.FINISHED) {
        	percentageComplete = 0.9999;
        }
        
        if (executionState != ExecutionState.NOT_STARTED) {
        	percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

}
