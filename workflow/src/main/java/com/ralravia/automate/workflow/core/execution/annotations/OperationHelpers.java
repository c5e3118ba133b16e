package com.ralravia.automate.workflow.core.execution.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Helper Annotation.
 * This annotation will allow for multiple help annotations on an operation
 * to support more than one help tab at a time.
 * 
 * Usage example below
 * {@code @OperationHelpers({
 * {@code    @OperationHelper(label = "Another Helper", icon = "HELPER"),
 * {@code    @OperationHelper(label = "Duplicate Helper", icon = "SEARCH")
 * })
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OperationHelpers
{
  /**
   * Container filled in by the compiler when OperationHelper is repeated on one type; it must keep
   * RUNTIME retention and TYPE target to stay valid as the container.
   */
  OperationHelper[] value();
}
