package com.ralravia.automate.workflow.core.utils.antlr.v7;

import com.google.gson.JsonNull;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BooleanConditionOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.CriteriaOperator;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.Criteria;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaBase;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCondition;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaConditionBase;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaDateCondition;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.FieldIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * This class is part of a series of visitor classes that facilitate transforming
 * relativity queries into a JavaCondition object used to create a
 * relativity api query request.
 */
public class JavaConditionVisitorV7 extends QueryBaseVisitor {

  // TODO: There is quite a lot of duplicate code between nested and non-nested
  // TODO: handlers - need to find a neater way to do it...

  // Counter to keep track of how many levels deep the query is nested
  private AtomicInteger nested = new AtomicInteger( 0 );
  // Tracks the entire search criteria
  private CriteriaCollection searchCriteria = new CriteriaCollection();
  /**
   * Stack of open collections, with searchCriteria always at index 0. The counter "nested" must
   * always equal size minus one, because additions index by the counter while pushes append at the
   * end.
   */
  private List<CriteriaCollection> nestedArrays = new ArrayList<>();
  // Store conditions as context is not sent down through qualifiers when it gets to searchCriteria, to
  // be able to access this later it needs to be passed back up the tree.
  private List<CriteriaConditionBase> conditions = new ArrayList<>();
  // Map the contexts to the conditions - this is used to be able to look up the logical operator
  // of the next in the contexts in some circumstances which is particular to this grammar
  private Map<QueryParser.ExpressionContext, CriteriaBase> contextCriteriaMap = new HashMap<>();

  /**
   * The root collection is seeded as the bottom of the stack so that depth 0 resolves to
   * searchCriteria.
   */
  public JavaConditionVisitorV7() {
    nestedArrays.add( searchCriteria );
    searchCriteria.setBooleanOperator( BooleanConditionOperator.NONE );
  }

  /**
   * Get the JavaCondition search criteria.
   *
   * @return
   *     The search criteria retrieved from the query.
   */
  public CriteriaCollection getSearchCriteria() {
    return searchCriteria;
  }

  /**
   * Get the list of JavaCondition objects.
   *
   * @return
   *     The list of java conditions in the query.
   */
  public List<CriteriaConditionBase> getConditions() {
    return conditions;
  }


  /**
   * A search criteria is the top level of the query ANTLR parse tree. There is only one
   * instance of it. Start visiting from its child - the expression.
   *
   * searchCriteria : expression;
   */
  @Override
  public Object visitSearchCriteria( QueryParser.SearchCriteriaContext ctx ) {
    // handleExpression will check the expression to see what kind it is and
    // delegate it to the matching handler.
    handleExpression( ( QueryParser.ExpressionContext )ctx.children.get( 0 ) );
    return null;
  }

  /**
   * Visit a date expression node and build a date condition
   * with a corresponding date operator.
   *
   * dateExpression : field binaryOperator dateValue;
   */
  @Override
  public CriteriaDateCondition visitDateExpression( QueryParser.DateExpressionContext ctx ) {
    FieldIdentifier fieldIdentifier = visitField( ctx.field() );
    CriteriaOperator operator = visitBinaryOperator( ctx.binaryOperator() );
    CriteriaDateCondition condition = new CriteriaDateCondition( fieldIdentifier, operator );
    // Default the month to NotSet; it is only filled in for "MonthOf" values
    condition.setMonth( "NotSet" );
    switch ( operator ) {
      case IN:
        if ( ctx.dateValue().MONTH() != null ) {
          condition.setMonth( ctx.dateValue().MONTH().getText() );
          condition.setValue( "MonthOf" );
        }
        else if ( ctx.dateValue().THIS_WEEK() != null ) {
          condition.setValue( "ThisWeek" );
        }
        else if ( ctx.dateValue().THIS_MONTH() != null ) {
          condition.setValue( "ThisMonth" );
        }
        else if ( ctx.dateValue().NEXT_WEEK() != null ) {
          condition.setValue( "NextWeek" );
        }
        else if ( ctx.dateValue().LAST_WEEK() != null ) {
          condition.setValue( "LastWeek" );
        }
        else if ( ctx.dateValue().LAST_7_DAYS() != null ) {
          condition.setValue( "Last7Days" );
        }
        else if ( ctx.dateValue().LAST_30_DAYS() != null ) {
          condition.setValue( "Last30Days" );
        }
        break;
      case IS: {
        String dateValue = ctx.dateValue().getText();
        // Values longer than a bare yyyy-MM-dd date (10 characters) already carry a time and are
        // passed through. A bare date becomes a whole-day range, for example 2020-01-05 gives
        // [2020-01-05T00:00:00, 2020-01-05T23:59:59].
        if ( dateValue.length() > 10 ) {
          condition.setValue( dateValue );
        }
        else {
          String dayStart = dateValue + "T00:00:00";
          String dayEnd = dateValue + "T23:59:59";
          String[] array = {dayStart, dayEnd};
          condition.setValue( array );
        }
        break;
      }
      case IS_BEFORE:
      case IS_BEFORE_OR_ON:
      case IS_AFTER:
      case IS_AFTER_OR_ON:
        condition.setValue( ctx.dateValue().getText() );
        break;
      case BETWEEN: {
        // The dateValue for BETWEEN is laid out as date, separator, date, so children 0 and 2 are
        // the two bounds.
        String dateAfter = ctx.dateValue().children.get( 0 ).getText();
        String dateBefore = ctx.dateValue().children.get( 2 ).getText();
        String[] array = {dateAfter, dateBefore};
        condition.setValue( array );
        break;
      }
      default:
        break;
    }
    // Operators with a negated form are checked against their negated query text to set the NOT
    // flag.
    if ( operator.hasNotOperator() ) {
      boolean isNotOperator = isNotOperator( ctx.binaryOperator().getText(), operator );
      condition.setNotOperator( isNotOperator );
    }

    conditions.add( condition );
    return condition;
  }

