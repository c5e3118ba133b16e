/*
 * Declares one database-specific SQL string for a method; repeating it on a method stores several
 * variants in the nested List container, which reflection reads back.
 */
package com.ralravia.automate.utils.sql;

import com.ralravia.automate.utils.general.SqlType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(Query.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Query {

    /**
     * Leaving out type makes the entry apply to SQL_LITE.
     */
    SqlType type() default SqlType.SQL_LITE;

    String query() default  "  $#@!!@#%  ";

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.METHOD })
    @interface List {
        Query[] value();
    }
}
