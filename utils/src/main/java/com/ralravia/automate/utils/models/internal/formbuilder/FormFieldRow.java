/*
 * Type-level annotation that lays named fields out in one row. Rows are filled first, and every
 * child except a CHECKBOX loses its label. A child name that is missing or reused throws
 * IllegalArgumentException.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Repeatable(FormFieldRows.class)
public @interface FormFieldRow {
	String name();
	String[] children();
	String label() default "";
	int numberOfColumns() default -1;
	OnField[] visibleOn() default {};
	BooleanOperator visibleOnOperator() default BooleanOperator.AND;
	OnField[] enableOn() default {};
	BooleanOperator enableOnOperator() default BooleanOperator.AND;
}
