package com.ralravia.graph.playbook.engine.entities;

import java.util.Map;

/**
 * A graph node produced by a rule: its id, its label and its properties.
 */
public class Node {
    private final String id;
    private final String label;
    /**
     * When built by RuleExecutor, this holds every field except id and label, as a filtered view
     * instead of a copy.
     */
    private final Map<String, ?> fields;

    public Node(String id, String label, Map<String, ?> fields) {
        this.id = id;
        this.label = label;
        this.fields = fields;
    }

    public String getId() {
        return this.id;
    }

    /**
     * RuleExecutor stores the camel-cased form of the evaluated label here.
     */
    public String getLabel() {
        return this.label;
    }

    public Map<String, ?> getFields() {
        return this.fields;
    }

    @Override
    public String toString() {
        return "Node(id=" + getId() + ", label=" + getLabel() + ", fields=" + getFields() + ")";
    }
}
