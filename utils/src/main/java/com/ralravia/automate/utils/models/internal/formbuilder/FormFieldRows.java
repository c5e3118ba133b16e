/*
 * Container that lets FormFieldRow repeat on a class; getAnnotationsByType in the processor
 * unwraps it.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface FormFieldRows {
	FormFieldRow[] value();
}
