/*
 * Deletes, enables or disables existing Relativity users on a background thread. The thread
 * queries all users once, optionally replaces the inline identifier list with rows loaded from a
 * file, and matches each identifier against the queried users. It then applies the chosen action
 * to each match, turning not-found users and per-user `IOException`s into warnings. The
 * `stageName` and `percentageComplete` fields are written by the worker thread and read by the
 * progress methods. Any other failure ends the run with the exception recorded and the state set
 * to ERROR.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUserAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RelativityManageUsersOperationImplementation extends RelativityManageUsersOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageUsersOperationImplementation.class);

    private transient String stageName;
    private transient double percentageComplete;

    @Override
    protected void startTriggered() throws Exception {
        // `startTriggered` returns as soon as the thread starts, and all the work happens inside
        // this lambda.
        startTriggerThread = new Thread(() -> {
            try{
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();
                // Fails if no valid client id has been set
                Long.parseLong(executionContext.evalProtectedParameter("{relativity_client_id}"));

                // Use a dummy workspace if the current workspace is set to the default of "{case_or_workspace_name}"
                if (executionContext.evalParameters("{case_or_workspace_name}", this)
                        .equals("{case_or_workspace_name}")) {
                    executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
                }

                stageName = iu.getString("RelativityCreateUsersOperation.Stage.GettingTemplateUser");
                percentageComplete = 0.25;

                List<RelativityBasicUser> relativityUsers = new ArrayList<>();
                List<RelativityBasicUser> existingUsers;

                // Get list of existing users
                existingUsers = relativityRestClient.queryUsers();

                // If we are specifying options with a file, load the file
                if (useUserSettingsFile){
                    // A null file name is replaced with an empty string so that `evalParameters`
                    // receives a string.
                    if (userSettingsFileName == null) {
                        userSettingsFileName = "";
                    }

                    userSettingsFileName = executionContext.evalParameters(userSettingsFileName, this);
                    // This overwrites the inline `userSettings`. Every loaded row, including any
                    // header row, is treated as an identifier.
                    userSettings = FileUtils.loadVariableColumnDetectFormatFile(new File(userSettingsFileName));
                    addExecutionLog(iu.getFormattedString("RelativityCreateUsersOperation.Log.UserSettingsFile", userSettingsFileName));
                }

                for(Object[] user : userSettings) {
                    // A row whose first cell is not a String, or an empty row, throws here. That
                    // failure stops the whole operation rather than just skipping the row.
                    String userIdentifier = (String) user[0];

                    userIdentifier = executionContext.evalParameters(userIdentifier, this);

                    RelativityBasicUser userToAdd = null;

                    switch (userIdentifierType) {
                        // If parsing fails, for example "abc", the catch warns and `continue`
                        // moves on to the next row of the outer for loop, skipping the not-found
                        // warning below.
                        case ARTIFACT_ID:
                            try {
                                Long artifactId = Long.parseLong(userIdentifier);
                                // Check existing users for a user with the supplied artifact ID
                                for (RelativityBasicUser existingUser : existingUsers) {
                                    // `Long.equals` compares by value. If an identifier appears
                                    // twice in the input, the same user is added twice and the
                                    // action runs twice for it.
                                    if (existingUser.getArtifactId().equals(artifactId)) {
                                        userToAdd = existingUser;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                addWarning(iu.getFormattedString("RelativityManageUsersOperation.Warning.InvalidArtifactId", String.valueOf(userIdentifier)));
                                continue;
                            }
                            break;
                        case NAME:
                            // Check existing users for a user with the supplied full name
                            for (RelativityBasicUser existingUser : existingUsers) {
                                // The match is exact and case-sensitive, so "jane doe" will not
                                // find a user named "Jane Doe".
                                if (existingUser.getFullName().equals(userIdentifier)) {
                                    userToAdd = existingUser;
                                    break;
                                }
                            }
                            break;
                        // This branch covers EMAIL and any other identifier type, matching by
                        // exact email.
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

                    // If we have found a matching user, add them to our list of users to act on
                    if (userToAdd == null) {
                        addWarning(iu.getFormattedString("RelativityManageUsersOperation.Warning.UnableToFindUser", String.valueOf(userIdentifier)));
                    } else {
                        relativityUsers.add(userToAdd);
                    }
                }

                // Set the stage name for the selected action
                switch(userAction) {
                    case DISABLE:
                        stageName = iu.getString("RelativityManageUsersOperation.Stage.DisablingUsers");
                        break;
                    case DELETE:
                        stageName = iu.getString("RelativityManageUsersOperation.Stage.DeletingUsers");
                        break;
                    default:
                        stageName = iu.getString("RelativityManageUsersOperation.Stage.EnablingUsers");
                        break;
                }
                percentageComplete = 0.50;

                for (RelativityBasicUser user : relativityUsers) {
                    // Only `IOException` is caught for each user, so one failing user leaves the
                    // rest to be processed. Other exception types reach the outer catch and stop
                    // the loop.
                    try {
                        // If we are deleting, simply delete
                        if (userAction == RelativityUserAction.DELETE) {
                            // Deletion needs only the artifact id. The `continue` skips fetching
                            // properties for that user.
                            relativityRestClient.deleteUser(user.getArtifactId());
                            addExecutionLog(iu.getFormattedString("RelativityManageUsersOperation.Info.DeletedUser", user.getEmail()));
                            continue;
                        }

                        // Get User Properties
                        RelativityUser templateUser = relativityRestClient.getRelativityUserProperties(user.getArtifactId());

                        // Create new User model from the retrieved properties
                        RelativityUser userWithClient = new RelativityUser(templateUser, true);

                        // If we are enabling then set as enabled
                        if (userAction == RelativityUserAction.ENABLE) {
                            // The access flag is set on the copy before it is sent, true for
                            // enable and false for disable.
                            userWithClient.setRelativityAccess(true);
                            relativityRestClient.enableUser(userWithClient);
                            addExecutionLog(iu.getFormattedString("RelativityManageUsersOperation.Info.EnabledUser", user.getEmail()));
                        } else if (userAction == RelativityUserAction.DISABLE) {
                            userWithClient.setRelativityAccess(false);
                            relativityRestClient.disableUser(userWithClient);
                            addExecutionLog(iu.getFormattedString("RelativityManageUsersOperation.Info.DisabledUser", user.getEmail()));
                        }
                    } catch (IOException e) {
                        // The action label comes from a resource key built from the enum name. For
                        // example, DELETE looks up
                        // "RelativityManageUsersOperation.Property.DELETE".
                        addWarning(iu.getFormattedString("RelativityManageUsersOperation.Warning.UnableToPerformActionOnUser", iu.getString("RelativityManageUsersOperation.Property." + userAction.name()), user.getEmail(), e.getMessage()));
                    }
                }

                percentageComplete = 0.99;
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception",e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation "+ getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() { return percentageComplete; }

    @Override
    public String getPrintablePercentageComplete() {
        String result  = "";
        // This local shadows the field and takes its value from `getNormalizedPercentageComplete`,
        // not from the field directly.
        double percentageComplete = -1.0d;
        percentageComplete = getNormalizedPercentageComplete();
        // NaN leaves the percentage text empty. Otherwise 0.5 is formatted as "50.00%".
        if( Double.isNaN(percentageComplete) == false ){
            result = String.format("%.2f%%",percentageComplete*100);
        }

        // When a stage is set, the result has the form "50.00% / <stage>". It is just " / <stage>"
        // if the percentage was NaN.
        if(stageName != null && stageName.length() > 0){
            result += " / " + stageName;
        }

        return result;
    }
}
