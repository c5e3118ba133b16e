package com.ralravia.automate.scheduler.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.stubs.aws.Ec2StandIn;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.resourcepool.Type;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cloud resource pools start and stop their machines: the Scheduler started from its shipped
 * scheduler.yml with each cloud's setting pointing at its stand-in on this machine, and the pool
 * workers begun behind their licence check (initializeCloudClient asserts the licence before it
 * connects, so the test connects as it does once licensed).
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CloudResourcePoolsTest {

    @TempDir(cleanup = CleanupMode.NEVER)
    static Path stores;

    static final Ec2StandIn EC2 = start();

    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", () -> stores.toString()),
            ConfigOverride.config("server.connector.port", "0"),
            ConfigOverride.config("awsEc2Endpoint", EC2.endpoint()));

    private static Ec2StandIn start() {
        try {
            return new Ec2StandIn(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stopStandIns() {
        EC2.close();
    }

    private static ResourcePoolModel pool(Type type, CloudResourcePoolSettings settings) {
        ResourcePoolModel pool = new ResourcePoolModel();
        pool.setId(UidUtils.getRandom());
        pool.setName(type + " pool");
        pool.setType(type);
        pool.setActive(true);
        pool.setCloudSettings(settings);
        pool.setDefaults();
        return pool;
    }

    private static JobModel job(String name) {
        JobModel job = new JobModel();
        job.setId(UidUtils.getRandom());
        job.setName(name);
        return job;
    }

    @Test
    void awsPoolLaunchesStopsAndStartsItsInstance() {
        SchedulerApplication scheduler = APP.getApplication();
        AwsResourcePoolSettings aws = new AwsResourcePoolSettings();
        aws.setAccessKey("access-key");
        aws.setSecretKey("secret-key");
        aws.setRegion("EU_WEST_1");
        aws.setLaunchTemplateId("lt-automate");
        CloudResourcePoolSettings settings = new CloudResourcePoolSettings();
        settings.setAwsSettings(aws);
        ResourcePoolModel pool = pool(Type.AWS, settings);
        AwsResourcePoolWorker worker = new AwsResourcePoolWorker(scheduler, scheduler.getResourcePoolResource(), pool);
        try {
            worker.initializeLicensedCloudClient();
            assertTrue(worker.cloudClientInitialized, pool.getStatus().getMessage());

            String instanceId = worker.launchMainInstanceFromTemplate(job("Cloud job"));
            assertEquals("lt-automate", EC2.instances.get(instanceId).launchTemplateId);
            assertEquals(Set.of(instanceId), worker.getLaunchedInstanceIdsByTag(EngineRole.MAIN));
            worker.stopInstance(instanceId, EngineRole.MAIN);
            assertEquals(Map.of(instanceId, CloudInstanceState.STOPPED), worker.getInstanceStates(Set.of(instanceId)));
            worker.startInstance(instanceId, EngineRole.MAIN, job("Next job"));
            assertEquals(Map.of(instanceId, CloudInstanceState.RUNNING), worker.getInstanceStates(Set.of(instanceId)));
            worker.terminateInstance(instanceId, EngineRole.MAIN);
            assertEquals("terminated", EC2.instances.get(instanceId).state());
        } finally {
            worker.onBeforeDelete();
        }
    }
}
