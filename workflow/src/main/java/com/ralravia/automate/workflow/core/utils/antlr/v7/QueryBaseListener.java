package com.ralravia.automate.workflow.core.utils.antlr.v7;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link QueryListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class QueryBaseListener implements QueryListener {
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterSearchCriteria( QueryParser.SearchCriteriaContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitSearchCriteria( QueryParser.SearchCriteriaContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterBinaryExpression( QueryParser.BinaryExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitBinaryExpression( QueryParser.BinaryExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   *
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterObjectExpression( QueryParser.ObjectExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   *
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitObjectExpression( QueryParser.ObjectExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterNestedExpression( QueryParser.NestedExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitNestedExpression( QueryParser.NestedExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterDateExpression( QueryParser.DateExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitDateExpression( QueryParser.DateExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterUnaryExpression( QueryParser.UnaryExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitUnaryExpression( QueryParser.UnaryExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterRecursiveExpression( QueryParser.RecursiveExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitRecursiveExpression( QueryParser.RecursiveExpressionContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterField( QueryParser.FieldContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitField( QueryParser.FieldContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterUnaryOperator( QueryParser.UnaryOperatorContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitUnaryOperator( QueryParser.UnaryOperatorContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterBinaryOperator( QueryParser.BinaryOperatorContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitBinaryOperator( QueryParser.BinaryOperatorContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterValue( QueryParser.ValueContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitValue( QueryParser.ValueContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterDateValue( QueryParser.DateValueContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitDateValue( QueryParser.DateValueContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterLogicalOperator( QueryParser.LogicalOperatorContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitLogicalOperator( QueryParser.LogicalOperatorContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterOpenBracket( QueryParser.OpenBracketContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitOpenBracket( QueryParser.OpenBracketContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterCloseBracket( QueryParser.CloseBracketContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitCloseBracket( QueryParser.CloseBracketContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterOpenCurly(QueryParser.OpenCurlyContext ctx) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitOpenCurly(QueryParser.OpenCurlyContext ctx) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterCloseCurly(QueryParser.CloseCurlyContext ctx) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitCloseCurly(QueryParser.CloseCurlyContext ctx) { }

  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void enterEveryRule( ParserRuleContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void exitEveryRule( ParserRuleContext ctx ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void visitTerminal( TerminalNode node ) { }
  /**
   * {@inheritDoc}
   * <p>The default implementation does nothing.</p>
   */
  @Override public void visitErrorNode( ErrorNode node ) { }
}
