package com.ralravia.automate.workflow.core.execution.annotations;

import com.ralravia.automate.utils.licence.ModuleType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Operation License annotation to be added to operations that require a module to operate.
 *
 */
@Retention(RetentionPolicy.RUNTIME) // Available at runtime
@Target(ElementType.TYPE) // Can be applied to classes
public @interface OperationLicenseModule
{
  /**
   * Module the operation requires; has no default, so every use must name one.
   */
  abstract ModuleType module();

}
