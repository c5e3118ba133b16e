/*
 * One rule: an optional description, a source LoadableNode and the targets linked to it, each
 * parsed from its own subtree.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import lombok.Getter;
import lombok.ToString;

import java.util.Iterator;
import java.util.List;

@ToString
@Getter
public class RuleNode extends AbstractNode {

    private String description;
    private LoadableNode source;
    private List<TargetNode> targets;

    @Override
    protected RuleNode load(JsonNode jsonNode) throws PlaybookValidationException {
        // A missing description becomes an empty string.
        this.description = jsonNode.path("description").asText("");

        this.source = new LoadableNode().load(jsonNode.path("source"));

        ImmutableList.Builder<TargetNode> targetsBuilder = ImmutableList.builder();

        // Targets are optional; findValue takes the first "targets" key anywhere under the rule,
        // and the list is empty when there is none.
        JsonNode targets = jsonNode.findValue("targets");
        if (targets != null) {
            for (Iterator<JsonNode> it = targets.elements(); it.hasNext(); ) {
                JsonNode targetNode = it.next();
                targetsBuilder.add(new TargetNode().load(targetNode));
            }
        }

        this.targets = targetsBuilder.build();
        return this;
    }
}
