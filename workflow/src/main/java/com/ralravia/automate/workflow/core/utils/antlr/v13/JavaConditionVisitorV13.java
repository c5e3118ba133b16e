/*
 * Turns a parsed query tree into a tree of criteria. Leaf conditions (binary, unary, date and
 * object) become Criteria entries inside CriteriaCollection lists, and each bracketed nested
 * expression becomes a child CriteriaCollection. visitSearchCriteria is the entry point:
 * handleExpression dispatches each expression node by its exact class, and the nested and
 * recursive handlers recurse back through it. A stack of collections (nestedArrays) and a depth
 * counter (nested) decide which collection receives the next entry. contextCriteriaMap remembers
 * the criteria built for each node, so the logical operator between two operands can be written
 * onto the left one; object expressions repeat the walk on a private stack, every leaf condition
 * is also appended to a flat list, and both results are read through the getters after the visit.
 */
package com.ralravia.automate.workflow.core.utils.antlr.v13;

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
import com.ralravia.automate.workflow.core.utils.antlr.v13.QueryParser.ExpressionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Per-visit state lives in instance fields and nothing clears it, so visiting a second tree with
 * the same instance appends to the first result.
 */
public class JavaConditionVisitorV13 extends QueryBaseVisitor {
    /**
     * Depth of the current nested group, which is also the index in nestedArrays of the collection
     * receiving new entries, so nestedArrays.size() stays nested + 1.
     */
    private AtomicInteger nested = new AtomicInteger(0);
    /**
     * Root collection returned by getSearchCriteria; it is entry 0 of nestedArrays.
     */
    private CriteriaCollection searchCriteria = new CriteriaCollection();
    /**
     * Stack of open collections, root first and innermost last; visitNestedExpression pushes one
     * before walking a group and pops it afterwards.
     */
    private List<CriteriaCollection> nestedArrays = new ArrayList<>();
    /**
     * Flat list of every leaf condition in the order each finished, including those inside object
     * values, whose inner conditions come before the object condition holding them.
     */
    private List<CriteriaConditionBase> conditions = new ArrayList<>();
    /**
     * Maps each handled expression node to the Criteria or CriteriaCollection made for it, so
     * getLogicalOperatorFromParent can later set the operator on a left operand that was already
     * built.
     */
    private Map<QueryParser.ExpressionContext, CriteriaBase> contextCriteriaMap = new HashMap<>();

    public JavaConditionVisitorV13() {
        // Seeding the stack with the root makes top-level conditions land in searchCriteria at
        // depth 0.
        nestedArrays.add(searchCriteria);
        searchCriteria.setBooleanOperator(BooleanConditionOperator.NONE);
    }

    public CriteriaCollection getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * Returns the live list held by this visitor, not a copy.
     */
    public List<CriteriaConditionBase> getConditions() {
        return conditions;
    }

