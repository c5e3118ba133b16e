package com.ralravia.automate.workflow.core.utils.antlr.v7;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link QueryVisitor}, which can be extended to create a visitor which only needs to handle a subset of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for operations with no return type.
 */
@SuppressWarnings("CheckReturnValue")
public class QueryBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements QueryVisitor<T> {
	/**
	 * Each method below only calls visitChildren, so a rule that is not overridden still walks its
	 * subtree, and overridden methods deeper in the tree are still reached. With
	 * AbstractParseTreeVisitor's defaults, the result is the last child's result, or null when a
	 * node has no children.
	 */
	@Override
	public T visitSearchCriteria(QueryParser.SearchCriteriaContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitBinaryExpression(QueryParser.BinaryExpressionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitObjectExpression(QueryParser.ObjectExpressionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitNestedExpression(QueryParser.NestedExpressionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitDateExpression(QueryParser.DateExpressionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitUnaryExpression(QueryParser.UnaryExpressionContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Overriding a rule without calling visitChildren or visit on its children stops the walk
	 * there, and nested expressions below it are skipped.
	 */
	@Override
	public T visitRecursiveExpression(QueryParser.RecursiveExpressionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitField(QueryParser.FieldContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitUnaryOperator(QueryParser.UnaryOperatorContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitBinaryOperator(QueryParser.BinaryOperatorContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitValue(QueryParser.ValueContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitDateValue(QueryParser.DateValueContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitLogicalOperator(QueryParser.LogicalOperatorContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitOpenBracket(QueryParser.OpenBracketContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCloseBracket(QueryParser.CloseBracketContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitOpenCurly(QueryParser.OpenCurlyContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCloseCurly(QueryParser.CloseCurlyContext ctx) {
		return visitChildren(ctx);
	}
}
