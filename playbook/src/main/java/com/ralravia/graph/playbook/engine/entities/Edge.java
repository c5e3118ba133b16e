package com.ralravia.graph.playbook.engine.entities;

import java.util.Map;

/**
 * An edge from a rule's source node to a target node; a reverse edge is stored pointing from the
 * target to the source.
 */
public class Edge {
    private final String label;
    private final Map<String, Object> fields;
    private final Node target;
    private final boolean reverse;

    /**
     * Stores the arguments without copying. The source node is not held here; the source is the
     * SourceNode whose edge list contains this edge.
     */
    public Edge(String label, Map<String, Object> fields, Node target, boolean reverse) {
        this.label = label;
        this.fields = fields;
        this.target = target;
        this.reverse = reverse;
    }

    public String getLabel() {
        return this.label;
    }

    public Map<String, Object> getFields() {
        return this.fields;
    }

    public Node getTarget() {
        return this.target;
    }

    public boolean isReverse() {
        return this.reverse;
    }

    @Override
    public String toString() {
        return "Edge(label=" + getLabel() + ", fields=" + getFields() + ", target=" + getTarget() + ", reverse=" + isReverse() + ")";
    }
}
