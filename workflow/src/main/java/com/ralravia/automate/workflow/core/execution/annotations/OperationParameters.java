/*
 * Container for repeated OperationParameter uses; the compiler gathers them into its value array.
 */
package com.ralravia.automate.workflow.core.execution.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OperationParameters
{
  OperationParameter[] value();
}
