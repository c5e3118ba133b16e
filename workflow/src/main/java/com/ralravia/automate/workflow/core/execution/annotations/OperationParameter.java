/*
 * Runtime-visible, repeatable class annotation naming one parameter, with an optional label that
 * defaults to the empty string.
 */
package com.ralravia.automate.workflow.core.execution.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(OperationParameters.class)
public @interface OperationParameter
{
  String parameter();
  String label() default "";
}