    @Override
    public Object visitSearchCriteria(QueryParser.SearchCriteriaContext ctx) {
        // Only the first child is walked; the resulting tree is left in the fields and the method
        // itself returns null.
        handleExpression((ExpressionContext) ctx.children.get(0));
        return null;
    }
    @Override
    public CriteriaDateCondition visitDateExpression(QueryParser.DateExpressionContext ctx) {
        FieldIdentifier fieldIdentifier = visitField(ctx.field());
        CriteriaOperator operator = visitBinaryOperator(ctx.binaryOperator());

        // Initialize our criteria condition
        CriteriaDateCondition condition = new CriteriaDateCondition(fieldIdentifier, operator);

        // Default month marker; only the IN branch replaces it, and only when the value names a
        // month.
        condition.setMonth("NotSet");

        // Operators not listed in this switch leave the condition value unset.
        switch (operator)
        {
            case BETWEEN:
                // BETWEEN takes the first and third children of the date value as the two bounds
                // and stores them as a two-element array.
                String dateAfter = ctx.dateValue().children.get(0).getText();
                String dateBefore = ctx.dateValue().children.get(2).getText();
                String[] array = new String[] {dateAfter, dateBefore};
                condition.setValue(array);
                break;
            case IS:
                String dateValue = ctx.dateValue().getText();

                // Text longer than ten characters is taken as a full timestamp and used as it is.
                if (dateValue.length() > 10) {
                    condition.setValue(dateValue);
                    break;
                }

                // Shorter text is treated as a whole day and widened to a range, so value V
                // becomes [V + "T00:00:00", V + "T23:59:59"].
                String dayStart = dateValue + "T00:00:00";
                String dayEnd = dateValue + "T23:59:59";
                String[] array2 = new String[] {dayStart, dayEnd};
                condition.setValue(array2);
                break;
            case IN:
                // Relative periods map to fixed keywords, and MONTH also stores the month text; if
                // no branch matches, the value stays unset.
                if (ctx.dateValue().MONTH() != null) {
                    condition.setMonth(ctx.dateValue().MONTH().getText());
                    condition.setValue("MonthOf");
                } else if (ctx.dateValue().THIS_WEEK() != null) {
                    condition.setValue("ThisWeek");
                } else if (ctx.dateValue().THIS_MONTH() != null) {
                    condition.setValue("ThisMonth");
                } else if (ctx.dateValue().NEXT_WEEK() != null) {
                    condition.setValue("NextWeek");
                } else if (ctx.dateValue().LAST_WEEK() != null) {
                    condition.setValue("LastWeek");
                } else if (ctx.dateValue().LAST_7_DAYS() != null) {
                    condition.setValue("Last7Days");
                } else if (ctx.dateValue().LAST_30_DAYS() != null) {
                    condition.setValue("Last30Days");
                }
                break;
            case IS_AFTER:
            case IS_AFTER_OR_ON:
            case IS_BEFORE:
            case IS_BEFORE_OR_ON:
                // Comparison operators keep the raw date text as a single value.
                condition.setValue(ctx.dateValue().getText());
                break;
        }

        // The condition is flagged negated only when the written operator text equals the negated
        // query string of the parsed operator.
        if (operator.hasNotOperator()) {
            boolean isNotOperator = isNotOperator(ctx.binaryOperator().getText(), operator);
            condition.setNotOperator(isNotOperator);
        }

        conditions.add(condition);
        return condition;
    }

    @Override
    public CriteriaCondition visitObjectExpression(QueryParser.ObjectExpressionContext ctx) {
        FieldIdentifier fieldIdentifier = visitField(ctx.field());
        CriteriaOperator operator = visitBinaryOperator(ctx.binaryOperator());

        // The inner expression is walked with its own depth counter and stack, so its conditions
        // build a separate collection that becomes this condition's value instead of joining the
        // outer tree.
        AtomicInteger objectNested = new AtomicInteger(0);
        CriteriaCollection objectValue = new CriteriaCollection();
        objectValue.setBooleanOperator(BooleanConditionOperator.NONE);
        List<CriteriaCollection> objectNestedArrays = new ArrayList<>();
        objectNestedArrays.add(objectValue);

        handleObjectExpression(ctx.expression(), objectNested, objectNestedArrays);

        CriteriaCondition condition = new CriteriaCondition(fieldIdentifier, operator);
        condition.setValue(objectValue);

        if (operator.hasNotOperator()) {
            boolean isNotOperator = isNotOperator(ctx.binaryOperator().getText(), operator);
            condition.setNotOperator(isNotOperator);
        }

        // Added after the inner walk, so in the flat list this object condition comes after its
        // inner conditions.
        conditions.add(condition);
        return condition;
    }

    @Override
    public CriteriaCondition visitBinaryExpression(QueryParser.BinaryExpressionContext ctx) {
        FieldIdentifier fieldIdentifier = visitField(ctx.field());
        CriteriaOperator operator = visitBinaryOperator(ctx.binaryOperator());

        // Initialize our criteria condition
        CriteriaCondition condition = new CriteriaCondition(fieldIdentifier, operator);

        Object value = visitValue(ctx.value());

        // Force the Saved Search field value to be an int; otherwise a string is produced
        // Only done for the "(Saved Search)" field with artifact id 0
        if(fieldIdentifier.getName().equals("(Saved Search)") && fieldIdentifier.getArtifactId() == 0) {
            // parseInt throws NumberFormatException when the value is not integer text, including
            // when visitValue returned a list.
            condition.setValue(Integer.parseInt(value.toString()));
        }
        else {
            condition.setValue(value);
        }

        if (operator.hasNotOperator()) {
            boolean isNotOperator = isNotOperator(ctx.binaryOperator().getText(), operator);
            condition.setNotOperator(isNotOperator);
        }

        conditions.add(condition);
        return condition;
    }

