/*
 * Binds a UserSettingLineModel argument for JDBI as four plain named values: username, category,
 * settingKey and value. No cloning or JSON serialization happens, so each field maps straight to
 * its own placeholder.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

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
 * Converts a UserSettingLineModel into a JDBI placeholder
 *
 */
@SqlStatementCustomizingAnnotation(BindUserSettingLine.UserSettingLineBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindUserSettingLine {
    public static class UserSettingLineBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserSettingLineBinder.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            // Called with the argument each time the annotated method runs; a value of another
            // type fails the cast.
            return (q, obj) -> {
                UserSettingLineModel arg = (UserSettingLineModel) obj;
                q.bind("username", arg.getUsername());
                q.bind("category", arg.getCategory());
                // The model's key is bound under the name settingKey, so the SQL refers to
                // :settingKey, not :key.
                q.bind("settingKey", arg.getKey());
                // The value is bound exactly as getValue returns it, with no conversion or
                // encryption.
                q.bind("value", arg.getValue());
            };
        }
    }
}
