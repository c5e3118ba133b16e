/*
 * Session for a graph database service that also coordinates a job queue shared by the whole
 * application. startSession creates a MemgraphClient from the service URL; getClient and
 * testService depend on it, and copies start without one. proxy never calls the graph. Instead it
 * reads job info from the request body and asks the application's MemgraphWorker either for the
 * job's queue position or to record the job as finished.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.MemgraphWorker;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.LicenceUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.GraphService;
import com.ralravia.automate.utils.models.api.thirdparty.GraphUserCredential;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.memgraph.MemgraphClient;
import com.ralravia.automate.workflow.core.utils.memgraph.MemgraphJobInfo;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class GraphServiceSession extends ThirdPartyServiceSession<GraphService, GraphUserCredential> {

    /**
     * Null until startSession runs; copies reset it to null.
     */
    private MemgraphClient memgraphClient;

    public GraphServiceSession(String userId, GraphService graphService, GraphUserCredential userCredential, SchedulerApplication schedulerApplication) {
        super(userId, graphService, userCredential, schedulerApplication);
    }

    public GraphServiceSession(GraphServiceSession client) {
        super(client);
        this.memgraphClient = null;
    }

    @Override
    public MemgraphClient getClient() {
        return memgraphClient;
    }

    @Override
    public String getLogKey() {
        return "logApiGraph";
    }

    /**
     * The JSON round-trip turns whatever object arrived as the body into a MemgraphJobInfo.
     */
    @Override
    public Object proxy(ApiProxyRequest apiProxyRequest) {
        MemgraphJobInfo memgraphJobInfo = SerializationUtils
                .fromJson(SerializationUtils.toJson(apiProxyRequest.getBody()), MemgraphJobInfo.class);
        String jobId = memgraphJobInfo.getJobId();

        // There is one worker for the application, so locking on it serializes queue checks and
        // updates across all graph sessions.
        MemgraphWorker memgraphWorker = SchedulerApplication.getInstance().getMemgraphWorker();
        // Serialize access to the shared job queue
        synchronized (memgraphWorker) {
            // A job that has not started yet gets the number of jobs queued ahead of it
            if (memgraphJobInfo.getExecutionState().equals(ExecutionState.NOT_STARTED)) {
                return memgraphWorker.getJobsInFront(jobId);
            }

            // Otherwise the job is marked as finished
            memgraphWorker.trackFinishedJob(jobId);

            // Any state other than NOT_STARTED is tracked as finished, and the caller receives 0.
            return 0;
        }
    }

    /**
     * Fails with "Service is not enabled" before startSession; otherwise it delegates to the
     * client's test with the user's credential.
     */
    @Override
    protected String testService(Map<String, Object> values) throws Exception {
        if (this.memgraphClient == null) {
            throw new IOException("Service is not enabled");
        }
        return this.memgraphClient.test(userCredential);
    }

    /**
     * A failed or unstarted test yields false rather than an exception.
     */
    @Override
    public boolean refreshToken() {
        try {
            testService();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception {
        this.memgraphClient = new MemgraphClient(service.getUrl());
    }

    @Override
    protected void closeSession() {
        if (this.memgraphClient != null) {
            this.memgraphClient.close();
        }
    }

    @Override
    public GraphServiceSession clone() {
        return new GraphServiceSession(this);
    }

    /**
     * Throws LicenseException unless the KNOWLEDGE_GRAPH module is licensed.
     */
    @Override
    public void assertInstanceLicensed() throws LicenseException {
        LicenceInfo licenseInfo = SchedulerApplication.getInstance().getLicenceUtils().assertLicenceInfo();
        LicenceUtils licenceUtils = new LicenceUtils(licenseInfo);
        licenceUtils.assertModuleLicensed(ModuleType.KNOWLEDGE_GRAPH, false);
    }
}
