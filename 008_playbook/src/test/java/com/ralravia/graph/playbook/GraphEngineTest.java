package com.ralravia.graph.playbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.graph.playbook.engine.ExecutionContext;
import com.ralravia.graph.playbook.engine.ProcessingCallback;
import com.ralravia.graph.playbook.engine.entities.Edge;
import com.ralravia.graph.playbook.engine.entities.SourceNode;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;

class GraphEngineTest {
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

    /** Statements and their row lists as the graph store receives them in transactions. */
    private final List<Map.Entry<String, List<Map<String, Object>>>> stored = Collections.synchronizedList(new ArrayList<>());

    @Test
    void playbookTurnsItemsIntoNodesAndEdgesInTheStore() throws Exception {
        Path playbook = folder.resolve("playbook.yml");
        Files.writeString(playbook, PLAYBOOK);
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
        List<Item> scopeItems = nuixCase.search("mime-type:filesystem/directory");
        Item root = scopeItems.get(0);
        Item report = nuixCase.search("name:report.docx").get(0);

        List<SourceNode> produced = Collections.synchronizedList(new ArrayList<>());
        List<Exception> failures = Collections.synchronizedList(new ArrayList<>());
        GraphEngine engine = GraphEngine.load(fake(Driver.class), session(), playbook.toString(), Settings.builder().producerThreads(1).build());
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
        assertEquals("Folder", source.getLabel());
        assertEquals(Map.of("name", "Reports"), source.getFields());
        assertEquals(1, source.getEdges().size());
        Edge edge = source.getEdges().get(0);
        assertEquals("CONTAINS", edge.getLabel());
        assertEquals(report.getGuid(), edge.getTarget().getId());
        assertEquals("Document", edge.getTarget().getLabel());
        assertEquals(Map.of("extension", "docx"), edge.getTarget().getFields());

        assertEquals(List.of(root.getGuid()), idsStoredBy("MERGE (n:`Folder`", "id"));
        assertEquals(List.of(report.getGuid()), idsStoredBy("MERGE (n:`Document`", "id"));
        assertEquals(List.of(root.getGuid() + "->" + report.getGuid()), idsStoredBy("MERGE (a)-[r:`CONTAINS`", "sourceId"));
        assertEquals(1, engine.getEngineStats().getTotalEdges());
    }

    private List<String> idsStoredBy(String statementPart, String key) {
        return stored.stream()
                .filter(e -> e.getKey().contains(statementPart))
                .flatMap(e -> e.getValue().stream())
                .map(row -> key.equals("id") ? String.valueOf(row.get("id")) : row.get("sourceId") + "->" + row.get("targetId"))
                .collect(Collectors.toList());
    }

    /** Graph-store test double: a session whose transactions keep what they are asked to run. */
    @SuppressWarnings("unchecked")
    private Session session() {
        Transaction transaction = (Transaction) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Transaction.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("run") && args.length == 2) {
                        stored.add(Map.entry((String) args[0], (List<Map<String, Object>>) ((Map<String, Object>) args[1]).get("list")));
                    }
                    return null;
                });
        return (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, args) -> method.getName().equals("beginTransaction") ? transaction : null);
    }

    private static <T> T fake(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(GraphEngineTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("toString") ? type.getSimpleName() : null));
    }
}