  /**
   * Handle an object tag expression.
   *
   * objectExpression : field binaryOperator OPEN_CURLY expression CLOSE_CURLY;
   */
  @Override
  public CriteriaCondition visitObjectExpression( QueryParser.ObjectExpressionContext ctx ) {
    FieldIdentifier fieldIdentifier = visitField( ctx.field() );
    CriteriaOperator operator = visitBinaryOperator( ctx.binaryOperator() );

    // Set up criteria collection and collection list for context. Need its own
    // collection apart from Search Criteria in order to correctly build an object dossier.
    AtomicInteger objectNested = new AtomicInteger( 0 );
    // The object's inner conditions build into their own collection and stack, separate from the
    // main one, so they end up as this condition's value and not in searchCriteria. They are still
    // recorded in the shared conditions list and context map.
    CriteriaCollection objectValue = new CriteriaCollection();
    objectValue.setBooleanOperator( BooleanConditionOperator.NONE );
    List<CriteriaCollection> objectNestedArrays = new ArrayList<>();
    objectNestedArrays.add( objectValue );

    // Handle the object expression in a different way than everything else as it needs
    // to do pretty much all of the parsing in order to have the object conditions
    // returned in the new object dossier, otherwise it will just dump the conditions
    // into the usual criteria collection without encasing them in an object dossier
    handleObjectExpression( ctx.expression(), objectNested, objectNestedArrays );

    // Create a criteria condition and set its field identifier, operator and the value
    // to the corresponding collection that has been created for this object dossier
    CriteriaCondition condition = new CriteriaCondition(fieldIdentifier, operator );
    condition.setValue( objectValue );
    if ( operator.hasNotOperator() ) {
      boolean isNotOperator = isNotOperator( ctx.binaryOperator().getText(), operator );
      condition.setNotOperator( isNotOperator );
    }

    // Finally add it to the list of conditions
    conditions.add( condition );

    return condition;
  }

  /**
   * Handle a binary expression. Visit the field, operator, and value and set them to
   * a condition object.
   *
   * binaryExpression : field binaryOperator value;
   */
  @Override
  public CriteriaCondition visitBinaryExpression( QueryParser.BinaryExpressionContext ctx ) {
    FieldIdentifier fieldIdentifier = visitField( ctx.field() );
    CriteriaOperator operator = visitBinaryOperator( ctx.binaryOperator() );
    CriteriaCondition condition = new CriteriaCondition( fieldIdentifier, operator );
    Object value = visitValue( ctx.value() );
    // Only the field renamed by visitField gets artifact id 0. Its value must parse as an integer,
    // or a NumberFormatException is thrown.
    if ( fieldIdentifier.getName().equals( "(Saved Search)" ) && fieldIdentifier.getArtifactId() == 0 ) {
      // A saved search value is stored as an integer
      condition.setValue( Integer.parseInt( value.toString() ) );
    }
    else {
      condition.setValue( value );
    }
    if ( operator.hasNotOperator() ) {
      boolean isNotOperator = isNotOperator( ctx.binaryOperator().getText(), operator );
      condition.setNotOperator( isNotOperator );
    }
    conditions.add( condition );

    return condition;
  }

