package com.ralravia.graph.playbook.engine;

/**
 * What playbook expressions are evaluated against: the variables in scope (such as item, it,
 * source and target) and a way to evaluate an expression over them. Contexts are immutable; the
 * with-methods return a new context.
 */
public interface ExecutionContext {

    /** Evaluates an expression over the variables of this context. */
    Object evaluate(String expression);

    /** A context where "it" is the given value. */
    ExecutionContext withIt(Object it);

    /** A context with one more variable, or with that variable replaced. */
    ExecutionContext withNewVar(String name, Object value);
}
