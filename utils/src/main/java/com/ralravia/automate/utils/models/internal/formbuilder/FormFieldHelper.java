/*
 * A helper declared through FormField.helpers, with a location, an icon kind, and values paired
 * with a comparison operator that defaults to EQUAL.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FormFieldHelper {
	String location();
	FormFieldHelperIconType icon() default FormFieldHelperIconType.INFO;
	String[] value() default {};
	ComparisonOperator comparisonOperator() default ComparisonOperator.EQUAL;
}
