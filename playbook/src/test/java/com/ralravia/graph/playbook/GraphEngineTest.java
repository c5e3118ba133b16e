package com.ralravia.graph.playbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.graph.playbook.engine.EngineAnalysisExecutionContext;
import com.ralravia.graph.playbook.engine.ExecutionContext;
import com.ralravia.graph.playbook.engine.ProcessingCallback;
import com.ralravia.graph.playbook.engine.ProxyFactory;
import com.ralravia.graph.playbook.engine.RuleExecutor;
import com.ralravia.graph.playbook.engine.entities.Edge;
import com.ralravia.graph.playbook.engine.entities.SourceNode;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.script.ScriptEngineManager;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Item;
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
 * Runs playbooks against a case built by the engine. The first test also writes to an embedded
 * graph database and reads the results back from it.
 */
class GraphEngineTest {
    /**
     * The regexes sit in single-quoted YAML, which keeps backslashes. So ".*\\.tmp" in Java
     * reaches the regex as .*\.tmp and matches names ending in ".tmp".
     */
    private static final String PLAYBOOK = String.join("\n",
            "playbook:",
            "  engine:",
            "    rules:",
            "      - description: folders contain documents",
            "        source:",
            "          node:",
            "            fields:",
            "              - {key: id, value-field: it.guid}",
            "              - {key: label, value: folder}",
            "              - {key: name, value-field: it.name}",
            "        targets:",
            "          - target:",
            "              context: source.children",
            "              filters:",
            "                - {value-field: it.name, regex-exclude: '.*\\.tmp'}",
            "              node:",
            "                fields:",
            "                  - {key: id, value-field: it.guid}",
            "                  - {key: label, value: document}",
            "                  - {key: extension, value-field: it.name, regex-capture: '\\.(\\w+)$'}",
            "            edge:",
            "              fields:",
            "                - {key: label, value: contains}",
            "");

    @TempDir
    Path folder;

