package com.ralravia.automate.scheduler.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.TestScheduler;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.stubs.aws.Ec2Stub;
import com.ralravia.automate.stubs.azure.ArmStub;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.resourcepool.Type;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Cloud resource pools on the stand-ins of stubs/, reached through the Scheduler's endpoint setting
 * of each cloud. The worker's own pass stops at its licence check; the test then makes the calls of
 * that pass which follow the check (CloudResourcePoolWorker.manageWork), in its order.
 */
class CloudResourcePoolWorkerTest {

    /**
     * A fresh directory for each test, used for the scheduler's stores and also handed to ArmStub.
     */
    @TempDir
    Path stores;

    /**
     * Id and name are built from the type, so each cloud test gets its own pool. setDefaults runs
     * last, after the fields above are set.
     */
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
        // Polls every 50 ms, up to 600 times (about 30 s), before the assertion below fails.
        for (int i = 0; i < 600 && worker.model.getStatus().getCode() != State.ERROR; i++) Thread.sleep(50);
        assertEquals(State.ERROR, worker.model.getStatus().getCode());
        // "licen" matches both "licence" and "license".
        assertTrue(worker.model.getStatus().getMessage().toLowerCase().contains("licen"), worker.model.getStatus().getMessage());
        // Cancelling the timer stops further passes, so the test's own calls are not interleaved
        // with the worker's. The semaphore is then taken and never released.
        worker.timer.cancel();
        worker.pingSemaphore.acquire();
    }

    @Test
    void awsPoolLaunchesStopsStartsAndTerminatesItsInstance() throws Exception {
        // Port 0 binds a free port, which is read back through getAddress().
        HttpServer ec2 = Ec2Stub.start(0);
        try {
            SchedulerApplication application = TestScheduler.withStores(stores);
            // Points the worker's EC2 client at the stub instead of the AWS endpoint.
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
            // On failure, the pool's status message is shown.
            assertTrue(worker.cloudClientInitialized, pool.getStatus().getMessage());
            JobModel job = new JobModel();
            job.setName("Job 1");
            // A pending job and no instance: one is launched from the template, tagged with the pool.
            String instanceId = worker.launchMainInstanceFromTemplate(job);
            assertNotNull(instanceId);
            // The lookup by tag finds exactly the instance just launched.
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
            // Stops without waiting for open exchanges.
            ec2.stop(0);
        }
    }

    /** Waits for the VM command the worker runs on its own thread, then makes the next pass's VM refresh. */
    private static void awaitCommand(AzureResourcePoolWorker worker, String vmName) throws InterruptedException {
        // The same limit as the licence wait: 600 polls of 50 ms, about 30 s.
        for (int i = 0; i < 600 && !worker.isVmReadyForCommands(vmName); i++) Thread.sleep(50);
        worker.initializeLicensedCloudClient();
    }

    @Test
    void azurePoolDeallocatesAndStartsItsVirtualMachine() throws Exception {
        ArmStub arm = ArmStub.start(0, stores);
        // The SDK's HTTP client trusts the certificate of the stand-in through the JVM's trust store.
        System.setProperty("javax.net.ssl.trustStore", arm.getTrustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", ArmStub.STORE_PASSWORD);
        // The stub's store is PKCS12, matching the KeyStore type loaded below.
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            String endpoint = "https://127.0.0.1:" + arm.getPort();
            // The virtual machine the pool names, as made in the cloud beforehand.
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(arm.getTrustStore().toFile())) {
                trustStore.load(in, ArmStub.STORE_PASSWORD.toCharArray());
            }
            // The JDK HttpClient gets its own SSLContext that trusts only the stub's certificate,
            // built from the same store.
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trustStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trustManagers.getTrustManagers(), null);
            // Creates engine-vm-1 in subscription sub-1 and group group-1 through the stub's ARM
            // API, expecting 201.
            HttpResponse<String> made = HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(URI.create(endpoint
                    + "/subscriptions/sub-1/resourceGroups/group-1/providers/Microsoft.Compute/virtualMachines/engine-vm-1?api-version=2023-09-01"))
                    .PUT(HttpRequest.BodyPublishers.ofString("{\"location\":\"westus\",\"properties\":{\"hardwareProfile\":{\"vmSize\":\"Standard_D4s_v3\"},"
                            + "\"storageProfile\":{\"osDisk\":{\"osType\":\"Windows\",\"createOption\":\"FromImage\"},\"dataDisks\":[]}}}"))
                    .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(201, made.statusCode(), made.body());

            SchedulerApplication application = TestScheduler.withStores(stores);
            application.getConfiguration().setAzureEndpoint(endpoint);
            // Stored in the application so that getResourcePoolResource, used to build the worker
            // below, returns it.
            TestScheduler.set(application, "resourcePoolResource", new ResourcePoolResource(application));
            AzureResourcePoolSettings azure = new AzureResourcePoolSettings();
            azure.setTenant("tenant-1");
            azure.setAppId("app-1");
            azure.setKey("secret");
            azure.setSubscriptionId("sub-1");
            // The pool manages existing VMs by name instead of launching them from a template.
            azure.setVmNames(Set.of("engine-vm-1"));
            CloudResourcePoolSettings cloudSettings = new CloudResourcePoolSettings();
            cloudSettings.setAzureSettings(azure);
            ResourcePoolModel pool = pool(Type.AZURE, cloudSettings);
            AzureResourcePoolWorker worker = new AzureResourcePoolWorker(application, application.getResourcePoolResource(), pool);
            awaitLicenceRefusal(worker);

            worker.initializeLicensedCloudClient();
            assertTrue(worker.cloudClientInitialized, pool.getStatus().getMessage());
            assertEquals("sub-1", worker.getSubscriptionId());
            // The MAIN instance ids here are the VM names from the pool settings.
            Set<String> vms = worker.getModelInstanceIds(EngineRole.MAIN);
            assertEquals(Map.of("engine-vm-1", CloudInstanceState.RUNNING), worker.getInstanceStates(vms));

            // Idle with the STOP action: deallocated; then started for the next job.
            worker.stopInstance("engine-vm-1", EngineRole.MAIN);
            // Stop runs on the worker's thread, so the state is read only after the VM accepts
            // commands again.
            awaitCommand(worker, "engine-vm-1");
            assertEquals(CloudInstanceState.STOPPED, worker.getInstanceStates(vms).get("engine-vm-1"));
            JobModel job = new JobModel();
            job.setName("Job 1");
            worker.startInstance("engine-vm-1", EngineRole.MAIN, job);
            awaitCommand(worker, "engine-vm-1");
            assertEquals(CloudInstanceState.RUNNING, worker.getInstanceStates(vms).get("engine-vm-1"));
        } finally {
            // The trust store properties are cleared even on failure, so later tests run with the
            // JVM defaults.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            arm.stop();
        }
    }
}
