package com.ralravia.automate.workflow.core.execution.annotations;

import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Operation metadata annotation to be added to operations.
 * This annotation will provide the operation metadata such as name and Execution Mode.
 *
 */
@Retention(RetentionPolicy.RUNTIME) // Available at runtime
@Target(ElementType.TYPE) // Can be applied to classes
public @interface OperationMetadata
{
  /**
   * Both elements have no default, so every annotated operation must supply an alias and an
   * execution mode.
   */
  OperationAlias alias();
  ExecutionMode mode();

}
