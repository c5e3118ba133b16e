package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import lombok.Getter;
import lombok.ToString;

import java.util.Iterator;
import java.util.List;

@ToString
@Getter
public class EdgeNode extends AbstractNode {

    private List<FieldNode> fields;
    private boolean reverse;

    @Override
    protected EdgeNode load(JsonNode jsonNode) throws PlaybookValidationException {

        // A missing or non-boolean "reverse" reads as false.
        this.reverse = Boolean.parseBoolean(jsonNode.path("reverse").asText("false"));

        ImmutableList.Builder<FieldNode> fieldsBuilder = ImmutableList.builder();

        // findPath searches the whole subtree and returns a missing node when no "fields" key exists, so an
        // edge without fields loads with an empty field list.
        for (Iterator<JsonNode> it = jsonNode.findPath("fields").elements(); it.hasNext(); ) {
            JsonNode fieldNode = it.next();
            fieldsBuilder.add(new FieldNode().load(fieldNode));
        }
        this.fields = fieldsBuilder.build();

        return this;
    }

}
