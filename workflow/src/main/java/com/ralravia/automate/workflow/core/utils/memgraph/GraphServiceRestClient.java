/*
 * Client that asks the graph service for locks through the inherited third-party proxy. The
 * constructor passes the service id, scheduler URL, bearer token and accepted certificate
 * fingerprints to the parent, and the two overrides supply its log file and display name.
 */
package com.ralravia.automate.workflow.core.utils.memgraph;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.workflow.core.utils.general.ThirdPartyProxyRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

import javax.ws.rs.core.GenericType;

public class GraphServiceRestClient extends ThirdPartyProxyRestClient {
  
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GraphServiceRestClient.class);


  public GraphServiceRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken,
      Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
    super(thirdPartyServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
  }

  @Override
  public String getLogFileName() {
    // Read from a JVM system property, so this is null when the property is not set.
    return System.getProperty("automate.graphservice.log");
  }

  @Override
  public String getServiceName() {
    return "Graph Service";
  }
  
  /**
   * MemgraphUtils uses this one call both to acquire (state NOT_STARTED) and to release (state
   * FINISHED); only the job info sent differs.
   */
  public Integer requestMemgraphLock(MemgraphJobInfo memgraphJobInfo) throws IOException {
    LOGGER.debug("Calling Memgraph Service on case "+memgraphJobInfo.getCaseId()+" for job "+memgraphJobInfo.getJobId());
    ApiProxyRequest apiProxyRequest = new ApiProxyRequest();
    apiProxyRequest.setBody(memgraphJobInfo);
    // The anonymous GenericType subclass keeps the Integer type argument at runtime, so the reply
    // can be read as an Integer.
    Integer response = proxyApiRequest(apiProxyRequest, new GenericType<Integer>() {});
    return response;
  }

}
