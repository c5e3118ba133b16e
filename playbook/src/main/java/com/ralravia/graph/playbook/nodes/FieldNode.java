/*
 * Parses one field entry into a key and an expression: a literal value, a field lookup, or a regex
 * capture over a field.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralravia.graph.playbook.expressions.Expression;
import com.ralravia.graph.playbook.expressions.FieldExpression;
import com.ralravia.graph.playbook.expressions.RegexCaptureExpression;
import com.ralravia.graph.playbook.expressions.ValueExpression;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class FieldNode extends AbstractNode {

    private String key;
    private Expression value;

    @Override
    protected FieldNode load(JsonNode jsonNode) throws PlaybookValidationException {
        // A missing key reads as an empty string.
        this.key = jsonNode.path("key").asText();

        // asText(null) yields null for absent or null entries, so null here means "not given".
        String value = jsonNode.path("value").asText(null);
        String valueField = jsonNode.path("value-field").asText(null);
        String regexCapture = jsonNode.path("regex-capture").asText(null);

        // A value rules out the other two keys; with no value, at least one of value-field or
        // regex-capture must be present.
        if (value != null) {
            if (valueField != null || regexCapture != null) {
                throw new PlaybookValidationException("If 'value' is used, 'value-field' and 'regex-capture' can't be present:\n " + jsonNode);
            }
        } else {
            if (valueField == null && regexCapture == null) {
                throw new PlaybookValidationException("'value-field' is required if 'regex-capture; is used:\n" + jsonNode);
            }
        }

        if (value != null) {
            this.value = new ValueExpression(value);
        } else {
            // Reached when only regex-capture is given, because a capture needs a field to read.
            if (valueField == null) {
                throw new PlaybookValidationException("No value provided for field:\n" + jsonNode);
            }
            // value-field together with regex-capture builds a capture over that field;
            // value-field alone reads the field as it is.
            if (regexCapture != null) {
                this.value = new RegexCaptureExpression(valueField, regexCapture);
            } else {
                this.value = new FieldExpression(valueField);
            }
        }

        return this;
    }
}