    @Override
    public CriteriaCondition visitUnaryExpression(QueryParser.UnaryExpressionContext ctx) {
        FieldIdentifier fieldIdentifier = visitField(ctx.field());
        CriteriaOperator operator = visitUnaryOperator(ctx.unaryOperator());

        // Initialize our criteria condition
        CriteriaCondition condition = new CriteriaCondition(fieldIdentifier, operator);
        condition.setValue(JsonNull.INSTANCE);

        if (operator.hasNotOperator()) {
            boolean isNotOperator = isNotOperator(ctx.unaryOperator().getText(), operator);
            condition.setNotOperator(isNotOperator);
        }

        conditions.add(condition);
        return condition;
    }

    @Override
    public CriteriaCollection visitNestedExpression(QueryParser.NestedExpressionContext ctx) {
        // Incrementing before the push keeps nested equal to the index the new collection will
        // occupy.
        nested.addAndGet(1);
        CriteriaCollection conditions = new CriteriaCollection();

        // The new group is first attached as an entry of the enclosing collection, then pushed so
        // that the inner expression at child index 1 fills it.
        nestedArrays.get(nestedArrays.size()-1).getConditions().add(conditions);
        nestedArrays.add(conditions);
        handleExpression((ExpressionContext) ctx.children.get(1));
        // Like a leaf, a group takes the operator that follows it in its parent, or NONE, and a
        // later right-hand sibling may overwrite that.
        BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);

        if (logicalOperator != null) {
            conditions.setBooleanOperator(logicalOperator);
        } else {
            conditions.setBooleanOperator(BooleanConditionOperator.NONE);
        }

