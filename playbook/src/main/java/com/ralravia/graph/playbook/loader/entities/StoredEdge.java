/*
 * Edge record built from an engine node and one of its edges, stored so source and target follow
 * the edge's direction rather than the side it was reached from. Identity is the MD5 of its JSON,
 * so edges with the same label, endpoints and properties are equal.
 */
package com.ralravia.graph.playbook.loader.entities;

import com.ralravia.graph.playbook.engine.entities.Edge;
import com.ralravia.graph.playbook.engine.entities.Node;

import java.util.Map;
import java.util.TreeMap;

public class StoredEdge extends GraphObject {

    public static StoredEdge from(Node source, Edge edge) {
        // A reversed edge swaps endpoints: reached from A with target B and isReverse true, it
        // stores source B and target A.
        Node s = edge.isReverse() ? edge.getTarget() : source;
        Node t = edge.isReverse() ? source : edge.getTarget();

        // Copying the fields into a TreeMap sorts the keys, so the JSON and digest do not depend
        // on the engine map's order; a null key would throw here.
        return new StoredEdge(
                edge.getLabel(),
                s.getId(),
                s.getLabel(),
                t.getId(),
                t.getLabel(),
                new TreeMap<>(edge.getFields()));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StoredEdge)) {
            return false;
        }

        StoredEdge other = (StoredEdge) obj;
        // Comparing digests agrees with hashCode, which is also built from the digest.
        return getMD5().equals(other.getMD5());
    }

    private final String label;
    private final Object sourceId;
    private final String sourceLabel;
    private final Object targetId;
    private final String targetLabel;
    private final Map<String, Object> properties;

    public StoredEdge(String label, Object sourceId, String sourceLabel, Object targetId, String targetLabel, Map<String, Object> properties) {
        this.label = label;
        this.sourceId = sourceId;
        this.sourceLabel = sourceLabel;
        this.targetId = targetId;
        this.targetLabel = targetLabel;
        this.properties = properties;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    public Object getTargetId() {
        return targetId;
    }

    public String getTargetLabel() {
        return targetLabel;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }
}
