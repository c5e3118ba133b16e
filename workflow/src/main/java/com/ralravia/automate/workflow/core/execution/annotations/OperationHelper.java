package com.ralravia.automate.workflow.core.execution.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Helper Annotation
 * This annotation allows an operation to add a Help tab with a label and an icon.
 * 
 * Usage example below
 * @OperationHelper(label = "GitHub", icon = "GITHUB")
 */
@Retention(RetentionPolicy.RUNTIME) // This makes the annotation available at runtime via reflection
@Target(ElementType.TYPE) // This indicates the annotation can be applied to types (classes, interfaces, enums)
@Repeatable(OperationHelpers.class)
public @interface OperationHelper
{

  /**
   * Text shown on the help tab; required because it has no default.
   */
  public abstract String label();

  /**
   * Icon key for the help tab; when omitted the tab uses "INFO".
   */
  public abstract String icon() default "INFO";
}
