/*
 * Node record holding an id, a label and a key-sorted copy of the fields; equality and hashing go
 * through the MD5 of its JSON.
 */
package com.ralravia.graph.playbook.loader.entities;

import com.ralravia.graph.playbook.engine.entities.Node;

import java.util.Map;
import java.util.TreeMap;

public class StoredNode extends GraphObject {

    public static StoredNode from(Node node) {
        // TreeMap orders the keys, so equal content gives equal JSON and an equal digest whatever
        // the engine map's order.
        return new StoredNode(
                node.getId(),
                node.getLabel(),
                new TreeMap<>(node.getFields()));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StoredNode)) {
            return false;
        }

        StoredNode other = (StoredNode) obj;
        // Objects of any other class, a StoredEdge included, are never equal to a node.
        return getMD5().equals(other.getMD5());
    }

    private final Object id;
    private final String label;
    private final Map<String, Object> properties;

    public StoredNode(Object id, String label, Map<String, Object> properties) {
        this.id = id;
        this.label = label;
        this.properties = properties;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

}
