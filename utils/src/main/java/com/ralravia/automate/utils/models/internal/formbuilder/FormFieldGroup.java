/*
 * Type-level annotation that gathers named fields into a group. Each child is taken out of the
 * top-level list, and a name that is missing or already used throws IllegalArgumentException.
 * Groups are filled after rows and radio groups, so a group may contain those by name.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Repeatable(FormFieldGroups.class)
public @interface FormFieldGroup {
	String name();
	String[] children();
	boolean styled() default true;
	String label() default "";
	PositionLabel positionLabel() default @PositionLabel();
	OnField[] visibleOn() default {};
	BooleanOperator visibleOnOperator() default BooleanOperator.AND;
	OnField[] enableOn() default {};
	BooleanOperator enableOnOperator() default BooleanOperator.AND;
}
