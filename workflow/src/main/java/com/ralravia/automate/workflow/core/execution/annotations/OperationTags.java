package com.ralravia.automate.workflow.core.execution.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Operation tags annotation to be added to operations.
 * This annotation will provide a list of operation tags as defined in {@link OperationTag}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OperationTags
{
	/**
	 * Value containing the list of {@link OperationTag}
	 */
	OperationTag[] value();
}
