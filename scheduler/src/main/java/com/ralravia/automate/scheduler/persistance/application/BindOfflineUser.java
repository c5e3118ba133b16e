/*
 * Binds an OfflineUser argument to two parameters: id, and details, which holds the whole user
 * serialized as JSON. Jdbi reaches OfflineUserBinder through the meta-annotation and runs its
 * customizer when the statement is built.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.general.SerializationUtils;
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

@SqlStatementCustomizingAnnotation(BindOfflineUser.OfflineUserBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindOfflineUser {
	public static class OfflineUserBinder implements SqlStatementCustomizerFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OfflineUserBinder.class);
		
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				// A null argument passes the cast and then throws NullPointerException at the
				// first getter.
				OfflineUser arg = (OfflineUser) value;
				
				query.bind("id", arg.getId());
				// Nothing is cleared before serializing, so the id appears both in its own
				// parameter and inside details, and every field the serializer writes is stored.
				query.bind("details", SerializationUtils.toDbJson(arg));
			};
		}

	}
}
