/*
 * Evaluates an expression to a value, given an execution context.
 */
package com.ralravia.graph.playbook.expressions;

import com.ralravia.graph.playbook.engine.ExecutionContext;

public interface Expression {
    Object evaluate(ExecutionContext executionContext);


}
