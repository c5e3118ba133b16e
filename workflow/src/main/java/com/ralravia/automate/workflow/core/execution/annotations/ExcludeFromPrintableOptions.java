package com.ralravia.automate.workflow.core.execution.annotations;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Excluded from printable Options annotation.
 * This annotation will indicate that operation should be excluded from the printable options output located at the end of each operation.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExcludeFromPrintableOptions {
  // Marker annotation; no elements.
}
