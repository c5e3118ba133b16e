/*
 * Resolves a named field by handing its name to the execution context, and is the base for the
 * field-based filters and captures.
 */
package com.ralravia.graph.playbook.expressions;

import com.ralravia.graph.playbook.engine.ExecutionContext;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class FieldExpression implements Expression {
    protected final String field;

    public FieldExpression(String field) {
        this.field = field;
    }

    @Override
    public Object evaluate(ExecutionContext executionContext) {
        return executionContext.evaluate(field);
    }
}
