/*
 * Jdbi parameter annotation for a Run argument. The run id and its schedule id are bound as
 * separate named parameters, and the full Run is serialized with SerializationUtils.toDbJson into
 * details. The nested class shares the name ScheduleBinder with the one in BindSchedule, but each
 * is scoped to its own annotation, so the meta-annotation here resolves only to this one.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.schedule.Run;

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

@SqlStatementCustomizingAnnotation(BindScheduleRun.ScheduleBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindScheduleRun {

    static class ScheduleBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            // Expects a Run, and the SQL must use the names id, scheduleId and details. A null
            // argument fails on the first getter.
            return (q, obj) -> {
                Run arg = (Run) obj;
                q.bind("id", arg.getId());
                q.bind("scheduleId", arg.getScheduleId());
                q.bind("details", SerializationUtils.toDbJson(arg));
            };
        }

    }
}
