/*
 * Tests whether a field's whole value, taken as a string, matches a pattern, with an option to
 * invert the answer.
 */
package com.ralravia.graph.playbook.expressions;

import com.ralravia.graph.playbook.engine.ExecutionContext;

import java.util.regex.Pattern;

import lombok.Getter;
import lombok.ToString;

@ToString
public class RegexMatchExpression extends FieldExpression implements FilterExpression {
    private final Pattern regex;

    @Getter
    private final boolean negate;

    public RegexMatchExpression(String field, String regex, boolean negate) {
        super(field);
        this.regex = Pattern.compile(regex);
        this.negate = negate;
    }

    @Override
    public Boolean evaluate(ExecutionContext executionContext) {
        Object fieldValue = super.evaluate(executionContext);
        if (fieldValue == null) {
            // A null field counts as no match, so it yields true only when negated.
            return negate;
        }

        // matches() requires the entire string to match, unlike find(): pattern a matches "a" but
        // not "ab".
        boolean matches = regex.matcher(String.valueOf(fieldValue)).matches();
        // i.e.:
        // negate  matches result
        // false   true    -> true
        // false   false   -> false
        // true    true    -> false
        // true    false   -> true
        return negate != matches;
    }
}
