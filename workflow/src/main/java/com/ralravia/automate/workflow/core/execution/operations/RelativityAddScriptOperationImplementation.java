/*
 * A background thread reads the workspace id from the {relativity_workspace_id} parameter and
 * finds the configured script among the eligible library scripts. If an application identifier is
 * set, it also looks up that application in the workspace. It then imports the script and logs the
 * new artifact id. Progress moves through fixed values, 0.25 after setup and 0.99 after the
 * import, and is shown with the current stage name. Any failure records the exception and sets the
 * ERROR state, and trackFinished is then skipped.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;

public class RelativityAddScriptOperationImplementation extends RelativityAddScriptOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityAddScriptOperation.class);
	private transient String stageName;
	/**
	 * Written by the worker thread and read by the progress methods; it stays 0 until the
	 * workspace id has been parsed.
	 */
	private transient double percentageComplete;
	
	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(()->{
			try{
				initializeRelativityClient(false);
				assertRelativityInstanceLicensed();
				// A non-numeric parameter value makes parseLong throw, which the catch below turns
				// into the ERROR state.
				Long relativityWorkspaceId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				
				percentageComplete = 0.25;
				
				// The script identifier is resolved on the worker thread, just before the lookup
				// that uses it.
				scriptIdentifier = executionContext.evalParameters(scriptIdentifier, this);
				
				stageName = iu.getString("RelativityAddScriptOperation.Stage.AddingScript");
				List<EligibleObject> eligibleScripts = relativityRestClient.queryEligibleScriptsNoWorkspace();
				EligibleObject eligibleScript = RelativityUtils.getInstance().filterEligibleObject(scriptIdentifier, scriptIdentifierType, eligibleScripts, RelativityFieldType.SCRIPT);
				
				// A null result means no eligible script matched the identifier under the chosen
				// identifier type.
				if (eligibleScript == null) {
					throw new Exception(iu.getFormattedString("RelativityAddScriptOperation.Exception.MissingScript", scriptIdentifier));
				}
				
				// Stays null when no application identifier is given, and is passed as null to
				// importLibraryScript.
				Long relativityApplicationArtifactId = null;
				if (applicationIdentifier != null && !applicationIdentifier.trim().equals("")) {
					List<EligibleObject> eligibleApplications = relativityRestClient.queryEligibleApplications(relativityWorkspaceId);
					EligibleObject eligibleApplication = RelativityUtils.getInstance().filterEligibleObject(applicationIdentifier, applicationIdentifierType, eligibleApplications, RelativityFieldType.APPLICATION);
					
					if (eligibleApplication == null) {
						throw new Exception(iu.getFormattedString("RelativityAddScriptOperation.Exception.MissingApplication", applicationIdentifier));
					}
					
					relativityApplicationArtifactId = eligibleApplication.getArtifactId();
				}
				
				Long importArtifactId = relativityRestClient.importLibraryScript(relativityWorkspaceId, eligibleScript.getArtifactId(), relativityApplicationArtifactId);
				addExecutionLog(iu.getFormattedString("RelativityAddScriptOperation.Log.AddedScript", scriptIdentifier, String.valueOf(importArtifactId)));
				percentageComplete = 0.99;
				
				// Placed inside the try so that any earlier failure skips it.
				trackFinished();
			} catch (Throwable t){
				LOGGER.error("Operation unchecked exception",t);
				exception = t;
				executionState = ExecutionState.ERROR;
				return;
			}
		});
		
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		// This local shadows the field. If the normalized value is 0.25, the text starts "25.00%"
		// and then " / " and the stage name.
		percentageComplete = getNormalizedPercentageComplete();
		
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;
		}
		
		return result;
	}
}
