/*
 * Copies one group's permissions in a source workspace onto another group in a target workspace on
 * a Relativity instance, and does the work on a background thread started by startTriggered. The
 * thread evaluates the four identifiers and resolves each workspace and group to an artifact ID.
 * It then fetches both permission sets, merges the source into the target and writes the result
 * back, warning about any permission that did not carry over. It reports progress and errors
 * through fields that the two progress getters and the base operation read: stageName,
 * percentageComplete, exception and executionState.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;
import java.util.Set;

public class RelativityCopyWorkspaceGroupPermissionsOperationImplementation extends
		RelativityCopyWorkspaceGroupPermissionsOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCopyWorkspaceGroupPermissionsOperationImplementation.class);
	
	/**
	 * Both fields are written only by the worker thread and read by the progress getters below.
	 * stageName holds a resource-bundle label and percentageComplete steps through 0.25, 0.75 and
	 * 0.99.
	 */
	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception
	{
		// startTriggered returns as soon as this thread starts. Failures therefore cannot reach
		// the caller as exceptions, and the catch block at the end records them on fields instead.
		startTriggerThread = new Thread(() -> {
	        try
	        {
	        	// Figure out if the Relativity instance is licensed enough to support using this operation
	        	initializeRelativityClient(false);
	        	assertRelativityInstanceLicensed();
	        	
	        	// Each identifier field is overwritten with its evaluated value, so parameter
	        	// placeholders are resolved before any lookup. The exception messages below also
	        	// show these evaluated values.
	        	fromWorkspaceIdentifier = executionContext.evalParameters(fromWorkspaceIdentifier,this);
	    		fromGroupIdentifier = executionContext.evalParameters(fromGroupIdentifier,this);
	    		toWorkspaceIdentifier = executionContext.evalParameters(toWorkspaceIdentifier,this);
	    		toGroupIdentifier = executionContext.evalParameters(toGroupIdentifier,this);
	    		
	    		// If evaluating the placeholder gives back the same text, nothing in the context
	    		// defines it. A tracked static parameter with the value "Admin Workspace" is then
	    		// added, so later evaluations of {case_or_workspace_name} resolve to that.
	    		if (executionContext.evalParameters("{case_or_workspace_name}",this).equals("{case_or_workspace_name}"))
	    		{
	    			// The current execution context does not have a case or workspace name, so note that in log as such
	    			executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
	    		}
	    		
	    		// Used to identify the workspace and group to copy from and to set
	    		Long fromWorkspaceArtifactId = 0L;
	    		Long toWorkspaceArtifactId = 0L;
	    		Long fromGroupArtifactId = 0L;
	    		Long toGroupArtifactId = 0L;
	    		
	    		stageName = iu.getString("RelativityCopyWorkspaceGroupPermissionsOperation.Stage.GettingWorkspaceGroups");
	    		// The first stage covers resolving both workspaces and both groups. The fetch and
	    		// compare of permissions also happens before the stage moves on.
	    		percentageComplete = 0.25;
	    		
	        	// Get eligible workspaces to resolve the artifact of the FROM workspace
        		List<EligibleObject> eligibleFromWorkspaces = relativityRestClient.queryEligibleWorkspaces(fromWorkspaceIdentifierType, fromWorkspaceIdentifier);
	    		
	    		// A null match throws at once, so every artifact ID passed to the REST calls
	    		// further down has been resolved. None of the 0L initial values ever reaches those
	    		// calls.
	    		EligibleObject eligibleFromWorkspace = RelativityUtils.getInstance().filterAllEligibleObject(fromWorkspaceIdentifier, fromWorkspaceIdentifierType,
	    				eligibleFromWorkspaces, RelativityFieldType.WORKSPACE);
	    		
	    		if(eligibleFromWorkspace == null)
	    		{
	    			// unable to find a workspace with a name matching the specification
		    		throw new Exception(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Exception.WorkspaceMissing",
		    																String.valueOf(fromWorkspaceIdentifier)));
	    		}
	    		else
	    		{
	    			addExecutionLog(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Info.FromWorkspaceIdentifier",
														String.valueOf(fromWorkspaceIdentifier)));
	    			fromWorkspaceArtifactId = eligibleFromWorkspace.getArtifactId();
	    		}
	    		
        		List<EligibleObject> eligibleToWorkspaces = relativityRestClient.queryEligibleWorkspaces(toWorkspaceIdentifierType, toWorkspaceIdentifier);
	    		
	    		EligibleObject eligibleToWorkspace = RelativityUtils.getInstance().filterAllEligibleObject(toWorkspaceIdentifier, toWorkspaceIdentifierType,
	    				eligibleToWorkspaces, RelativityFieldType.WORKSPACE);
	    		
	    		if(eligibleToWorkspace == null)
	    		{
	    			// unable to find a workspace with a name matching the specification
		    		throw new Exception(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Exception.WorkspaceMissing",
		    																String.valueOf(toWorkspaceIdentifier)));
	    		}
	    		else
	    		{
	    			addExecutionLog(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Info.ToWorkspaceIdentifier",
														String.valueOf(toWorkspaceIdentifier)));
	    			toWorkspaceArtifactId = eligibleToWorkspace.getArtifactId();
	    		}
	        	
        		// Get eligible groups list and find all matching artifacts of the FROM and TO field
        		List<EligibleObject> eligibleGroups = relativityRestClient.queryEligibleGroups(null);

        		// The group list is queried once and filtered twice, for the source group and for
        		// the target group. Groups use filterEligibleObject here, while workspaces use
        		// filterAllEligibleObject.
        		EligibleObject eligibleFromGroup = RelativityUtils.getInstance().filterEligibleObject(fromGroupIdentifier, fromGroupIdentifierType, 
        				eligibleGroups, RelativityFieldType.GROUP);
        		
        		if(eligibleFromGroup == null)
    			{
        			// unable to find a from group with a name matching the specification
    		    	throw new Exception(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Exception.MissingGroup",
    		    																	String.valueOf(fromGroupIdentifier)));
    			}
    			else
    			{
    				addExecutionLog(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Info.FromGroupIdentifier",
																String.valueOf(fromGroupIdentifier)));
					fromGroupArtifactId = eligibleFromGroup.getArtifactId();
    			}
        		
        		EligibleObject eligibleToGroup = RelativityUtils.getInstance().filterEligibleObject(toGroupIdentifier, toGroupIdentifierType,
        				eligibleGroups, RelativityFieldType.GROUP);
        			
				if(eligibleToGroup == null)
    			{
        			// unable to find a to group with a name matching the specification
    		    	throw new Exception(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Exception.MissingGroup",
    		    																	String.valueOf(toGroupIdentifier)));
    			}
    			else
    			{
    				addExecutionLog(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Info.ToGroupIdentifier",
																String.valueOf(toGroupIdentifier)));
					toGroupArtifactId = eligibleToGroup.getArtifactId();
    			}
				
				// Permissions are read per workspace and group pair. A null result for either side
				// stops the operation before anything is written.
				WorkspaceGroupPermissions fromWorkspaceGroupPermissions = relativityRestClient.getWorkspaceGroupPermissions(fromWorkspaceArtifactId, fromGroupArtifactId);
				
				if(fromWorkspaceGroupPermissions == null)
    			{
					// unable to get the group permissions for given workspace
    		    	throw new Exception(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Exception.WorkspaceGroupMissing",
    		    																new Object[]{String.valueOf(fromGroupIdentifier), String.valueOf(fromWorkspaceIdentifier)}));
    			}
				
				WorkspaceGroupPermissions toWorkspaceGroupPermissions = relativityRestClient.getWorkspaceGroupPermissions(toWorkspaceArtifactId, toGroupArtifactId);
				
				if(toWorkspaceGroupPermissions == null)
    			{
					// unable to get the group permissions for given workspace
    		    	throw new Exception(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Exception.WorkspaceGroupMissing",
    		    																new Object[]{String.valueOf(toGroupIdentifier), String.valueOf(toWorkspaceIdentifier)}));
    			}

    			stageName = iu.getString("RelativityCopyWorkspaceGroupPermissionsOperation.Stage.SettingPermissions");
	    		percentageComplete = 0.75;
	    		
    			// Copy permissions from src workspace group to the target workspace group
    			toWorkspaceGroupPermissions = RelativityUtils.getInstance().copyPermissions(toWorkspaceGroupPermissions,
    					fromWorkspaceGroupPermissions);
    			
    			// Compares the merged target set with the source. Each permission name that could
    			// not be copied gets its own warning, and the write below still goes ahead.
    			Set<String> missingPermissions = RelativityUtils.getInstance().resolveMissingWorkspaceGroupPermissions(
    					toWorkspaceGroupPermissions, fromWorkspaceGroupPermissions);
    			
    			if(missingPermissions.size() > 0)
    			{
    				for(String permissionName : missingPermissions)
    				{
    					addWarning(iu.getFormattedString("RelativityCopyWorkspaceGroupPermissionsOperation.Warning.UnableToCopyPermission", 
    							new Object[]{permissionName, String.valueOf(fromGroupIdentifier)}));
    				}
    			}
    			
    			// The merged permissions are written to the target workspace only after both reads
    			// have succeeded and the merge has run.
    			relativityRestClient.setWorkspaceGroupPermissions(toWorkspaceArtifactId, toWorkspaceGroupPermissions);
    	    						       	            	        	
	    		// Progress ends at 0.99 instead of 1.0. Completion itself is signalled by
	    		// trackFinished.
	    		percentageComplete = 0.99;
	    		
	            // Let others know that we've finished
	        	trackFinished();
	        }
        	catch(Throwable e)
	        {
	        	// Catching Throwable also records errors and runtime failures, including the
	        	// license check and lookup exceptions thrown above. The operation is marked ERROR
	        	// with the cause kept in exception.
	        	LOGGER.error("Operation unchecked exception",e);
	        	exception = e;
	        	executionState = ExecutionState.ERROR;
	        }
		});
		
		// Finally we can start up this thread we've prepared
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		// The thread is named after the operation so that it can be told apart in thread dumps and
		// logs.
		startTriggerThread.start();
	}

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

   @Override
   public String getPrintablePercentageComplete() {
       // The local percentageComplete shadows the field and is filled from
       // getNormalizedPercentageComplete. A value of 0.75 formats as "75.00%", which gives "75.00%
       // / <stage>" once a stage label is set. If the value is NaN the percentage is left out, so
       // the result is just " / <stage>", or empty when there is no stage label yet.
       String result = "";

       double percentageComplete = -1.0;
       percentageComplete = getNormalizedPercentageComplete();
       if (!Double.isNaN(percentageComplete)) {
           result = String.format("%.2f%%", percentageComplete * 100);
       }
       
       if(stageName != null && stageName.length() > 0)
    	   result +=" / " + stageName;
       
       return result;
   }
	
}
