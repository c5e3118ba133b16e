package com.ralravia.automate.scheduler.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.TestScheduler;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.stubs.aws.Ec2Stub;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.resourcepool.Type;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cloud resource pools on the stand-ins of stubs/, reached through the Scheduler's endpoint setting
 * of each cloud. The worker's own pass stops at its licence check; the test then makes the calls of
 * that pass which follow the check (CloudResourcePoolWorker.manageWork), in its order.
 */
class CloudResourcePoolWorkerTest {

    @TempDir
    Path stores;

    private static ResourcePoolModel pool(Type type, CloudResourcePoolSettings cloudSettings) {
        ResourcePoolModel pool = new ResourcePoolModel();
        pool.setId("pool-" + type);
        pool.setName(type + " pool");
        pool.setType(type);
        pool.setActive(true);
        pool.setCloudSettings(cloudSettings);
        pool.setDefaults();
        return pool;
    }

    /** Waits for the worker's first pass to be refused by the licence check, then stops its timer. */
    private static void awaitLicenceRefusal(CloudResourcePoolWorker worker) throws InterruptedException {
        for (int i = 0; i < 200 && worker.model.getStatus().getCode() != State.ERROR; i++) Thread.sleep(50);
        assertEquals(State.ERROR, worker.model.getStatus().getCode());
        assertTrue(worker.model.getStatus().getMessage().toLowerCase().contains("licen"), worker.model.getStatus().getMessage());
        worker.timer.cancel();
        worker.pingSemaphore.acquire();
    }

    @Test
    void awsPoolLaunchesStopsStartsAndTerminatesItsInstance() throws Exception {
        HttpServer ec2 = Ec2Stub.start(0);
        try {
            SchedulerApplication application = TestScheduler.withStores(stores);
            application.getConfiguration().setAwsEndpoint("http://127.0.0.1:" + ec2.getAddress().getPort());
            AwsResourcePoolSettings aws = new AwsResourcePoolSettings();
            aws.setAccessKey("access");
            aws.setSecretKey("secret");
            aws.setRegion("US_EAST_1");
            aws.setLaunchTemplateId("lt-engine");
            CloudResourcePoolSettings cloudSettings = new CloudResourcePoolSettings();
            cloudSettings.setAwsSettings(aws);
            ResourcePoolModel pool = pool(Type.AWS, cloudSettings);
            AwsResourcePoolWorker worker = new AwsResourcePoolWorker(application, new ResourcePoolResource(application), pool);
            awaitLicenceRefusal(worker);

            worker.initializeLicensedCloudClient();
            assertTrue(worker.cloudClientInitialized, pool.getStatus().getMessage());
            JobModel job = new JobModel();
            job.setName("Job 1");
            // A pending job and no instance: one is launched from the template, tagged with the pool.
            String instanceId = worker.launchMainInstanceFromTemplate(job);
            assertNotNull(instanceId);
            Set<String> launched = worker.getLaunchedInstanceIdsByTag(EngineRole.MAIN);
            assertEquals(Set.of(instanceId), launched);
            assertEquals(Map.of(instanceId, CloudInstanceState.RUNNING), worker.getInstanceStates(launched));

            // Idle with the STOP action, then started again for the next job, then terminated.
            worker.stopInstance(instanceId, EngineRole.MAIN);
            assertEquals(CloudInstanceState.STOPPED, worker.getInstanceStates(launched).get(instanceId));
            worker.startInstance(instanceId, EngineRole.MAIN, job);
            assertEquals(CloudInstanceState.RUNNING, worker.getInstanceStates(launched).get(instanceId));
            worker.terminateInstance(instanceId, EngineRole.MAIN);
            assertEquals(CloudInstanceState.TERMINATED, worker.getInstanceStates(launched).get(instanceId));
        } finally {
            ec2.stop(0);
        }
    }
}
