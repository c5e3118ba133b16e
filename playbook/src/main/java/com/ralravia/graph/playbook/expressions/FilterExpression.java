/*
 * Narrows an expression's result to Boolean, so it can serve as a predicate.
 */
package com.ralravia.graph.playbook.expressions;

import com.ralravia.graph.playbook.engine.ExecutionContext;

public interface FilterExpression extends Expression {
    @Override
    Boolean evaluate(ExecutionContext executionContext);
}
