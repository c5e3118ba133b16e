/*
 * Runs the group creation on a background thread. The thread sets up the REST client, checks the
 * licence and parses the client id. It loads and parameter-evaluates the group rows, fetches the
 * client's existing groups and creates only the names not already present. Progress is published
 * through percentageComplete and stageName, which the status methods read while the thread runs.
 * Any failure is caught, stored in exception, and marks the execution state as ERROR.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelativityCreateGroupOperationImplementation extends RelativityCreateGroupOperation
{
	/**
	 * The logger is keyed to the base operation class, not to this subclass.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateGroupOperation.class);
	
	/**
	 * Transient, so Java serialization of the operation skips these progress fields; they are set
	 * only while a run is in progress.
	 */
	private transient String stageName;
	private transient double percentageComplete;
	
	@Override
	protected void startTriggered() throws Exception {
		// The work runs on its own thread, so startTriggered returns as soon as the thread is
		// started; the thread is kept in startTriggerThread.
		startTriggerThread = new Thread(()->
		{
			try
			{
				// The client has to be initialized and the licence asserted before any query or
				// create call below.
				initializeRelativityClient(false);
				assertRelativityInstanceLicensed();
				
				// A client id that is not a number throws NumberFormatException here, which the
				// catch below turns into an ERROR state.
				Long relativityClientArtifactId = Long.parseLong(executionContext.evalProtectedParameter("{relativity_client_id}"));
				
				// If no case\workspace name was set, record the operation against "Admin Workspace"
				if(executionContext.evalParameters("{case_or_workspace_name}",this).equals("{case_or_workspace_name}")) {
					// An unresolved placeholder comes back unchanged from evalParameters, which is
					// what the check above compares against.
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_or_workspace_name}","Admin Workspace")));
				}
				
				if(useGroupSettingsFile) {
					// A null file name becomes an empty string so that parameter evaluation and
					// the File constructor receive a string.
					if(groupSettingsFileName == null) {
						groupSettingsFileName = "";
					}
					
					groupSettingsFileName = executionContext.evalParameters(groupSettingsFileName, this);
					
					// This replaces any rows entered in the form table with the file's rows.
					groupSettings = FileUtils.loadVariableColumnTsv(new File(groupSettingsFileName));
					
					addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Info.GroupSettingsFile",groupSettingsFileName));
				}
				
				List<RelativityGroup> evaluatedGroups = new ArrayList<RelativityGroup>(); 
				// A row with fewer than three columns throws ArrayIndexOutOfBoundsException, and a
				// non-string cell fails the cast; both end in the ERROR state.
				for (Object[] group : groupSettings) {
					String groupName = (String) group[0];
					String groupKeywords = (String) group[1];
					String groupNotes = (String) group[2];
					
					// Evaluate parameters inside the user setting names, keywords, and notes
					groupName = executionContext.evalParameters(groupName, this);
					groupKeywords = executionContext.evalParameters(groupKeywords, this);
					groupNotes = executionContext.evalParameters(groupNotes, this);
					
					RelativityGroup evaluatedRelativityGroup = new RelativityGroup(groupName, groupKeywords, groupNotes);
					evaluatedGroups.add(evaluatedRelativityGroup);
				}
				
				stageName = iu.getString("RelativityCreateGroupOperation.Stage.CreatingGroups");
				// Progress reaches 25% only after every row has been evaluated.
				percentageComplete = 0.25;
				
				addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Log.GroupsToCreate",evaluatedGroups.size()));
				
				LOGGER.info("Groups to create " + evaluatedGroups.size());
				List<EligibleObject> clientGroupsList = relativityRestClient.queryEligibleGroups(relativityClientArtifactId);
				// Groups are keyed by exact, case-sensitive name; if two existing groups share a
				// name, the later one in the list wins.
				Map<String, EligibleObject> groups = new HashMap<String, EligibleObject>();
				for (EligibleObject eligibleGroup : clientGroupsList) {
					groups.put(eligibleGroup.getName(), eligibleGroup);
				}
				
				percentageComplete = 0.50;
				
				for (RelativityGroup group : evaluatedGroups) {
					// Each newly created group is put into the map, so a repeated name in the
					// input is created only once. For example, two rows named "Reviewers" give one
					// create call, and the second row is logged as already existing.
					if (!groups.containsKey(group.getName())) {
						// The group does not exist, create it
						Long createdGroupArtifactId = relativityRestClient.createGroup(group.getName(), relativityClientArtifactId, group.getKeywords(), group.getNotes());
						
						EligibleObject createdGroup = new EligibleObject();
						createdGroup.setName(group.getName());
						createdGroup.setArtifactId(createdGroupArtifactId);
						groups.put(group.getName(), createdGroup);
						addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Log.CreatedGroup",group.getName(), String.valueOf(groups.get(group.getName()).getArtifactId())));
						LOGGER.info("Created group " + group.getName() + " with artifact ID " + createdGroupArtifactId);
					} else {
						// The group already exist, so we do not need to create it
						addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Log.GroupExisted",group.getName(), String.valueOf(groups.get(group.getName()).getArtifactId())));
						LOGGER.info("Group " + group.getName() + " already exists");
					}
				}

				
				// Progress stops at 99% before the finish is tracked.
				percentageComplete = 0.99;
				trackFinished();
			}
			catch (Throwable e)
			{
				// Catching Throwable also captures Errors; in that case trackFinished is never
				// reached and the thread ends in the ERROR state.
				LOGGER.error("Operation unchecked exception", e);

				exception = e;
				executionState = ExecutionState.ERROR;
			}
			
		});
		
		// The thread is named after the operation so it can be identified in thread dumps and
		// logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		// A NaN percentage is left out, so only the stage name is shown
		String result = "";
		double percentageComplete = -1;
		
		// The initial -1 is always overwritten by the normalized value before it is used.
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			// A normalized value of 0.5 is printed as "50.00%".
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		// The stage is appended only once it is set, so before 25% the text is just the
		// percentage; with a NaN value it becomes " / " followed by the stage.
		if(stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;
		}
		
		return result;
	}
}
