package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DeleteSavedSearchStrategy;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.List;

/**
 * Operation which deletes Saved Searches from a Relativity workspace.
 */

public class RelativityDeleteSavedSearchOperationImplementation extends RelativityDeleteSavedSearchOperation {

	/**
	 * The logger is keyed to the parent operation class, so log entries appear under the same name
	 * as the operation definition.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDeleteSavedSearchOperation.class);

	// Data tracking for displaying operation progress etc.
	transient private double percentageComplete;
	transient private String stageName;

	@Override
	protected void startTriggered() throws Exception {
		// Spawn a new thread so we don't tie up the calling thread
		startTriggerThread = new Thread(() -> {
			try {
				// Initialize our Relativity client and authenticate
				initializeRelativityClient(false);
				// Display the license assertion if there's an issue
				assertRelativityInstanceLicensed();

				// Begin cooking parameters
				savedSearchIdentifier = executionContext.evalParameters(savedSearchIdentifier, this);
				// Grab the artifact ID of the Relativity workspace to query against
				Long workspaceArtifactId =
						Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				stageName = iu.getString("RelativityDeleteSavedSearchOperation.Stage.DeletingSavedSearch");
				// Setup is reported as the first 25%, deletion covers the rest
				percentageComplete = 0.25;
				addExecutionLog(iu.getFormattedString(
						"RelativityDeleteSavedSearchOperation.Log.DeleteStrategy", deleteStrategy.toString()));

				// Query for the saved searches in the workspace
				List<EligibleObject> eligibleSearches =
						relativityRestClient.querySearchesForWorkspace(workspaceArtifactId);

				// Handle whether we're deleting all saved searches or just one specific search
				if(deleteStrategy == DeleteSavedSearchStrategy.ALL_SEARCHES){
					// Tracking variables for percentage reporting
					int totalSearches = eligibleSearches.size();
					// One search counts as processed whether its deletion worked or failed, so
					// progress still reaches the end when every call fails.
					int searchesProcessed = 0;
					int searchesDeleted = 0;
					int searchesErrored = 0;

					// Log the number of eligible searches
					addExecutionLog(iu.getFormattedString("RelativityDeleteSavedSearchOperation.Log.SavedSearchesCount",
							eligibleSearches.size()));
					// Tear through the list of eligible searches and delete them
					// Errors will be reported as warnings
					for(EligibleObject search : eligibleSearches){
						try{
							// Delete the object
							relativityRestClient.deleteSavedSearch(workspaceArtifactId, search.getArtifactId());
							// Log the deletion
							addExecutionLog(iu.getFormattedString(
									"RelativityDeleteSavedSearchOperation.Log.DeletedSavedSearch",
									search.getName(), String.valueOf(search.getArtifactId())));
							// Only IOException is caught here; any other failure ends the loop and
							// fails the whole operation.
							searchesDeleted++;
						} catch (IOException e){
							// A failed search is logged and turned into a warning, and the loop
							// moves on to the remaining searches.
							LOGGER.error("Failed to delete saved search", e);
							addWarning(iu.getFormattedString(
									"RelativityDeleteSavedSearchOperation.Warning.FailedToDeleteSavedSearch",
									search.getName(), String.valueOf(search.getArtifactId()), e.getMessage()));
							searchesErrored++;
						}

						searchesProcessed++;
						stageName = iu.getFormattedString(
								"RelativityDeleteSavedSearchOperation.Stage.DeletingSavedSearchDetailed",
								String.valueOf(searchesProcessed), String.valueOf(totalSearches));
						// This maps the loop to 0.25-1.0; for example, 2 of 4 done gives 0.25 +
						// 0.5 * 0.75 = 0.625. With no searches the loop body never runs, so there
						// is no division by zero.
						percentageComplete = 0.25 + (((double)searchesProcessed / totalSearches) * 0.75);
					}

					// Log number of searches actually deleted
					if(searchesDeleted > 0){
						addExecutionLog(iu.getFormattedString(
								"RelativityDeleteSavedSearchOperation.Log.DeleteSavedSearchCount", searchesDeleted));
					}

					// Warn about the number of searches that could not be deleted
					if(searchesErrored > 0){
						// The error count ends as a warning, not a failure; the operation still
						// finishes.
						addWarning(iu.getNumeralString(
								"RelativityDeleteSavedSearchOperation.Warning.ErroredSavedSearch", searchesErrored));
					}
				} else {
					// Use our utilities class
					EligibleObject eligibleSearch = RelativityUtils.getInstance().filterEligibleObject(
							savedSearchIdentifier, savedSearchIdentifierType,
							eligibleSearches, RelativityFieldType.SAVED_SEARCH);

					// Throw an exception if we do not find the search specified in the parameters
					if(eligibleSearch == null){
						// In the single-search case a missing match is fatal, unlike the warnings
						// in the all-searches loop.
						throw new Exception(iu.getFormattedString(
								"RelativityDeleteSavedSearchOperation.Exception.MissingSavedSearch",
								String.valueOf(savedSearchIdentifier)));
					}

					// Delete the search using the ID of the matched search
					relativityRestClient.deleteSavedSearch(workspaceArtifactId, eligibleSearch.getArtifactId());
					// Log the deletion
					addExecutionLog(iu.getFormattedString(
							"RelativityDeleteSavedSearchOperation.Log.DeletedSavedSearch",
							eligibleSearch.getName(), String.valueOf(eligibleSearch.getArtifactId())));
				}

				// Signal early completion
				percentageComplete = 0.99;
				// Notify the executor that the operation is complete
				trackFinished();
			} catch (Throwable e) {
				// Catching Throwable keeps any failure on the worker thread from going unrecorded.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		// Set the thread name for debug purposes
		startTriggerThread.setName("Automate - Operation " + getOperationName());

		// Begin execution
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		double percentageComplete = -1.0;

		percentageComplete = getNormalizedPercentageComplete();

		// Only show the percentage if possible
		if(!Double.isNaN(percentageComplete))
		{
			// Express in percentage, pad out to 2 decimal places
			result = String.format("%.2f%%",percentageComplete * 100.0);
		}

		if(stageName != null && stageName.length() > 0){
			result = result + " / " + stageName;
		}

		return result;
	}
}
