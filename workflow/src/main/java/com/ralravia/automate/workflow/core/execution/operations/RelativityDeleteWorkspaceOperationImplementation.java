/*
 * Deletes the workspace on a background thread. The thread connects to Relativity, resolves the
 * identifier parameter, looks up the single matching workspace, deletes it by artifact ID and logs
 * each step. It publishes progress through percentageComplete and stageName, which the progress
 * getters read while it runs. Any failure is stored on the operation with the ERROR state instead
 * of being thrown to the caller.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;

public class RelativityDeleteWorkspaceOperationImplementation extends RelativityDeleteWorkspaceOperation{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDeleteWorkspaceOperation.class);
    /**
     * The worker thread writes this field and progress queries read it. Being transient, it is
     * left out of Java serialization of the operation.
     */
    private transient double percentageComplete;
    private transient String stageName;


    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {

                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // Stores the resolved value back into the field, so the log lines below show the
                // evaluated identifier rather than the placeholder.
                workspaceIdentifier = executionContext.evalParameters(workspaceIdentifier,this);
                Long workspaceArtifactId = null;

                stageName = iu.getString("RelativityDeleteWorkspaceOperation.Stage.GettingWorkspace");
                percentageComplete = 0.25;
                List<EligibleObject> eligibleWorkspaces = relativityRestClient.queryEligibleWorkspaces(workspaceIdentifierType,workspaceIdentifier);
                // Narrows the query results to one workspace for the identifier type. A null
                // result means nothing matched, and the run ends with the WorkspaceMissing
                // message.
                EligibleObject eligibleWorkspace = RelativityUtils.getInstance().filterAllEligibleObject(workspaceIdentifier, workspaceIdentifierType, eligibleWorkspaces,RelativityFieldType.WORKSPACE);

                if(eligibleWorkspace == null){
                    throw new Exception(iu.getFormattedString("RelativityDeleteWorkspaceOperation.Exception.WorkspaceMissing",String.valueOf(workspaceIdentifier)));
                }else{
                    addExecutionLog(iu.getFormattedString("RelativityDeleteWorkspaceOperation.Info.WorkspaceIdentifier",String.valueOf(workspaceIdentifier)));
                }

                workspaceArtifactId = eligibleWorkspace.getArtifactId();

                stageName = iu.getString("RelativityDeleteWorkspaceOperation.Stage.DeletingWorkspace");
                percentageComplete = 0.60;

                relativityRestClient.deleteWorkspace(workspaceArtifactId);
                // The log argument joins the identifier and the artifact ID with a semicolon, e.g.
                // "Case A;1016001".
                addExecutionLog(iu.getFormattedString("RelativityDeleteWorkspaceOperation.Info.DeletedWorkspace",workspaceIdentifier + ";" + workspaceArtifactId));


                // Progress is left at 0.99 before trackFinished is called.
                percentageComplete = 0.99;

                trackFinished();

            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }


    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }
        if(stageName != null && stageName.length() > 0){
            result = result + " / " + stageName;
        }
        return result;
    }
}
