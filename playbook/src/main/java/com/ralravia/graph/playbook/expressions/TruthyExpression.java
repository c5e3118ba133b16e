/*
 * Reduces a field's value to a Boolean using loose truthiness rules.
 */
package com.ralravia.graph.playbook.expressions;

import com.ralravia.graph.playbook.engine.ExecutionContext;

import lombok.ToString;

@ToString
public class TruthyExpression extends FieldExpression implements FilterExpression {
    public TruthyExpression(String field) {
        super(field);
    }

    @Override
    public Boolean evaluate(ExecutionContext executionContext) {
        Object fieldValue = super.evaluate(executionContext);
        if (fieldValue == null) {
            return false;
        }
        if (fieldValue instanceof Boolean) {
            return (Boolean) fieldValue;
        }
        if (fieldValue instanceof String) {
            return !((String) fieldValue).isEmpty();
        }
        if (fieldValue instanceof Iterable) {
            return ((Iterable) fieldValue).iterator().hasNext();
        }
        if (fieldValue instanceof Number) {
            // Compared as a double, so 0, 0L and 0.0 are false; NaN is not equal to 0 and counts
            // as true.
            return ((Number) fieldValue).doubleValue() != 0;
        }
        // Every other non-null type counts as true, including maps and arrays of any size.
        return true;
    }
}
