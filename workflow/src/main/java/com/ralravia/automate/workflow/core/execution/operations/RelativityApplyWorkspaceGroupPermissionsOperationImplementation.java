package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Runs the group-permissions operation: resolves the group, reads its current workspace
 * permissions, overlays the requested ones and writes the result back.
 */
public class RelativityApplyWorkspaceGroupPermissionsOperationImplementation extends RelativityApplyWorkspaceGroupPermissionsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityApplyWorkspaceGroupPermissionsOperationImplementation.class);
	/**
	 * Transient so the stage label and progress, which are only meaningful while running, are not
	 * saved with the operation's options.
	 */
	private transient String stageName;
	private transient double percentageComplete;
	
	/**
	 * Executes the {@link RelativityApplyWorkspaceGroupPermissionsOperation} operation on a background thread. This operation will assign permissions for a group in a given workspace. Permissions are described using a predefined JSON structure.
	 * Any failure is recorded as the operation's exception and puts it into the error state.
	 */
	@Override
	protected void startTriggered() throws Exception {
		// Work runs on its own thread so startTriggered returns at once; the outcome is reported
		// only through exception, executionState and trackFinished.
		startTriggerThread = new Thread(() -> {
			try {
				// Verify that we have a REST connector and that the instance is licensed
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();
                
                // Parameters are evaluated in place, so after a run these fields hold the resolved
                // values rather than the placeholders.
                groupIdentifier = executionContext.evalParameters(groupIdentifier, this);
                permissionsJson = executionContext.evalParameters(permissionsJson, this);
                
                // The workspace ID comes from the workflow parameter; a non-numeric or unset value
                // makes parseLong throw, which ends in the error state below.
                Long relativityWorkspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
               
                this.stageName = iu.getString("RelativityApplyWorkspaceGroupPermissionsOperation.Stage.GettingWorkspaceGroup");
                // Progress is coarse: 0.25 while looking up the group, 0.75 while setting
                // permissions, 0.99 just before finishing.
                percentageComplete = 0.25;
                
                // If necessary, read permissions from a file. If a permissions file was provided, then the operation will overwrite the JSON string with the file's contents.
                if (usePermissionsFile) {
                	// A null file name is turned into an empty string so evalParameters always
                	// receives text; an empty path then fails when the file is read.
                	if (permissionsFileName == null) { permissionsFileName = ""; }
                	permissionsFileName = executionContext.evalParameters(permissionsFileName, this);
                	// The file's contents replace any JSON entered in the options, so the two
                	// sources are never combined.
                	permissionsJson = FileUtils.readFileWithAutodetectEncoding(new File(permissionsFileName));
                	addExecutionLog(iu.getFormattedString("RelativityApplyWorkspaceGroupPermissionsOperation.Info.PermissionsFile", permissionsFileName));
                }

                // Query for the group's object information. The filtered group's artifact ID is used to look up its workspace permissions.
                Long groupArtifactId = 0L;
                // All eligible groups are fetched and filtered locally by identifier and
                // identifier type.
                List<EligibleObject> eligibleGroups = relativityRestClient.queryEligibleGroups(null);
                EligibleObject eligibleGroup = RelativityUtils.getInstance().filterEligibleObject(groupIdentifier, groupIdentifierType, eligibleGroups, RelativityFieldType.GROUP);
                // No matching group is a hard failure; nothing in the workspace has been changed
                // at this point.
                if (eligibleGroup == null) {
                	throw new Exception(iu.getFormattedString("RelativityApplyWorkspaceGroupPermissionsOperation.Exception.MissingGroup", String.valueOf(groupIdentifier)));
                }
                addExecutionLog(iu.getFormattedString("RelativityApplyWorkspaceGroupPermissionsOperation.Info.GroupIdentifier", String.valueOf(groupIdentifier)));
                // Only the artifact ID of the matched group is used from here on.
                groupArtifactId = eligibleGroup.getArtifactId();
                
                // Get the workspace's existing permissions for the group. The group is assumed to have already been added to the workspace.
                WorkspaceGroupPermissions permissions = relativityRestClient.getWorkspaceGroupPermissions(relativityWorkspaceArtifactId, groupArtifactId);
                // A null result is taken to mean the group is not part of the workspace; the
                // operation does not add it.
                if (permissions == null) {
                	throw new Exception(iu.getFormattedString("RelativityApplyWorkspaceGroupPermissionsOperation.Exception.WorkspaceDoesNotContainGroup", String.valueOf(groupIdentifier)));
                }
                
                // The stage label is changed before parsing, so a bad-JSON failure is reported
                // under the setting stage.
                this.stageName = iu.getString("RelativityApplyWorkspaceGroupPermissionsOperation.Stage.SettingsWorkspaceGroupPermissions");
                percentageComplete = 0.75;
                
                // Get the new set of permissions to assign. These will be merged with the group's existing permissions.
                try {
                	// Get the deserialized copy permissions object, i.e. the set of permissions to assign.
                	WorkspaceGroupPermissions copyPermissions = SerializationUtils.fromJson(permissionsJson, WorkspaceGroupPermissions.class);
                	
                	// Copy the permissions; for any permission that's in the "copyPermissions" object, its associated value in the "permissions" object will be overwritten.
                	// This will result in overwriting the group's permission for any object present in "copyPermissions".
                	permissions = RelativityUtils.getInstance().copyPermissions(permissions, copyPermissions);
                	
                	// Resolve any missing permissions. These are reported as warnings, but do not throw an exception.
                	Set<String> missingPermissions = RelativityUtils.getInstance().resolveMissingWorkspaceGroupPermissions(permissions, copyPermissions);
                	// Permissions that could not be resolved only produce one warning each; the
                	// remaining permissions are still written.
                	if (missingPermissions.size() > 0) {
                		// List any permissions that failed to apply.
                		for(String permissionName : missingPermissions) {
                			addWarning(iu.getFormattedString("RelativityApplyWorkspaceGroupPermissionsOperation.Warning.UnableToAssignPermission", permissionName, String.valueOf(groupIdentifier)));
                		}				
                	}
                } catch (Exception e) {
                	// Every failure in parsing, copying or resolving is reported as invalid JSON,
                	// carrying the underlying message.
                	throw new Exception(iu.getFormattedString("RelativityApplyWorkspaceGroupPermissionsOperation.Exception.InvalidJson", e.getMessage()));
                }
                
                // Set the group's permissions for the workspace.
                relativityRestClient.setWorkspaceGroupPermissions(relativityWorkspaceArtifactId, permissions);
               
                // Set to 0.99 rather than 1 so the bar does not reach completion before
                // trackFinished runs.
                percentageComplete = 0.99;
                trackFinished();
			} catch(Throwable e) {
				// Throwable is caught so that errors, not just exceptions, leave the operation in
				// the error state instead of silently killing the thread.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// The thread name includes the operation name so it can be picked out in thread dumps and
		// logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		// Raw fraction between 0 and 1; callers normalize it via getNormalizedPercentageComplete.
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		
		// A NaN progress leaves only the stage name, e.g. "/ Stage" text; otherwise 0.75 prints as
		// "75.00%".
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%",percentageComplete*100);

		// The stage is appended only when one has been set, giving for example "25.00% / <stage>".
		if (stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;	
		}
		
		return result;
	}
}
