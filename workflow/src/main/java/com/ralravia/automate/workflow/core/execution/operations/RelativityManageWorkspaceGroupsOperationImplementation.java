/*
 * Runs the workspace-group step on a background thread. It connects to Relativity, checks the
 * licence and reads the workspace's current groups. It then turns each input row into a
 * WorkspaceGroup with the enabled flag set by the action. It fills in each group's missing name or
 * artifact ID from the current groups, and drops rows it cannot resolve (with a warning) and
 * duplicates (with a log). Finally it writes the resulting list back, carrying over the current
 * lastModified value. The worker thread writes stageName and percentageComplete, and the progress
 * getters read them to report status. Any failure is stored in exception and sets executionState
 * to ERROR.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityManageWorkspaceGroupsOperationImplementation extends RelativityManageWorkspaceGroupsOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageWorkspaceGroupsOperationImplementation.class);
    /**
     * These are written by the worker thread and read by getPercentageComplete and
     * getPrintablePercentageComplete while the step runs. Being transient, they are not
     * serialized.
     */
    private transient String stageName;
    private transient double percentageComplete;

    @Override
    protected void startTriggered() throws Exception {
        // The whole run happens on this thread, so startTriggered returns at once. Completion or
        // failure is signalled only through trackFinished or the ERROR state.
        startTriggerThread = new Thread(() -> {
            try {
                // Passing false makes client setup throw an IOException when the configured REST
                // version is RSAPI.
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // The workspace ID comes from a workflow parameter. A non-numeric value throws
                // NumberFormatException, which the outer catch turns into the ERROR state.
                Long relativityWorkspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

                // Retrieve the existing Workspace Groups from the Workspace before updating them
                this.stageName = iu.getString("RelativityManageWorkspaceGroupsOperation.Stage.GettingWorkspaceGroups");
                this.percentageComplete = 0.25;
                // The current groups are fetched first, so that names and IDs can be resolved
                // against them and their lastModified value reused in the update.
                WorkspaceGroups existingWorkspaceGroups = relativityRestClient.getWorkspaceGroups(relativityWorkspaceArtifactId);

                // Populate groupSettings with data from workspaceGroupsFileName, if specified
                if(useWorkspaceGroupsFile){
                    if(workspaceGroupsFileName == null){
                        workspaceGroupsFileName = "";
                    }
                    workspaceGroupsFileName = executionContext.evalParameters(workspaceGroupsFileName, this);
                    // Loading the file replaces any rows entered inline, so the two sources are
                    // never merged.
                    groupSettings = FileUtils.loadVariableColumnTsv(new File(workspaceGroupsFileName));
                    addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.GroupSettingsFile", workspaceGroupsFileName));
                }

                // Group Input Settings to Re-Written Workspace Groups
                boolean enabled = (this.groupAction == RelativityGroupAction.ADD);

                List<WorkspaceGroup> evaluatedGroups = new ArrayList<>();
                for (Object[] group : this.groupSettings) {
                    // Only the first column is used. A non-String cell throws ClassCastException,
                    // which ends the whole run through the outer catch.
                    String groupIdentifier = (String) group[0];
                    groupIdentifier = executionContext.evalParameters(groupIdentifier, this);

                    WorkspaceGroup evaluatedWorkspaceGroup = new WorkspaceGroup();
                    evaluatedWorkspaceGroup.setEnabled(enabled);
                    // An artifact ID of 0 marks a group that is still unresolved. In NAME mode it
                    // stays 0 unless a name matches below, and the check before sending rejects
                    // it.
                    evaluatedWorkspaceGroup.setArtifactId(0L);
                    switch (this.groupIdentifierType) {
                        case ARTIFACT_ID:
                            try {
                                evaluatedWorkspaceGroup.setArtifactId(Long.parseLong(groupIdentifier));
                            } catch (Exception e) {
                                // One invalid ID aborts the whole operation rather than skipping
                                // the row, because this exception leaves the per-row loop.
                                throw new IllegalArgumentException(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Warning.InvalidArtifactId", groupIdentifier));
                            }
                            break;
                        case NAME:
                        default:
                            evaluatedWorkspaceGroup.setName(groupIdentifier);
                            break;
                    }
                    evaluatedGroups.add(evaluatedWorkspaceGroup);
                }

                // Populate WorkspaceGroup's name and ArtifactId, if matched within existingWorkspaceGroups data
                for (WorkspaceGroup groupToAdd : evaluatedGroups) {
                    // Every input group is compared with every existing group, and if several
                    // existing groups match, the last one wins. For example, in ID mode the row
                    // "1234" takes the name of the existing group whose artifact ID is 1234; with
                    // no match its name stays null.
                    for (WorkspaceGroup existingGroup : existingWorkspaceGroups.getWorkspaceGroups()) {
                        if (this.groupIdentifierType == RelativityIdentifierType.NAME) {
                            // Name matching uses String.equals, so it is exact and case-sensitive.
                            if (existingGroup.getName().equals(groupToAdd.getName())) {
                                groupToAdd.setArtifactId(existingGroup.getArtifactId());
                            }
                        } else {
                            if (existingGroup.getArtifactId().equals(groupToAdd.getArtifactId())) {
                                groupToAdd.setName(existingGroup.getName());
                            }
                        }
                    }
                }

                // Collects the artifact IDs already added, so that a group listed twice is sent
                // only once.
                Set<Long> groupArtifactIds = new HashSet<>();

                // Process each group update
                this.stageName = iu.getString("RelativityManageWorkspaceGroupsOperation.Stage.UpdatingWorkspaceGroups");
                this.percentageComplete = 0.5;
                WorkspaceGroups updatedWorkspaceGroups = new WorkspaceGroups();
                // The lastModified value from the fetch is sent back unchanged with the new list.
                updatedWorkspaceGroups.setLastModified(existingWorkspaceGroups.getLastModified());

                for (WorkspaceGroup evaluatedGroup : evaluatedGroups) {
                    // A missing name means no ID match in ID mode, and an ID of 0 means no name
                    // match in NAME mode. Both cases skip the row with a warning instead of
                    // failing the run.
                    if (evaluatedGroup.getName() == null || evaluatedGroup.getArtifactId() == 0) {
                        // PARTIAL SUCCESS: Warn, but continue with other group updates
                        String identifier = (this.groupIdentifierType == RelativityIdentifierType.NAME) ? evaluatedGroup.getName() : ("" + evaluatedGroup.getArtifactId());
                        addWarning(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Warning.GroupDoesNotExist", identifier));
                        continue;
                    }

                    // Ignore duplicate groups
                    if (groupArtifactIds.add(evaluatedGroup.getArtifactId())) {
                        updatedWorkspaceGroups.getWorkspaceGroups().add(evaluatedGroup);                        
                        if(this.groupAction == RelativityGroupAction.ADD){
                                addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.AddingGroup", evaluatedGroup.getName()));
                        } else {
                            addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.RemovingGroup", evaluatedGroup.getName()));
                        }
                    } else {
                        // PARTIAL SUCCESS: Log, but continue with other group updates
                        addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.IgnoringDuplicateGroup", evaluatedGroup.getName()));
                    }
                }

                this.stageName = iu.getString("RelativityManageWorkspaceGroupsOperation.Stage.SettingWorkspaceGroups");
                // Only the groups that resolved and were not duplicates are sent in this single
                // write.
                relativityRestClient.setWorkspaceGroups(relativityWorkspaceArtifactId, updatedWorkspaceGroups); 

                // Progress jumps from 0.5 to 0.99 once the write returns, and trackFinished then
                // marks the step done.
                this.percentageComplete = 0.99;
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return this.percentageComplete;
    }

    /**
     * Builds text such as "50.00% / <stage>" from a normalized value of 0.5. The number is left
     * out when the value is NaN, and the stage is left out when it is null or empty. The number is
     * formatted with the default locale.
     */
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        // The initial -1 is overwritten at once by the normalized value.
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", percentageComplete*100);
        }

        if (this.stageName != null && this.stageName.length() > 0){
            result += " / " + this.stageName;
        }

        return result;
    }
}
