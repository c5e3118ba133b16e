/*
 * Binds a JobExecutionLog argument for a JDBI SQL object statement annotated with
 * @BindJobExecutionLog, supplying the message as bytes together with its date and level.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

@SqlStatementCustomizingAnnotation(BindJobExecutionLog.JobExecutionLogBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindJobExecutionLog {
    class JobExecutionLogBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobExecutionLogBinder.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                JobExecutionLog log = (JobExecutionLog) arg;

                // The message is encoded as UTF-8 and bound as a byte array; for example "é"
                // becomes the two bytes 0xC3 0xA9. A null message throws NullPointerException
                // before anything is bound.
                q.bind("message", log.getMessage().getBytes(StandardCharsets.UTF_8));
                q.bind("date", log.getDate());
                // Date and level are bound as the objects the getters return, and JDBI's argument
                // handling converts them.
                q.bind("level", log.getLevel());
            };
        }
    }
}
