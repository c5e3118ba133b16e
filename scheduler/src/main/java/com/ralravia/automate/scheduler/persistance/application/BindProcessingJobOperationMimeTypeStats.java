/*
 * Binds a JobOperationMimeTypeStats argument to two parameters: jobId, and mimeTypeStats, the
 * whole stats object as JSON. Jdbi reaches the binder through the meta-annotation and applies its
 * customizer with the argument when the statement runs.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobOperationMimeTypeStats;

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

@SqlStatementCustomizingAnnotation(BindProcessingJobOperationMimeTypeStats.ProcessingJobOperationMimeTypeStatsBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindProcessingJobOperationMimeTypeStats {
	public static class ProcessingJobOperationMimeTypeStatsBinder implements SqlStatementCustomizerFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingJobOperationMimeTypeStatsBinder.class);
		
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				// A null argument passes the cast and then throws NullPointerException at the
				// first getter.
				JobOperationMimeTypeStats arg = (JobOperationMimeTypeStats) value;
				
				// The job id is the only field given its own parameter; it is also repeated inside
				// the JSON, since the object is serialized without clearing anything.
				query.bind("jobId", arg.getJobId());
				query.bind("mimeTypeStats", SerializationUtils.toDbJson(arg));
			};
		}

	}
}
