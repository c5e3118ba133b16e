/*
 * Base for playbook parse nodes; each subclass fills itself from a Jackson tree read by the shared
 * YAML mapper and returns itself.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

public abstract class AbstractNode {

    protected static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory());
    protected abstract AbstractNode load(JsonNode jsonNode) throws PlaybookValidationException;
}
