/*
 * Two ways to combine several enable or visibility conditions on one form component.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

public enum BooleanOperator {
    AND,
    OR
}
