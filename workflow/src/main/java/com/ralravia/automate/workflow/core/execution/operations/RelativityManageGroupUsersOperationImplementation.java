package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a group membership change on a background thread: resolves the group, resolves each
 * supplied user identifier against the existing users, adds or removes them in one call, then
 * re-reads the group members to confirm each user's state.
 */
public class RelativityManageGroupUsersOperationImplementation extends RelativityManageGroupUsersOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageGroupUsersOperationImplementation.class);
	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		// The work runs off the caller's thread; failures are never thrown to the caller but
		// recorded in exception and executionState inside the catch below.
		startTriggerThread = new Thread(() -> {
			try {
				initializeRelativityClient(false);
				assertRelativityInstanceLicensed();

				// Use a dummy workspace if the current workspace is set to the default of "{case_or_workspace_name}"
				if (executionContext.evalParameters("{case_or_workspace_name}", this)
						.equals("{case_or_workspace_name}")) {
					// The parameter still equals its own placeholder text only when no workspace
					// was set, so it is replaced with a fixed workspace name so later parameter
					// evaluation resolves.
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
				}

				// Chosen once so every warning names the action being attempted.
				String warningTranslation = groupUserAction == RelativityGroupAction.ADD ?
						iu.getString("RelativityManageGroupUsersOperation.Property.AddToGroup") : iu.getString("RelativityManageGroupUsersOperation.Property.RemoveFromGroup");

				// Get the value of the Group we want to add/remove users to/from
				groupIdentifier = executionContext.evalParameters(groupIdentifier, this);
				stageName = iu.getString("RelativityManageGroupUsersOperation.Stage.SettingGroup");
				percentageComplete = 0.25;

				// Overwritten below once the group is found; the zero is never sent to the client
				// because a missing group throws first.
				Long groupArtifactId = 0L;

				// Query for the eligible groups.
				List<EligibleObject> eligibleGroups = relativityRestClient.queryEligibleGroups(null);
				// Get the selected group from the eligible groups
				EligibleObject eligibleGroup = RelativityUtils.getInstance().filterEligibleObject(groupIdentifier, groupIdentifierType, eligibleGroups,
						RelativityFieldType.GROUP);

				// Check the group was found, else throw error and stop further operations
				if (eligibleGroup == null) {
					// Stops the whole operation: with no group there is nothing to add to or
					// remove from.
					throw new Exception(iu.getFormattedString("RelativityManageGroupUsersOperation.Exception.MissingGroup", String.valueOf(groupIdentifier)));
				}
				addExecutionLog(iu.getFormattedString("RelativityManageGroupUsersOperation.Info.GroupIdentifier", String.valueOf(groupIdentifier)));

				groupArtifactId = eligibleGroup.getArtifactId();

				// If we are specifying options with a file, load the file
				if (useUserGroupsFile){
					// A null name becomes an empty string so parameter evaluation gets a non-null
					// value.
					if (userGroupsFileName == null) {
						userGroupsFileName = "";
					}

					userGroupsFileName = executionContext.evalParameters(userGroupsFileName, this);
					// The loaded rows replace any users entered in the form.
					userSettings = FileUtils.loadVariableColumnTsv(new File(userGroupsFileName));
					addExecutionLog(iu.getFormattedString("RelativityManageGroupUsersOperation.Info.GroupUsersFile", userGroupsFileName));
				}

				List<RelativityBasicUser> existingUsers;
				List<RelativityBasicUser> relativityUsers = new ArrayList<>();

				// Get list of existing users
				existingUsers = relativityRestClient.queryUsers();

				// Resolve each supplied user identifier to an existing user
				stageName = iu.getString("RelativityManageGroupUsersOperation.Stage.GettingUsers");
				percentageComplete = 0.5;
				// Only the first header-like row is skipped; a later row with the same text is
				// treated as a user identifier.
				boolean skippedHeader = false;

				for (Object[] user : userSettings) {
					// Only the first column is read; extra columns in a row are ignored.
					String userIdentifier = (String) user[0];

					userIdentifier = executionContext.evalParameters(userIdentifier, this);

					// Skip the first row if it is the "user identifier" column header
					if (!skippedHeader && (userIdentifier.equalsIgnoreCase("user identifier") || userIdentifier.equalsIgnoreCase("useridentifier"))) {
						skippedHeader = true;
						continue;
					}

					RelativityBasicUser userToAdd = null;
					switch (userIdentifierType) {
						case ARTIFACT_ID:
							try {
								// A non-numeric identifier throws here, is warned about, and the
								// row is skipped with no further "cannot find user" warning.
								Long artifactId = Long.parseLong(userIdentifier);
								// Check existing users for a user with the supplied artifact ID
								for (RelativityBasicUser existingUser : existingUsers) {
									if (existingUser.getArtifactId().equals(artifactId)) {
										userToAdd = existingUser;
										break;
									}
								}
							} catch (Exception e) {
								addWarning(iu.getFormattedString("RelativityManageGroupUsersOperation.Warning.InvalidArtifactId", warningTranslation, String.valueOf(userIdentifier)));
								continue;
							}
							break;
						case NAME:
							// Check existing users for a user with the supplied full name
							for (RelativityBasicUser existingUser : existingUsers) {
								// Matching is exact and case sensitive; with duplicate names the
								// first user in the query order wins.
								if (existingUser.getFullName().equals(userIdentifier)) {
									userToAdd = existingUser;
									break;
								}
							}
							break;
						default:
							// Check existing users for a user with the supplied email
							for (RelativityBasicUser existingUser : existingUsers) {
								if (existingUser.getEmail().equals(userIdentifier)) {
									userToAdd = existingUser;
									break;
								}
							}
							break;
					}

					// If we have found a matching user, add them to our list of users to add to the group
					if (userToAdd == null) {
						addWarning(iu.getFormattedString("RelativityManageGroupUsersOperation.Warning.CannotFindUser", warningTranslation, String.valueOf(userIdentifier)));
					} else {
						// A user listed twice is added twice; the list is not de-duplicated.
						relativityUsers.add(userToAdd);
					}
				}

				// Add or remove users depending on action selected
				if (groupUserAction == RelativityGroupAction.ADD) {
					stageName = iu.getString("RelativityManageGroupUsersOperation.Stage.AddingUsersToGroup");
					percentageComplete = 0.75;
					// All resolved users go in one call, even when the list is empty.
					relativityRestClient.addUsersToGroup(groupArtifactId, relativityUsers);
				} else {
					stageName = iu.getString("RelativityManageGroupUsersOperation.Stage.RemovingUsersFromGroup");
					percentageComplete = 0.75;
					relativityRestClient.removeUsersFromGroup(groupArtifactId, relativityUsers);
				}

				// Check Users now in Group
				List<EligibleObject> groupUsers = relativityRestClient.queryGroupMembers(groupArtifactId);
				// Artifact IDs are collected into a set so each supplied user is checked against
				// the membership without rescanning the list.
				Set<Long> groupUserArtifactIds = new HashSet<>();
				for(EligibleObject o : groupUsers){
					groupUserArtifactIds.add(o.getArtifactId());
				}

				// Loop through the supplied user list and verify they are in or out of the group
				for(RelativityBasicUser user : relativityUsers){
					if (groupUserAction == RelativityGroupAction.ADD) {
						// Verify the users were added to the group
						if (groupUserArtifactIds.contains(user.getArtifactId())) {
							addExecutionLog(iu.getFormattedString("RelativityManageGroupUsersOperation.Info.AddingUserToGroup", user.getEmail()));
						} else {
							addWarning(iu.getFormattedString("RelativityManageGroupUsersOperation.Warning.FailedGroupAction", warningTranslation, user.getEmail(), eligibleGroup.getName()));
						}
					} else {
						// Verify the users were removed from the group
						if (!groupUserArtifactIds.contains(user.getArtifactId())) {
							addExecutionLog(iu.getFormattedString("RelativityManageGroupUsersOperation.Info.RemovedUserFromGroup", user.getEmail()));
						} else {
							addWarning(iu.getFormattedString("RelativityManageGroupUsersOperation.Warning.FailedGroupAction", warningTranslation, user.getEmail(), eligibleGroup.getName()));
						}
					}
				}
				// Kept below 1.0; completion is reported by trackFinished.
				percentageComplete = 0.99;
				trackFinished();
			} catch (Throwable e) {
				// Catches Throwable so no error escapes the thread unrecorded.
				LOGGER.error("Operation unchecked exception",e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation "+ getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result  = "";
		// The initial -1.0 is always overwritten on the next line.
		double percentageComplete = -1.0d;
		percentageComplete = getNormalizedPercentageComplete();
		// A NaN fraction prints no percentage, leaving only the stage name if one is set.
		if( Double.isNaN(percentageComplete) == false ){
			// For example, 0.75 prints as "75.00%".
			result = String.format("%.2f%%",percentageComplete*100);	
		}
		
		if(stageName != null && stageName.length() > 0){
			result += " / " + stageName;
		}
		  
		return result;	
	}
}
