/*
 * Runs the set-matter step on a worker thread. It resolves the configured values through the
 * execution context, then looks for a matching Relativity matter. If one exists, it publishes that
 * matter's name and artifact ID with a created flag of false. Otherwise, when creation is allowed,
 * it resolves a status and the client ID, creates the matter, and publishes the new values with
 * created set to true. Progress and stage text live in transient fields that the worker writes and
 * the progress getters read, and any failure is stored as the operation's exception with an ERROR
 * state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;

public class RelativitySetMatterOperationImplementation extends RelativitySetMatterOperation {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativitySetMatterOperation.class);

  /**
   * Written by the worker thread and read by the progress getters; transient keeps it out of Java
   * serialization of the operation.
   */
  private transient double percentageComplete;
  private transient String stageName;

  @Override
  protected void startTriggered() throws Exception {
    // All the work runs on this thread so startTriggered returns at once, which is why failures
    // are recorded in the catch block instead of being thrown to the caller.
    startTriggerThread = new Thread(() -> {
      try {
        initializeRelativityClient(false);

        // Creating the matter requires a licensed Relativity instance
        if (createMatterIfNotExists)
          assertRelativityInstanceLicensed();

        // If evaluating the placeholder gives back the placeholder text itself, nothing defines
        // it, so it is set to "Admin Workspace" and later evaluations resolve to that.
        if (executionContext.evalParameters("{case_or_workspace_name}", this).equals("{case_or_workspace_name}")) {
          executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
        };

        // Each field is replaced by its evaluated text, so the logs, the lookup and the create
        // call below all see resolved values.
        matterIdentifier = executionContext.evalParameters(matterIdentifier, this);
        matterNumber = executionContext.evalParameters(matterNumber, this);
        keywords = executionContext.evalParameters(keywords, this);
        matterNotes = executionContext.evalParameters(matterNotes, this);

        if(enableStatus)
          statusIdentifier = executionContext.evalParameters(statusIdentifier, this);

        percentageComplete = 0.25f;
        stageName = iu.getString("RelativityCreateMatterOperation.Stage.CreatingMatter");
        addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.MatterName", matterIdentifier));
        LOGGER.info("Matter name " + matterIdentifier);
        addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.CreateIfNotExists", createMatterIfNotExists));
        LOGGER.info("Create matter if not exists " + createMatterIfNotExists);

        //check pre-existing matter
        List<EligibleObject> eligibleMatters = relativityRestClient.queryEligibleMattersNoWorkspace(matterIdentifierType,matterIdentifier);
        // Narrows the queried candidates to the one matching the identifier and its type; null
        // means no matter matched.
        EligibleObject eligibleMatter = RelativityUtils.getInstance()
            .filterAllEligibleObject(matterIdentifier, matterIdentifierType, eligibleMatters, RelativityFieldType.MATTER);

        // An existing matter ends the operation here without creating anything, and publishes
        // created=false so later steps can tell the two outcomes apart.
        if(eligibleMatter!= null) {
          addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.ExistingMatter", eligibleMatter.getName(), String.valueOf(eligibleMatter.getArtifactId())));
          executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{relativity_matter_name}", eligibleMatter.getName())));
          executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{relativity_matter_id}", String.valueOf(eligibleMatter.getArtifactId()))));
          executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{relativity_matter_created}", String.valueOf(false))));

          trackFinished();
          return;
        }else{
          // With no match and creation disabled, the operation fails; the catch block turns this
          // into the ERROR state.
          if(!createMatterIfNotExists){
            throw new Exception(iu.getFormattedString("RelativityCreateMatterOperation.Exception.MatterDoesNotExist", matterIdentifier));
          }
        }

        addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.MatterNumber",matterNumber));
        LOGGER.info("Matter number " + matterNumber);

        if(keywords != null && !keywords.trim().equals("")) {
          addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.Keywords",keywords));
          LOGGER.info("Keywords " + keywords);
        }

        if(matterNotes != null && !matterNotes.trim().equals("")) {
          addExecutionLog(iu.getFormattedString("RelativityMatterClientOperation.Log.Notes", matterNotes));
          LOGGER.info("Notes " + matterNotes);
        }


        Long statusArtifactId = -1L;

        // The statuses are queried even when no status is configured, because the fallback below
        // takes the first one from this list.
        List<EligibleObject> eligibleStatuses = relativityRestClient.queryEligibleStatusesMatters();
        EligibleObject eligibleStatus = null;
        // A configured status must match or the run fails; otherwise the first returned status is
        // the default, and an empty or null list leaves eligibleStatus null for the check below.
        if(enableStatus) {
          eligibleStatus = RelativityUtils.getInstance()
              .filterEligibleObject(statusIdentifier, statusIdentifierType, eligibleStatuses, RelativityFieldType.STATUS);
          if(eligibleStatus == null) {
            throw new Exception(iu.getFormattedString("RelativityCreateWorkspaceOperation.Exception.MissingDefinedStatus", statusIdentifier));
          }
        }else{
          if(eligibleStatuses != null && eligibleStatuses.size()>0) {
            eligibleStatus = eligibleStatuses.get(0);
          }
        }

        if(eligibleStatus == null) {
          throw new Exception(iu.getString("RelativityCreateWorkspaceOperation.Exception.NoStatusesExist"));
        } else {
          addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.Status", statusIdentifier));
          LOGGER.info("Getting status using identifier type " + statusIdentifierType + " and identifier " + statusIdentifier);
          statusArtifactId = eligibleStatus.getArtifactId();
        }

        // Long.parseLong throws NumberFormatException if the client ID parameter is unset (left as
        // the placeholder text) or not numeric, and the catch block records it.
        Long relativityClientArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_client_id}", this));

        // Validate current user has license for instance (if user attempts to
        // create matter)
        assertRelativityInstanceLicensed();

        Long createMatterArtifactId = relativityRestClient.createMatter(matterIdentifier, matterNumber, keywords, matterNotes, relativityClientArtifactId, statusArtifactId);

        // Set to 0.99 and not 1 while the output parameters are still being published.
        percentageComplete = 0.99;
        addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.CreatedMatter", String.valueOf(createMatterArtifactId)));
        LOGGER.info("Created matter with artifact ID " + createMatterArtifactId);
        executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{relativity_matter_name}", matterIdentifier)));
        executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{relativity_matter_id}", String.valueOf(createMatterArtifactId))));
        executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{relativity_matter_created}", String.valueOf(true))));

        trackFinished();
      } catch (Throwable ex) {
        LOGGER.error("Operation unchecked exception", ex);
        exception = ex;
        executionState = ExecutionState.ERROR;
      }
    });

    startTriggerThread.setName("Automate - Operation " + getOperationName());
    startTriggerThread.start();
  }

  @Override
  protected double getPercentageComplete() {
    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    // Builds text such as "25.00% / Creating matter" from a normalized value of 0.25 and the stage
    // name; a NaN value leaves only the stage part, and an empty stage leaves only the percentage.
    String result = "";
    double percentageComplete = -1d;
    percentageComplete = getNormalizedPercentageComplete();

    if (!Double.isNaN(percentageComplete))
      result = String.format("%.2f%%", percentageComplete * 100);

    if (stageName != null && stageName.length() > 0)
      result = result + " / " + stageName;

    return result;
  }
}
