/*
 * Creates Relativity users on a background thread. It first finds an existing template user by
 * artifact ID, full name or email, and reads that user's properties and login profile. It then
 * builds one new user per settings row: each copies the template's properties, points at the
 * configured client, and takes the row's email, names, keywords and notes. Each user is created
 * through the REST client and given a copy of the template login profile with the row's login
 * method, and can then be sent an invitation email. The worker thread writes stageName and
 * percentageComplete, which the progress methods read for display.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityLoginProfile;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SecuredObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the Create Relativity Users Operation which is responsible for all associated operation logic.
 */
public class RelativityCreateUsersOperationImplementation extends RelativityCreateUsersOperation
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateUsersOperationImplementation.class);

    /**
     * Localized name of the current stage, written by the worker thread and appended to the
     * printable progress; it stays null until the first stage begins.
     */
    private transient String stageName;
    // Variable that keeps track of the operations progress.
    private transient double percentageComplete;

    /**
     * Creates and starts a Thread to manage the operation execution.
     * @throws Exception Any uncaught exceptions are reported as an error in the operation logic.
     */
    @Override
    protected void startTriggered() throws Exception
    {
        // All work runs inside this thread so startTriggered returns at once; every Throwable,
        // including per-user failures that escape, ends in the catch at the bottom.
        this.startTriggerThread = new Thread(() -> {
            try {
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // The client artifact ID comes from a protected parameter; a non-numeric value
                // throws NumberFormatException, which the outer catch turns into an error state.
                Long relativityClientArtifactId = Long.parseLong(executionContext.evalProtectedParameter("{relativity_client_id}"));

                //If not set, assume we should run against Admin Workspace
                if(executionContext.evalParameters("{case_or_workspace_name}", this).equals("{case_or_workspace_name}")){
                    // Evaluation returning the placeholder text unchanged means the parameter is
                    // unset, so a static parameter naming the Admin Workspace is registered for
                    // later evaluations.
                    executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
                }

                userIdentifier = executionContext.evalParameters(userIdentifier, this);
                stageName = iu.getString("RelativityCreateUsersOperation.Stage.GettingTemplateUser");
                percentageComplete = 0.25;
                // -1 is the not-found marker tested by the search loop and the check after it.
                Long templateUserArtifactId = -1L;

                if(userIdentifierType == RelativityIdentifierType.ARTIFACT_ID){
                    try{
                        // For ARTIFACT_ID the identifier must parse as a long, e.g. "1024" gives
                        // 1024; any parse failure is rethrown as IllegalArgumentException naming
                        // the identifier.
                        templateUserArtifactId = Long.parseLong(userIdentifier);
                    }catch (Exception exception){
                        throw new IllegalArgumentException(iu.getFormattedString("RelativityCreateUsersOperation.Exception.InvalidArtifactId", userIdentifier));
                    }
                }

                // The list is fetched for every identifier type; with ARTIFACT_ID the ID is
                // already set, so the loop exits after its first pass without checking the ID
                // against the list.
                List<RelativityBasicUser> relativityBasicUsers = relativityRestClient.queryUsers();

                for (RelativityBasicUser basicUser : relativityBasicUsers){
                    switch (userIdentifierType)
                    {
                        case NAME:
                            if(basicUser.getFullName().equals(userIdentifier)){
                                templateUserArtifactId= basicUser.getArtifactId();
                            }
                            break;
                        // The default branch compares by email and also runs for ARTIFACT_ID; all
                        // comparisons use exact, case-sensitive String.equals.
                        default:
                            if(basicUser.getEmail().equals(userIdentifier)){
                                templateUserArtifactId = basicUser.getArtifactId();
                            }
                            break;
                    }

                    // Stopping at the first match means a name or email shared by several users
                    // resolves to the earliest one in the returned list.
                    if(templateUserArtifactId != -1)
                        break;
                }

                // Still -1 here means no user matched, or an artifact ID of -1 was given.
                if(templateUserArtifactId == -1){
                    throw new IOException(iu.getFormattedString("RelativityCreateUsersOperation.Exception.UserDoesNotExist", userIdentifier));
                }

                // The template's properties and login profile are read once and reused for every
                // new user.
                RelativityUser templateUser = relativityRestClient.getRelativityUserProperties(templateUserArtifactId);
                RelativityLoginProfile templateLoginProfile = relativityRestClient.getUserLoginProfile(templateUserArtifactId);

                stageName = iu.getString("RelativityCreateUsersOperation.Stage.PreparingUsers");
                percentageComplete = 0.5;

                // One non-secured client reference holding only the client artifact ID is shared
                // by all new users.
                SecuredObject client = new SecuredObject();
                client.setSecured(false);
                Map<String, Object> artifact = new HashMap<>();
                artifact.put("ArtifactID", relativityClientArtifactId);
                client.setValue(artifact);

                List<RelativityUser> evaluatedUsers = new ArrayList<>();

                // Load the user settings rows from the CSV file
                if(useUserSettingsFile){

                    // A null file name becomes an empty string before parameter evaluation.
                    if(userSettingsFileName == null){
                        userSettingsFileName = "";
                    }

                    userSettingsFileName = executionContext.evalParameters(userSettingsFileName, this);
                    // Rows loaded from the file replace userSettings, so the file takes precedence
                    // over rows configured on the form.
                    userSettings = FileUtils.loadVariableColumnDetectFormatFile(new File(userSettingsFileName));
                    addExecutionLog(iu.getFormattedString("RelativityCreateUsersOperation.Log.UserSettingsFile", userSettingsFileName));
                }

                Map<String, String> emailLoginMethodMap = new HashMap<>();

                boolean skippedHeader = false;
                // Each row supplies six columns in fixed order: email, first name, last name,
                // keywords, notes and login method.
                for(Object[] user : userSettings)
                {
                    String email = (String) user[0];
                    String firstName = (String) user[1];
                    String lastName = (String) user[2];
                    String keywords = (String) user[3];
                    String notes = (String) user[4];
                    String loginMethodIdentifier = (String) user[5];

                    email = executionContext.evalParameters(email, this);
                    firstName = executionContext.evalParameters(firstName, this);
                    lastName = executionContext.evalParameters(lastName, this);
                    keywords = executionContext.evalParameters(keywords, this);
                    notes = executionContext.evalParameters(notes, this);
                    loginMethodIdentifier = executionContext.evalParameters(loginMethodIdentifier, this);

                    //If this is the first line, check if its header
                    if(!skippedHeader && !email.contains("@")){
                        // Only the first row whose email lacks "@" is treated as a header and
                        // skipped; once one row has been skipped, later rows without "@" are kept
                        // as users.
                        skippedHeader = true;
                        continue;
                    }

                    RelativityUser evaluatedRelativityUser = new RelativityUser(templateUser, client);
                    evaluatedRelativityUser.setEmailAddress(email);
                    evaluatedRelativityUser.setFirstName(firstName);
                    evaluatedRelativityUser.setLastName(lastName);
                    evaluatedRelativityUser.setKeywords(keywords);
                    evaluatedRelativityUser.setNotes(notes);
                    // Keyed by email so the login method can be found again from the created user;
                    // a repeated email keeps the last row's method.
                    emailLoginMethodMap.put(email, loginMethodIdentifier);
                    evaluatedUsers.add(evaluatedRelativityUser);
                }

                stageName = iu.getString("RelativityCreateUsersOperation.Stage.AddingUsers");
                percentageComplete = 0.75;

                // Only users the server created successfully enter this map, so they are the only
                // ones invited.
                Map<Long, String> artifactIdEmailMap = new HashMap<>();

                for(RelativityUser evaluatedUser : evaluatedUsers){
                    RelativityUser createdUser = null;

                    try{
                        createdUser = relativityRestClient.createUser(evaluatedUser);
                        addExecutionLog(iu.getFormattedString("RelativityCreateUsersOperation.Log.CreatedUser", createdUser.getEmailAddress(), createdUser.getArtifactId()));
                        artifactIdEmailMap.put(Long.parseLong(createdUser.getArtifactId()), createdUser.getEmailAddress());
                    }catch (Exception e){
                        addWarning(iu.getFormattedString("RelativityCreateUsersOperation.Warning.UnableToCreateUser", evaluatedUser.getEmailAddress(), e.getMessage()));
                    }

                    // A failed creation has already been reported as a warning and leaves
                    // createdUser null, so its login profile step is skipped.
                    if(createdUser == null){
                        continue;
                    }

                    try
                    {
                        // The new profile copies the template's profile with the created user's
                        // artifact ID and email, plus the login method looked up by the email the
                        // server returned.
                        RelativityLoginProfile profile = new RelativityLoginProfile(templateLoginProfile, Long.valueOf(Long.parseLong(createdUser.getArtifactId())), createdUser.getEmailAddress(), emailLoginMethodMap.get(createdUser.getEmailAddress()));
                        relativityRestClient.setUserLoginProfile(profile, Long.parseLong(createdUser.getArtifactId()));
                    }catch (Exception e)
                    {
                        // A login-profile failure only warns; the user stays created and remains
                        // in the invitation set.
                        addWarning(iu.getFormattedString("RelativityCreateUsersOperation.Warning.UnableToApplyLoginSettings", evaluatedUser.getEmailAddress(), e.getMessage()));
                    }
                }

                if(sendInvitationEmail)
                {
                    stageName = iu.getString("RelativityCreateUsersOperation.Stage.SendingInvitation");
                    percentageComplete = 0.95;

                    // The result maps each failed artifact ID to an error message; null means
                    // nothing is reported.
                    Map<Long, String> artifactIdErrorMap = relativityRestClient.sendEmailInvitationLink(artifactIdEmailMap.keySet());

                    if(artifactIdErrorMap != null){
                        for(Long artifactId : artifactIdErrorMap.keySet()){
                            // The email for the warning is recovered from the creation map using
                            // the failed artifact ID.
                            addWarning(iu.getFormattedString("RelativityCreateUsersOperation.Warning.UnableToSendInvitation", artifactIdEmailMap.get(artifactId), artifactIdErrorMap.get(artifactId)));
                        }
                    }
                }

                // Progress stops at 0.99 rather than 1.0 before trackFinished is called.
                percentageComplete = 0.99;
                trackFinished();
            }catch (Throwable e){
                LOGGER.error("Operation unchecked exception", e);
                // The throwable is stored and the state set to ERROR so the framework sees the
                // failure after the thread ends.
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        //Start the thread
        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete(){
        // Raw fraction written by the worker thread, stepping from 0.25 to 0.99 through the
        // stages.
        return percentageComplete;
    }

    /**
     * Formats the normalized fraction and stage, e.g. 0.5 with stage "Preparing users" gives
     * "50.00% / Preparing users"; NaN drops the percentage, and an empty stage drops the suffix.
     */
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();

        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%",percentageComplete * 100.0);
        }

        if(stageName != null && stageName.length() > 0){
            result = result + " / " + stageName;
        }

        return result;
    }
}
