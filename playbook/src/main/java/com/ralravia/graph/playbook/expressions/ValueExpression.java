/*
 * Returns a fixed value given at construction and ignores the context, so a literal can stand
 * wherever an expression is expected.
 */
package com.ralravia.graph.playbook.expressions;

import com.ralravia.graph.playbook.engine.ExecutionContext;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class ValueExpression implements Expression {
    private final Object value;

    public ValueExpression(Object value) {
        this.value = value;
    }

    @Override
    public Object evaluate(ExecutionContext executionContext) {
        return value;
    }
}