    @Test
    void playbookTurnsItemsIntoNodesAndEdgesInTheStore() throws Exception {
        Path playbook = folder.resolve("playbook.yml");
        Files.writeString(playbook, PLAYBOOK);
        // Two files under one folder. scratch.tmp is dropped by the exclude filter, so exactly one
        // edge is expected.
        Path reports = Files.createDirectories(folder.resolve("evidence/Reports"));
        Files.writeString(reports.resolve("report.docx"), "quarterly report");
        Files.writeString(reports.resolve("scratch.tmp"), "draft");
        Engine nuixEngine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        Case nuixCase = nuixEngine.getUtilities().getCaseFactory().create(folder.resolve("case").toFile(), new HashMap<>());
        Processor processor = ((SimpleCase) nuixCase).createProcessor();
        EvidenceContainer container = processor.newEvidenceContainer("Evidence 1");
        container.addFile(reports.toFile());
        container.save();
        processor.process();
        // Only the added Reports folder is a directory item, so it is both the single scope item
        // and the single source node.
        List<Item> scopeItems = nuixCase.search("mime-type:filesystem/directory");
        Item root = scopeItems.get(0);
        Item report = nuixCase.search("name:report.docx").get(0);

        // Synchronized because the callbacks may run on engine threads rather than the test
        // thread.
        List<SourceNode> produced = Collections.synchronizedList(new ArrayList<>());
        List<Exception> failures = Collections.synchronizedList(new ArrayList<>());
        // an embedded graph database serving Bolt on a free port, as the graph service's bolt:// URL names one
        int port;
        // Port 0 asks the OS for a free port. The socket closes at once so the database can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Authentication is off, so the driver connects without credentials.
        DatabaseManagementService database = new DatabaseManagementServiceBuilder(folder.resolve("graph"))
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .build();
        try {
            Driver driver = GraphDatabase.driver("bolt://127.0.0.1:" + port);
            // the engine closes the session and the driver it is given when it closes
            GraphEngine engine = GraphEngine.load(driver, driver.session(), playbook.toString(), Settings.builder().producerThreads(1).build());
            engine.process(nuixCase, scopeItems, new ProcessingCallback() {
                @Override
                public void afterItemProcessed(Item item, ExecutionContext context, List<SourceNode> nodes) {
                    produced.addAll(nodes);
                }

                @Override
                public void itemException(Item item, ExecutionContext context, Exception e) {
                    failures.add(e);
                }
            });
            engine.close();
            nuixCase.close();

            assertEquals(List.of(), failures);
            assertEquals(1, produced.size());
            SourceNode source = produced.get(0);
            assertEquals(root.getGuid(), source.getId());
            // Labels come out capitalized: "folder" becomes "Folder", "document" becomes
            // "Document", and the edge's "contains" becomes "CONTAINS".
            assertEquals("Folder", source.getLabel());
            // id and label are taken out of the field map, leaving only the extra fields.
            assertEquals(Map.of("name", "Reports"), source.getFields());
            assertEquals(1, source.getEdges().size());
            Edge edge = source.getEdges().get(0);
            assertEquals("CONTAINS", edge.getLabel());
            assertEquals(report.getGuid(), edge.getTarget().getId());
            assertEquals("Document", edge.getTarget().getLabel());
            // The capture group of '\.(\w+)$' applied to "report.docx" gives "docx".
            assertEquals(Map.of("extension", "docx"), edge.getTarget().getFields());

            // The store is read through a separate driver, so these check what was written rather
            // than what the callbacks saw.
            assertEquals(List.of(root.getGuid() + " Reports"), rows(port, "MATCH (n:Folder) RETURN n.id + ' ' + n.name AS row"));
            assertEquals(List.of(report.getGuid() + " docx"), rows(port, "MATCH (n:Document) RETURN n.id + ' ' + n.extension AS row"));
            assertEquals(List.of(root.getGuid() + "->" + report.getGuid()), rows(port, "MATCH (a)-[:CONTAINS]->(b) RETURN a.id + '->' + b.id AS row"));
            assertEquals(1, engine.getEngineStats().getTotalEdges());
        } finally {
            database.shutdown();
        }
    }

    @Test
    void templatesWithoutFieldsAndLabelsStartingWithASeparatorMakeNodes() throws Exception {
        Path playbook = folder.resolve("playbook.yml");
        Files.writeString(playbook, String.join("\n",
                "playbook:",
                "  engine:",
                "    templates:",
                "      - name: draft",
                "        node: {}",
                "    rules:",
                "      - source:",
                "          node:",
                "            template: draft",
                "            fields:",
                "              - {key: id, value: d1}",
                "              - {key: label, value: _draft note}",
                ""));
        Settings settings = Settings.builder().build();
        // Rules are run directly, with no graph store and no case processing.
        RuleExecutor ruleExecutor = new RuleExecutor(Playbook.loadFrom(playbook.toFile()).loadEnginePlaybook().getRules(), settings);

        // No case is passed and the item is a proxy. Every field in this playbook uses a fixed
        // "value", so neither is read.
        List<SourceNode> nodes = ruleExecutor.evaluate(new EngineAnalysisExecutionContext(null,
                Optional.of(ProxyFactory.withUnavailableObjectPlaybookException(Item.class)),
                new ScriptEngineManager().getEngineByName("JavaScript"), settings));

        assertEquals(1, nodes.size());
        // A label starting with "_" still gives a node: "_draft note" becomes "DraftNote".
        assertEquals("DraftNote", nodes.get(0).getLabel());
    }

    /**
     * Opens a new driver and session for each query and reads every record's "row" column as a
     * string.
     */
    private static List<String> rows(int port, String query) {
        try (Driver driver = GraphDatabase.driver("bolt://127.0.0.1:" + port); Session session = driver.session()) {
            return session.run(query).list(record -> record.get("row").asString());
        }
    }
}