  /**
   * Visit a unary expression node and build a condition
   * with a corresponding unary operator.
   *
   * unaryExpression : field unaryOperator;
   */
  @Override
  public CriteriaCondition visitUnaryExpression( QueryParser.UnaryExpressionContext ctx ) {
    FieldIdentifier fieldIdentifier = visitField( ctx.field() );
    CriteriaOperator operator = visitUnaryOperator( ctx.unaryOperator() );
    CriteriaCondition condition = new CriteriaCondition( fieldIdentifier, operator );
    condition.setValue( JsonNull.INSTANCE );
    if ( operator.hasNotOperator() ) {
      boolean isNotOperator = isNotOperator( ctx.unaryOperator().getText(), operator );
      condition.setNotOperator( isNotOperator );
    }

    conditions.add( condition );
    return condition;
  }

  /**
   * Visit a nested expression node and manage the sub-criteria refs list accordingly.
   *
   * nestedExpression : OPEN_BRACKET expression CLOSE_BRACKET;
   */
  @Override
  public CriteriaCollection visitNestedExpression( QueryParser.NestedExpressionContext ctx ) {
    nested.addAndGet( 1 );
    CriteriaCollection conditions = new CriteriaCollection();
    nestedArrays.get( nestedArrays.size() - 1 ).getConditions().add( conditions ); // Add the nested array to the current level
    nestedArrays.add( conditions ); // Make the current level the nested array
    // Visit the expression child of the nested expression.
    handleExpression( ( QueryParser.ExpressionContext )ctx.children.get( 1 ) );
    BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
    if ( logicalOperator != null ) {
      conditions.setBooleanOperator( logicalOperator );
    }
    else {
      conditions.setBooleanOperator( BooleanConditionOperator.NONE );
    }
    contextCriteriaMap.put( ctx, conditions );

    // Removes by index, and the depth counter still equals the index of the deepest collection, so
    // this pops the collection pushed on entry. For example, at depth 1 the list is [root, nested]
    // and index 1 is removed. The decrement must come after the remove, or the parent collection
    // would be dropped instead.
    nestedArrays.remove( nested.get() ); // Remove the current level from nested array
    nested.decrementAndGet(); // Tell the class we are up a level.

    return null;
  }

  /**
   * Visit a recursive expression tree and determine the type of expression to visit.
   *
   * recursiveExpression : expression logicalOperator expression;
   */
  @Override
  public CriteriaCollection visitRecursiveExpression( QueryParser.RecursiveExpressionContext ctx ) {
    for ( ParseTree tree : ctx.children ) {
      if ( tree.getClass().equals( QueryParser.LogicalOperatorContext.class ) ) {
        continue;
      }
      handleExpression( ( QueryParser.ExpressionContext )tree );
    }
    return null;
  }

  /**
   * Visit a field node and return it in a field identifier.
   *
   * field : OPEN_BRACKET IDENTIFIER SPACE* CLOSE_BRACKET | OPEN_BRACKET IDENTIFIER SPACE+ IDENTIFIER CLOSE_BRACKET;
   */
  @Override
  public FieldIdentifier visitField( QueryParser.FieldContext ctx ) {
    // Strips every square bracket, so any spaces inside the brackets remain part of the name.
    String fieldName = ctx.getText()
        .replace( "[", "" )
        .replace( "]", "" );
    FieldIdentifier object = new FieldIdentifier();
    // "Saved Search" is a special field. It is renamed to "(Saved Search)" with artifact id 0,
    // which visitBinaryExpression checks for.
    if ( fieldName.equals( "Saved Search" ) ) {
      fieldName = "(Saved Search)";
      object.setArtifactId( 0L );
    }
    object.setName( fieldName );

    return object;
  }

  private boolean isNotOperator( String ctx, CriteriaOperator criteriaOperator ) {
    return ctx.equals( CriteriaOperator.toQueryString( criteriaOperator, true ) );
  }

  /**
   * Set up the unary operator.
   */
  @Override
  public CriteriaOperator visitUnaryOperator( QueryParser.UnaryOperatorContext ctx ) {
    return CriteriaOperator.fromQueryString( ctx.getText() );
  }

  /**
   * Set up the binary operator.
   */
  @Override
  public CriteriaOperator visitBinaryOperator( QueryParser.BinaryOperatorContext ctx ) {
    return CriteriaOperator.fromQueryString( ctx.getText() );
  }

  /**
   * Set up the logical operator.
   */
  @Override
  public BooleanConditionOperator visitLogicalOperator( QueryParser.LogicalOperatorContext ctx ) {
    // The operator text is uppercased and must match a BooleanConditionOperator constant name
    // exactly, or valueOf throws an IllegalArgumentException.
    return BooleanConditionOperator.valueOf( ctx.getText().toUpperCase() );
  }

