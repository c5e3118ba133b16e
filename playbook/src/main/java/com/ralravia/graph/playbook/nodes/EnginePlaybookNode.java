/*
 * Root of a parsed playbook: reads YAML from a file or string, builds the hook command lists,
 * templates and rules, then merges templates into every rule node and checks that each ends up
 * with id and label fields. Each rule first builds its LoadableNode, NodeNode and FieldNode
 * children, and only then are templates applied, so validation sees fully merged field lists.
 * Failures surface as the unchecked PlaybookValidationException.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import lombok.Getter;
import lombok.ToString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

@ToString
@Getter
public class EnginePlaybookNode extends AbstractNode {

    public static EnginePlaybookNode loadFromFile(File file) throws IOException, PlaybookValidationException {
        return loadFromNode(MAPPER.readTree(file));
    }

    public static EnginePlaybookNode loadFromNode(JsonNode jsonNode) throws PlaybookValidationException {
        return new EnginePlaybookNode().load(jsonNode);
    }

    public static EnginePlaybookNode loadFromString(String jsonNode) throws PlaybookValidationException , JsonProcessingException {
        return new EnginePlaybookNode().load(MAPPER.readTree(jsonNode));
    }

    private List<TemplateNode> templates;
    private List<RuleNode> rules;
    private List<String> runBeforeLoad;
    private List<String> runAfterLoad;

    @Override
    protected EnginePlaybookNode load(JsonNode jsonNode) throws PlaybookValidationException {
        // findValue returns the first match in a depth-first walk of the whole tree, not only the
        // top level; when the key is absent the Optional is empty and the list is empty. Each
        // array element becomes its text form, so a number 5 is stored as "5"; runAfterLoad below
        // is read the same way.
        runBeforeLoad = Optional.ofNullable(jsonNode.findValue("runBeforeLoad"))
                .map(JsonNode::elements)
                .stream()
                .flatMap(e -> StreamSupport.stream(Spliterators.spliteratorUnknownSize(e, Spliterator.ORDERED), false))
                .map(JsonNode::asText)
                .collect(Collectors.toList());

        runAfterLoad = Optional.ofNullable(jsonNode.findValue("runAfterLoad"))
                .map(JsonNode::elements)
                .stream()
                .flatMap(e -> StreamSupport.stream(Spliterators.spliteratorUnknownSize(e, Spliterator.ORDERED), false))
                .map(JsonNode::asText)
                .collect(Collectors.toList());

        ImmutableList.Builder<TemplateNode> templatesBuilder = ImmutableList.builder();

        // Templates are optional; without them the list is empty, and any node that names a
        // template then fails in applyTemplate.
        JsonNode templates = jsonNode.findValue("templates");
        if (templates != null) {
            for (Iterator<JsonNode> it = templates.elements(); it.hasNext(); ) {
                JsonNode templateNode = it.next();
                templatesBuilder.add(new TemplateNode().load(templateNode));
            }
        }
        this.templates = templatesBuilder.build();

        ImmutableList.Builder<RuleNode> rulesBuilder = ImmutableList.builder();


        // Rules are read, in document order, from the first "rules" key found anywhere in the
        // tree.
        for (Iterator<JsonNode> it = jsonNode.findValue("rules").elements(); it.hasNext(); ) {
            JsonNode ruleNode = it.next();
            rulesBuilder.add(new RuleNode().load(ruleNode));
        }
        this.rules = rulesBuilder.build();

        // Merging waits until every rule is built, because the lookup map needs all templates.
        this.applyTemplates();
        return this;
    }

    private void applyTemplates() {
        // Collectors.toMap throws IllegalStateException if two templates share a name.
        Map<String, TemplateNode> templates = this.templates.stream()
                .collect(Collectors.toMap(TemplateNode::getName, Functions.identity()));

        // Template nodes may themselves name templates, so they are merged before rule nodes use
        // them.
        for(TemplateNode template : templates.values()){
            template.getNode().applyTemplate(templates);
        }

        for (RuleNode rule : rules) {
            rule.getSource().getNode().applyTemplate(templates);
            validateNode(rule.getSource().getNode());
            for(TargetNode target : rule.getTargets()) {
                target.getTarget().getNode().applyTemplate(templates);
                validateNode(target.getTarget().getNode());
            }
        }
    }

    private void validateNode(NodeNode node) {
        // A mutable copy lets found keys be struck out; for example, fields id and name leave
        // [label], which is reported in the exception.
        ArrayList<String> requiredFields = new ArrayList<>(ImmutableList.of("id", "label"));
        // Fields stay null for a node with neither fields nor template; it then lacks both.
        for(FieldNode field : Optional.ofNullable(node.getFields()).orElse(List.of())) {
            requiredFields.remove(field.getKey());
        }
        if(!requiredFields.isEmpty()){
            throw new PlaybookValidationException("Node would not create required fields:\n" + requiredFields);
        }
    }
}
