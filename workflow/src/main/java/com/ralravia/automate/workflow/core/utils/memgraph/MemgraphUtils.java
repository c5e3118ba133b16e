/*
 * Acquires and releases the graph lock for a workflow operation through GraphServiceRestClient.
 * The constructor builds the client from workflow parameters; if a parameter or the security setup
 * fails, the client stays null. getLock sends the case GUID, the job id and NOT_STARTED, then
 * returns the service's Integer, or -1 on an I/O failure. releaseLock sends the job id with
 * FINISHED and logs failures instead of throwing.
 */
package com.ralravia.automate.workflow.core.utils.memgraph;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

public class MemgraphUtils extends GraphUtils {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MemgraphUtils.class);
  private InternationalizationUtils iu =
      InternationalizationUtils.getInstance("WorkflowText");
  
  private GraphServiceRestClient graphServiceRestClient;
  private Operation operation;
  private ExecutionContext executionContext;

  public MemgraphUtils(ExecutionContext executionContext, Operation operation) {
    this.executionContext = executionContext;
    this.operation = operation;
    initializeMemgraphServiceClient();
    
  }

  /**
   * Errors here are logged, not thrown, which leaves graphServiceRestClient null for getLock and
   * releaseLock to detect.
   */
  protected void initializeMemgraphServiceClient() {
    try {
      String graphServiceId =
          executionContext.evalParametersIfSet("{wfn_graph_service_id}", operation);
      String schedulerUrl =
          executionContext.evalParametersIfSet("{scheduler_url}", operation).trim();
      String bearerToken =
          executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();
      Set<String> whitelistedCertFingerprints = new HashSet<String>();

      // The fingerprint is optional: when the parameter is absent the set stays empty and setup
      // continues.
      try {
        whitelistedCertFingerprints.add(
            executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", operation).trim());
      } catch (ParameterException e) {
        LOGGER.info("Not using custom Scheduler cert fingerprint", e);
        // Do nothing if custom fingerprint is not set
      }

      graphServiceRestClient = new GraphServiceRestClient(graphServiceId, schedulerUrl,
          bearerToken, whitelistedCertFingerprints);
      graphServiceRestClient.setReattemptEnabled(false);
      graphServiceRestClient.setOperation(operation);

    } catch (GeneralSecurityException | ParameterException e) {
      // Catching here lets construction succeed; later lock calls then run into the null-client
      // checks.
      LOGGER.error("Not using Memgraph Service, " + ExceptionUtils.getExceptionPrintableMessage(e, false));
    }
  }

  @Override
  public Integer getLock() {
    if (graphServiceRestClient == null) {
      // -1 would make the callers wait for the lock forever, so the missing client fails the call.
      throw new IllegalStateException("Cannot get Memgraph lock, Memgraph Service client is not initialized");
    }
    try {
      String guid = executionContext.nuixCase.getGuid();
      MemgraphJobInfo memgraphJobInfo = new MemgraphJobInfo();
      memgraphJobInfo.setCaseId(guid);
      memgraphJobInfo.setExecutionState(ExecutionState.NOT_STARTED);
      try {
        // A missing job id becomes an unchecked exception, which the IOException handler below
        // does not catch.
        memgraphJobInfo.setJobId(executionContext.evalParametersIfSet("{job_id}", operation));
      } catch (ParameterException e) {
        throw new IllegalStateException("Cannot get job info", e);
      }
      LOGGER.debug("Getting Memgraph lock for " + memgraphJobInfo);
      return graphServiceRestClient.requestMemgraphLock(memgraphJobInfo);
    } catch (IOException e) {
      LOGGER.error("Cannot get Memgraph lock", e);
      // Only I/O failures turn into -1; a missing client or job id throws instead.
      return -1;
    }
  }

  @Override
  public void releaseLock() {
    if (graphServiceRestClient == null) {
      // Unlike getLock, a release with no client only logs the error and returns.
      LOGGER.error("Cannot release Memgraph lock, Memgraph Service client is not initialized");
      return;
    }
    try {
      // Only the job id and FINISHED are sent; the case id stays null.
      MemgraphJobInfo memgraphJobInfo = new MemgraphJobInfo();
      memgraphJobInfo.setExecutionState(ExecutionState.FINISHED);
      try {
        memgraphJobInfo.setJobId(executionContext.evalParametersIfSet("{job_id}", operation));
      } catch (ParameterException e) {
        throw new IllegalStateException("Cannot get job info", e);
      }
      LOGGER.info("Releasing Memgraph lock for " + memgraphJobInfo);
      // The Integer reply is not used for a release.
      graphServiceRestClient.requestMemgraphLock(memgraphJobInfo);
    } catch (IOException e) {
      LOGGER.error("Cannot release Memgraph lock", e);
    }
  }

}
