package com.ralravia.automate.workflow.core.execution.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Operation tag annotation to be added to operations.
 * This annotation will provide the operation metadata such as Category, Platform, External or Nuix based operations.
 *
 */
@Retention(RetentionPolicy.RUNTIME) // Available at runtime
@Target(ElementType.TYPE) // Can be applied to classes
@Repeatable(OperationTags.class)
public @interface OperationTag
{
	/**
	 * Tag name, such as a value from OperationConstant.Tag.
	 */
	String name();

	/**
	 * One or more tag values, so an operation can carry several categories or platforms under one
	 * tag name.
	 */
	String[] value();
}
