package com.ralravia.graph.playbook;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;
import com.ralravia.graph.playbook.nodes.EnginePlaybookNode;
import com.ralravia.graph.playbook.nodes.PlaybookValidationException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A YAML playbook file that has been validated against the bundled JSON schema before use.
 */
public class Playbook {

    private static final Logger log = LoggerFactory.getLogger(Playbook.class);

    private final File playbookFile;
    private final JsonNode playbookJsonNode;

    public static Playbook loadFrom(final File playbookFile) throws IOException {
        final ObjectMapper ymlMapper = new ObjectMapper(new YAMLFactory());
        // The YAML is read into Jackson's JSON tree so the same JSON schema validator can check
        // it.
        final JsonNode jsonNode = ymlMapper.readTree(playbookFile);

        validateSchema(jsonNode);

        return new Playbook(playbookFile, jsonNode);
    }

    private static void validateSchema(final JsonNode jsonNode) throws IOException {
        final ObjectMapper jsonMapper = new ObjectMapper();
        // The schema is read from the classpath each time. If the resource is missing, the null
        // stream makes readTree fail.
        final JsonNode schemaNode = jsonMapper.readTree(Playbook.class.getResourceAsStream("/schema/playbook.schema.json"));
        final JsonSchemaFactory jsonSchemaFactory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);
        final JsonSchema jsonSchema = jsonSchemaFactory.getSchema(schemaNode);
        // Resolves schema references eagerly so errors in the schema itself show up before any
        // playbook is checked.
        jsonSchema.initializeValidators();

        final Set<ValidationMessage> validationErrors = jsonSchema.validate(jsonNode);

        if (!validationErrors.isEmpty()) {
            log.error("Playbook is not valid. Errors: {}", validationErrors);
            // Only a summary goes into the exception. The full list of violations is written to
            // the log line above.
            throw new PlaybookValidationException("Playbook is not valid. See logs for details.");
        }
    }

    public EnginePlaybookNode loadEnginePlaybook() {
        // findValue searches the whole tree for the first matching field, not just direct
        // children. It returns null when the field is absent, which the next call would
        // dereference.
        return EnginePlaybookNode.loadFromNode(
                playbookJsonNode
                    .findValue("playbook")
                    .findValue("engine"));
    }

    public Playbook(File playbookFile, JsonNode playbookJsonNode) {
        this.playbookFile = playbookFile;
        this.playbookJsonNode = playbookJsonNode;
    }

    public File getPlaybookFile() {
        return playbookFile;
    }
}
