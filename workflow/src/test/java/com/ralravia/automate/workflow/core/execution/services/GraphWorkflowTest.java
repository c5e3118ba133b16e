package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.models.api.thirdparty.GraphService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.GraphConfigureConnectionOperation;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

/** Runs against an embedded Neo4j 4.4 serving Bolt on a free port. */
class GraphWorkflowTest {

    @Test
    void graphConnectionReachesTheServiceAndKeepsItsSettings(@TempDir Path temp) throws Exception {
        // The port is chosen before the database is built, because the Bolt listen address needs
        // it.
        int port = NetworkUtils.getAvailablePort();
        DatabaseManagementService database = new DatabaseManagementServiceBuilder(temp.resolve("graph"))
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .build();
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            support.licenceInfo.getModules().add("KNOWLEDGE_GRAPH");
            GraphService service = new GraphService();
            service.setId("graph");
            service.setName("Graph");
            service.setUrl("bolt://127.0.0.1:" + port);
            service.setAuthenticationMethod(ThirdPartyAuthenticationMethod.NONE);
            support.thirdPartyServices.put("graph", service);
            // A minimal playbook with an empty rules list.
            Path playbook = Files.writeString(temp.resolve("playbook.yml"), "playbook:\n  engine:\n    rules: []\n");
            GraphConfigureConnectionOperation missingPlaybook = configure(temp.resolve("missing.yml"));
            // The missing playbook soft-fails. The log must name missing.yml and the run must
            // still finish.
            missingPlaybook.softFail = true;

            support.run(missingPlaybook, configure(playbook));

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertTrue(support.execution.getExecutionLog().contains("missing.yml"), support.execution.getExecutionLog());
            // A successful configure exposes the service URL as the {wfn_memgraph_url} parameter.
            assertEquals(service.getUrl(), support.execution.getExecutionContext().evalParameters("{wfn_memgraph_url}", null));
        } finally {
            // Runs after support is closed, because the try-with-resources ends first.
            database.shutdown();
        }
    }

    private static GraphConfigureConnectionOperation configure(Path playbook) {
        GraphConfigureConnectionOperation configure = new GraphConfigureConnectionOperation();
        configure.graphServiceId = "graph";
        configure.playbookFile = playbook.toString();
        return configure;
    }
}
