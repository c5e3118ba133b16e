/*
 * Binds a Notice argument: id, legal hold id, type and created date go to their own parameters,
 * and a copy with those four fields cleared is serialized into the notice parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.notice.Notice;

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

@SqlStatementCustomizingAnnotation(BindNotice.NoticeBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNotice {
	public static class NoticeBinder implements SqlStatementCustomizerFactory {
		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				Notice arg = (Notice) value;
				
				query.bind("id", arg.getId());
				query.bind("legalHoldId", arg.getLegalHoldId());
				// The type is stored by its enum constant name; a null type throws
				// NullPointerException here.
				query.bind("type", arg.getType().name());
				query.bind("createdDate", arg.getCreatedDate());
				
				// Clearing the bound fields on a copy keeps them out of the JSON without changing
				// the caller's Notice, given clone returns a separate object.
				Notice copyNotice = arg.clone();
				copyNotice.setId(null);
				copyNotice.setLegalHoldId(null);
				copyNotice.setType(null);
				copyNotice.setCreatedDate(null);
				query.bind("notice", SerializationUtils.toDbJson(copyNotice));
			};
		}
	}
}
