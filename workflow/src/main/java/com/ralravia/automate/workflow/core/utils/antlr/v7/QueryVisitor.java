package com.ralravia.automate.workflow.core.utils.antlr.v7;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link QueryParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface QueryVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link QueryParser#searchCriteria}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchCriteria(QueryParser.SearchCriteriaContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#binaryExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBinaryExpression(QueryParser.BinaryExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#objectExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectExpression(QueryParser.ObjectExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#nestedExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNestedExpression(QueryParser.NestedExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#dateExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateExpression(QueryParser.DateExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#unaryExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnaryExpression(QueryParser.UnaryExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#recursiveExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRecursiveExpression(QueryParser.RecursiveExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#field}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitField(QueryParser.FieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#unaryOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnaryOperator(QueryParser.UnaryOperatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#binaryOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBinaryOperator(QueryParser.BinaryOperatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(QueryParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#dateValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateValue(QueryParser.DateValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#logicalOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLogicalOperator(QueryParser.LogicalOperatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#openBracket}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOpenBracket(QueryParser.OpenBracketContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#closeBracket}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCloseBracket(QueryParser.CloseBracketContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#openCurly}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOpenCurly(QueryParser.OpenCurlyContext ctx);
	/**
	 * Visit a parse tree produced by {@link QueryParser#closeCurly}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCloseCurly(QueryParser.CloseCurlyContext ctx);
}
