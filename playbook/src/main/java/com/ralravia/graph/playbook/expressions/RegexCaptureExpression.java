/*
 * Finds the first match of a pattern anywhere in a field's value, taken as a string with
 * String.valueOf, and returns its first capture group. It returns null when the field is null or
 * nothing matches.
 */
package com.ralravia.graph.playbook.expressions;

import com.ralravia.graph.playbook.engine.ExecutionContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.ToString;

@ToString
public class RegexCaptureExpression extends FieldExpression {
    private final Pattern regex;

    public RegexCaptureExpression(String field, String regex) {
        super(field);
        this.regex = Pattern.compile(regex);
    }

    @Override
    public Object evaluate(ExecutionContext executionContext) {
        Object fieldValue = super.evaluate(executionContext);
        if (fieldValue == null) {
            return null;
        }

        Matcher matcher = regex.matcher(String.valueOf(fieldValue));
        if (matcher.find()) {
            // The pattern needs at least one capturing group, or this throws.
            return matcher.group(1);
        }

        return null;
    }
}
