/*
 * Marks a class field for FormFieldProcessor, which builds one FieldConfiguration for each
 * annotated field and skips all others.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FormField {
	String label() default "";
	String placeholder() default "";
	FieldComponentType componentType() default FieldComponentType.NULL;
	FormFieldColumn[] columnFields() default {};
	// For OBJECT, OBJECT_LIST and PARAMETER_TABLE fields, nested components whose names are not
	// listed are dropped; an empty list keeps them all.
	String[] whitelistedFields() default {};
	Class<?> fieldClass() default Object.class;
	Class<?> enumClass() default Object.class;
	int order() default -1;
	int rowSize() default -1;
	int divisor() default -1;
	PositionLabel positionLabel() default @PositionLabel();
	boolean keepLabel() default false;
	String scriptLanguage() default "";
	String scriptLanguageField() default "";
	String parameterType() default "";
	boolean required() default true;
	double min() default 0;
	double max() default Integer.MAX_VALUE;
	String regex() default "";
	String[] excludeValues() default {};
	String[] allowedValues() default {};
	// Any value but NULL is stored on the field; when a producer is set and returns non-null, its
	// values replace allowedValues.
	DynamicValuesType allowedValuesDynamicType() default DynamicValuesType.NULL;
	OnField[] visibleOn() default {};
	BooleanOperator visibleOnOperator() default BooleanOperator.AND;
	OnField[] enableOn() default {};
	BooleanOperator enableOnOperator() default BooleanOperator.AND;
	FormFieldHelper[] helpers() default {};
}
