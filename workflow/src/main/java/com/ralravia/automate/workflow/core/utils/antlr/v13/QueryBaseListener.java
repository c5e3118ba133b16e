/*
 * Empty implementation of every QueryListener callback: each enter, exit, terminal and error-node
 * method does nothing. Subclasses override only the callbacks they need. ANTLR's ParseTreeWalker
 * calls the enter method when it reaches a rule node and the matching exit method after that
 * node's children. Each alternative context of the expression rule (binary, object, nested, date,
 * unary, recursive) gets its own pair.
 */
package com.ralravia.automate.workflow.core.utils.antlr.v13;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class QueryBaseListener implements QueryListener {

    @Override public void enterSearchCriteria(QueryParser.SearchCriteriaContext ctx) { }

    @Override public void exitSearchCriteria(QueryParser.SearchCriteriaContext ctx) { }

    /**
     * Each expression alternative has a separate enter/exit pair, so a subclass can react to one
     * kind of expression without checking the context type itself.
     */
    @Override public void enterBinaryExpression(QueryParser.BinaryExpressionContext ctx) { }

    @Override public void exitBinaryExpression(QueryParser.BinaryExpressionContext ctx) { }

    @Override public void enterObjectExpression(QueryParser.ObjectExpressionContext ctx) { }

    @Override public void exitObjectExpression(QueryParser.ObjectExpressionContext ctx) { }

    @Override public void enterNestedExpression(QueryParser.NestedExpressionContext ctx) { }

    @Override public void exitNestedExpression(QueryParser.NestedExpressionContext ctx) { }

    @Override public void enterDateExpression(QueryParser.DateExpressionContext ctx) { }

    @Override public void exitDateExpression(QueryParser.DateExpressionContext ctx) { }

    @Override public void enterUnaryExpression(QueryParser.UnaryExpressionContext ctx) { }

    @Override public void exitUnaryExpression(QueryParser.UnaryExpressionContext ctx) { }

    @Override public void enterRecursiveExpression(QueryParser.RecursiveExpressionContext ctx) { }

    @Override public void exitRecursiveExpression(QueryParser.RecursiveExpressionContext ctx) { }

    @Override public void enterField(QueryParser.FieldContext ctx) { }

    @Override
    public void exitField(QueryParser.FieldContext ctx) { }

    @Override
    public void enterUnaryOperator(QueryParser.UnaryOperatorContext ctx) { }

    @Override
    public void exitUnaryOperator(QueryParser.UnaryOperatorContext ctx) { }

    @Override
    public void enterBinaryOperator(QueryParser.BinaryOperatorContext ctx) { }

    @Override
    public void exitBinaryOperator(QueryParser.BinaryOperatorContext ctx) { }

    @Override
    public void enterValue(QueryParser.ValueContext ctx) { }

    @Override
    public void exitValue(QueryParser.ValueContext ctx) { }

    @Override
    public void enterDateValue(QueryParser.DateValueContext ctx) { }

    @Override
    public void exitDateValue(QueryParser.DateValueContext ctx) { }

    @Override
    public void enterLogicalOperator(QueryParser.LogicalOperatorContext ctx) { }

    @Override
    public void exitLogicalOperator(QueryParser.LogicalOperatorContext ctx) { }

    @Override
    public void enterOpenBracket(QueryParser.OpenBracketContext ctx) { }

    @Override
    public void exitOpenBracket(QueryParser.OpenBracketContext ctx) { }

    @Override
    public void enterCloseBracket(QueryParser.CloseBracketContext ctx) { }

    @Override
    public void exitCloseBracket(QueryParser.CloseBracketContext ctx) { }

    @Override
    public void enterOpenCurly(QueryParser.OpenCurlyContext ctx) { }

    @Override
    public void exitOpenCurly(QueryParser.OpenCurlyContext ctx) { }

    @Override
    public void enterCloseCurly(QueryParser.CloseCurlyContext ctx) { }

    @Override
    public void exitCloseCurly(QueryParser.CloseCurlyContext ctx) { }

    /**
     * ParseTreeWalker calls enterEveryRule before the rule-specific enter method on every rule
     * node, and exitEveryRule after the rule-specific exit method.
     */
    @Override public void enterEveryRule(ParserRuleContext ctx) { }

    @Override public void exitEveryRule(ParserRuleContext ctx) { }

    /**
     * Called once for each token leaf of the tree; error nodes go to visitErrorNode instead.
     */
    @Override public void visitTerminal(TerminalNode node) { }

    /**
     * Receives the nodes the parser created while recovering from syntax errors; this default
     * ignores them.
     */
    @Override public void visitErrorNode(ErrorNode node) { }
}
