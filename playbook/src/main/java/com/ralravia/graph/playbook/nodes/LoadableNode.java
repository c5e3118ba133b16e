/*
 * Describes where one side of a rule reads its data (a context field path), the node it builds,
 * and the filters applied to it.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.ralravia.graph.playbook.expressions.FieldExpression;
import lombok.Getter;
import lombok.ToString;

import java.util.Iterator;
import java.util.List;

@ToString
@Getter
public class LoadableNode extends AbstractNode {

    private FieldExpression context;
    private NodeNode node;
    private List<FilterNode> filters;

    @Override
    protected LoadableNode load(JsonNode jsonNode) throws PlaybookValidationException {
        // findValue searches the whole subtree, so a "context" key nested under the node or
        // filters would also be picked up; without any, the context defaults to "item".
        JsonNode context = jsonNode.findValue("context");
        if (context != null) {
            this.context = new FieldExpression(context.asText());
        } else {
            this.context = new FieldExpression("item");
        }

        // A missing "node" parses from an empty tree, leaving no template and null fields, which
        // later fails the id and label check.
        this.node = new NodeNode().load(jsonNode.path("node"));

        ImmutableList.Builder<FilterNode> filtersBuilder = ImmutableList.builder();

        // Filters are optional; the list is empty when absent.
        JsonNode filters = jsonNode.findValue("filters");
        if (filters != null) {
            for (Iterator<JsonNode> it = filters.elements(); it.hasNext(); ) {
                JsonNode filterNode = it.next();
                filtersBuilder.add(new FilterNode().load(filterNode));
            }
        }
        this.filters = filtersBuilder.build();

        return this;
    }
}
