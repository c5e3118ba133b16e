/*
 * Turns a list of playbook rules into graph source nodes with their outgoing edges. evaluate runs
 * each rule in list order. For each rule it evaluates the source's context expression and builds
 * one node per element, or one node for a single value. The rule's targets are then evaluated
 * under a context that binds "source", and each target node yields an edge evaluated under a
 * further "target" binding. Nodes whose filters fail become null and are skipped. Node labels are
 * converted to CamelCase and edge labels to upper snake case, and every evaluated property must
 * pass a Gson serialisation check.
 */
package com.ralravia.graph.playbook.engine;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.ralravia.graph.playbook.Settings;
import com.ralravia.graph.playbook.ThresholdWarning;
import com.ralravia.graph.playbook.engine.entities.Edge;
import com.ralravia.graph.playbook.engine.entities.Node;
import com.ralravia.graph.playbook.engine.entities.SourceNode;
import com.ralravia.graph.playbook.nodes.EdgeNode;
import com.ralravia.graph.playbook.nodes.FilterNode;
import com.ralravia.graph.playbook.nodes.LoadableNode;
import com.ralravia.graph.playbook.nodes.NodeNode;
import com.ralravia.graph.playbook.nodes.PlaybookValidationException;
import com.ralravia.graph.playbook.nodes.RuleNode;
import com.ralravia.graph.playbook.nodes.TargetNode;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleExecutor {

    private static final Logger log = LoggerFactory.getLogger(RuleExecutor.class);

    /**
     * Shared instance used only to probe whether property values can be serialised; see
     * validatePropertyTypes.
     */
    private static final Gson GSON = new Gson();

    /**
     * Evaluated in list order, so the returned source nodes follow rule order.
     */
    private final List<RuleNode> rules;
    private final Settings settings;

    public List<SourceNode> evaluate(ExecutionContext executionContext) {
        // Wraps the whole run in ThresholdWarning with the all-rules threshold from settings; the
        // description is passed as a supplier that joins every rule description with ", ", so the
        // string is built only if that supplier is called.
        return ThresholdWarning.warnIfExceedsThreshold(
                () -> evaluateInternal(executionContext),
                this.settings.getRulesWarningThreshold(),
                () -> this.rules
                        .stream()
                        .map(RuleNode::getDescription)
                        .collect(Collectors.joining(", "))
        );
    }

    protected List<SourceNode> evaluateInternal(ExecutionContext executionContext) {
        // Rules are flattened in order into one unmodifiable list; the peek logs a rule only when
        // its trimmed description is non-empty and debug logging is enabled.
        return this.rules
                .stream()
                .peek(e -> Optional.ofNullable(Strings.trimToNull(e.getDescription()))
                        .filter(ignore -> log.isDebugEnabled())
                        .ifPresent(d -> log.info("Executing rule: {}", d))
                )
                .flatMap(e -> evaluateRule(executionContext, e).stream())
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableList());
    }

    protected List<SourceNode> evaluateRule(ExecutionContext executionContext, RuleNode rule) {
        // Same wrapping as evaluate, but for one rule, with the single-rule threshold and that
        // rule's description.
        return ThresholdWarning.warnIfExceedsThreshold(
                () -> evaluateRuleInternal(executionContext, rule),
                this.settings.getRuleWarningThreshold(),
                rule::getDescription
        );
    }

    protected List<SourceNode> evaluateRuleInternal(ExecutionContext executionContext, RuleNode rule) {
        final ImmutableList.Builder<SourceNode> builder = ImmutableList.builder();

        // Each entry pairs the built node, which is null when the source filters reject it, with
        // the raw context element it came from.
        for (Map.Entry<Node, Object> entry : maybeEvaluateManyNodes(executionContext, rule.getSource())) {
            final Node source = entry.getKey();

            if (source == null) {
                continue;
            }

            // Binds the raw element, not the built Node, as "source" so target and edge
            // expressions can read it; because of the reassignment, each iteration applies
            // withNewVar to the context left by the previous one.
            executionContext = executionContext.withNewVar("source", entry.getValue());

            // Targets are evaluated once per source element, so three source elements give three
            // SourceNodes, each with its own edge list.
            List<Edge> edges = evaluateTargets(executionContext, rule.getTargets());

            builder.add(
                    new SourceNode(
                            source.getId(),
                            source.getLabel(),
                            source.getFields(),
                            edges
                    )
            );
        }

        return builder.build();
    }

    /**
     * Splits on runs of non-word characters or underscores, drops empty pieces, and capitalises
     * each piece while lower-casing the rest; for example "has_EMAIL address" becomes
     * "HasEmailAddress".
     */
    @VisibleForTesting
    protected String toCamelCase(String text) {
        return Stream.of(text.split("[\\W_]+"))
                .filter(s -> !s.isEmpty())
                .map(s -> s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase())
                .collect(Collectors.joining());
    }

    /**
     * Splits on the same separators, upper-cases each piece and joins the pieces with underscores;
     * for example "sent to" becomes "SENT_TO".
     */
    @VisibleForTesting
    protected String toCapitalisedSnakeCase(String text) {
        return Stream.of(text.split("[\\W_]+"))
                .map(String::toUpperCase)
                .collect(Collectors.joining("_"));
    }

    // A collection context yields one node per element; any other non-null context yields a single node.
    private List<Map.Entry<Node, Object>> maybeEvaluateManyNodes(ExecutionContext executionContext,
                                                                 LoadableNode loadableNode) {
        final ImmutableList.Builder<Map.Entry<Node, Object>> builder = ImmutableList.builder();

        // The context expression decides how many nodes are built, and its result is handed to
        // each node evaluation through withIt.
        final Object nodeContext = loadableNode.getContext().evaluate(executionContext);

        // A null context yields an empty list, so the rule or target contributes nothing.
        if (nodeContext == null) {
            if (log.isDebugEnabled()) {
                log.debug("Node context evaluated to null for node {}, so it will not be evaluated", loadableNode);
            }
        } else if (nodeContext instanceof Collection) {
            // Gives one entry per element in iteration order; for example, a context of three
            // addresses gives three entries, each node evaluated with one address passed to
            // withIt. An empty collection gives no entries.
            for (Object nodeContextIt : (Collection<?>) nodeContext) {
                final ExecutionContext finalExecutionContext = executionContext;
                builder.add(
                        new AbstractMap.SimpleEntry<>(
                                evaluateLoadableNode(finalExecutionContext.withIt(nodeContextIt), loadableNode),
                                nodeContextIt
                        )
                );
            }
        } else {
            final ExecutionContext finalExecutionContext = executionContext;
            builder.add(
                    new AbstractMap.SimpleEntry<>(
                            evaluateLoadableNode(finalExecutionContext.withIt(nodeContext), loadableNode),
                            nodeContext
                    )
            );
        }

        return builder.build();
    }

    private Node evaluateLoadableNode(ExecutionContext executionContext, LoadableNode loadableNode) {
        // A rejected node returns null rather than throwing; callers skip entries whose key is
        // null.
        if (!shouldCreate(executionContext, loadableNode)) {
            if (log.isDebugEnabled()) {
                log.debug("Will not create source node {} because the filters evaluated to false:\n", loadableNode.getFilters());
            }

            return null;
        }

        final NodeNode nodeNode = loadableNode.getNode();

        // Null results are dropped before Collectors.toMap, which throws on null values; a field
        // key appearing twice would make toMap throw IllegalStateException.
        final Map<String, Object> evaluatedFields = nodeNode.getFields()
                .stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().evaluate(executionContext)))
                .filter(e -> Objects.nonNull(e.getValue()))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

        validatePropertyTypes(evaluatedFields);

        // id and label must be Strings; any other type fails the cast with ClassCastException.
        final String id = (String) evaluatedFields.get("id");

        if (id == null) {
            throw new PlaybookValidationException("Null id for node:\n" + nodeNode);
        }

        final String label = (String) evaluatedFields.get("label");

        if (label == null) {
            throw new PlaybookValidationException("Null label for node:\n" + nodeNode);
        }

        // id and label become the Node's own id and label, so they are kept out of its property
        // map.
        final ImmutableSet<String> ignoredFields = ImmutableSet.of("id", "label");

        // Maps.filterKeys returns a filtered view over evaluatedFields rather than a new map.
        return new Node(
                id,
                toCamelCase(label),
                Maps.filterKeys(evaluatedFields,
                        key -> !ignoredFields.contains(key))
        );
    }

    /**
     * A null filter list, or an empty one (allMatch on an empty stream is true), means the node is
     * created; otherwise every filter expression must be true, and evaluation stops at the first
     * false one.
     */
    protected boolean shouldCreate(ExecutionContext executionContext, LoadableNode loadableNode) {
        final List<FilterNode> filters = loadableNode.getFilters();

        return filters == null
                || filters.stream()
                .map(FilterNode::getExpression)
                .allMatch(e -> e.evaluate(executionContext));
    }

    protected List<Edge> evaluateTargets(ExecutionContext executionContext, List<TargetNode> targets) {
        // Each TargetNode may produce zero or more edges, and all of them are concatenated in
        // target order.
        return targets
                .stream()
                .flatMap(e -> evaluateTargetsAndEdges(executionContext, e).stream())
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableList());
    }

    protected List<Edge> evaluateTargetsAndEdges(final ExecutionContext executionContext, TargetNode target) {
        // Local copy so the loop can add bindings without touching the final parameter; each
        // iteration applies withNewVar to the context left by the previous one.
        var executionContextUpd = executionContext;
        final ImmutableList.Builder<Edge> builder = ImmutableList.builder();

        // The context passed in already includes the "source" binding added by
        // evaluateRuleInternal.
        for (Map.Entry<Node, Object> entry : maybeEvaluateManyNodes(executionContextUpd, target.getTarget())) {
            if (entry.getKey() == null) {
                continue;
            }

            // The raw element is bound as "target" before the edge is evaluated, so edge field
            // expressions can read both source and target.
            executionContextUpd = executionContextUpd.withNewVar("target", entry.getValue());

            builder.add(evaluateEdge(executionContextUpd, target.getEdge(), entry.getKey()));
        }

        return builder.build();
    }

    protected Edge evaluateEdge(ExecutionContext executionContext, EdgeNode edgeNode, Node target) {
        // Follows the same null-dropping and toMap rules as node fields.
        final Map<String, Object> evaluatedFields =
                edgeNode.getFields()
                        .stream()
                        .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().evaluate(executionContext)))
                        .filter(e -> Objects.nonNull(e.getValue()))
                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

        validatePropertyTypes(evaluatedFields);

        final String label = (String) evaluatedFields.get("label");

        // Unlike nodes, edges need no id; only the label is required, and it must be a String.
        if (label == null) {
            throw new PlaybookValidationException("Null label for edge " + edgeNode);
        }

        // The label is converted to upper snake case and removed from the properties, and the
        // reverse flag is copied unchanged from the EdgeNode.
        return new Edge(
                toCapitalisedSnakeCase(label),
                Maps.filterKeys(evaluatedFields, key -> !key.equals("label")),
                target,
                edgeNode.isReverse()
        );
    }

    /**
     * Checks every entry before failing, so all unsupported properties are logged in one pass; a
     * value counts as unsupported when Gson.toJson throws JsonIOException for it.
     */
    private void validatePropertyTypes(Map<String, Object> properties) {
        boolean hasError = false;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            try {
                GSON.toJson(entry.getValue());
            } catch (final JsonIOException e) {
                log.error("Property {} has value {}, which is not supported by MemGraph", entry.getKey(), entry.getValue());
                hasError = true;
            }
        }

        if (hasError) {
            throw new IllegalArgumentException("Properties have unsupported value types");
        }
    }

    /**
     * Stores the list and the settings as given; rules are read on each evaluate call.
     */
    public RuleExecutor(List<RuleNode> rules, Settings settings) {
        this.rules = rules;
        this.settings = settings;
    }
}
