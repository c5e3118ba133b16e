/*
 * Jdbi parameter annotation that stores a Schedule argument as an id parameter plus a JSON
 * document. ScheduleBinder is found through the meta-annotation. Its customizer casts the
 * argument, binds id from getId, and binds details as SerializationUtils.toDbJson of the full
 * Schedule object.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.schedule.Schedule;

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

@SqlStatementCustomizingAnnotation(BindSchedule.ScheduleBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindSchedule {

    static class ScheduleBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            // SQL using this annotation must refer to id and details. A non-Schedule argument
            // fails the cast with ClassCastException, and a null argument fails on getId.
            return (q, obj) -> {
                Schedule arg = (Schedule) obj;
                q.bind("id", arg.getId());
                q.bind("details", SerializationUtils.toDbJson(arg));
            };
        }

    }
}
