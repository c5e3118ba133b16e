/*
 * A graph Node that also carries the list of its outgoing edges, fixed at construction; toString
 * appends the edges after the Node's own text.
 */
package com.ralravia.graph.playbook.engine.entities;

import java.util.List;
import java.util.Map;

public class SourceNode extends Node {
    private final List<Edge> edges;

    public SourceNode(String id, String label, Map<String, ?> fields, List<Edge> edges) {
        super(id, label, fields);
        this.edges = edges;
    }

    @Override
    public String toString() {
        return "SourceNode(super=" + super.toString() + ", edges=" + getEdges() + ")";
    }

    public List<Edge> getEdges() {
        return this.edges;
    }
}
