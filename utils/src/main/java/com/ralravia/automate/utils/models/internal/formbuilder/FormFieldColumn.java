/*
 * Describes one column of a FormField's columnFields. A field whose columns are already filled
 * builds its OBJECT or OBJECT_LIST form from them, and an OBJECT column with a fieldClass gets its
 * own nested form and a template default.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FormFieldColumn {
	String label() default "";
	String name() default "";
	FieldComponentType componentType() default FieldComponentType.INPUT;
	Class<?> enumClass() default Object.class;
	Class<?> fieldClass() default Object.class;
	boolean required() default true;
	double min() default 0;
	double max() default Integer.MAX_VALUE;
	String regex() default "";
	String[] allowedValues() default {};
	String[] excludeValues() default {};
}
