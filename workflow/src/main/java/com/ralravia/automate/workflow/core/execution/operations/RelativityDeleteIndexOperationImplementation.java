package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleIndex;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operation which deletes Relativity Indexes
 */

public class RelativityDeleteIndexOperationImplementation extends RelativityDeleteIndexOperation {

	/**
	 * The logger is keyed to the parent operation class, so log entries appear under the same name
	 * as the operation definition.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDeleteIndexOperation.class);

	// Data tracking for displaying operation progress etc.
	transient private double percentageComplete;
	transient private String stageName;

	/**
	 * Returns at once; the work runs on startTriggerThread, and failures surface only through
	 * exception and executionState, never as a throw from this method.
	 */
	@Override
	protected void startTriggered() throws Exception {
		// Spawn a new thread so we don't tie up the calling thread
		startTriggerThread = new Thread(() -> {
			try{
				// Initialize our Relativity client and authenticate
				initializeRelativityClient(false);
				// Display the license assertion if there's an issue
				assertRelativityInstanceLicensed();

				// Begin cooking parameters
				indexIdentifier = executionContext.evalParameters(indexIdentifier, this);
				// Grab the artifact ID of the Relativity workspace to query against
				Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				// Setup counts as the first quarter of progress; this operation reports no finer
				// steps before the jump to 0.99.
				stageName = iu.getString("RelativityDeleteIndexOperation.Stage.DeletingIndex");
				percentageComplete = 0.25;
				addExecutionLog(iu.getFormattedString(
						"RelativityDeleteIndexOperation.Log.IndexType", indexType.toString()));

				// Begin handling operation execution
				switch(indexType){
					// Both analytics types share one path: the query groups indexes by type and
					// only the list for the selected type is searched.
					case CLASSIFICATION:
					case CONCEPTUAL:
						// Query for known eligible analytics indexes in the workspace, grouped by index type
						Map<RelativityIndexType, List<EligibleObject>> eligibleIndexes =
								relativityRestClient.queryAnalyticIndexes(workspaceArtifactId);
						// Filter the list based on identifier type and query information specified in parameters
						EligibleObject eligibleIndex = RelativityUtils.getInstance().filterEligibleObject(
								indexIdentifier, indexIdentifierType, eligibleIndexes.get(indexType), RelativityFieldType.INDEX);
						// Error out if there is no matching index based on criteria specified in parameters
						if (eligibleIndex == null) {
							// When no index matches, the operation fails instead of finishing as a
							// no-op.
							throw new Exception(iu.getFormattedString(
									"RelativityDeleteIndexOperation.Exception.MissingIndex",
									indexType.toString(), String.valueOf(indexIdentifier)));
						}
						// Delete relativity index using the instance of EligibleObject matching criteria
						relativityRestClient.deleteRelativityIndex(
								workspaceArtifactId, eligibleIndex.getArtifactId(), indexType);
						addExecutionLog(iu.getFormattedString(
								"RelativityDeleteIndexOperation.Log.DeletedIndex",
								eligibleIndex.getName(),
								String.valueOf(eligibleIndex.getArtifactId())));
						break;
					case DT_SEARCH:
						// Query for known eligible dtSearch indexes in the workspace
						List<EligibleObject> eligibleDtSearches =
								relativityRestClient.getDtSearchIndexes(workspaceArtifactId, true);
						// Filter index list based on identifier specified in execution parameters
						EligibleObject eligibleDtIndex = RelativityUtils.getInstance().filterEligibleObject(
								indexIdentifier, indexIdentifierType, eligibleDtSearches, RelativityFieldType.DT_INDEX);
						// Error out if there is no matching index based on criteria specified in parameters
						if (eligibleDtIndex == null) {
							throw new Exception(iu.getFormattedString(
									"RelativityDeleteIndexOperation.Exception.MissingIndex",
									indexType.toString(), String.valueOf(indexIdentifier)));
						}
						// Delete relativity index using the instance of EligibleObject matching criteria
						relativityRestClient.deleteRelativityIndex(
								workspaceArtifactId, eligibleDtIndex.getArtifactId(), indexType);
						addExecutionLog(iu.getFormattedString(
								"RelativityDeleteIndexOperation.Log.DeletedIndex",
								eligibleDtIndex.getName(),
								String.valueOf(eligibleDtIndex.getArtifactId())));
						break;
					// ANY gathers dtSearch and every analytics index into one list and deletes
					// every match, so a broad identifier can remove several indexes.
					case ANY:
						// Query for known eligible indexes and create one list of indexes based on workspace
						List<EligibleObject> allIndexes = new ArrayList<>();
						List<EligibleObject> dtIndexList =
								relativityRestClient.getDtSearchIndexes(workspaceArtifactId, true);
						Map<RelativityIndexType, List<EligibleObject>> analyticIndexList =
								relativityRestClient.queryAnalyticIndexes(workspaceArtifactId);
						// Add the dtSearch indexes to the combined collection
						for (EligibleObject o : dtIndexList){
							// Each entry is wrapped as an EligibleIndex carrying its own type,
							// because the delete call below needs the type of each item.
							allIndexes.add(new EligibleIndex(
									o.getName(), o.getArtifactId(), RelativityIndexType.DT_SEARCH));
						}
						// Add the analytics indexes, keeping the index type of each one
						for (Map.Entry<RelativityIndexType, List<EligibleObject>> entry : analyticIndexList.entrySet()){
							for (EligibleObject o : entry.getValue()) {
								// The map key supplies the index type, since the analytics objects
								// come back grouped by it.
								allIndexes.add(new EligibleIndex(o.getName(), o.getArtifactId(),
										entry.getKey()));
							}
						}
						// Finally - filter the list based on identifier specified in the parameters
						List<EligibleObject> results = RelativityUtils.getInstance().filterEligibleObjectsList(
								indexIdentifier, indexIdentifierType, allIndexes, RelativityFieldType.DT_INDEX);
						// Error out if no index matched the criteria specified in parameters
						if (results == null || results.size() == 0) {
							// Zero matches is an error, so ANY never completes without deleting at
							// least one index.
							throw new Exception(iu.getFormattedString(
									"RelativityDeleteIndexOperation.Exception.MissingAnyIndex",
									String.valueOf(indexIdentifier)));
						} else {
							// Tear through the matched instances and delete 'em all
							for (EligibleObject o : results) {
								// This cast holds only because every element of allIndexes was
								// built as an EligibleIndex above.
								RelativityIndexType itemIndexType = ((EligibleIndex) o).getIndexType();
								// A failed delete ends the loop and fails the operation; indexes
								// already deleted stay deleted.
								relativityRestClient.deleteRelativityIndex(
										workspaceArtifactId, o.getArtifactId(), itemIndexType);
								addExecutionLog(iu.getFormattedString(
										"RelativityDeleteIndexOperation.Log.DeleteDetailed",
										itemIndexType.toString(),
										o.getName(), String.valueOf(o.getArtifactId())));
							}
						}
						break;
					// Any index type without a branch above fails here.
					default:
						throw new Exception(
								iu.getFormattedString("RelativityDeleteIndexOperation.Exception.TypeNotImplemented",
										indexType.toString()));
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
		// The -1.0 start value is always overwritten on the next line.
		double percentageComplete = -1.0;

		percentageComplete = getNormalizedPercentageComplete();

		// Only show the percentage if possible
		if(!Double.isNaN(percentageComplete))
		{
			// Express in percentage, pad out to 2 decimal places
			result = String.format("%.2f%%",percentageComplete * 100.0);
		}

		// The stage name is appended only when set, giving output such as "25.00% / <stage>".
		if(stageName != null && stageName.length() > 0){
			result = result + " / " + stageName;
		}

		return result;
	}
}
