package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;

/**
 * Operation which deletes a Relativity Script from a workspace.
 */

public class RelativityDeleteScriptOperationImplementation extends RelativityDeleteScriptOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDeleteScriptOperation.class);

	// Data tracking for displaying operation progress etc.
	transient private String stageName;
	transient private double percentageComplete;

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
				// Grab the artifact ID of the Relativity workspace to query against
				Long relativityWorkspaceId =
						Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				percentageComplete = 0.25;
				// The identifier is expanded before filtering, so parameters inside it are
				// replaced first.
				scriptIdentifier = executionContext.evalParameters(scriptIdentifier, this);
				stageName = iu.getString("RelativityDeleteScriptOperation.Stage.DeletingScript");

				// Query for known eligible scripts
				List<EligibleObject> eligibleScripts = relativityRestClient.queryEligibleScripts(relativityWorkspaceId);
				// Use the utility class to filter the list of eligible objects based on identifier criteria
				EligibleObject eligibleScript = RelativityUtils.getInstance().filterEligibleObject(
						scriptIdentifier, scriptIdentifierType, eligibleScripts, RelativityFieldType.SCRIPT);
				// Throw an error if we don't have a matching script based on criteria specified in parameters
				if (eligibleScript == null) {
					// When no script matches, the operation fails instead of finishing as a no-op.
					throw new Exception(iu.getFormattedString(
							"RelativityDeleteScriptOperation.Exception.MissingScript", scriptIdentifier));
				}
				// Delete the matching Script
				relativityRestClient.deleteScript(relativityWorkspaceId, eligibleScript.getArtifactId());
				// Log the deletion
				addExecutionLog(iu.getFormattedString(
						"RelativityDeleteScriptOperation.Log.DeletedScript", scriptIdentifier));

				// Make sure we signal early completion
				percentageComplete = 0.99;
				// Notify the executor that the operation is complete
				trackFinished();
			} catch(Throwable e){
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
	protected double getPercentageComplete() { return percentageComplete; }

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

		// The stage name is appended only when set, giving output such as "25.00% / <stage>".
		if(stageName != null && stageName.length() > 0){
			result = result + " / " + stageName;
		}

		return result;
	}

}
