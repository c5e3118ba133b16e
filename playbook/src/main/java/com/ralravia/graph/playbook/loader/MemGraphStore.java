/*
 * Buffers graph objects in two in-memory indexes and writes them to the database in batched
 * transactions. push adds objects while holding the object monitor. flush swaps both indexes out
 * under that same monitor and writes the snapshot outside it, so pushes can go on during a write.
 * A write drops objects whose content key is already in a bounded, expiring cache and groups the
 * rest by label. It then builds one UNWIND-MERGE statement per node label, and one per edge label
 * with its source and target labels, and runs them all in one transaction, retrying on transient
 * errors. Only after a successful commit are the objects' keys cached.
 */
package com.ralravia.graph.playbook.loader;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.ralravia.graph.playbook.Settings;
import com.ralravia.graph.playbook.loader.entities.GraphObject;
import com.ralravia.graph.playbook.loader.entities.StoredEdge;
import com.ralravia.graph.playbook.loader.entities.StoredNode;

import java.io.Closeable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;
import org.neo4j.driver.exceptions.ClientException;
import org.neo4j.driver.exceptions.TransientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles commit requests from the loader with new objects
 */
public class MemGraphStore implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(MemGraphStore.class);
    /**
     * Holds both CREATE INDEX statements already run and getMD5 keys of committed objects. It
     * keeps at most the configured number of entries, and entries unread for five minutes expire,
     * after which that work is redone.
     */
    private final Cache<String, String> committedOperationsCache;

    private final Session session;

    /**
     * Incremented when statements are built, before the transaction's outcome is known.
     */
    private final AtomicInteger totalNodes = new AtomicInteger();
    private final AtomicInteger totalEdges = new AtomicInteger();

    /**
     * Pending nodes keyed by label and id, e.g. Person:42; several entries with the same key but
     * different properties can coexist until the flush.
     */
    protected InMemoryIndex<StoredNode> nodes = new InMemoryIndex<>(e -> e.getLabel() + ":" + e.getId());

    /**
     * Pending edges keyed by both endpoints and the edge label, e.g.
     * Person:1->Company:7[WORKS_AT].
     */
    protected InMemoryIndex<StoredEdge> edges = new InMemoryIndex<>(e -> e.getSourceLabel() + ":" + e.getSourceId()
            + "->" + e.getTargetLabel() + ":" + e.getTargetId() + "[" + e.getLabel() + "]");

    public MemGraphStore(Session session, Settings settings) {
        this.session = session;

        committedOperationsCache = CacheBuilder.newBuilder()
                .maximumSize(settings.getCommittedOperationsCacheSize())
                // Any entry that hasn't been read for a certain period is deleted.
                .expireAfterAccess(5, TimeUnit.MINUTES)
                .build();
    }

    public void push(List<GraphObject> objects) {
        synchronized (this) {
            // Any object that is neither a node nor an edge throws mid-loop, and the objects
            // before it stay indexed.
            for (GraphObject object : objects) {
                if (object instanceof StoredNode) {
                    nodes.push((StoredNode) object);
                } else if (object instanceof StoredEdge) {
                    edges.push((StoredEdge) object);
                } else {
                    throw new IllegalArgumentException("Unrecognised object: " + object);
                }
            }
        }
    }

    public void flush() {
        Set<StoredNode> nodesToFlush;
        Set<StoredEdge> edgesToFlush;

        // Read without the lock; a push that races with this check is picked up by a later flush.
        if (nodes.size() == 0 && edges.size() == 0) {
            log.debug("Nothing to flush");
            return;
        }

        // Swapping under the same monitor as push keeps each pushed batch wholly inside one
        // snapshot.
        synchronized (this) {
            nodesToFlush = nodes.getAllAndReset();
            edgesToFlush = edges.getAllAndReset();
        }

        // The snapshot is already out of the indexes, so if this transaction fails, later flushes
        // do not retry its objects.
        pushInTransaction(nodesToFlush, edgesToFlush);
    }

    /**
     * Removes objects whose getMD5 key is cached, collapses equal objects with distinct, and
     * groups the rest by label.
     */
    private <T extends GraphObject> Map<String, List<T>> filterNotCommittedAndGroupByLabel(Collection<T> nodes) {
        return nodes.stream()
                .filter(e -> committedOperationsCache.getIfPresent(e.getMD5()) == null) // Ensure nodes that had been commited aren't replayed
                .distinct()
                .collect(Collectors.groupingBy(GraphObject::getLabel));
    }

    /**
     * Takes the union of property names across the group, so the statement sets every key seen in
     * any object of that group.
     */
    private Set<String> extractAllFields(Collection<? extends GraphObject> objects) {
        return objects.stream()
                .flatMap(e -> e.getProperties().keySet().stream())
                .collect(Collectors.toSet());
    }

    /**
     * Runs outside the write transaction, once per label while the statement stays cached; only
     * node labels get an id index.
     */
    private void maybeCreateIdIndices(Set<String> labels) {
        for (String label : labels) {
            String instruction = "CREATE INDEX ON :" + quoteIdentifier(label) + "(id)";

            if (committedOperationsCache.getIfPresent(instruction) == null) {
                session.run(instruction);
                committedOperationsCache.put(instruction, instruction);
            }
        }
    }

    private void pushInTransaction(Collection<StoredNode> nodes, Collection<StoredEdge> edges) {
        Map<String, List<StoredNode>> groupedNodes = filterNotCommittedAndGroupByLabel(nodes);
        Map<String, List<StoredEdge>> groupedEdges = filterNotCommittedAndGroupByLabel(edges);

        // Indexes are created ahead of the MERGE statements that look nodes up by id.
        maybeCreateIdIndices(groupedNodes.keySet());

        // Prepare nodes queries
        ImmutableList.Builder<Map.Entry<String, List<Map>>> statementPayload = ImmutableList.builder();
        // Node statements are added before edge statements, and the edge statements MATCH their
        // endpoints, so nodes written earlier in the same transaction can be found.
        for (Map.Entry<String, List<StoredNode>> nodeGroup : groupedNodes.entrySet()) {
            String groupStatement = mergeNodesStatement(nodeGroup.getKey(), nodeGroup.getValue());
            List<Map> payload = toMemGraphPayload(nodeGroup.getValue());
            statementPayload.add(new AbstractMap.SimpleEntry<>(groupStatement, payload));
            totalNodes.addAndGet(payload.size());
        }

        //Prepare edges queries
        for (Map.Entry<String, List<StoredEdge>> edgeGroup : groupedEdges.entrySet()) {
            //Edges (of the same label) might link from/to the same entity types.
            //We need to create one statement and query per combination here.
            Map<Map.Entry<String, String>, List<StoredEdge>> sourceTargetGroup =
                    edgeGroup.getValue().stream().collect(
                            Collectors.groupingBy(e -> new AbstractMap.SimpleEntry<>(e.getSourceLabel(), e.getTargetLabel())));

            // For example, KNOWS edges from Person to Person and from Person to Company become two
            // statements, because each statement fixes both endpoint labels.
            for (Map.Entry<Map.Entry<String, String>, List<StoredEdge>> entry : sourceTargetGroup.entrySet()) {
                String edgesStatement = createEdgesStatement(edgeGroup.getKey(), entry.getKey().getKey(),
                        entry.getKey().getValue(), entry.getValue());

                List<Map> payload = toMemGraphPayload(entry.getValue());

                statementPayload.add(new AbstractMap.SimpleEntry<>(edgesStatement, payload));
                totalEdges.addAndGet(payload.size());
            }
        }

        // Marks every object committed only when the transaction was committed.
        if (executeInTransaction(statementPayload.build())) {
            // Caches the keys of every snapshot object, including those filtered out as already
            // committed, which refreshes their access time.
            nodes.forEach(e -> committedOperationsCache.put(e.getMD5(), e.getMD5()));
            edges.forEach(e -> committedOperationsCache.put(e.getMD5(), e.getMD5()));
        }
    }

    private static String quoteIdentifier(String identifier) {
        // Doubles any backtick and wraps the result in backticks, e.g. my`label becomes
        // `my``label`, so a label or property name cannot break out of the statement.
        return "`" + identifier.replace("`", "``") + "`";
    }

    private List<Map> toMemGraphPayload(Collection<? extends GraphObject> graphObjects) {
        // Each map becomes one element of the $list parameter, bound as i in the statements.
        return graphObjects.stream().map(GraphObject::asMap).collect(Collectors.toList());
    }

    /**
     * For fields name and age, ON CREATE sets n.`name`=i.properties.`name`. ON MATCH wraps each
     * field in COALESCE, so a property that is absent or null in the new object keeps the stored
     * value instead of being cleared.
     */
    private String mergeNodesStatement(String label, Collection<StoredNode> nodes) {
        Set<String> allFields = extractAllFields(nodes);
        String createFields = allFields.stream().map(MemGraphStore::quoteIdentifier)
                .map(e -> "n." + e + "=i.properties." + e)
                .collect(Collectors.joining(","));
        String updateFields = allFields.stream().map(MemGraphStore::quoteIdentifier)
                .map(e -> "n." + e + "=COALESCE(i.properties." + e + ",n." + e + ")")
                .collect(Collectors.joining(","));

        // With no properties at all, only the MERGE on id remains, since an empty SET clause would
        // not parse.
        if (createFields.isEmpty()) {
            return "UNWIND $list AS i\n" +
                    "MERGE (n:" + quoteIdentifier(label) + " {id: i.id})";
        }

        return "UNWIND $list AS i\n" +
                "MERGE (n:" + quoteIdentifier(label) + " {id: i.id})\n" +
                "ON CREATE SET " + createFields + "\n" +
                "ON MATCH SET " + updateFields;
    }

    /**
     * Endpoints are matched by label and id; if either is missing, MATCH yields no row for that
     * element and its edge is not written. MERGE reuses an existing edge of this label between the
     * pair instead of adding another.
     */
    private String createEdgesStatement(String label, String sLabel, String tLabel, Collection<StoredEdge> edges) {
        Set<String> allFields = extractAllFields(edges);
        String createFields = allFields.stream().map(MemGraphStore::quoteIdentifier)
                .map(e -> "r." + e + "=i.properties." + e)
                .collect(Collectors.joining(","));
        String updateFields = allFields.stream().map(MemGraphStore::quoteIdentifier)
                .map(e -> "r." + e + "=COALESCE(i.properties." + e + ",r." + e + ")")
                .collect(Collectors.joining(","));

        if (createFields.isEmpty()) {
            return "UNWIND $list AS i\n" +
                    "MATCH (a:" + quoteIdentifier(sLabel) + " {id:i.sourceId}),(b:" + quoteIdentifier(tLabel) + " {id:i.targetId}) " +
                    "MERGE (a)-[r:" + quoteIdentifier(label) + " {}]->(b)";
        }

        return "UNWIND $list AS i\n" +
                "MATCH (a:" + quoteIdentifier(sLabel) + " {id:i.sourceId}),(b:" + quoteIdentifier(tLabel) + " {id:i.targetId})\n" +
                "MERGE (a)-[r:" + quoteIdentifier(label) + "]->(b)\n" +
                "ON CREATE SET " + createFields + "\n" +
                "ON MATCH SET " + updateFields;
    }

    /**
     * Returns true only after a commit. The attempt counter runs from 5 down to 1. A
     * TransientException, or a ClientException caused by one, sleeps 50 ms times the counter (250,
     * 200 and on down to 50) and tries again, even after the last attempt. Any other
     * ClientException leaves the labeled block and returns false at once; other exception types
     * propagate to the caller.
     */
    private boolean executeInTransaction(List<Map.Entry<String, List<Map>>> statements) {
        // Retry up to 5 times on transient issues.
        transaction_apply:
        {
            for (int i = 5; i > 0; --i) {
                // Closing an uncommitted transaction rolls it back, so each retry replays every
                // statement from scratch.
                try (Transaction transaction = session.beginTransaction()) {
                    for (Map.Entry<String, List<Map>> statementPayload : statements) {
                        if (log.isDebugEnabled()) {
                            log.debug("Executing {} with {} objects.", statementPayload.getKey(), statementPayload.getValue().size());
                        }

                        transaction.run(statementPayload.getKey(), ImmutableMap.of("list", statementPayload.getValue()));
                    }
                    transaction.commit();

                    // Success: bail out.
                    return true;
                } catch (ClientException | TransientException e) {
                    if (e instanceof TransientException || e.getCause() instanceof TransientException) {
                        //Transient errors are retried
                        log.error("Unable to commit transaction. Will retry " + i + " times", e);
                        try {
                            TimeUnit.MILLISECONDS.sleep(50L * i);
                        } catch (InterruptedException ex) {
                            log.error("Interrupted while waiting for pending operations", ex);
                        }
                    } else {
                        log.error("Non-transient error while executing transaction. Will not retry.\nROLLED BACK OPERATIONS:\n{}", statements, e);
                        break transaction_apply;
                    }
                }
            }
        }
        return false;
    }

    private static class InMemoryIndex<T extends GraphObject> {
        private final Function<T, String> indexEvaluator;
        /**
         * LinkedHashMultimap drops an entry equal to one already under the same key, but keeps
         * entries that share a key and differ in content.
         */
        private Multimap<String, T> index = LinkedHashMultimap.create();

        public InMemoryIndex(Function<T, String> indexEvaluator) {
            this.indexEvaluator = indexEvaluator;
        }

        public void push(T object) {
            boolean exists = false;
            String id = indexEvaluator.apply(object);
            if (log.isDebugEnabled()) {
                // Computed only when debug logging is on, since it serves only the message below.
                exists = index.containsKey(id);
            }

            // put returns true only for a new key-value pair, so the message fires when a
            // differing object shares an existing key.
            if (index.put(id, object) && exists) {
                if (log.isDebugEnabled()) {
                    log.debug("Object with the same id already exists with different properties:\n{}", index.get(id));
                }
            }
        }

        /**
         * Hands over the old multimap and starts a fresh one. Turning the values into a set
         * collapses equal objects across keys and loses insertion order; callers hold the store
         * monitor.
         */
        public Set<T> getAllAndReset() {
            Multimap<String, T> currentValues = index;
            index = LinkedHashMultimap.create();
            return currentValues.values().stream().collect(Collectors.toSet());
        }

        /**
         * keys() counts every entry, including several under one key, so this is the number of
         * buffered objects rather than of distinct keys.
         */
        public int size() {
            return index.keys().size();
        }
    }

    public long getCacheSize() {
        return committedOperationsCache.size();
    }

    public int getPendingEdgesCount() {
        return edges.size();
    }

    public int getPendingNodesCount() {
        return nodes.size();
    }

    @Override
    public void close() {
        // Writes any remaining buffered objects; the cache and counters are kept.
        flush();
    }

    public int getTotalNodesCommitted() {
        return totalNodes.get();
    }

    public int getTotalEdgesCommitted() {
        return totalEdges.get();
    }
}
