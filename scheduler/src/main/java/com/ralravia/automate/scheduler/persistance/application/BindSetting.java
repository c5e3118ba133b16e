/*
 * Jdbi parameter annotation that binds a SettingModel argument as three plain named parameters,
 * category, key and value, with no serialization or encryption. Jdbi picks SettingBinder from the
 * meta-annotation and calls its customizer with the argument on each execution.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.api.internal.configuration.SettingModel;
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

@SqlStatementCustomizingAnnotation(BindSetting.SettingBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindSetting {

    static class SettingBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SettingModel.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            // The value is bound as it is, so whatever getValue returns reaches Jdbi's argument
            // handling unchanged. A null argument fails on the first getter with
            // NullPointerException.
            return (q, obj) -> {
                SettingModel arg = (SettingModel) obj;
                q.bind("category", arg.getCategory());
                q.bind("key", arg.getKey());
                q.bind("value", arg.getValue());
            };
        }

    }
}
