/*
 * Marks a Jdbi SQL object method parameter so that, on each call, the factory's customizer takes
 * the argument's column map and binds its values to named parameters col0, col1 and so on. Jdbi
 * finds the factory through SqlStatementCustomizingAnnotation, and RUNTIME retention keeps the
 * annotation visible to it.
 */
package com.ralravia.automate.workflow.core.utils.sql;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Map;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

/**
 * Binds the column values of a MetadataPayload to the named parameters col0, col1, ...
 */
@SqlStatementCustomizingAnnotation(BindMetadata.MetadataMapper.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindMetadata {
    class MetadataMapper implements SqlStatementCustomizerFactory {
        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index,
                                                                  Type paramType) {
            return (q, obj) -> {
                // The parameter must be a MetadataPayload, or this cast throws ClassCastException.
                MetadataPayload arg = (MetadataPayload) obj;
                Map<String, Object> values = arg.getColumnData();
                // The loop runs once per map entry and looks keys up by position, so the keys must
                // be exactly col0 to col(n-1). For example, a map holding col0 and col2 binds
                // col0, then binds col1 to whatever get returns for a missing key, and never binds
                // col2.
                for (int i = 0; i < values.size(); i++) {
                    String colName = "col" + i;
                    q.bind(colName, values.get(colName));
                }
            };
        }
    }
}
