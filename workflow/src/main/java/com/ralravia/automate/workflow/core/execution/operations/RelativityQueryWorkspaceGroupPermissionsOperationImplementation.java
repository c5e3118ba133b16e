/*
 * Runs the group-permission query on a worker thread. The thread resolves the workspace id and the
 * configured fields, looks the group up among the eligible groups, and fetches its permissions for
 * the workspace. It then clears three identifying fields and writes the rest as JSON to the output
 * file. Finally it publishes the file path and its absolute parent folder as built-in parameters.
 * Progress moves through fixed steps, 0.25, 0.75 and 0.99, each paired with a stage name. Any
 * failure becomes the operation's exception with the ERROR state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class RelativityQueryWorkspaceGroupPermissionsOperationImplementation extends RelativityQueryWorkspaceGroupPermissionsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityQueryWorkspaceGroupPermissionsOperationImplementation.class);
	
	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> { 
			try {
				initializeRelativityClient(false);
				
				// The licence check runs before any query; if it fails, the throw lands in the
				// outer catch and nothing is written.
				assertRelativityInstanceLicensed();
				
				// A workspace id that is not numeric throws NumberFormatException, which is
				// handled like any other failure.
				Long relativityWorkspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				
				// The evaluated values replace the fields, so later steps and log messages use the
				// resolved text.
				groupIdentifier = executionContext.evalParameters(groupIdentifier, this);
				permissionsOutputFile = executionContext.evalParameters(permissionsOutputFile, this);
				
				stageName = iu.getString("RelativityQueryWorkspaceGroupPermissionsOperation.Stage.QueryingPermissions");
				// The 0.25 step shows that the query stage has started.
				percentageComplete = 0.25;
				
				Long groupArtifactId = 0L;
				
				List<EligibleObject> eligibleGroups = relativityRestClient.queryEligibleGroups(null);
				
				// The lookup honours groupIdentifierType, such as an exact name or a NAME_LIKE
				// match, and returns null when no group fits.
				EligibleObject eligibleGroup = RelativityUtils.getInstance().filterEligibleObject(groupIdentifier, groupIdentifierType, eligibleGroups, RelativityFieldType.GROUP);
				
				if (eligibleGroup == null) {
					throw new Exception(iu.getFormattedString("RelativityQueryWorkspaceGroupPermissionsOperation.Exception.MissingGroup", String.valueOf(groupIdentifier)));
				}
				
				addExecutionLog(iu.getFormattedString("RelativityQueryWorkspaceGroupPermissionsOperation.Info.GroupIdentifier", String.valueOf(groupIdentifier)));
				
		        groupArtifactId = eligibleGroup.getArtifactId();
		        
		        // A null result means the group has no permissions record in this workspace, and
		        // it is reported as such.
		        WorkspaceGroupPermissions permissions = relativityRestClient.getWorkspaceGroupPermissions(relativityWorkspaceArtifactId, groupArtifactId);
		        
		        if (permissions == null) {
					throw new Exception(iu.getFormattedString("RelativityQueryWorkspaceGroupPermissionsOperation.Exception.WorkspaceDoesNotContainGroup", String.valueOf(groupIdentifier)));
				}
		        
		        // These values are cleared before serialization, so the written JSON does not
		        // carry the record's artifact id, group id or modification time.
		        permissions.setArtifactID(null);
		        permissions.setGroupID(null);
		        permissions.setLastModified(null);
		        
		        stageName = iu.getString("RelativityQueryWorkspaceGroupPermissionsOperation.Stage.WritingPermissions");
				percentageComplete = 0.75;
			
		        String permissionsJsonString = SerializationUtils.toJson(permissions, false);
		        
		        addExecutionLog(iu.getFormattedString("RelativityQueryWorkspaceGroupPermissionsOperation.Info.PermissionsOutputFile", permissionsOutputFile));
		        
		        File file = new File(permissionsOutputFile);
		        
		        // getParentFile() is null for a bare file name, so the absolute form is used to
		        // resolve the parent directory.
		        if(!file.getAbsoluteFile().getParentFile().exists()) file.getAbsoluteFile().getParentFile().mkdirs();
		        
		        // Any existing file at this path is overwritten with UTF-8 text.
		        FileUtils.writeStringToFile(file, permissionsJsonString, StandardCharsets.UTF_8);
		        
		        // Update last file related parameters
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_group_permissions_file}", permissionsOutputFile)));
				// For a relative path "out/perm.json" with working directory "/work",
				// {last_export_folder} becomes "/work/out".
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", new File(permissionsOutputFile).getAbsoluteFile().getParentFile().getAbsolutePath())));
				
				// 0.99 is set just before trackFinished, so the step stays below 1 until the run
				// is marked finished.
				percentageComplete = 0.99;
				
				trackFinished();
			}
			catch(Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		// Returns the last fixed step. Before the thread sets 0.25, it is the field default of 0.
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		double percentageComplete = -1;
		// The local variable shadows the field; only the normalized value is formatted.
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete*100);
		}
		// The stage name is appended even when the percentage is NaN, so the result can be just "
		// / " followed by the stage name.
		if(stageName != null && stageName.length() > 0){
			result += " / " + stageName;
		}
		return result;
	}
}