        // Recording the group lets a right-hand sibling overwrite its operator when the group ends
        // a recursive chain.
        contextCriteriaMap.put(ctx, conditions);
        // remove(int) drops the entry at index nested, the top of the stack, so it must run before
        // the decrement.
        nestedArrays.remove(nested.get());
        nested.decrementAndGet();
        return null;
    }

    @Override
    public CriteriaCollection visitRecursiveExpression(QueryParser.RecursiveExpressionContext ctx) {
        // Operands are handled left to right and operator nodes are skipped; the order matters
        // because each right operand reads the map entry of the operand before it.
        for (ParseTree child : ctx.children)
            if (child.getClass().equals(QueryParser.LogicalOperatorContext.class))
                continue;
            else
                handleExpression((ExpressionContext)child);
        return null;
    }

    @Override
    public FieldIdentifier visitField(QueryParser.FieldContext ctx) {
        // All square brackets are stripped, so "[Saved Search]" becomes "Saved Search".
        String fieldName = ctx.getText().replace("[", "").replace("]", "");

        FieldIdentifier fieldIdentifier = new FieldIdentifier();

        // That name is rewritten to "(Saved Search)" with artifact id 0, the exact pair
        // visitBinaryExpression checks before forcing an integer value.
        if(fieldName.equals("Saved Search")) {
            fieldName = "(Saved Search)";
            fieldIdentifier.setArtifactId(0L);
        }

        fieldIdentifier.setName(fieldName);

        return fieldIdentifier;
    }

    private boolean isNotOperator(String operatorText, CriteriaOperator criteriaOperator)
    {
        // True when the written operator equals the negated spelling that toQueryString produces
        // with its flag set.
        return operatorText.equals(CriteriaOperator.toQueryString(criteriaOperator, true));
    }

    @Override
    public CriteriaOperator visitUnaryOperator(QueryParser.UnaryOperatorContext ctx) {
        return CriteriaOperator.fromQueryString(ctx.getText());
    }

    @Override
    public CriteriaOperator visitBinaryOperator(QueryParser.BinaryOperatorContext ctx) {
        return CriteriaOperator.fromQueryString(ctx.getText());
    }

    @Override
    public BooleanConditionOperator visitLogicalOperator(QueryParser.LogicalOperatorContext ctx) {
        // The upper-cased text must equal a constant name, otherwise valueOf throws
        // IllegalArgumentException.
        return BooleanConditionOperator.valueOf(ctx.getText().toUpperCase());
    }

    @Override
    public Object visitValue(QueryParser.ValueContext ctx) {
        // bracketed values are parsed as a list of integers
        if (ctx.getText().startsWith("["))
        {
            List<Integer> array = new ArrayList<>();
            // For example, "[1, 2,3]" is stripped to "1, 2,3", split on commas and trimmed into
            // [1, 2, 3]; an empty or non-numeric part throws NumberFormatException.
            String[] split = ctx.getText().replace("[", "").replace("]", "").split(",");
            for (String part : split)
                array.add(Integer.parseInt(part.trim()));
            return array;
        }

        // Otherwise the first and last characters are dropped as delimiters; text shorter than two
        // characters throws StringIndexOutOfBoundsException.
        String value = ctx.getText().substring(1, ctx.getText().length() - 1);

        // true or false in any letter case becomes a Boolean; all other text stays a String.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
            return Boolean.valueOf(value);

        return ctx.getText().substring(1, ctx.getText().length() - 1);
    }

    /**
     * Dispatches on the node's exact class, so a subclass of one of these context classes falls
     * through to the final branch.
     */
    private void handleExpression(ExpressionContext ctx) {
        int childrenSize = ctx.children.size();
        // A node with fewer than two children produces nothing and is not recorded in the map.
        if (childrenSize < 2) return;
        Class clazz = ctx.getClass();
        if (clazz.equals(QueryParser.NestedExpressionContext.class)) {
            visitNestedExpression((QueryParser.NestedExpressionContext) ctx);
        } else if (clazz.equals(QueryParser.BinaryExpressionContext.class)) {
            // Each leaf is wrapped in a Criteria carrying the logical operator that follows it, or
            // NONE, and is appended to the collection at the current depth.
            Criteria condition = new Criteria();
            condition.setCondition(visitBinaryExpression((QueryParser.BinaryExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            nestedArrays.get(nested.get()).getConditions().add(condition);
        } else if (clazz.equals(QueryParser.UnaryExpressionContext.class)) {
            Criteria condition = new Criteria();
            condition.setCondition(visitUnaryExpression((QueryParser.UnaryExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            nestedArrays.get(nested.get()).getConditions().add(condition);
        } else if (clazz.equals(QueryParser.DateExpressionContext.class)) {
            Criteria condition = new Criteria();
            condition.setCondition(visitDateExpression((QueryParser.DateExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            nestedArrays.get(nested.get()).getConditions().add(condition);
        } else if (clazz.equals(QueryParser.ObjectExpressionContext.class)) {
            Criteria condition = new Criteria();
            condition.setCondition(visitObjectExpression((QueryParser.ObjectExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            nestedArrays.get(nested.get()).getConditions().add(condition);
        } else {
            // Any other class is cast to RecursiveExpressionContext, so a new expression
            // alternative without a branch above fails here with ClassCastException.
            visitRecursiveExpression((QueryParser.RecursiveExpressionContext) ctx);
        }
    }

    /**
     * Same dispatch as handleExpression, but entries go into the caller's objectNestedArrays at
     * depth objectNested, keeping object values out of the outer tree; leaf conditions still reach
     * the shared flat list and map.
     */
    private void handleObjectExpression(ExpressionContext ctx, AtomicInteger objectNested, List<CriteriaCollection> objectNestedArrays)
    {
        int childrenSize = ctx.children.size();
        if (childrenSize < 2) return;
        Class clazz = ctx.getClass();
        if (clazz.equals(QueryParser.NestedExpressionContext.class)) {
            handleObjectNestedExpression((QueryParser.NestedExpressionContext) ctx, objectNested, objectNestedArrays);
        } else if (clazz.equals(QueryParser.BinaryExpressionContext.class)) {
            Criteria condition = new Criteria();
            condition.setCondition(visitBinaryExpression((QueryParser.BinaryExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            objectNestedArrays.get(objectNested.get()).getConditions().add(condition);
        } else if (clazz.equals(QueryParser.UnaryExpressionContext.class)) {
            Criteria condition = new Criteria();
            condition.setCondition(visitUnaryExpression((QueryParser.UnaryExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            objectNestedArrays.get(objectNested.get()).getConditions().add(condition);
        } else if (clazz.equals(QueryParser.DateExpressionContext.class)) {
            Criteria condition = new Criteria();
            condition.setCondition(visitDateExpression((QueryParser.DateExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            objectNestedArrays.get(objectNested.get()).getConditions().add(condition);
        } else if (clazz.equals(QueryParser.ObjectExpressionContext.class)) {
            Criteria condition = new Criteria();
            condition.setCondition(visitObjectExpression((QueryParser.ObjectExpressionContext) ctx));
            BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);
            if (logicalOperator != null) {
                condition.setBooleanOperator(logicalOperator);
            } else {
                condition.setBooleanOperator(BooleanConditionOperator.NONE);
            }
            contextCriteriaMap.put(ctx, condition);
            objectNestedArrays.get(objectNested.get()).getConditions().add(condition);
        } else {
            handleObjectRecursiveExpression((QueryParser.RecursiveExpressionContext) ctx, objectNested, objectNestedArrays);
        }
    }

    /**
     * Mirrors visitNestedExpression on the object stack: objectNestedArrays.size() stays
     * objectNested + 1, and remove(int) pops the top before the decrement.
     */
    public void handleObjectNestedExpression(QueryParser.NestedExpressionContext ctx, AtomicInteger objectNested, List<CriteriaCollection> objectNestedArrays) {
        objectNested.addAndGet(1);
        CriteriaCollection conditions = new CriteriaCollection();

        objectNestedArrays.get(objectNestedArrays.size()-1).getConditions().add(conditions);
        objectNestedArrays.add(conditions);
        handleObjectExpression((ExpressionContext) ctx.children.get(1), objectNested, objectNestedArrays);
        BooleanConditionOperator logicalOperator = getLogicalOperatorFromParent(ctx);

        if (logicalOperator != null) {
            conditions.setBooleanOperator(logicalOperator);
        } else {
            conditions.setBooleanOperator(BooleanConditionOperator.NONE);
        }

        contextCriteriaMap.put(ctx, conditions);
        objectNestedArrays.remove(objectNested.get());
        objectNested.decrementAndGet();
    }

    /**
     * Walks operands left to right and skips operator nodes, just as visitRecursiveExpression does
     * for the outer tree.
     */
    public void handleObjectRecursiveExpression(QueryParser.RecursiveExpressionContext ctx, AtomicInteger objectNested, List<CriteriaCollection> objectNestedArrays)
    {
        for (ParseTree child : ctx.children)
            if (child.getClass().equals(QueryParser.LogicalOperatorContext.class))
                continue;
            else
                handleObjectExpression((ExpressionContext)child, objectNested, objectNestedArrays);
    }

    /**
     * The operator joining two operands ends up on the left one. If the parent's first child is a
     * recursive chain, the operator at child 1 is written onto that chain's last operand and null
     * is returned; if ctx is the first child and child 1 is an operator, that operator is
     * returned. For [[A, L1, B], L2, C], A gets L1, B gets NONE and is then overwritten with L2
     * while C is handled, and C gets NONE.
     */
    private BooleanConditionOperator getLogicalOperatorFromParent(QueryParser.ExpressionContext ctx) {
        if (ctx.getParent().children.size() < 3) return null;
        if (ctx.getParent().children.get(0).getClass().equals(QueryParser.RecursiveExpressionContext.class)) {
            ExpressionContext childContext = getLastRecursiveChildExpression((ExpressionContext) ctx.getParent().children.get(0));
            // An operand that produced nothing has no map entry, so it matches neither type below
            // and no operator is set.
            CriteriaBase baseCondition = contextCriteriaMap.get(childContext);
            if (baseCondition instanceof Criteria) {
                ((Criteria)baseCondition).setBooleanOperator(visitLogicalOperator((QueryParser.LogicalOperatorContext)ctx.getParent().children.get(1)));
            } else if (baseCondition instanceof CriteriaCollection) {
                ((CriteriaCollection)baseCondition).setBooleanOperator(visitLogicalOperator((QueryParser.LogicalOperatorContext)ctx.getParent().children.get(1)));
            }
            return null;
        } else if (ctx.getParent().children.indexOf(ctx) == 0) {
            if (ctx.getParent().children.get(1).getClass().equals(QueryParser.LogicalOperatorContext.class)) {
                return visitLogicalOperator((QueryParser.LogicalOperatorContext)ctx.getParent().children.get(1));
            }
            return null;
        }
        return null;
    }

    /**
     * Follows child index 2 down through recursive nodes to the rightmost operand; for [X, L, Y]
     * with Y a plain condition, it returns Y.
     */
    private QueryParser.ExpressionContext getLastRecursiveChildExpression(QueryParser.ExpressionContext context) {
        if (context.getClass().equals(QueryParser.RecursiveExpressionContext.class)) {
            return getLastRecursiveChildExpression((QueryParser.ExpressionContext)context.children.get(2));
        }
        return context;
    }
}
