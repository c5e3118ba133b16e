/*
 * Turns one filter entry into a match expression on a field, chosen by which key is present.
 */
package com.ralravia.graph.playbook.nodes;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralravia.graph.playbook.expressions.FilterExpression;
import com.ralravia.graph.playbook.expressions.RegexMatchExpression;
import com.ralravia.graph.playbook.expressions.TruthyExpression;
import com.ralravia.graph.playbook.expressions.ValueMatchExpression;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class FilterNode extends AbstractNode {

    private FilterExpression expression;

    @Override
    protected FilterNode load(JsonNode jsonNode) throws PlaybookValidationException {
        // value-field is not checked here and may be null.
        String valueField = jsonNode.path("value-field").asText(null);
        String include = jsonNode.path("include").asText(null);
        String exclude = jsonNode.path("exclude").asText(null);
        String regexInclude = jsonNode.path("regex-include").asText(null);
        String regexExclude = jsonNode.path("regex-exclude").asText(null);

        // Precedence is regex-include, regex-exclude, include, exclude, then truthiness; for
        // example, an entry with both include and regex-exclude uses regex-exclude and ignores
        // include. The third constructor argument is true for the exclude forms.
        if (regexInclude != null) {
            this.expression = new RegexMatchExpression(valueField, regexInclude, false);
        } else if (regexExclude != null) {
            this.expression = new RegexMatchExpression(valueField, regexExclude, true);
        } else if (include != null) {
            this.expression = new ValueMatchExpression(valueField, include, false);
        } else if (exclude != null) {
            this.expression = new ValueMatchExpression(valueField, exclude, true);
        } else {
            this.expression = new TruthyExpression(valueField);
        }

        return this;
    }
}
