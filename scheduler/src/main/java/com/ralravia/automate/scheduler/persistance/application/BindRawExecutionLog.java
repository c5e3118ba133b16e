/*
 * Jdbi parameter annotation that spreads a LogEventModel argument over four named SQL parameters.
 * Jdbi reads the SqlStatementCustomizingAnnotation meta-annotation and asks RawExecutionLogBinder
 * for a customizer for the annotated parameter. It then runs that customizer with the argument
 * each time the statement is executed.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;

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

@SqlStatementCustomizingAnnotation(BindRawExecutionLog.RawExecutionLogBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindRawExecutionLog {

    static class RawExecutionLogBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RawExecutionLogBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            // The lambda receives the statement and the runtime argument, and the SQL must use the
            // names jobId, message, date and level. The argument must be a LogEventModel,
            // otherwise the cast throws ClassCastException, and a null argument fails on the first
            // getter.
            return (query, obj) -> {
                LogEventModel arg = (LogEventModel) obj;

                query.bind("jobId", arg.getJobId());
                query.bind("message", arg.getMessage());
                query.bind("date", arg.getDate());
                query.bind("level", arg.getComponent());
            };
        }

    }
}
