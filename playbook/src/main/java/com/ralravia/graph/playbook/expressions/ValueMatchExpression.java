/*
 * Tests whether a field's value, taken as a string, equals one of a comma-separated list of
 * allowed values, with an option to invert the answer.
 */
package com.ralravia.graph.playbook.expressions;

import com.google.common.base.Splitter;
import com.ralravia.graph.playbook.engine.ExecutionContext;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import org.neo4j.driver.internal.util.Iterables;

@ToString
public class ValueMatchExpression extends FieldExpression implements FilterExpression {
    private final List<String> values;

    @Getter
    private final boolean negate;

    public ValueMatchExpression(String field, String values, boolean negate) {
        super(field);
        // Splits on every comma with no trimming, so "a, b" yields "a" and " b", and a field value
        // "b" does not match.
        this.values = Iterables.asList(Splitter.on(",").split(values));
        this.negate = negate;
    }

    @Override
    public Boolean evaluate(ExecutionContext executionContext) {
        Object fieldValue = super.evaluate(executionContext);
        if (fieldValue == null) {
            // A null field counts as no match.
            return negate;
        }

        boolean matches = values.contains(String.valueOf(fieldValue));
        // i.e.:
        // negate  matches result
        // false   true    -> true
        // false   false   -> false
        // true    true    -> false
        // true    false   -> true
        return negate != matches;
    }
}
