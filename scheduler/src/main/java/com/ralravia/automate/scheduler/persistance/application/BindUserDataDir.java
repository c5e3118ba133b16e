/*
 * Binds a UserDataDir argument for JDBI as the scalar id plus the whole object serialized into a
 * JSON string named details.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

/**
 * Converts an UserDataDir into a JDBI placeholder
 */
@SqlStatementCustomizingAnnotation(BindUserDataDir.UserDataDirBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindUserDataDir {
    public static class UserDataDirBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            // Called with the argument value each time the annotated statement runs; any other
            // type fails the cast.
            return (q, obj) -> {
                UserDataDir arg = (UserDataDir) obj;
                q.bind("id", arg.getId());
                // Nothing is cleared on this clone, unlike the other binders in this package, so
                // the id appears both as its own parameter and inside details.
                UserDataDir dbObj = arg.clone();
                q.bind("details", SerializationUtils.toDbJson(dbObj));
            };
        }
    }
}
