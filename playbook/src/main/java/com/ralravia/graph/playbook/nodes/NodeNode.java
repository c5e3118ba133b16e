/*
 * A node definition: an optional template name plus its own fields, which applyTemplate later
 * merges with the template's fields. The fields list stays null, not empty, when no "fields" key
 * exists, and callers treat null as no fields.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import lombok.Getter;
import lombok.ToString;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@ToString
@Getter
public class NodeNode extends AbstractNode {

    private String template;
    private List<FieldNode> fields;

    @Override
    protected NodeNode load(JsonNode jsonNode) throws PlaybookValidationException {
        this.template = jsonNode.path("template").asText(null);

        ImmutableList.Builder<FieldNode> fieldsBuilder = ImmutableList.builder();

        // findValue searches nested content too; fields is assigned only when the key is found, so
        // it stays null otherwise, while an empty array gives an empty list.
        JsonNode fields = jsonNode.findValue("fields");
        if (fields != null) {
            for (Iterator<JsonNode> it = fields.elements(); it.hasNext(); ) {
                JsonNode fieldNode = it.next();
                fieldsBuilder.add(new FieldNode().load(fieldNode));
            }

            this.fields = fieldsBuilder.build();
        }

        return this;
    }

    /**
     * Puts the named template's fields after this node's own; for example, node fields [id] with
     * template fields [label, name] give [id, label, name]. A node without a template keeps its
     * fields unchanged.
     */
    public void applyTemplate(Map<String, TemplateNode> templates) {
        if (this.template == null) {
            return;
        }

        TemplateNode templateNode = templates.get(this.template);
        // An unknown template name is a validation error.
        if (templateNode == null) {
            throw new PlaybookValidationException("Template [" + template + "] not found.");
        }

        ImmutableList.Builder<FieldNode> fieldsBuilder = ImmutableList.builder();

        Set<String> definedNames;

        if (this.fields != null) {
            definedNames = this.fields.stream()
                    .map(FieldNode::getKey)
                    .collect(Collectors.toUnmodifiableSet());
            fieldsBuilder.addAll(this.fields);
        } else {
            definedNames = ImmutableSet.of();
        }

        // Uses the template's fields as they stand; if the template node has none, nothing is added.
        List<FieldNode> templateFields = templateNode.getNode().getFields();
        if (templateFields != null) {
            for (FieldNode field : templateFields) {
                // A key defined both in the node and in the template is rejected rather than one
                // overriding the other.
                if (definedNames.contains(field.getKey())) {
                    throw new PlaybookValidationException("Field [" + field + "] is defined in the node and in the template.");
                }
                fieldsBuilder.add(field);
            }
        }
        this.fields = fieldsBuilder.build();
    }
}
