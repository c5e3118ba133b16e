/*
 * Marker annotation; a method carrying it gets its SQL chosen from its @Query entries by database
 * type.
 */
package com.ralravia.automate.utils.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface UseDriverSqlLocator {
}
