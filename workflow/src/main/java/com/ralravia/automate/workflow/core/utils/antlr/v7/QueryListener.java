package com.ralravia.automate.workflow.core.utils.antlr.v7;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link QueryParser}.
 */
public interface QueryListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link QueryParser#searchCriteria}.
	 * @param ctx the parse tree
	 */
	void enterSearchCriteria(QueryParser.SearchCriteriaContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#searchCriteria}.
	 * @param ctx the parse tree
	 */
	void exitSearchCriteria(QueryParser.SearchCriteriaContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#binaryExpression}.
	 * @param ctx the parse tree
	 */
	void enterBinaryExpression(QueryParser.BinaryExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#binaryExpression}.
	 * @param ctx the parse tree
	 */
	void exitBinaryExpression(QueryParser.BinaryExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#objectExpression}.
	 * @param ctx the parse tree
	 */
	void enterObjectExpression(QueryParser.ObjectExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#objectExpression}.
	 * @param ctx the parse tree
	 */
	void exitObjectExpression(QueryParser.ObjectExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#nestedExpression}.
	 * @param ctx the parse tree
	 */
	void enterNestedExpression(QueryParser.NestedExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#nestedExpression}.
	 * @param ctx the parse tree
	 */
	void exitNestedExpression(QueryParser.NestedExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#dateExpression}.
	 * @param ctx the parse tree
	 */
	void enterDateExpression(QueryParser.DateExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#dateExpression}.
	 * @param ctx the parse tree
	 */
	void exitDateExpression(QueryParser.DateExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#unaryExpression}.
	 * @param ctx the parse tree
	 */
	void enterUnaryExpression(QueryParser.UnaryExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#unaryExpression}.
	 * @param ctx the parse tree
	 */
	void exitUnaryExpression(QueryParser.UnaryExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#recursiveExpression}.
	 * @param ctx the parse tree
	 */
	void enterRecursiveExpression(QueryParser.RecursiveExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#recursiveExpression}.
	 * @param ctx the parse tree
	 */
	void exitRecursiveExpression(QueryParser.RecursiveExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#field}.
	 * @param ctx the parse tree
	 */
	void enterField(QueryParser.FieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#field}.
	 * @param ctx the parse tree
	 */
	void exitField(QueryParser.FieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#unaryOperator}.
	 * @param ctx the parse tree
	 */
	void enterUnaryOperator(QueryParser.UnaryOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#unaryOperator}.
	 * @param ctx the parse tree
	 */
	void exitUnaryOperator(QueryParser.UnaryOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#binaryOperator}.
	 * @param ctx the parse tree
	 */
	void enterBinaryOperator(QueryParser.BinaryOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#binaryOperator}.
	 * @param ctx the parse tree
	 */
	void exitBinaryOperator(QueryParser.BinaryOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(QueryParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(QueryParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#dateValue}.
	 * @param ctx the parse tree
	 */
	void enterDateValue(QueryParser.DateValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#dateValue}.
	 * @param ctx the parse tree
	 */
	void exitDateValue(QueryParser.DateValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#logicalOperator}.
	 * @param ctx the parse tree
	 */
	void enterLogicalOperator(QueryParser.LogicalOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#logicalOperator}.
	 * @param ctx the parse tree
	 */
	void exitLogicalOperator(QueryParser.LogicalOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#openBracket}.
	 * @param ctx the parse tree
	 */
	void enterOpenBracket(QueryParser.OpenBracketContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#openBracket}.
	 * @param ctx the parse tree
	 */
	void exitOpenBracket(QueryParser.OpenBracketContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#closeBracket}.
	 * @param ctx the parse tree
	 */
	void enterCloseBracket(QueryParser.CloseBracketContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#closeBracket}.
	 * @param ctx the parse tree
	 */
	void exitCloseBracket(QueryParser.CloseBracketContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#openCurly}.
	 * @param ctx the parse tree
	 */
	void enterOpenCurly(QueryParser.OpenCurlyContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#openCurly}.
	 * @param ctx the parse tree
	 */
	void exitOpenCurly(QueryParser.OpenCurlyContext ctx);
	/**
	 * Enter a parse tree produced by {@link QueryParser#closeCurly}.
	 * @param ctx the parse tree
	 */
	void enterCloseCurly(QueryParser.CloseCurlyContext ctx);
	/**
	 * Exit a parse tree produced by {@link QueryParser#closeCurly}.
	 * @param ctx the parse tree
	 */
	void exitCloseCurly(QueryParser.CloseCurlyContext ctx);
}
