/*
 * Named, reusable node definition that other nodes reference by name to take on its fields.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class TemplateNode extends AbstractNode {

    private String name;
    private String description;
    private NodeNode node;

    @Override
    protected TemplateNode load(JsonNode jsonNode) throws PlaybookValidationException {

        // A missing name reads as "", which then becomes its lookup key.
        this.name = jsonNode.path("name").asText();
        this.description = jsonNode.path("description").asText("");

        // Uses the first "node" key found anywhere in the entry.
        this.node = new NodeNode().load(jsonNode.findValue("node"));
        return this;
    }
}
