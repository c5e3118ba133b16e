package com.ralravia.automate.scheduler.security.thirdparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.MemgraphWorker;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.GraphService;
import com.ralravia.automate.utils.models.api.thirdparty.GraphUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.workflow.core.execution.operations.GraphConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.GraphPromoteOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;

/**
 * Graph Promote run as the Engine runs a job's workflow, behind the product licence: its graph lock
 * requests go through the Scheduler's proxy to the Scheduler's graph service session, and it
 * promotes into an embedded Neo4j 4.4 serving Bolt on a free port.
 */
class GraphPromoteSessionTest {
    /**
     * One rule makes each item a node keyed by its GUID, linked by a contains edge to a node for
     * each child. The evidence below gives Evidence 1 -> Reports -> memo.txt and notes.txt: 4
     * nodes and 3 edges.
     */
    private static final String PLAYBOOK = String.join("\n",
            "playbook:",
            "  engine:",
            "    rules:",
            "      - description: items contain their children",
            "        source:",
            "          node:",
            "            fields:",
            "              - {key: id, value-field: it.guid}",
            "              - {key: label, value: item}",
            "              - {key: name, value-field: it.name}",
            "        targets:",
            "          - target:",
            "              context: source.children",
            "              node:",
            "                fields:",
            "                  - {key: id, value-field: it.guid}",
            "                  - {key: label, value: item}",
            "                  - {key: name, value-field: it.name}",
            "            edge:",
            "              fields:",
            "                - {key: label, value: contains}",
            "");

    @TempDir
    Path folder;

