/*
 * The six relations for comparing a value with another: equality, inequality and the four ordering
 * checks.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

public enum ComparisonOperator {
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL
}