  /**
   * To set the value of an expression, this function accepts IDENTIFIER and VALUE as its children.
   *
   * value : VALUE | IDENTIFIER | array;
   */
  @Override
  public Object visitValue( QueryParser.ValueContext ctx ) {
    // A bracketed value is read as a comma-separated integer list, for example "[1, 2]" gives [1,
    // 2]. An empty or non-numeric entry throws a NumberFormatException.
    if ( ctx.getText().startsWith( "[" ) ) {
      List<Integer> array = new ArrayList<>();
      String[] split = ctx.getText().replace( "[", "" ).replace( "]", "" ).split( "," );
      for ( String str : split ) {
        array.add( Integer.parseInt( str.trim() ) );
      }
      return array;
    }

    // Strips the surrounding quote characters. "true" and "false" in any case become Boolean, and
    // anything else stays a String.
    String value = ctx.getText().substring( 1, ctx.getText().length() - 1 ); //Trim the first and last character.
    if ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" ) ) { //Make sure to return a boolean.
      return Boolean.valueOf( value );
    }

    return ctx.getText().substring( 1, ctx.getText().length() - 1 ); //Trim the first and last character.
  }

  /**
   * This is a helper function, called recursively to visit expression children.
   * It checks which kind of expression context it is and calls the corresponding
   * visit expression function. The ExpressionContext class is a parent class that
   * is extended by the other expressions, therefore any of the expression
   * child objects can be cast to this type.
   *
   * @param ctx
   *     Expression context i.e. nestedExpression, recursiveExpression
   */
  private void handleExpression( QueryParser.ExpressionContext ctx ) {
    int childrenSize = ctx.children.size();
    // Ensure there is something valid to visit
    if ( childrenSize < 2 ) {
      return;
    }

    // Dispatches on the exact runtime class. Any context type that is not listed falls through to
    // the recursive cast and would fail with a ClassCastException.
    Class clazz = ctx.getClass();
    if ( clazz.equals( QueryParser.NestedExpressionContext.class ) ) {
      visitNestedExpression( ( QueryParser.NestedExpressionContext )ctx );
    }
    else if ( clazz.equals( QueryParser.BinaryExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitBinaryExpression( ( QueryParser.BinaryExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      // Adds the criteria to the collection at the current depth, which is the top of
      // nestedArrays.
      nestedArrays.get( nested.get() ).getConditions().add( condition );
    }
    else if ( clazz.equals( QueryParser.UnaryExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitUnaryExpression( ( QueryParser.UnaryExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      nestedArrays.get( nested.get() ).getConditions().add( condition );
    }
    else if ( clazz.equals( QueryParser.DateExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitDateExpression( ( QueryParser.DateExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      nestedArrays.get( nested.get() ).getConditions().add( condition );
    }
    else if ( clazz.equals( QueryParser.ObjectExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitObjectExpression( ( QueryParser.ObjectExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      nestedArrays.get( nested.get() ).getConditions().add( condition );
    }
    else {
      visitRecursiveExpression( ( QueryParser.RecursiveExpressionContext )ctx );
    }
  }

  private void handleObjectExpression( QueryParser.ExpressionContext ctx,
                                       AtomicInteger objectNested, List<CriteriaCollection> objectNestedArrays ) {
    int childrenSize = ctx.children.size();
    if ( childrenSize < 2 ) {
      return;
    }

    Class clazz = ctx.getClass();
    if ( clazz.equals( QueryParser.NestedExpressionContext.class ) ) {
      handleObjectNestedExpression( ( QueryParser.NestedExpressionContext )ctx, objectNested, objectNestedArrays );
    }
    else if ( clazz.equals( QueryParser.BinaryExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitBinaryExpression( ( QueryParser.BinaryExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      objectNestedArrays.get( objectNested.get() ).getConditions().add( condition );
    }
    else if ( clazz.equals( QueryParser.UnaryExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitUnaryExpression( ( QueryParser.UnaryExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      objectNestedArrays.get( objectNested.get() ).getConditions().add( condition );
    }
    else if ( clazz.equals( QueryParser.DateExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitDateExpression( ( QueryParser.DateExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      objectNestedArrays.get( objectNested.get() ).getConditions().add( condition );
    }
    else if ( clazz.equals( QueryParser.ObjectExpressionContext.class ) ) {
      Criteria condition = new Criteria();
      condition.setCondition( visitObjectExpression( ( QueryParser.ObjectExpressionContext )ctx ) );
      BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
      if ( logicalOperator != null ) {
        condition.setBooleanOperator( logicalOperator );
      }
      else {
        condition.setBooleanOperator( BooleanConditionOperator.NONE );
      }
      contextCriteriaMap.put( ctx, condition );
      objectNestedArrays.get( objectNested.get() ).getConditions().add( condition );
    }
    else {
      handleObjectRecursiveExpression( ( QueryParser.RecursiveExpressionContext )ctx, objectNested, objectNestedArrays );
    }
  }

  public void handleObjectNestedExpression( QueryParser.NestedExpressionContext ctx,
                                            AtomicInteger objectNested, List<CriteriaCollection> objectNestedArrays ) {
    objectNested.addAndGet( 1 );
    CriteriaCollection conditions = new CriteriaCollection();
    objectNestedArrays.get( objectNestedArrays.size() - 1 ).getConditions().add( conditions ); // Add the nested array to the current level
    objectNestedArrays.add( conditions ); // Make the current level the nested array
    // Visit the expression child of the nested expression.
    handleObjectExpression( ( QueryParser.ExpressionContext )ctx.children.get( 1 ) , objectNested, objectNestedArrays);
    BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent( ctx );
    if ( logicalOperator != null ) {
      conditions.setBooleanOperator( logicalOperator );
    }
    else {
      conditions.setBooleanOperator( BooleanConditionOperator.NONE );
    }
    contextCriteriaMap.put( ctx, conditions );

    // Same pop as in the top-level nesting: the index equals the depth before the decrement, so
    // the order of these two lines matters.
    objectNestedArrays.remove( objectNested.get() ); // Remove the current level from nested array
    objectNested.decrementAndGet(); // Tell the class we are up a level.
  }

  public void handleObjectRecursiveExpression( QueryParser.RecursiveExpressionContext ctx,
                                               AtomicInteger objectNested, List<CriteriaCollection> objectNestedArrays ) {
    for ( ParseTree tree : ctx.children ) {
      if ( tree.getClass().equals( QueryParser.LogicalOperatorContext.class ) ) {
        continue;
      }

      handleObjectExpression( ( QueryParser.ExpressionContext )tree, objectNested, objectNestedArrays );
    }
  }

  /**
   * Retrieves the logical operator of an expression as it isn't in the expression so must be
   * retrieved by looking at the context's parent if it has a parent and getting the
   * children of that parent.
   */
  private BooleanConditionOperator getLogicalOperatorFromParent( QueryParser.ExpressionContext ctx ) {
    // An operator sits between two operands as children 0, 1 and 2 of a recursive expression. A
    // parent with fewer children, such as a nested expression's brackets being absent or the
    // top-level searchCriteria, carries no operator.
    if ( ctx.getParent().children.size() < 3 ) { // If there aren't enough children to define a logical operator
      return null;
    }

    // If the left side of the parent is a recursive expression, the operator belongs to its last expression
    if ( ctx.getParent().children.get( 0 ).getClass().equals( QueryParser.RecursiveExpressionContext.class ) ) {
      QueryParser.ExpressionContext childContext = getLastRecursiveChildExpression( ( QueryParser.ExpressionContext )ctx.getParent().children.get( 0 ) );

      CriteriaBase baseCondition = contextCriteriaMap.get( childContext );
      if ( baseCondition instanceof Criteria ) {
        ( ( Criteria )baseCondition ).setBooleanOperator( visitLogicalOperator( ( QueryParser.LogicalOperatorContext )ctx.getParent().children.get( 1 ) ) );
      }
      else if ( baseCondition instanceof CriteriaCollection ) {
        ( ( CriteriaCollection )baseCondition ).setBooleanOperator( visitLogicalOperator( ( QueryParser.LogicalOperatorContext )ctx.getParent().children.get( 1 ) ) );
      }

      return null;
    }

    // If this isn't the first child in the children, return null because we don't care about the outer sides
    if ( ctx.getParent().children.indexOf( ctx ) != 0 ) {
      return null;
    }

    if ( ctx.getParent().children.get( 1 ).getClass().equals( QueryParser.LogicalOperatorContext.class ) ) {
      return visitLogicalOperator( ( QueryParser.LogicalOperatorContext )ctx.getParent().children.get( 1 ) );
    }

    return null;
  }

  private QueryParser.ExpressionContext getLastRecursiveChildExpression( QueryParser.ExpressionContext context ) {
    if ( context.getClass().equals( QueryParser.RecursiveExpressionContext.class ) ) {
      // Child 2 is the right-hand expression of "expression logicalOperator expression", so this
      // descends to the rightmost leaf or nested expression.
      return getLastRecursiveChildExpression( ( QueryParser.ExpressionContext )context.children.get( 2 ) );
    }

    return context;
  }
}