    @Test
    void promotedItemsReachTheGraphWhileTheSchedulerHoldsTheJobsLock() throws Exception {
        SchedulerApplication scheduler = RunningScheduler.application();
        // The licence info the Scheduler hands its licence utilities once the product licence is validated
        LicenceInfo schedulerLicence = new LicenceInfo();
        // The licence has no editions and only the KNOWLEDGE_GRAPH module.
        schedulerLicence.setEditions(new HashSet<>());
        schedulerLicence.setModules(Set.of("KNOWLEDGE_GRAPH"));
        scheduler.getLicenceUtils().setLicenceInfo(schedulerLicence);
        // The container is given the Reports folder itself, so it sits directly under the evidence
        // container with its two files beneath it.
        Path evidence = Files.createDirectories(folder.resolve("evidence/Reports"));
        Files.writeString(evidence.resolve("memo.txt"), "budget");
        Files.writeString(evidence.resolve("notes.txt"), "minutes");
        Path playbook = Files.writeString(folder.resolve("playbook.yml"), PLAYBOOK);

        // Bolt listens on loopback with authentication off, matching the service's NONE
        // authentication method.
        int port = NetworkUtils.getAvailablePort();
        DatabaseManagementService database = new DatabaseManagementServiceBuilder(folder.resolve("graph"))
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .build();
        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The default handler is JVM-wide. It collects anything thrown on other threads (such as
        // the stats thread), so the test can fail on it, and it is reset in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try (SchedulerProxy proxy = new SchedulerProxy()) {
            GraphService graph = new GraphService();
            graph.setId("graph");
            graph.setName("Graph");
            graph.setEnabled(true);
            graph.setUrl("bolt://127.0.0.1:" + port);
            graph.setAuthenticationMethod(ThirdPartyAuthenticationMethod.NONE);
            // the jobs holding or waiting on the graph lock, as the Scheduler's worker keeps them after each call
            List<List<String>> lockQueues = new CopyOnWriteArrayList<>();
            // After each proxied call, this records a snapshot of the worker's active job ids. The
            // assertion below expects exactly one entry per call.
            proxy.add(new GraphServiceSession("user-1", graph, new GraphUserCredential(), scheduler) {
                @Override
                public Object proxy(ApiProxyRequest apiProxyRequest) {
                    Object answer = super.proxy(apiProxyRequest);
                    lockQueues.add(activeJobIds(scheduler.getMemgraphWorker()));
                    return answer;
                }
            });
            // The case is created and processed once, then closed, because every run reopens it
            // from the same folder.
            Case nuixCase = engine.getUtilities().getCaseFactory().create(folder.resolve("case").toFile(), new HashMap<>());
            Processor processor = ((SimpleCase) nuixCase).createProcessor();
            EvidenceContainer container = processor.newEvidenceContainer("Evidence 1");
            container.addFile(evidence.toFile());
            container.save();
            processor.process();
            nuixCase.close();
            GraphConfigureConnectionOperation configure = new GraphConfigureConnectionOperation();
            configure.graphServiceId = "graph";
            configure.playbookFile = playbook.toString();

            InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

            // the harmless mistake: a promote with no configure operation before it
            WorkflowExecution unconfigured = run(engine, proxy, graph, new GraphPromoteOperation(), configure);
            assertTrue(unconfigured.getExecutionLog().contains(iu.getString("GraphPromoteOperation.Prerequisites.MissingConfigureOperation")),
                    unconfigured.getExecutionLog());

            // the playbook's rule reads items: the case pass, which hands it none, is left out
            GraphPromoteOperation promote = new GraphPromoteOperation();
            // The case pass is turned off here.
            promote.promoteCase = false;
            WorkflowExecution execution = run(engine, proxy, graph, configure, promote);

            assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution.getExecutionLog());
            // the job held the lock alone once it was answered, and the queue was empty once it released it
            assertEquals(List.of(List.of("job-1"), List.of()), lockQueues);
            assertEquals(List.of("Evidence 1->Reports", "Reports->memo.txt", "Reports->notes.txt"),
                    rows(port, "MATCH (a:Item)-[:CONTAINS]->(b:Item) RETURN a.name + '->' + b.name AS row ORDER BY row"));
            // The counts match the four items and three parent-child links in the evidence.
            assertTrue(execution.getExecutionLog().contains(iu.getFormattedString("GraphOperation.Log.UniqueNodes", 4L))
                    && execution.getExecutionLog().contains(iu.getFormattedString("GraphOperation.Log.UniqueEdges", 3L)), execution.getExecutionLog());
            // the stats thread ends through its own check once the graph engine is closed, with nothing thrown
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("Memgraph Engine Stats".equals(thread.getName())) {
                    thread.join(5000);
                }
            }
            assertEquals(List.of(), uncaught);
        } finally {
            // The proxy is already closed by the try-with-resources. After that come the engine
            // and then the database.
            Thread.setDefaultUncaughtExceptionHandler(null);
            engine.close();
            database.shutdown();
        }
    }

    /**
     * Runs a workflow of the operations unattended on the case (which it closes as it ends) as the Engine program runs a job's
     * workflow: with the licence info it receives once the product licence is validated, the job's
     * parameters set from its job, engine and execution profile, and the job's services handed to
     * the operations that use them.
     */
    private WorkflowExecution run(Engine engine, SchedulerProxy proxy, GraphService graph, Operation... operations) throws Exception {
        Case nuixCase = engine.getUtilities().getCaseFactory().open(folder.resolve("case").toFile());
        ExecutionContext executionContext = new ExecutionContext(nuixCase, null, null, engine.getUtilities(), engine.getVersion(), false, new Parameters(), null);
        // The run's licence carries WORKFLOW_ENGINE as well as KNOWLEDGE_GRAPH.
        executionContext.licenceInfo = new LicenceInfo();
        executionContext.licenceInfo.setEditions(new HashSet<>());
        executionContext.licenceInfo.setModules(Set.of("WORKFLOW_ENGINE", "KNOWLEDGE_GRAPH"));
        JobModel job = new JobModel();
        // This id is what the worker's lock queue is expected to show.
        job.setId("job-1");
        job.setPriority(Priority.MEDIUM);
        job.setJobApiBearerToken("job-token");
        ExecutionProfileModel executionProfile = new ExecutionProfileModel();
        // Operations reach the Scheduler through this URL, which points at the test proxy.
        executionProfile.setSchedulerUrl(proxy.url());
        // Job parameters are set only when the workflow is initialized, not when the context is
        // built.
        return EngineWorkflowRun.run(executionContext, () -> executionContext.initializeJobParameters(job, new EngineModel(), executionProfile),
                Map.of(graph.getId(), graph), operations);
    }

    @SuppressWarnings("unchecked")
    private static List<String> activeJobIds(MemgraphWorker worker) {
        try {
            // This is a private field read by reflection. Renaming it turns every lock call into
            // an IllegalStateException here.
            Field activeJobIds = MemgraphWorker.class.getDeclaredField("activeJobIds");
            activeJobIds.setAccessible(true);
            // The list is copied so the recorded entry keeps the state after this call, not later
            // changes.
            return new ArrayList<>((List<String>) activeJobIds.get(worker));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> rows(int port, String query) {
        // A new driver and session are opened per query and closed with it.
        try (Driver driver = GraphDatabase.driver("bolt://127.0.0.1:" + port); Session session = driver.session()) {
            return session.run(query).list(record -> record.get("row").asString());
        }
    }
}
