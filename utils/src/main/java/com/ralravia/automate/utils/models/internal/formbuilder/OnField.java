/*
 * A condition on another field, given by name, used in visibleOn and enableOn lists; values are
 * matched by comparisonOperator, which defaults to EQUAL.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface OnField {
	String name();
	String[] value() default {};
	boolean skipStatePropagation() default false;
	ComparisonOperator comparisonOperator() default ComparisonOperator.EQUAL;
}
