package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.Getter;
import lombok.ToString;

/**
 * Target node and the edge connecting it to the rule's source.
 */
@ToString
@Getter
public class TargetNode extends AbstractNode {

    private LoadableNode target;
    private EdgeNode edge;

    @Override
    protected TargetNode load(JsonNode jsonNode) throws PlaybookValidationException {

        // Missing "target" or "edge" parse from empty trees; a missing edge then has no fields,
        // so it fails on its missing label when evaluated.
        this.target = new LoadableNode().load(jsonNode.path("target"));

        this.edge = new EdgeNode().load(jsonNode.path("edge"));

        return this;
    }
}
