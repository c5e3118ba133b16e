/*
 * Binds a Lock argument to two named parameters: id, derived from the lock's name, and data, the
 * whole lock as JSON. Jdbi finds LockBinder through the meta-annotation and applies its customizer
 * when the statement runs.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.lock.Lock;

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

@SqlStatementCustomizingAnnotation(BindLock.LockBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindLock {
	public static class LockBinder implements SqlStatementCustomizerFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlStatementCustomizerFactory.class);
		
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation,
				Class<?> sqlObjectType, Method method, Parameter param,
				int index,
				Type paramType) {
			return (query, value) -> {
				Lock arg = (Lock) value;
				// The id is the name parsed by UidUtils.fromString, so the lock name must be in a
				// form that method accepts; the name also stays inside the data JSON, because the
				// lock is serialized unmodified.
				query.bind("id", UidUtils.fromString(arg.getName()));
				query.bind("data", SerializationUtils.toDbJson(arg));
			};
		}

	}
}
