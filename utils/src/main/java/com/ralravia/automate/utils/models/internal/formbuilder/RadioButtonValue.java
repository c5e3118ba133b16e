/*
 * Runtime annotation for one radio button option. It has a required value, an optional label and
 * component, and OnField conditions for visibility and enabling, each combined by a boolean
 * operator that defaults to AND.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RadioButtonValue {
    String label() default "";
    String value();
    String component() default "";
    OnField[] visibleOn() default {};
    BooleanOperator visibleOnOperator() default BooleanOperator.AND;
    OnField[] enableOn() default {};
    BooleanOperator enableOnOperator() default BooleanOperator.AND;
}
